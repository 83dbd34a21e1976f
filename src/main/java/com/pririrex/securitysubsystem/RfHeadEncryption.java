/*
 * Manages session cryptography for messages exchanged with an RF head. It derives a 16-byte
 * data-layer secret from an 8-byte QR code, which is kept encrypted in an app-private file. It
 * combines a locally generated seed with the RF head's seed into a session key, and builds 13-byte
 * counter nonces for each message. A single shared instance from getInstance holds the context,
 * the seeds, the key and two nonce counters. The code requires a stored QR code and
 * createSessionSeed before createSessionKey, and a session key before encrypt or decrypt.
 * qrCodeExists checks the stored file and deletes it when it is unreadable or corrupt.
 */
package com.pririrex.securitysubsystem;

import android.content.Context;

import com.pririrex.vvlogger.VVLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import static com.pririrex.securitysubsystem.SecurityConstants.*;

/**
 * Security for the RF head communication.
 */
public class RfHeadEncryption {
    /**
     * Destination marker written at byte 0 of nonces for outgoing (encrypt) data. The incoming
     * (decrypt) direction uses SS_DESTINATION_DEVICE, so the two directions build different nonces
     * even at equal counters.
     */
    private static final byte SS_DESTINATION_RF_HEAD = 0x31;
    /**
     * setQrCode rejects any code whose length differs from this.
     */
    private static final int QRCODE_LENGTH = 8;
    private static final String DLS_ALGO = "SHA-256";
    /**
     * Only the first 16 of the 32 SHA-256 digest bytes become the data-layer secret.
     */
    private static final int DLS_LENGTH = 16;
    private static final String BLANK_STRING = "";
    private static final String CIPHER_ALGORITHM_ECB = "AES/ECB/NoPadding";
    private static final String TAG = "SECURITY_SUBSYSTEM";
    /**
     * Together with an 8-byte RF head seed, this gives a 16-byte session nonce: exactly one AES
     * block for the NoPadding ECB encryption in createSessionKey.
     */
    private static final int SESSION_SEED_LENGTH = 8;
    private static final VVLogger VV_LOGGER = new VVLogger();
    private static final byte SS_DESTINATION_DEVICE = 0x11;

    // Defines for the RF nonce
    private static final int NONCE_LENGTH = 13;

    /**
     * Nonce layout built by createNonce: byte 0 is the destination, bytes 1 to 8 are the RF head
     * seed and bytes 9 to 12 are the counter, 13 bytes in all.
     */
    private static final int OFFSET_DEST = 0;

    private static final int OFFSET_SEED = 1;
    private static final int SEED_SIZE = 8;
    private static final int OFFSET_COUNTER = 9;
    private static final int COUNTER_SIZE = 4;

    // Defines for data storage erros
    public static final int QRCODE_READ_SUCCESS = 1;
    /**
     * Codes that qrCodeExists derives from an exception message; only CORRUPT_DATA_FILE and
     * INVALID_DATA_FILE lead it to delete the file.
     */
    public static final int QRCODE_FILE_NOT_FOUND = 0;
    public static final int QRCODE_GENERAL_ERROR = 2316;
    public static final int QRCODE_SYSTEM_ERROR = 2328;
    public static final int QRCODE_CORRUPT_DATA_FILE = 8009;
    public static final int QRCODE_INVALID_DATA_FILE = 8013;

    /**
     * App-private file holding the encrypted QR code; write, read and delete all reach it through
     * m_context.
     */
    private static final String FILE_NAME= "DataStorage";

    /**
     * Singleton shared by all callers, so seeds, key and counters are process-wide state.
     */
    private static RfHeadEncryption m_rfheadEncrptInstance = null;
    /**
     * Replaced on every getInstance call, so file operations use whichever context was passed
     * last; deleteQRCodeFile throws while it is still null.
     */
    private static Context m_context = null;
    /**
     * Per-direction message counters: encrypt reads and bumps the write counter, decrypt the read
     * counter.
     */
    private int m_writeNounceCounter = 0;
    private int m_readNounceCounter = 0;
    /**
     * Recomputed from the stored QR code on each createSessionKey call.
     */
    private byte[] m_dataLayerSecret = null;
    /**
     * Set by createSessionSeed; createSessionKey refuses to run while it is null.
     */
    private byte[] m_sessionSeed = null;
    /**
     * AES key produced by createSessionKey; encrypt and decrypt throw while it is null or empty.
     */
    private byte[] m_sessionKey = null;
    private byte[] m_qrCode = null;

