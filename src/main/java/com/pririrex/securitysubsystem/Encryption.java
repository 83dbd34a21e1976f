package com.pririrex.securitysubsystem;

import com.pririrex.vvlogger.VVLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Provides  encryption capability to VV generic encryption functions used to encrypt data.
 */
public class Encryption {

    private static final String TAG = "SECURITY_SUBSYSTEM";

    /**
     * Data Type index
     */
    private static final int DATA_TYPE_INDEX = 0x02;

    /**
     * Payload length index
     */
    private static final int PAYLOAD_LENGTH_INDEX = 0x04;

    /**
     * Routing header size is 6.
     */
    private static final int ROUTING_HEADER_SIZE = 6;

    /**
     * Hard coded Encrypted message data type is  -99.
     */
    private static final byte ENCRYPTED_MESSAGE_DATA_TYPE = (byte) -99;

    /**
     * Hard coded Decrypted message data type is  29.
     */
    private static final byte DECRYPTED_MESSAGE_DATA_TYPE = (byte) 29;

    /**
     * Mac Length in bytes is 4.
     */
    private static final int MAC_ADDRESS_LENGTH = 4;

    /**
     * Hexadecimal value of 256.
     */
    private static final int HEX_SIZE = 256;

    private static final VVLogger VV_LOGGER = new VVLogger();

    /**
     * Length of mac in bits.
     * Mac length is the length of the mac added to the end of the encrypted data.
     */
    private static final int MAC_LENGTH = 32;

    /**
     * This CCM mode function encrypt the data with the given key,associated data,nonce parameters.
     *
     * @param dataToEncrypt un-encrypted data.
     * @param secretKey    secret key for encryption.
     * @param nonce        nonce is a non repeatable value.
     * @param header       associated data which is not encrypted.
     *
     * @return encrypted information where the encrypted data is appended after the header, with bytes
     * 4 and 5 of the header holding the total length of the encrypted data.
     *
     * @throws SecurityException
     */
    public static byte[] encrypt(final byte[] dataToEncrypt, final byte[] secretKey, final byte[] nonce,
            final byte[] header) throws SecurityException {

        VV_LOGGER.logDebug(TAG, " :Inside Encryption, encrypt method");
        final byte[] cipherText;

        if (dataToEncrypt == null) {
            throw new SecurityException("Unable to Encrypt due to data to Encrypt is null");
        }

        if (secretKey == null) {
            throw new SecurityException("Unable to Encrypt due to key is null");
        }

        if (nonce == null) {
            throw new SecurityException("Unable to Encrypt due to nonce is null");
        }

        if (header == null) {
            throw new SecurityException(
                    "Unable to Encrypt due to associatedData is null");
        }

        final int encryptLength = dataToEncrypt.length + MAC_ADDRESS_LENGTH;
        final byte[] smsCipherMessage;

        try {
            final CCMBlockCipher cipher = new CCMBlockCipher(new AESFastEngine());
            final AEADParameters parameters = new AEADParameters(new KeyParameter(secretKey),
                    MAC_LENGTH, nonce, header);
            cipher.init(true, parameters);
            cipherText = new byte[cipher.getOutputSize(dataToEncrypt.length)];
            final int len = cipher.processBytes(dataToEncrypt, 0, dataToEncrypt.length, cipherText, 0);
            cipher.doFinal(cipherText, len);

        }catch (final IllegalStateException exception){
            throw new SecurityException("Unable to Encrypt", exception);

        }catch(final InvalidCipherTextException exception){
            throw new SecurityException("Unable to Encrypt", exception);
        }

        int index = 0;
        smsCipherMessage = new byte[dataToEncrypt.length + ROUTING_HEADER_SIZE + MAC_ADDRESS_LENGTH];
        header[DATA_TYPE_INDEX] = ENCRYPTED_MESSAGE_DATA_TYPE;
        header[PAYLOAD_LENGTH_INDEX] = (byte) (encryptLength % HEX_SIZE);
        header[PAYLOAD_LENGTH_INDEX + 1] = (byte) (encryptLength / HEX_SIZE);

        System.arraycopy(header, index, smsCipherMessage, index, ROUTING_HEADER_SIZE);
        index += ROUTING_HEADER_SIZE;
        System.arraycopy(cipherText, 0, smsCipherMessage, index, cipherText.length);

        return smsCipherMessage;
    }

