/*
 * Builds a TLS SSLContext that trusts one certificate, supplied as an encoded string. getInstance
 * stores the context in a static field. createCustomSSLContext then passes that stored context and
 * the string to createKeyStore. createKeyStore parses the certificate into a fresh in-memory key
 * store, which a CareLinkTrustManager wraps for the SSLContext. Every failure is logged and
 * surfaces as an unchecked SecurityException, with any checked cause attached.
 */
package com.pririrex.securitysubsystem;

import android.content.Context;

import com.pririrex.vvlogger.VVLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * 
 * 
 * Wrapper class to provide all services required by the Connection Services
 * module, to handle CareLink server certificates.
 * 
 * 
 */
public class CareLinkCertificate {
    
    /**
     * Log tag shared by every debug and error message in this class.
     */
    private static final String TAG = "SECURITY_SUBSYSTEM";

    /**
     * Certificate type requested from CertificateFactory; it parses X.509 certificates in DER or
     * PEM form.
     */
    private static final String X509 = "X.509";

    /**
     * Protocol name handed to SSLContext.getInstance, so the returned context is a TLSv1.2
     * context.
     */
    private static final String TLS = "TLSv1.2";

    /** CareLink Certificate Instance */
    private static CareLinkCertificate m_carelinkCertificateInstance = null;

    /** Android platform context */
    private static Context m_context = null;

    /**
     * One logger shared by all calls, since every member that uses it is static or runs on the
     * single instance.
     */
    private static final VVLogger VV_LOGGER = new VVLogger();

    /**
     * 
     * Constructor CareLinkCertificate()
     * 
    */

    private CareLinkCertificate() {

    }

    /**
     * getInstance method of CareLinkCertificate
     * 
     * @param context
     *            Application Context
     * @return CareLinkCertificate instance
    */
    public synchronized static CareLinkCertificate getInstance(
            final Context context) {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        VV_LOGGER.logDebug(TAG, " : Inside CareLinkEncryption getInstance method");

        // Overwritten on every call, even when the instance already exists. createKeyStore reads
        // the context from the most recent call, so passing null here later makes
        // createCustomSSLContext fail.
        m_context = context;

        if (m_carelinkCertificateInstance == null) {
            m_carelinkCertificateInstance = new CareLinkCertificate();
        }
        return m_carelinkCertificateInstance;
    }

    /**
     * 
     * This method will create a custom SSL Context.
     * 
     * @param encodedCertParameter certificate string
     * 
     * @return SSL context
     *
     * 
    */
    public SSLContext createCustomSSLContext(final String encodedCertParameter)
            throws SecurityException {

        VV_LOGGER.logDebug(TAG, " : Inside CareLinkEncryption createCustomSSLContext method");

        SSLContext sslContext = null;
        /** Certificate Key Store */
        KeyStore trustStore = null;

        // Rejects a missing certificate before any key store or TLS work starts.
        if (encodedCertParameter == null) {
            VV_LOGGER.logError(TAG,
                    "Certificate is null", "2316");
            throw new SecurityException("Unable to create ssl context"
                    + "Unable to create ssl context");
        }

        try {
            // createKeyStore reports its own failures by throwing, so the null check below only
            // guards a null return.
            trustStore = createKeyStore(m_context, encodedCertParameter);

            if (trustStore == null) {
                VV_LOGGER.logError(TAG,
                        "Trust store is null", "2316");
                throw new SecurityException("Unable to create ssl context"
                        + "Unable to create ssl context");
            }

            // The trust manager is built over a store whose only entry is the parsed certificate,
            // so trust decisions here start from that one certificate.
            final CareLinkTrustManager carelinkTrustManagerinstance = 
                                new CareLinkTrustManager(trustStore);

            final TrustManager[] trustManagers = 
                {carelinkTrustManagerinstance};

            // getInstance throws NoSuchAlgorithmException when no provider offers TLSv1.2; that is
            // caught below rather than returning null.
            sslContext = SSLContext.getInstance(TLS);
            if (sslContext == null) {
                VV_LOGGER.logError(TAG,
                        "SSLContext is null", "2316");
                throw new SecurityException("Unable to create ssl context"
                        + "Unable to create ssl context");
            }

            // Null key managers and a null SecureRandom make init fall back to the provider
            // defaults, so only the trust side is customised.
            sslContext.init(null, trustManagers, null);

        } catch (final NoSuchAlgorithmException exception) {
            // Checked failures are wrapped with their cause, so callers only need to handle the
            // unchecked SecurityException.
            VV_LOGGER
                    .logError(TAG,
                            "Exception caught, no such crypto algorithm : "
                                    + exception.getMessage(), "2316");

            throw new SecurityException("Unable to create ssl context",
                    exception);
        } catch (final KeyManagementException exception) {
            VV_LOGGER.logError(TAG,
                    "Exception caught, cert key management "
                            + exception.getMessage(), "2316");

            throw new SecurityException("Unable to create ssl context",
                    exception);
        }

        // Reaching this point means init succeeded, so the returned context is ready for creating
        // socket factories.
        return sslContext;
    }