    /**
     * Start index in the RF head seed from which createNonce copies SEED_SIZE bytes; the seed must
     * hold at least 8 bytes from here, or System.arraycopy throws.
     */
    private static final int OFFSET_SOURCE = 0;
    private byte[] m_rfHeadSessionSeed = null;

    /**
     * RfHeadEncryption constructor
     */
    private RfHeadEncryption() {
    }

    /**
     * Return instance of {@link RfHeadEncryption}.
     *
     * @param context Context
     * @return Instance of {@link RfHeadEncryption}
     */
    public static synchronized RfHeadEncryption getInstance(final Context context) {
        VV_LOGGER.logDebug(TAG, " :Inside RfHeadEncryption getInstance method");

        // The context is stored before the null check, so a later call with a different context
        // redirects file I/O even though the same instance is returned.
        m_context  = context;
        if (m_rfheadEncrptInstance == null) {
            m_rfheadEncrptInstance = new RfHeadEncryption();
        }
        return m_rfheadEncrptInstance;
    }

    /**
     * Reset the nonce counter.
     *
     */
    public void resetNonceCounters() {
        // After this, the next encrypt and decrypt each build a nonce whose last four bytes are 00
        // 00 00 00.
        m_writeNounceCounter = 0;
        m_readNounceCounter = 0;

    }

    /**
     * Create a session nounce from rfHeadSessionSeed
     *
     * @param sessionSeed Session seed key
     * @param rfHeadSessionSeed RF Head Session seed key
     * @return create a session nonce
     */
    private byte[] createSessionNonce(final byte[] sessionSeed, final byte[] rfHeadSessionSeed) {
        VV_LOGGER.logDebug(TAG, ":createSessionNonce method invoked");
        byte[] sessionNonce;
        // Null inputs yield the shared empty array instead of throwing; createSessionKey treats
        // length 0 as failure.
        if (sessionSeed == null) {
            VV_LOGGER.logError(TAG, ":createSessionNonce failed due to null localData", "2316");
            sessionNonce = NULL_BYTE_ARRAY;
        } else if (rfHeadSessionSeed == null) {
            VV_LOGGER.logError(TAG, ":createSessionNonce failed due to null remoteData", "2316");
            sessionNonce =  NULL_BYTE_ARRAY;
        } else {
            // Local seed first, RF head seed second: with 8 bytes each, the local bytes sit at 0
            // to 7 and the remote ones at 8 to 15. Swapping the order would change the derived
            // key.
            sessionNonce = new byte[sessionSeed.length + rfHeadSessionSeed.length];
            System.arraycopy(sessionSeed, 0, sessionNonce, 0, sessionSeed.length);
            System.arraycopy(rfHeadSessionSeed, 0, sessionNonce,
                    sessionSeed.length, rfHeadSessionSeed.length);
        }

        return sessionNonce;
    }

    /**
     * Create a session key.
     *
     * @param rfHeadSessionSeed Session seed
     * @throws SecurityException if failed
     */
    public void createSessionKey(final byte[] rfHeadSessionSeed)
            throws SecurityException {

        VV_LOGGER.logDebug(TAG, ":createSessionKey method invoked");
       if (rfHeadSessionSeed == null) {
            throw new SecurityException("Unable to create session key"
                    + "due to rfHeadSessionSeed null ");
        }
       if (m_sessionSeed == null) {
           throw new SecurityException("Unable to create session key"
                   + "due to sessionSeeds null ");
       }

        final byte[] sessionNonce = createSessionNonce(m_sessionSeed,rfHeadSessionSeed);
        if (sessionNonce == null || sessionNonce.length == 0) {
            throw new SecurityException("Unable to create session key"
                    + "due to sessionNonces null ");
        }
       // Stored before the secret is derived, so it stays set even if the derivation below throws.
       // createNonce reads it for every message nonce.
       m_rfHeadSessionSeed = rfHeadSessionSeed ;
        // Reads, decrypts and hashes the QR code file. It throws if the file is missing or
        // unreadable, and returns an empty array if SHA-256 is unavailable, which the next check
        // rejects.
        m_dataLayerSecret = getDataLayerSecret();

        if (m_dataLayerSecret.length == 0){
            throw new SecurityException("Unable to create session key"
                    + "due to dataLayerSecrets null ");
        }
        SecurityLogUtils.logSerialOutput("SECURITY_SUBSYSTEM: RF Head Session Seed :" + bytesToHex(m_rfHeadSessionSeed) + "\n");

        try {
            // Session key is the AES-ECB encryption of the 16-byte session nonce under the 16-byte
            // data-layer secret. The same QR code and the same two seeds therefore always give the
            // same key.
            m_sessionKey = Encryption.encryptAESCustomMode(sessionNonce,m_dataLayerSecret,
                    CIPHER_ALGORITHM_ECB);
            SecurityLogUtils.logSerialOutput("SECURITY_SUBSYSTEM: Session key length :"
                    + (m_sessionKey == null ? 0 : m_sessionKey.length) + "\n");

        } catch (SecurityException e) {
            // Wraps the cause under the session-key message, so callers see one failure text.
            throw new SecurityException(SECURITY_SESSION_KEY_CREATE_FAILED, e);
        }

    }