    /**
     * This CCM mode function decrypt the data with the given key,associated data,nonce parameters.
     * The data to be decrypted must include the 4 byte mac at the end of the message.
     *
     * @param dataToDecrypt encrypted data.
     * @param secretKey    secret key for decryption.
     * @param nonce        nonce is a non repeatable value.
     * @param header       associated data which is not encrypted.
     *
     * @return  if header is provided then the result will contain the header appended with the
     * decrypted data, with bytes 4 and 5 of the header holding the total data length.
     * If the header is not provided then the result contains only the decrypted data.
     *
     * @throws SecurityException thrown when decryptions fails.
     */
    public static byte[] decrypt(final byte[] dataToDecrypt,final byte[] secretKey,final byte[] nonce,final byte[] header)
            throws SecurityException {

        VV_LOGGER.logDebug(TAG, " :Inside  Encryption, decrypt method");
        final byte[] plainText;

        if (dataToDecrypt == null) {
            throw new SecurityException("Unable to Decrypt due to data to decrypt is null");
        }

        if (secretKey == null) {
            throw new SecurityException("Unable to Decrypt due to key is null");
        }

        if (nonce == null) {
            throw new SecurityException("Unable to Decrypt due to nonce is null");
        }

        final int decryptLength = dataToDecrypt.length - MAC_ADDRESS_LENGTH;
        final byte[] decryptedData;

        if(header!=null) {
            header[DATA_TYPE_INDEX] = DECRYPTED_MESSAGE_DATA_TYPE;
            header[PAYLOAD_LENGTH_INDEX] = (byte) (decryptLength % HEX_SIZE);
            header[PAYLOAD_LENGTH_INDEX + 1] = (byte) (decryptLength / HEX_SIZE);
            decryptedData = new byte[dataToDecrypt.length +ROUTING_HEADER_SIZE - MAC_ADDRESS_LENGTH];
        }else{
            decryptedData = new byte[dataToDecrypt.length - MAC_ADDRESS_LENGTH];
        }

        try {
            final CCMBlockCipher cipher = new CCMBlockCipher(new AESFastEngine());
            final AEADParameters parameters = new AEADParameters(new KeyParameter(secretKey),
                    MAC_LENGTH, nonce,header);
            cipher.init(false, parameters);
            plainText = new byte[cipher.getOutputSize(dataToDecrypt.length)];
            final int len = cipher.processBytes(dataToDecrypt, 0, dataToDecrypt.length, plainText, 0);
            cipher.doFinal(plainText, len);

        }catch (final IllegalStateException exception){
            throw new SecurityException("Unable to Decrypt", exception);

        }catch(final InvalidCipherTextException exception){
            throw new SecurityException("Unable to Decrypt", exception);
        }

        if (header != null) {
            int index = 0;
            System.arraycopy(header, index, decryptedData, index, ROUTING_HEADER_SIZE);
            index += ROUTING_HEADER_SIZE;
            System.arraycopy(plainText, 0, decryptedData, index, plainText.length);
        } else {
            System.arraycopy(plainText, 0, decryptedData, 0, plainText.length);
        }

        return decryptedData;
    }

    /**
     * This method is used for encrypting the PDD data with provided key.
     *
     * @param dataToEncrypt un-encrypted data.
     * @param secretKey    Secret Key.
     * @param initVector   Initialization vector.
     * @param algorithm    Cipher algorithm to be used for encryption.
     *
     * @throws SecurityException
     */
    public static byte[] encryptPDD(final byte[] dataToEncrypt,final SecretKey secretKey,final byte[] initVector,
            final String algorithm) throws SecurityException {


        if (dataToEncrypt == null) {
            throw new SecurityException("Unable to Decrypt due to data to encrypt is null");
        }

        if (secretKey == null) {
            throw new SecurityException("Unable to Decrypt due to key is null");
        }

        if (initVector == null) {
            throw new SecurityException("Unable to Decrypt due to nonce is null");
        }


        final IvParameterSpec ivspec = new IvParameterSpec(initVector);

        try {

            final Cipher cipher =
                    Cipher.getInstance(algorithm);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
            return cipher.doFinal(dataToEncrypt);

        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Unable to Encrypt" , e);

        } catch (NoSuchPaddingException e) {
            throw new SecurityException("Unable to Encrypt" , e);

        } catch (InvalidKeyException e) {
            throw new SecurityException("Unable to Encrypt" , e);
        }catch (IllegalBlockSizeException e) {
            throw new SecurityException("Unable to Encrypt,data Block size not valid" , e);
        }catch (InvalidAlgorithmParameterException e) {
            throw new SecurityException("Unable to Encrypt" , e);

        }catch (BadPaddingException e) {
            throw new SecurityException("Unable to Encrypt" , e);

        }
    }