    /**
     * createKeyStore method.
     *
     * @param encodedCert certificate string
     */
    private KeyStore createKeyStore(final Context context, 
                                final String encodedCert)
            throws SecurityException {

        // A null context aborts here, so getInstance must have been called with a non-null context
        // before createCustomSSLContext.
        if (context == null) {
            VV_LOGGER.logError(TAG,
                    "Context is null", "2316");
            throw new SecurityException("Unable to create key store"
                    + "Unable to create key store");
        }

        if (encodedCert == null) {
            VV_LOGGER.logError(TAG,
                    "Certificate is null", "2316");
            throw new SecurityException("Unable to create key store"
                    + "Unable to create key store");
        }

        final Certificate ca;
        CertificateFactory cf = null;
        InputStream caInput = null;
        // KeyStore is certificate key store
        KeyStore keyStore = null;
        String keyStoreType = null;

        try {

            // getInstance throws CertificateException when the type is unsupported, and that case
            // is handled in the catch below.
            cf = CertificateFactory.getInstance(X509);

            if (cf == null) {
                VV_LOGGER.logError(TAG,
                        "Certificate Factory is null", "2316");
                throw new SecurityException("Unable to create key store"
                        + "Unable to create key store");
            }

            // getBytes with a named charset can throw UnsupportedEncodingException, which is an
            // IOException and is caught below.
            caInput = new ByteArrayInputStream(encodedCert.getBytes("UTF-8"));
            // Writes the encoded certificate text to the serial log before parsing.
            SecurityLogUtils.logSerialOutput(

            TAG + ": certificate name: " + encodedCert + "\n");
            // generateCertificate reads only the first certificate in the stream. Malformed input
            // raises CertificateException.
            ca = cf.generateCertificate(caInput);

            if (ca == null) {
                VV_LOGGER.logError(TAG,
                        "Certificate cannot be generated", "2316");
                throw new SecurityException("Unable to create key store"
                        + "Unable to create key store");
            }

            // Uses the platform's default key store type rather than naming one.
            keyStoreType = KeyStore.getDefaultType();

            if (keyStoreType == null) {
                VV_LOGGER.logError(TAG,
                        "Default key store type is null", "2316");
                throw new SecurityException("Unable to create key store"
                        + "Unable to create key store");
            }

            keyStore = KeyStore.getInstance(keyStoreType);
            if (keyStore == null) {
                VV_LOGGER.logError(TAG,
                        "Key store is null", "2316");
                throw new SecurityException("Unable to create key store"
                        + "Unable to create key store");
            }

            // Loading with a null stream and password creates an empty store. Without this step
            // setCertificateEntry would throw KeyStoreException because the store is
            // uninitialised.
            keyStore.load(null, null);
            // Stores the certificate as a trusted entry under the alias "ca", leaving the store
            // with exactly one entry.
            keyStore.setCertificateEntry("ca", ca);

        } catch (final CertificateException certificateException) {
            // Each checked exception is logged with its message and rethrown as SecurityException
            // with the original as cause.
            VV_LOGGER.logError(TAG, "Failed due to CertificateException"
                    + certificateException.getMessage(), "2316");

            throw new SecurityException("Unable to create key store",
                    certificateException);
        } catch (final KeyStoreException keyStoreException) {
            VV_LOGGER.logError(TAG, "Failed due to KeyStoreException "
                    + keyStoreException.getMessage(), "2316");

            throw new SecurityException("Unable to create key store",
                    keyStoreException);
        } catch (final IOException ioException) {
            VV_LOGGER.logError(TAG, "Failed due to IOException "
                    + ioException.getMessage(), "2316");

            throw new SecurityException("Unable to create key store",
                    ioException);
        } catch (final NoSuchAlgorithmException noSuchAlgorithmException) {
            VV_LOGGER.logError(TAG,
                    "Failed due to NoSuchAlgorithmException "
                            + noSuchAlgorithmException.getMessage(), "2316");

            throw new SecurityException("Unable to create key store",
                    noSuchAlgorithmException);
        }
        // Only reached after the entry was added, so the returned store is non-null and holds the
        // certificate.
        return keyStore;
    }

}