    /**
     * Encrypts the data with the session key using AES algorithm
     * @param dataToEncrypt the data to be encrypted
     * @return the encrypted data, or an empty array on failure
     */
    public byte[] encryptAesCustom(final byte[] dataToEncrypt){
        VV_LOGGER.logDebug(TAG, "encryptAesCustom invoked : m_sessionKey: " );
        byte[] encryptedKey;
        try {
            // Plain ECB encryption under the session key with no nonce or counter, unlike encrypt;
            // createSessionKey must have run first.
            encryptedKey = Encryption.encryptAESCustomMode(dataToEncrypt,m_sessionKey,CIPHER_ALGORITHM_ECB);
        } catch (SecurityException e) {
            VV_LOGGER.logError(TAG, "encryptAesCustom security exception: " +
                    VV_LOGGER.getExceptionMessage(e),"2328");
            // Failure is reported as the shared empty array rather than an exception, so callers
            // must check the length.
            encryptedKey = NULL_BYTE_ARRAY;
        }

        return encryptedKey;
    }

    /**
     * Create a SessionSeed
     * @return the generated session seed.
     */
    public byte[] createSessionSeed(){
        VV_LOGGER.logDebug(TAG, " :Inside createSessionSeed method");
        // Replaces the stored seed on each call; m_sessionKey keeps its old value until
        // createSessionKey runs again with the new seed.
        final SecureRandom secureRandom = new SecureRandom();
        m_sessionSeed = new byte[SESSION_SEED_LENGTH];
        secureRandom.nextBytes(m_sessionSeed);
        SecurityLogUtils.logSerialOutput("SECURITY_SUBSYSTEM: Session Seed :" + bytesToHex(m_sessionSeed) + "\n");
        return m_sessionSeed;
    }

     /**
      * Uppercase hex for logging, two characters per byte; null gives an empty string. Example:
      * byte -1 masks to 255, giving "FF"; 0x3A gives 3 and 10, giving "3A".
      */
     private static String bytesToHex(final byte[] bytes) {
        String str;
        if (bytes == null) {
            str = BLANK_STRING;
        } else {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            str = new String(hexChars);
        }
        return str;
    }
    /**
     * Encrypt the data and return the encrypted data. Add the nonces and associated data.
     *
     * @param dataToEncrypt Data to encrypt
     * @param nonceCounterValue nounce counter value
     * @param associatedData Associated data
     * @return Return the encrypted data
     * @throws SecurityException if failed
     */
    public byte[] encrypt(final byte[] dataToEncrypt,
                          final int nonceCounterValue, final byte[] associatedData)
            throws SecurityException {
        VV_LOGGER.logDebug(TAG, " :Inside encrypt method");
        if (dataToEncrypt == null) {
            throw new SecurityException("Unable to Encrypt "
                    + "due to data to encrypt is null");
        }
        // The argument is only checked for sign; the nonce comes from m_writeNounceCounter, not
        // from this value.
        if (nonceCounterValue < 0) {
            throw new SecurityException("Unable to Encrypt "
                    + "due to invalid counter value");
        }
        if (m_sessionKey == null || m_sessionKey.length == 0) {
            throw new SecurityException("Unable to Encrypt due to sessionKey is null");
        }
        // The counter is read and then incremented, so the first message after a reset uses 0.
        final byte[] nonces = createNonce(m_writeNounceCounter, SS_DESTINATION_RF_HEAD);
        m_writeNounceCounter++;
        VV_LOGGER.logDebug(TAG, ": Data to Encrypt length :" + dataToEncrypt.length);
        VV_LOGGER.logDebug(TAG, ": Session Key length :" + m_sessionKey.length);
        VV_LOGGER.logDebug(TAG, ": nonces :" + bytesToHex(nonces));
        final byte[] encryptedData = Encryption.encrypt(dataToEncrypt, m_sessionKey,
                nonces, associatedData);
        return encryptedData;

    }

