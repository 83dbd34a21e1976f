package com.pririrex.securitysubsystem;

import android.content.Context;

import com.pririrex.vvlogger.VVLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * <p>
 * CareLinkEncryption class provides API's to generate the random nonce, create
 * AES (Advanced Encryption Standards) Session Keys, encrypt the AES
 * key using public key, encrypt the clear text to cipher text and decrypt
 * cipher text to clear text.
*/
public class CareLinkEncryption {

    /** Session key algorithm for key Generator object */
    private static final String SESSION_KEY_GENERATOR_ALOGORITHM = "AES";

    /** Session key length */
    private static final int SESSION_KEY_LENGTH = 128;

    /** Session nonce length */
    private static final int SESSION_SEED_NONCE = 16;

    /** RSA algorithm */
    private static final String CIPHER_ALGORITHM_RSA = 
                    "RSA/ECB/OAEPWithSHA1AndMGF1Padding";

    /** AES Cipher Block Chaining mode with ISO10126 padding */
    private static final String CIPHER_ALGORITHM_ECB = 
                            "AES/CBC/ISO10126PADDING";

    /** Secret Key */
    private SecretKey m_sessionKey = null;

    /** CareLink Encryption Instance */
    private static CareLinkEncryption m_carelinkEncryptInstance = null;

    /** Android platform context */
    private static Context m_context = null;

    private static final String TAG = "SECURITY_SUBSYSTEM";

    private static final VVLogger VV_LOGGER = new VVLogger();

    /**
     * 
     * Constructor CareLinkEncryption
     * 
    */

    private CareLinkEncryption() {
    }

    /**
     * getInstance method of CareLinkEncryption
     * 
     * @param context
     *            Application Context
     * @return CareLinkEncryption instance
    */
    public synchronized static CareLinkEncryption getInstance(final Context context) {

        VV_LOGGER.logDebug(TAG, " : Inside CareLinkEncryption getInstance method");

        // As with the certificate wrapper, each call replaces the stored context even when the
        // instance already exists.
        m_context = context;
        // One instance per process, so the session key held in m_sessionKey is shared by every
        // caller of getInstance.
        if (m_carelinkEncryptInstance == null) {
            m_carelinkEncryptInstance = new CareLinkEncryption();
        }
        return m_carelinkEncryptInstance;
    }

    /**
     * <p>
     * This method is used to generate the nonce and return the same to the
     * calling subsystems.
     * </p>
     * 
     * @return byte[] random generated nonce.
    */
    public byte[] createSessionNonce() {

        VV_LOGGER.logDebug(TAG, ":createSessionNonce invoked");
        
        // A new SecureRandom per call; the nonce is 16 bytes, which matches the AES block size
        // used by the CBC cipher.
        final SecureRandom secureRandom = new SecureRandom();
        int nonceLength = SESSION_SEED_NONCE;

        // A 16-byte nonce gives 32 hex characters in the debug log line below.
        final byte[] sessionNonce = new byte[nonceLength];
        secureRandom.nextBytes(sessionNonce);

        VV_LOGGER.logDebug(TAG, "Session nonce is"
                + bytesToHex(sessionNonce));
        return sessionNonce;
    }

