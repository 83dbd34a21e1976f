/*
 * Checks a server's X.509 chain by putting it into leaf-to-root order and validating it with the
 * JDK PKIX validator against the key store passed to the constructor. The chain is ordered by
 * matching issuer and subject names only. The root is placed last, then each certificate issued by
 * the one just placed goes one slot earlier. Any failure is logged with
 * CARELINK_SERVER_VALIDATION_FAILED or "2316" and leaves the method as a CertificateException.
 */
package com.pririrex.securitysubsystem;

import com.pririrex.vvlogger.VVLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class CareLinkTrustManager implements X509TrustManager{

    private static final String TAG = "SECURITY_SUBSYSTEM";
    private static final VVLogger VV_LOGGER = new VVLogger();
    private static final int INDEX_ZERO = 0;
    private static final int CONSTANT_ONE = 1;

    /**
     * Supplies the PKIX trust anchors for every server check; it is not checked in the
     * constructor, so a null store is only rejected when a chain is validated.
     */
    private final KeyStore m_trustStore;

    /**
     * Error code for CareLink server validation failed
     */
    public static final int CARELINK_SERVER_VALIDATION_FAILED = 7027;


    public CareLinkTrustManager(KeyStore trustStore) {
        m_trustStore = trustStore;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised; acceptance rests only on the anchors in m_trustStore during
        // checkServerTrusted.
        return new X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] x509Certificates, final String s)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] x509Certificates, final String s)
            throws CertificateException, IllegalArgumentException {

        final X509Certificate[] reorderedChain;

        try {
            // A null chain is rejected before reordering, so reorderCertificateChain is not handed
            // null from here.
            if(x509Certificates == null) {
                VV_LOGGER.logError(TAG, "Certificate chain from server is null",
                        CARELINK_SERVER_VALIDATION_FAILED+"");
                throw new CertificateException("Certificate chain from server null");
            } else {
                VV_LOGGER.logDebug(TAG,
                        "Certificate chain length from server : " + x509Certificates.length);
            }

            // Step 1: Re order X509Certificates
            reorderedChain = reorderCertificateChain(x509Certificates);

            if (reorderedChain == null) {
                VV_LOGGER.logError(TAG,"reorderedChain is null",
                        CARELINK_SERVER_VALIDATION_FAILED+"");
                throw new CertificateException("reorderedChain is null");
            }

            final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            if (validator == null) {
                VV_LOGGER.logError(TAG, "validator is null", "2316");
                throw new IllegalArgumentException("CertPathValidator  instance is null");
            }

            final CertificateFactory factory = CertificateFactory.getInstance("X509");
            if (factory == null) {
                VV_LOGGER.logError(TAG, "factory is null", "2316");
                throw new IllegalArgumentException("CertificateFactory instance is null");
            }
            // Step 2: Get Certification Path
            final CertPath certPath = factory.generateCertPath(Arrays.asList(reorderedChain));

            // The certificate factory builds the path in the same order as reorderedChain, so the
            // leaf-first order produced above is the order PKIX validates.
            if (certPath == null) {
                VV_LOGGER.logError(TAG,"certPath is null", CARELINK_SERVER_VALIDATION_FAILED+"");
                throw new CertificateException("certPath is null");
            }

            // Step 3: Validate Certification Path
            if (m_trustStore == null) {
                VV_LOGGER.logError(TAG,"trustStore is null", CARELINK_SERVER_VALIDATION_FAILED+"");
                throw new CertificateException("trustStore is null");
            }
            // The store's trusted certificate entries become the trust anchors; a store that is
            // not initialized or holds no trusted certificate makes this throw, which the catches
            // below turn into a CertificateException.
            final PKIXParameters parameters = new PKIXParameters(m_trustStore);
            // With revocation off, no CRL or OCSP lookup is made, so a revoked certificate that is
            // otherwise valid still passes.
            parameters.setRevocationEnabled(false);
            validator.validate(certPath, parameters);
            VV_LOGGER.logDebug(TAG, "Validated Carelink Server");
        } catch(final NoSuchAlgorithmException noSuchAlgorithmException) {
            VV_LOGGER.logError(TAG,
                    "Failed due to NoSuchAlgorithmException: " + noSuchAlgorithmException.getMessage(), CARELINK_SERVER_VALIDATION_FAILED+"");
            throw new CertificateException("NoSuchAlgorithmException"
                    + noSuchAlgorithmException.toString());

        } catch (final CertificateException certException) {
            VV_LOGGER.logError(TAG, "Failed due to CertificateException " + certException.getMessage(), CARELINK_SERVER_VALIDATION_FAILED+"");
            // Rethrown unchanged so the messages thrown inside the try are kept; this catch sits
            // before the generic Exception catch, so they are not wrapped a second time.
            throw certException;
        }catch (final KeyStoreException keyStoreException) {
            VV_LOGGER.logError(TAG, "Failed due to KeyStoreException " + keyStoreException.getMessage(), CARELINK_SERVER_VALIDATION_FAILED+"");
            throw new CertificateException("KeyStoreException" + keyStoreException.toString());
        } catch(final InvalidAlgorithmParameterException invalidAlgorithmParameterError){
            VV_LOGGER.logError(TAG, "Failed due to InvalidAlgorithmParameterException: " + invalidAlgorithmParameterError.getMessage(), CARELINK_SERVER_VALIDATION_FAILED+"");
            throw new CertificateException("InvalidAlgorithmParameterException" + invalidAlgorithmParameterError.toString());
        }catch(final CertPathValidatorException certPathValidatorException){
            VV_LOGGER.logError(TAG, "Failed due to CertPathValidatorException " + certPathValidatorException.getMessage(), CARELINK_SERVER_VALIDATION_FAILED+"");
            throw new CertificateException("CertPathValidatorException" + certPathValidatorException.toString());
        }catch (final Exception ex) {
            // The IllegalArgumentExceptions thrown above also land here, so callers only ever see
            // a CertificateException.
            VV_LOGGER.logError(TAG, "Exception caught : " + ex.getMessage(),CARELINK_SERVER_VALIDATION_FAILED+"");
            throw new CertificateException("Exception" + ex.toString());
        }
    }

    /**
     * Method to reorder the Server Certificate Chain in an order from the leaf to the root,
     * with the root at the last position
     *
     * @param x509Certificates
     *
     * @return reorderedChain
     */
    private X509Certificate[] reorderCertificateChain(final X509Certificate[] x509Certificates) {

        final X509Certificate[] reorderedChain;
       final List<X509Certificate> certificates;

        if (x509Certificates == null) {
            VV_LOGGER.logError(TAG, "Chain is null", CARELINK_SERVER_VALIDATION_FAILED+"");
            return x509Certificates;
        } else {
            // The result has the input's length and is filled from the last slot toward the first.
            reorderedChain = new X509Certificate[x509Certificates.length];
            // A fixed-size list view over the input array in its original order; the three helper
            // searches return the first match in this order.
            certificates = Arrays.asList(x509Certificates);
        }

        // Find root cert and add to last position
        int index = x509Certificates.length - CONSTANT_ONE;
        // For an empty input no root is found and the empty array is returned as it is.
        final X509Certificate rootCert = findRootCert(certificates);
        if(rootCert != null) {
            reorderedChain[index] = rootCert;

            // Walk down from the root, placing each signed certificate one position earlier
            X509Certificate cert = rootCert;
            X509Certificate signedCert;
            // findSignedCert runs before the index test, and the walk ends when no certificate is
            // issued by the current one or slot zero is filled. Example: input [root, leaf,
            // intermediate] puts root in slot 2, intermediate (issued by root) in slot 1 and leaf
            // in slot 0, giving [leaf, intermediate, root].
            while ((signedCert = findSignedCert(cert, certificates)) != null && index > INDEX_ZERO) {
                index--;
                reorderedChain[index] = signedCert;
                cert = signedCert;
            }
        } else {
            VV_LOGGER.logError(TAG,"Root Certificate is null", CARELINK_SERVER_VALIDATION_FAILED+"");
            // Without a root the chain is passed on in its original order, and the validator
            // decides.
            return x509Certificates;
        }
        return reorderedChain;
    }

    /**
     * Method to find the Root Certificate in  the given list of certificates
     *
     * @param certificates
     *
     * @return rootCertificate
     */
    private X509Certificate findRootCert(final List<X509Certificate> certificates) {

        X509Certificate rootCertificate = null;

        if (certificates != null) {
            for (final X509Certificate cert : certificates) {
                final X509Certificate signer = findSigner(cert, certificates);
                // A certificate counts as root when no list member's subject equals its issuer, or
                // when the matching member is itself, as for a self-signed certificate. Example:
                // for [leaf, intermediate] with no root sent, leaf's signer is intermediate, but
                // intermediate has no signer in the list, so intermediate is placed last.
                if (signer == null || signer.equals(cert)) {
                    rootCertificate = cert;
                    break;
                }
            }
        } else {
            VV_LOGGER.logError(TAG, "certificates is null",CARELINK_SERVER_VALIDATION_FAILED+"");
        }

        return rootCertificate;
    }

    /**
     * Method to find the certificate in the list that is signed by the given signing certificate
     *
     * @param signingCert
     * @param certificates
     * @return the signed certificate, or null if none is found
     */
    private X509Certificate findSignedCert(final X509Certificate signingCert,
            final List<X509Certificate> certificates) {

        X509Certificate signedCertificate = null;

        if (signingCert == null) {
            VV_LOGGER.logError(TAG, "signingCert is null",CARELINK_SERVER_VALIDATION_FAILED+"");
            return signedCertificate;
        }

        if (certificates != null) {
            for (final X509Certificate cert : certificates) {
                final Principal signingCertSubjectDN = signingCert.getSubjectDN();
                final Principal certIssuerDN = cert.getIssuerDN();

                // Matching uses names only, not signatures; the cryptographic check is left to the
                // PKIX validator. Excluding signingCert keeps a self-signed root from being found
                // as issued by itself, which would stall the walk.
                if (certIssuerDN.equals(signingCertSubjectDN) && !cert.equals(signingCert)) {
                    signedCertificate = cert;
                    break;
                }
            }
        } else {
            VV_LOGGER.logError(TAG, "certificates is null",CARELINK_SERVER_VALIDATION_FAILED+"");
        }

        return signedCertificate;
    }

    /**
     * Method to find the signing certificate in the list of certificates
     *
     * @param signedCert
     * @param certificates
     * @return the signing certificate, or null if none is found
     */
    private X509Certificate findSigner(final X509Certificate signedCert,
            final List<X509Certificate> certificates) {

        X509Certificate signerCertificate = null;

        if (signedCert == null) {
            VV_LOGGER.logError(TAG, "signedCert is null", CARELINK_SERVER_VALIDATION_FAILED+"");
            return signerCertificate;
        }

        if (certificates != null) {
            for (final X509Certificate cert : certificates) {
                final Principal certSubjectDN = cert.getSubjectDN();
                final Principal issuerDN = signedCert.getIssuerDN();
                // The first certificate whose subject equals the issuer is returned; for a
                // self-signed certificate this can be the certificate itself, which findRootCert
                // treats as a root.
                if (certSubjectDN.equals(issuerDN)) {
                    signerCertificate = cert;
                    break;
                }
            }
        } else {
            VV_LOGGER.logError(TAG, "certificates is null",CARELINK_SERVER_VALIDATION_FAILED+"");
        }

        return signerCertificate;
    }
}