    /**
     * Decrypt the data and return the decrypted data. Add the nonces and associated data.
     *
     * @param dataToDecrypt Data to decrypt
     * @param nonceCounterValue Nonce counter Value
     * @param associatedData Associated data
     * @return Decrypted data
     * @throws SecurityException if failed
     */
    public byte[] decrypt(final byte[] dataToDecrypt,
                          final int nonceCounterValue, final byte[] associatedData)
            throws SecurityException {

            VV_LOGGER.logDebug(TAG, " :Inside decrypt method");
            if (dataToDecrypt == null) {
                throw new SecurityException("Unable to Encrypt "
                        + "due to data to decrypt is null");
            }
            // As in encrypt, only the sign is checked; the read counter supplies the nonce.
            if (nonceCounterValue < 0) {
                throw new SecurityException("Unable to Encrypt "
                        + "due to invalid counter value");
            }
            if (m_sessionKey == null || m_sessionKey.length == 0) {
                throw new SecurityException("Unable to Encrypt due to sessionKey is null");
            }
            // Incoming nonces use the device marker and the read counter. The counter advances
            // before Encryption.decrypt runs, so a call that then throws still consumes a counter
            // value.
            final byte[] nonces = createNonce(m_readNounceCounter, SS_DESTINATION_DEVICE);
            m_readNounceCounter++;
        VV_LOGGER.logDebug(TAG, ": Data to Decrypt :" + bytesToHex(dataToDecrypt));
        VV_LOGGER.logDebug(TAG, ": Session Key length :" + m_sessionKey.length);
        VV_LOGGER.logDebug(TAG, ": nonces :" + bytesToHex(nonces));
        final byte[] decryptedData = Encryption.decrypt(dataToDecrypt, m_sessionKey,
                    nonces, associatedData);

            return decryptedData;

    }
    /**
     * Set the Qr code.
     *
     * @param qrCode Qr code
     * @throws SecurityException if failed
     */
    public void setQrCode(final byte[] qrCode)
            throws SecurityException {
        VV_LOGGER.logDebug(TAG, " :Inside setQrCode method");
        if (qrCode == null) {
            throw new SecurityException(SECURITY_QRCODE_NOT_ENTERED);
        }

        if (qrCode.length != QRCODE_LENGTH) {
            throw new SecurityException(SECURITY_INVALID_QRCODE_LENGTH);
        }

        // The in-memory copy is set before the write, so it is kept even if writing throws.
        m_qrCode = qrCode;
        writeQrCodeToFile(m_qrCode);
    }

    /**
     * Read Qr code
     *
     * @return Qr code
     * @throws SecurityException if fails
     */
    public byte[] getQrCode()
            throws SecurityException {
        VV_LOGGER.logDebug(TAG, " :Inside getQrCode method");
        // Always rereads and decrypts the file and overwrites m_qrCode, so the file, not an
        // earlier setQrCode, decides the result; throws when the file is absent or unreadable.
        m_qrCode =  readQrCodeFromFile();
        return m_qrCode;
    }

