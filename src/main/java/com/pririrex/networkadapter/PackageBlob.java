package com.pririrex.networkadapter;

import com.pririrex.vvlogger.VVLogger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Package Blob creation : Function to create the blob data which includes session-key encryption,Nonce,encrypted message.
 *
 */
public final class PackageBlob {
    private static final int SIZE = 2;
    private static final String TAG = "NW_ADAPTER";
    private static final VVLogger VV_LOGGER = new VVLogger();

    /**
     * This method is used to create the final blob byte array which will be include in the request.
     *
     * @param encryptedPackage
     * @param compressionFlag
     * @param encryptedKey
     * @param nonce
     * @return
     */
    public static byte[] create(byte[] encryptedPackage, byte compressionFlag, byte[] encryptedKey, byte[] nonce) {
        // Every validation failure returns null rather than a partial blob. The stream is
        // converted to an array only after every field has been written.
        byte[] blobCreated = null;
        ByteArrayOutputStream blobStream = new ByteArrayOutputStream();

        byte[] encryptedKeyLength;
        byte[] nonceLength;

        if (null == encryptedPackage) {
            VV_LOGGER.logError (TAG, "Encrypted Package is null", "2316");
        } else if (null == encryptedKey) {
            VV_LOGGER.logError (TAG, "Encrypted Session Key is null", "2316");
        } else if (null == nonce) {
            VV_LOGGER.logError (TAG, "Nonce is null", "2316");
        } else {
            // Lengths are stored as signed 16-bit values, so anything over 32767 would wrap
            // negative when cast to short.
            if (32767 < encryptedKey.length || 32767 < nonce.length) {
                VV_LOGGER.logError (TAG, " Key or Nonce Length is more", "2316");
            } else {
                /** Leading zero byte*/
                blobStream.write(0);
                /**Compression Flag*/
                blobStream.write(compressionFlag);
                encryptedKeyLength = getBytes((short) encryptedKey.length);

                if (null == encryptedKeyLength) {
                    VV_LOGGER.logError (TAG, "encrypted key length buffer is null", "2316");
                } else if (SIZE > encryptedKeyLength.length) {
                    VV_LOGGER.logError (TAG, "buffer length of encrypted key is less", "2316");
                } else {
                    /** Encrypted session Key length*/
                    blobStream.write(encryptedKeyLength, 0, SIZE);
                    /** Encrypted session Key*/
                    blobStream.write(encryptedKey, 0, encryptedKey.length);

                    nonceLength = getBytes((short) nonce.length);

                    if (null == nonceLength) {
                        VV_LOGGER.logError (TAG, "nonce length buffer is null", "2316");
                    } else if (SIZE > nonceLength.length) {
                        VV_LOGGER.logError (TAG, "buffer length of nonce is less", "2316");
                    } else {
                        /** Nonce length*/
                        blobStream.write(nonceLength, 0, SIZE);
                        /** Nonce*/
                        blobStream.write(nonce, 0, nonce.length);
                        /** Encrypted Package*/
                        blobStream.write(encryptedPackage, 0, encryptedPackage.length);

                        blobCreated = blobStream.toByteArray();
                    }
                }
            }
        }

        return blobCreated;
    }

    /**
     * This method converts a short value to little-endian bytes.
     *
     * @param value
     * @return
     */
    public static byte[] getBytes(short value) {
        // The low byte comes first. For example, 256 gives {0x00, 0x01}.
        ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(value);
        /** returns short as byte array*/
        return buffer.array();
    }
}
