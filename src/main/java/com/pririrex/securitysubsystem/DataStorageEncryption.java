package com.pririrex.securitysubsystem;

import com.pririrex.vvlogger.VVLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class used for VV internal databases related to encryption and decryption.
 */
public class DataStorageEncryption {

    /**
     * Tag name for logging purposes.
     */
    private static final String TAG = "SECURITY_SUBSYSTEM";

    private static final VVLogger VV_LOGGER = new VVLogger();

    /**
     * The fixed key used to encrypt and decrypt for the database which
     * stored in local of BiNN.
     * Key is in Hexidecimal format.
     */
    private static final byte [] DATASTORAGEENCRYPTIONKEY =  {(byte)0x00,(byte)0x00,(byte)0x00
            ,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
            ,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};


    /**
     * The DLS_ALGO for digital security mechanism for DataStorageKey
     */
    private static final String DLS_ALGO             = "SHA-256";


    /**
     * Key length.
     * The value of length of the key which needs to be used to encrypt and decrypt the data which
     * stored in database.
     * Key length is in bytes.
     */
    private static final int KEY_LENGTH = 16;

    /**
     * Cipher algorithm ecb PKCS5 padding constant.
     */
    private static final String CIPHER_ALGORITHM_ECB = "AES/ECB/PKCS5Padding";

    /**
     * The  method is used for encrypting the for Database variables of carelink specification.
     *
     * @param dataToEncrypt  data to encrypt.
     * @return encVal encrypted data.
     * @throws  SecurityException security exception which is thrown when any of the different
     * exception occurred.
     */
    public static byte[] encrypt(final byte[] dataToEncrypt) throws SecurityException {

        VV_LOGGER.logDebug(TAG, " :Inside encrypt method");
        final byte[] encVal;
        try {
            if (dataToEncrypt == null) {
                VV_LOGGER.logError(TAG, ":encrypt failed due to dataToEncrypt null", "2316");
                encVal = SecurityConstants.NULL_BYTE_ARRAY;
            } else {
                encVal = Encryption.encryptAESCustomMode(dataToEncrypt, convertToDigest(DATASTORAGEENCRYPTIONKEY),CIPHER_ALGORITHM_ECB);
            }
        }catch(SecurityException e){
            throw new SecurityException("Unable to encrypt the QRCode", e);
        }
        return encVal;

    }

    /**
     * The  method is used for decrypting the for Database variables of carelink specification.
     *
     * @param dataToDecrypt  data to decrypt.
     * @return decVal decrypted data.
     * @throws SecurityException security exception which is thrown when any of the different
     * exception occurred.
     */
    public static byte[] decrypt(final byte[] dataToDecrypt) throws SecurityException {

        VV_LOGGER.logDebug(TAG, " :Inside decrypt method");
        final byte[] decVal;

        try {
            if (dataToDecrypt == null) {
                VV_LOGGER.logError(TAG, ":decrypt failed due to dataToDecrypt null", "2316");
                decVal = SecurityConstants.NULL_BYTE_ARRAY;
            } else {
                decVal = Encryption.decryptAESCustomMode(dataToDecrypt, convertToDigest(DATASTORAGEENCRYPTIONKEY), CIPHER_ALGORITHM_ECB);
            }
        }catch(SecurityException e){
            throw new SecurityException("Unable to decrypt the QRCode", e);
        }
        return decVal;
    }
    /**
     * The private method is used for converting the key into digest for
     * encrypting the for Database variables of carelink specification.
     *
     * @param dataToConvert  data to convert to digest.
     * @return digestVal digested data.
     */
    private static byte[] convertToDigest(final byte[] dataToConvert) {

        final byte[] digest;
        byte[] digestVal = null;

        try {
            //Key conversion for encryption and decryption.
            final MessageDigest md = MessageDigest.getInstance(DLS_ALGO);

            if (md != null) {
                md.update(dataToConvert);
                //Key for encryption and decryption
                digest = md.digest();
            } else {
                digest = null;
            }

            if (digest != null) {
                digestVal = new byte[KEY_LENGTH];
                System.arraycopy(digest, 0, digestVal, 0, KEY_LENGTH);
            }

        } catch (final NoSuchAlgorithmException exception) {
            VV_LOGGER.logDebug(TAG, "NoSuchAlgorithmException: " + exception.getMessage());
        }

        return digestVal;

    }
}