    /**
     * <p>
     * This method is used to create pseudo random session key of 16 bytes
     * </p>
     * @throw SecurityException
    */
    public void createSessionKey() throws SecurityException {

        VV_LOGGER.logDebug(TAG, ":createSessionKey method invoked");
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(
                    SESSION_KEY_GENERATOR_ALOGORITHM);
            // 128-bit (16 byte) AES session key
            keyGenerator.init(SESSION_KEY_LENGTH);
            // Call to generate session key using key generator
            m_sessionKey = keyGenerator.generateKey();

        } catch (final NoSuchAlgorithmException nsae) {
            VV_LOGGER.logError(TAG, "Failed due to NoSuchAlgorithmException"
                    + nsae.getMessage(), "2316");
            // The original exception is not chained here, unlike the other failure paths, so only
            // the logged message keeps its detail.
            throw new SecurityException("Unable to create session key"
                    + "during key generation");
        }
    }
    
    /**.
     * 
     * Convert  bytes to hex string 
     *  
     * @param  byte[] data bytes to be converted.
     * 
     * @return String as hex string.
     *    
     */
    private String bytesToHex(final byte[] data) {

        // Each byte becomes two characters, high nibble first; for example 0x3C gives "3C" and
        // 0x05 gives "05".
        String hexFormatString = "0123456789ABCDEF";
        String hexStringVal = null;
        char[] hexValueArr = null; 
        
        // A null input yields a null result, not an empty string.
        if (null == data) {
            VV_LOGGER.logDebug(TAG, "Input bytes null");
        } else {
            hexValueArr = new char[data.length * 2];
            
            final char[] hexArray = hexFormatString.toCharArray();
            
            for (int j = 0; j < data.length; j++) {
                // Masking with 0xFF turns the signed byte into 0 to 255 so the shift and index
                // stay in range; for example -1 becomes 255, giving "FF".
                final int posVal = data[j] & 0xFF;
                
                hexValueArr[j * 2] = hexArray[posVal >>> 4];
                
                hexValueArr[j * 2 + 1] = hexArray[posVal & 0x0F];
                
            }
            hexStringVal =  new String(hexValueArr);
        }
        return hexStringVal;
    }

    /**
     * 
     * This interface will be used to encrypt between clear and cipher text
     * using AES algorithm.
     * 
     * @param dataToEncrypt
     *            clear text which has to be encrypted.
     * @param nonce
     *            random number (NOnce)
     * @return byte[].
     * @throws SecurityException
    */
    public byte[] encrypt(final byte[] dataToEncrypt, final byte[] nonce)
            throws SecurityException {

        byte[] encryptedPdd = null;

        if (dataToEncrypt == null || nonce == null) {
            VV_LOGGER.logError(TAG,
                    "dataToEncrypt or nonce is null", "2316");
            throw new SecurityException(
                    "Unable to Encrypt due to dataEncrypt or nonce is null ");
        }

        // createSessionKey must have run before encrypt or decrypt; otherwise the call fails with
        // this exception.
        if (this.m_sessionKey == null) {
            VV_LOGGER.logError(TAG, "Session key is null", "2316");
            throw new SecurityException(
                    "Unable to Encrypt due to sessionKey is null");
        }

        // The nonce is passed with the key and transformation string, so the same nonce must be
        // supplied on decrypt to recover the data.
        encryptedPdd = Encryption.encryptPDD(dataToEncrypt, m_sessionKey,
                nonce, CIPHER_ALGORITHM_ECB);

        return encryptedPdd;

    }

    /**
     * 
     * 
     * This interface will be used to decrypt from cipher text to clear text
     * using AES algorithm.
     * 
     * @param dataToDecrypt
     *            cipher text which has to be decrypted.
     * @param nonce
     *            random number (NOnce)
     * @throws SecurityException
     * @return byte[] clear text
     * 
    */
    public byte[] decrypt(final byte[] dataToDecrypt, final byte[] nonce)
            throws SecurityException {

        byte[] decryptedPdd = null;

        if (dataToDecrypt == null || nonce == null) {
            VV_LOGGER.logError(TAG,
                    "dataToDecrypt or nonce is null", "2316");
            throw new SecurityException(
                    "Unable to Decrypt" + "due to data to decyrpt or nonce is null");
        }

        if (this.m_sessionKey == null) {
            VV_LOGGER.logError(TAG, "Session key is null", "2316");
            throw new SecurityException(
                    "Unable to Decrypt" + "due to session key is null");
        }

        // Uses the same key and transformation as encrypt, so only data encrypted with the current
        // session key and matching nonce decrypts.
        decryptedPdd = Encryption.decryptPDD(dataToDecrypt,
                m_sessionKey, nonce, CIPHER_ALGORITHM_ECB);

        return decryptedPdd;
    }

    /**
     * 
     * This interface will be used to encrypt the session key generated for
     * secured communication with CareLink cloud server. This will encrypt the
     * session key using certificate provided in the function and return the
     * encrypted byte array.
     * 
     * @param certificate
     *            A Java-based representation of a certificate
     * @return byte[] encrypted session key byte []
     */

    public byte[] getEncryptedSessionKey(final Certificate certificate)
            throws SecurityException {

        byte[] encryptedSessionKey = null;

        if (certificate == null) {
            VV_LOGGER.logError(TAG,
                    "Unable to encrypt session key"
                    + " as certificate is null", "2316");
            throw new SecurityException(
                    "Unable to encrypt session key" + "Unable to encrypt session key");
        }

        if (m_sessionKey == null) {
            VV_LOGGER.logError(TAG,
                    "Unable to encrypt session key"
                    + " as session key is null", "2316");
            throw new SecurityException(
                    "Unable to encrypt session key" + "Unable to encrypt session key");
        }

        try {

            // Create an RSA cipher; the certificate's public key is used on init
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_RSA);

            if (cipher == null) {
                VV_LOGGER.logError(TAG,
                        "Unable to encrypt session key"
                        + " as cipher instance is null", "2316");
                throw new SecurityException(
                        "Unable to encrypt session key" + "Unable to encrypt session key");
            }

            // Initialising with a certificate uses its public key; a certificate whose key is not
            // RSA fails here with InvalidKeyException.
            cipher.init(Cipher.ENCRYPT_MODE, certificate);

            // Encrypt the session key
            encryptedSessionKey = cipher.doFinal(m_sessionKey.getEncoded());
            // Security subsystem logging:
            SecurityLogUtils.logSerialOutput("SECURITY_SUBSYSTEM: "
                    + "encrypted session key: " + 
                        encryptedSessionKey  + "\n");

        } catch (NoSuchAlgorithmException nsae) {
            VV_LOGGER.logError(TAG,
                    "Failed due to NoSuchAlgorithmException "
                    + nsae.getMessage(), "2316");
            
            throw new SecurityException("Unable to encrypt session key",
                    nsae);
            
        } catch (NoSuchPaddingException nspe) {
            VV_LOGGER.logError(TAG,
                    "Failed due to NoSuchPaddingException "
                    + nspe.getMessage(), "2316");
            throw new SecurityException("Unable to encrypt session key",
                    nspe);
            
        } catch (InvalidKeyException ike) {
            VV_LOGGER.logError(TAG,
                    "Failed due to InvalidKeyException "
                    + ike.getMessage(), "2316");
            
            throw new SecurityException("Unable to encrypt session key",
                    ike);
            
        } catch (IllegalBlockSizeException ibse) {
            VV_LOGGER.logError(TAG,
                    "Failed due to IllegalBlockSizeException"
                    + ibse.getMessage(), "2316");
            
            throw new SecurityException("Unable to encrypt session key",
                    ibse);
            
        } catch (BadPaddingException bpe) {
            VV_LOGGER.logError(TAG,
                    "Failed due to IllegalBlockSizeException "
                    + bpe.getMessage(), "2316");
            
            throw new SecurityException("Unable to encrypt session key",
                    bpe);
            
        } catch (IllegalStateException ise) {
            VV_LOGGER.logError(TAG,
                    "Failed due to IllegalStateException "
                    + ise.getMessage(), "2316");
            
            throw new SecurityException("Unable to encrypt session key",
                    ise);
        }
        return encryptedSessionKey;
    }
}