    /**
     * QRCode is present or not
     * @return true if present else false
     * @throws SecurityException if fails
     */
    public boolean qrCodeExists() throws SecurityException {
		VV_LOGGER.logDebug(TAG, " qrCodeExists method invoked");
        int errorCode = 0;
        try{
            // A null decryption result falls through with errorCode 0, so false is returned and
            // the file is kept.
            if (getQrCode() != null){
                VV_LOGGER.logDebug(TAG, "qrCodeExists: qrcode is present");
                return true;
            }
		} catch (SecurityException e) {
            // Mapping by message text: a missing file gives FILE_NOT_FOUND (0) and nothing is
            // deleted. Read failures and undecryptable or missing content lead to deletion below,
            // and any other message leaves errorCode 0.
            if(e.getMessage().equals(SECURITY_READ_QRCODE_FAILED)) {
                errorCode = QRCODE_INVALID_DATA_FILE;
            } else if (e.getMessage().equals(SECURITY_FILE_NOT_PRESENT)) {
                errorCode = QRCODE_FILE_NOT_FOUND;
            } else if (e.getMessage().equals(SECURITY_QRCODE_DECRYPTION_FAILED)) {
                errorCode = QRCODE_CORRUPT_DATA_FILE;
            } else if (e.getMessage().equals(SECURITY_QRCODE_NOT_PRESENT_IN_STORAGE)) {
                errorCode = QRCODE_INVALID_DATA_FILE;
            }
            VV_LOGGER.logWarn(TAG, "QR Code Invalid Data file ", "8013");
        }
        // Deletion can throw SecurityException itself, which then propagates out of qrCodeExists
        // instead of returning false.
        if (errorCode == QRCODE_CORRUPT_DATA_FILE || errorCode == QRCODE_INVALID_DATA_FILE) {
            VV_LOGGER.logError(TAG, "Deleting the file, error code " + errorCode, "8009");
            deleteQRCodeFile();
        }

		return false;
	}

    /**
     * Deletes the QRCode file.
     * @throws SecurityException if fails to delete the file
     */
    public void deleteQRCodeFile() throws SecurityException {

        if (m_context == null) {
            VV_LOGGER.logError(TAG, "QRCode File deletion failed due to invalid context",
                    "2328" );
            throw new SecurityException(SECURITY_SYSTEM_ERROR);
        }
        // Context.deleteFile returns false when nothing was deleted, and that is reported as a
        // system error.
        final boolean status = m_context.deleteFile(FILE_NAME);
        if (!status){
            VV_LOGGER.logError(TAG, "QRCode File Not Deleted",
                    "2328" );
            throw new SecurityException(SECURITY_SYSTEM_ERROR);
        }
        else
            VV_LOGGER.logDebug(TAG, "QRCode File Deleted");
    }

    /**
     * Data Layer Secret created from Qr code
     * @return Data Layer secret.
     * @throws SecurityException if fails to generate the key
     */
    private byte[] getDataLayerSecret() throws SecurityException {
        VV_LOGGER.logDebug(TAG, " :Inside getDataLayerSecret method");
        byte[] digest = null;
        byte[] dls = null;
        // The return value is ignored because getQrCode also updates m_qrCode, which is checked
        // next; read exceptions propagate to createSessionKey.
        getQrCode();
        if (m_qrCode == null){
            throw new SecurityException(SECURITY_QRCODE_NOT_PRESENT_IN_STORAGE);
        }
        try {
            final MessageDigest md = MessageDigest.getInstance(DLS_ALGO);
            if (md != null) {
                md.update(m_qrCode);
                // SHA-256 yields 32 bytes, and dls keeps digest[0..15] whatever the code's
                // content.
                digest = md.digest();
            }
            if (digest != null) {
                dls = new byte[DLS_LENGTH];
                System.arraycopy(digest, 0, dls, 0, DLS_LENGTH);
                VV_LOGGER.logDebug(TAG, "Generated DLS");
            }
        } catch (NoSuchAlgorithmException e) {
            VV_LOGGER.logError(TAG, " :getDataLayerSecret failed to create MessageDigest instance "
                    +VV_LOGGER.getExceptionMessage(e),"2328");
            // Empty array rather than null, so the length check in createSessionKey reports the
            // failure.
            dls = NULL_BYTE_ARRAY;
        }
        return dls;
    }
    /**
     * To write the QR Code into file.
     * @param qrCode  qr code to be written to file.
     * @throws SecurityException
     */
    private void writeQrCodeToFile(final byte[] qrCode) throws SecurityException {
        VV_LOGGER.logDebug(TAG, " :Inside writeQrCodeToFile method");

        if  (qrCode == null){
            VV_LOGGER.logWarn(TAG, ":writeQrCodeToFile failed due to qrcode null", "2337");
            return;
        }

        FileOutputStream fOutputStream = null;
        try {

            // Only the encrypted form is written; a null result returns without writing or
            // throwing, leaving any earlier file unchanged.
            final byte[] encryptedQrCode = DataStorageEncryption.encrypt(qrCode);
            if (encryptedQrCode == null){
                VV_LOGGER.logError(TAG, ":writeQrCodeToFile failed due to fail in encryptedQrCode null", "2316");
                return;
            }

            // MODE_PRIVATE replaces the file's contents, so the newest code overwrites the
            // previous one.
            fOutputStream =
                    m_context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            fOutputStream.write(encryptedQrCode);
            VV_LOGGER.logDebug(TAG, ": QrCode stored in a file successfully");

        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before its superclass IOException; both map to
            // the same message.
            throw new SecurityException(SECURITY_FILE_CREATE_FAILED,e);

        } catch (IOException e) {
            throw new SecurityException(SECURITY_FILE_CREATE_FAILED,e);

        } finally {
            // Close failures are only logged, so a completed write is not reported as an error.
            if (fOutputStream != null) {
                try {
                    fOutputStream.close();
                } catch (final IOException e) {
                    VV_LOGGER.logError(TAG, ": Unable to close the streams :" +
                            VV_LOGGER.getExceptionMessage(e), "2328");
                }
            }
        }

    }