    /**
     *  This method is used for decrypting the PDD data with provided key.
     *
     * @param dataToDecrypt encrypted data.
     * @param secretKey    secret key for decryption.
     * @param initVector   Initialization vector.
     * @param algorithm    Cipher algorithm to be used for decryption.
     *
     * @return  decryptedData information.
     *
     * @throws SecurityException thrown when decryptions fails.
     */
    public static byte[] decryptPDD(final byte[] dataToDecrypt,final SecretKey secretKey,final byte[] initVector,
            final String algorithm) throws SecurityException {



        if (dataToDecrypt == null) {
            throw new SecurityException("Unable to Decrypt due to data to decrypt is null");
        }

        if (secretKey == null) {
            throw new SecurityException("Unable to Decrypt due to key is null");
        }

        if (initVector == null) {
            throw new SecurityException("Unable to Decrypt due to nonce is null");
        }


        final IvParameterSpec ivspec = new IvParameterSpec(initVector);

        try {

            final Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
            return cipher.doFinal(dataToDecrypt);

        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Unable to Decrypt" , e);

        } catch (NoSuchPaddingException e) {
            throw new SecurityException("Unable to Decrypt" , e);

        } catch (InvalidKeyException e) {
            throw new SecurityException("Unable to Decrypt" , e);
        }catch (IllegalBlockSizeException e) {
            throw new SecurityException("Unable to Decrypt,data Block size not valid" , e);
        }catch (InvalidAlgorithmParameterException e) {
            throw new SecurityException("Unable to Decrypt" , e);

        }catch (BadPaddingException e) {
            throw new SecurityException("Unable to Decrypt" , e);

        }
    }



    /**
     * This method is a generic Aes encryption of data using the BouncyCastle provider
     * with the given cipher algorithm.
     *
     * @param dataToEncrypt   un-encrypted data.
     * @param keyToUse        secret key for encryption.
     * @param cipherAlgorithm cipher algorithm to be used for encryption.
     *
     * @return encrypted data.
     *
     * @throws SecurityException
     */
    public static byte[] encryptAESCustomMode(byte[] dataToEncrypt, byte[] keyToUse, String cipherAlgorithm) throws SecurityException {

        VV_LOGGER.logDebug(TAG, " :Inside encryptAESCustomMode method");

        if (dataToEncrypt == null) {
            throw new SecurityException("Unable to Encrypt due to data to Encrypt is null");
        }

        if (keyToUse == null) {
            throw new SecurityException("Unable to Encrypt due to key is null");
        }

        if (cipherAlgorithm == null) {
            throw new SecurityException("Unable to Encrypt due to mode is null");
        }

        final Provider p;
        try {
            p = new BouncyCastleProvider();
            Security.addProvider(p);
            final Cipher cipher =
                    Cipher.getInstance(cipherAlgorithm, p.getName());

            final SecretKey aesKey = new SecretKeySpec(keyToUse,"AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            return cipher.doFinal(dataToEncrypt);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Unable to Encrypt" , e);

        } catch (NoSuchPaddingException e) {
            throw new SecurityException("Unable to Encrypt" , e);

        } catch (InvalidKeyException e) {
            throw new SecurityException("Unable to Encrypt" , e);
        }catch (IllegalBlockSizeException e) {
            throw new SecurityException("Unable to Encrypt,data Block size not valid" , e);

        }  catch (BadPaddingException e) {
            throw new SecurityException("Unable to Encrypt" , e);
        } catch (NoSuchProviderException e) {
            throw new SecurityException("Unable to Encrypt" , e);
        }
    }

    /**
     * This method is a generic Aes decryption of data using the BouncyCastle provider
     * with the given cipher algorithm.
     *
     * @param dataToDecrypt   encrypted data.
     * @param keyToUse        secret key for decryption.
     * @param cipherAlgorithm cipher algorithm to be used for decryption.
     *
     * @return the decrypted data.
     *
     * @throws SecurityException
     */
    public static byte[] decryptAESCustomMode(byte[] dataToDecrypt, byte[] keyToUse, String cipherAlgorithm) throws SecurityException {

        VV_LOGGER.logDebug(TAG, " :Inside decryptAesECB method");

        if (dataToDecrypt == null) {
            throw new SecurityException("Unable to Decrypt due to data to Decrypt is null");
        }

        if (keyToUse == null) {
            throw new SecurityException("Unable to Decrypt due to key is null");
        }

        if (cipherAlgorithm == null) {
            throw new SecurityException("Unable to Decrypt due to mode is null");
        }

        final Provider p;

        try {
            p = new BouncyCastleProvider();
            Security.addProvider(p);
            final Cipher cipher =
                    Cipher.getInstance(cipherAlgorithm, p.getName());

            final SecretKey aesKey = new SecretKeySpec(keyToUse,"AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            return cipher.doFinal(dataToDecrypt);

        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Unable to Decrypt" , e);

        } catch (NoSuchPaddingException e) {
            throw new SecurityException("Unable to Encrypt" , e);

        } catch (InvalidKeyException e) {
            throw new SecurityException("Unable to Decrypt" , e);
        }catch (IllegalBlockSizeException e) {
            throw new SecurityException("Unable to Decrypt,data Block size not valid" , e);

        } catch (BadPaddingException e) {
            throw new SecurityException("Unable to Decrypt" , e);
        } catch (NoSuchProviderException e) {
            throw new SecurityException("Unable to Decrypt" , e);
        }
    }

}