    /**
     * To read the QR Code from file.
     * @return The byte message contains QR code
     * @throws SecurityException
     */
    private byte[] readQrCodeFromFile() throws SecurityException {
        VV_LOGGER.logDebug(TAG, " :Inside readQrFromFile method");
        byte[] encryptedQrCode = null;
        FileInputStream fInputStream = null;
        try {
            fInputStream = m_context.openFileInput(FILE_NAME);
            if(fInputStream != null) {
                encryptedQrCode = new byte[fInputStream.available()];
                fInputStream.read(encryptedQrCode);
                fInputStream.close();
            }
            // This is null only when no stream was opened; an empty file gives a zero-length array
            // that still goes to decryption.
            if (encryptedQrCode == null) {
                VV_LOGGER.logWarn(TAG, " QRCode not present in the file", "2328");
                throw new SecurityException(SECURITY_QRCODE_NOT_PRESENT_IN_STORAGE);
            }
            VV_LOGGER.logDebug(TAG," QRCode read from file successfully");
            final byte[] decryptedQrCode = DataStorageEncryption.decrypt(encryptedQrCode);

            VV_LOGGER.logDebug(TAG," QRCode decrypted successfully");
            return decryptedQrCode;

        } catch (FileNotFoundException e) {
            // qrCodeExists matches on these texts: FILE_NOT_PRESENT keeps the file, while
            // READ_QRCODE_FAILED leads to its deletion.
            throw new SecurityException(SECURITY_FILE_NOT_PRESENT,e);
        } catch (IOException e) {
            throw new SecurityException(SECURITY_READ_QRCODE_FAILED, e);
        } finally {
            if (fInputStream != null) {
                try {
                    // Runs even after the close inside the try block; errors here are only logged.
                    fInputStream.close();
                } catch (IOException e) {
                    VV_LOGGER.logError(TAG, "IOException occured: " +
                            VV_LOGGER.getExceptionMessage(e), "2328");
                }
            }
        }
    }

    /**
     * Create a nounce.
     *
     * @param counter counter value
     * @param destinationByte destination marker placed at the start of the nonce
     * @return The nounce value
     */
    private byte[] createNonce(final int counter, final byte destinationByte) {
        final byte[] nonce;
        // Without an RF head seed, meaning createSessionKey has not stored one, the empty array is
        // logged and returned.
        if (m_rfHeadSessionSeed == null){
            VV_LOGGER.logError(TAG, " :createNonce failed due to m_rfHeadSessionSeeds null", "2316");
            nonce = NULL_BYTE_ARRAY;
        } else {
            nonce = new byte[NONCE_LENGTH];

            // ByteBuffer writes big-endian, so counter 258 becomes 00 00 01 02.
            final byte[] counter_bytes = ByteBuffer.allocate(COUNTER_SIZE).putInt(counter).array();

            // Example with destination 0x31 and counter 258: the nonce is 31, seed[0..7], 00 00 01
            // 02, 13 bytes in all.
            nonce[OFFSET_DEST] = destinationByte;
            System.arraycopy(m_rfHeadSessionSeed, OFFSET_SOURCE, nonce, OFFSET_SEED, SEED_SIZE);
            System.arraycopy(counter_bytes, 0, nonce, OFFSET_COUNTER, COUNTER_SIZE);
        }
        return nonce;
    }
}
