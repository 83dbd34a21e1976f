/*
 * Stand-in for the CareLink upload server: HTTPS on localhost (carelinkPort) with the certificate
 * and key for localhost in stubs/carelink. Logon checks the HTTP Basic credentials against the
 * settings (401 otherwise) and answers the server's X.509 certificate; AcceptPackage unwraps the
 * package's AES key with the server's private key (RSA-OAEP, SHA-1), decrypts the package
 * (AES-CBC, ISO 10126 padding, IV = nonce), gunzips it when flagged, keeps it and answers
 * "Successful".
 */
package com.pririrex.host;

import com.pririrex.nativelayer.NativeLayer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves from the moment the constructor returns until stop. The constructor reads the certificate
 * file and finds the key file by replacing cert.pem with key.pem in that path. It strips the PEM
 * armor lines and builds a PKCS12 store with an empty password for a TLS 1.2 context. Settings are
 * read only at construction, so changing the credentials or port later reaches only a new
 * instance. Both handlers call authorized, which compares the whole Authorization header exactly.
 * Packages that fail to unpack answer 400 and are not kept. The copy-on-write packages list lets
 * readers see it while handler threads append.
 */
public class CareLinkServer {
    /** The packages received, decrypted */
    public final List<byte[]> packages = new CopyOnWriteArrayList<byte[]>();

    private final HttpsServer m_server;
    private final Properties m_settings;
    private final byte[] m_certificatePem;
    private final PrivateKey m_key;

    public CareLinkServer() throws Exception {
        this(NativeLayer.settings());
    }

    public CareLinkServer(Properties settings) throws Exception {
        m_settings = settings;
        m_certificatePem = Files.readAllBytes(Paths.get(m_settings.getProperty("carelinkCertificate")));
        String keyPem = new String(Files.readAllBytes(Paths.get(m_settings.getProperty("carelinkCertificate")
                .replace("cert.pem", "key.pem"))), StandardCharsets.US_ASCII);
        m_key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                .decode(keyPem.replaceAll("-----[A-Z ]+-----", ""))));
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(m_certificatePem));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("carelink", m_key, new char[0], new Certificate[] { certificate });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(keys.getKeyManagers(), null, null);

        m_server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(m_settings.getProperty("carelinkPort"))), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(tls));
        m_server.createContext("/DGW.LegacyDataTransferService/LegacyDataTransfer.svc/Logon", exchange -> {
            answer(exchange, authorized(exchange) ? 200 : 401, authorized(exchange) ? m_certificatePem : new byte[0]);
        });
        m_server.createContext("/DGW.LegacyDataTransferService/LegacyDataTransfer.svc/AcceptPackage", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                if (!authorized(exchange)) {
                    answer(exchange, 401, new byte[0]);
                    return;
                }
                packages.add(unpack(body.readAllBytes()));
                answer(exchange, 200, "Successful".getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                answer(exchange, 400, ("Bad package: " + e).getBytes(StandardCharsets.US_ASCII));
            }
        });
        m_server.start();
    }

    public void stop() {
        m_server.stop(0);
    }

    private boolean authorized(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((m_settings.getProperty("carelinkUser") + ":"
                + m_settings.getProperty("carelinkPassword")).getBytes(StandardCharsets.ISO_8859_1));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /** 0, compression flag, key length (u16 LE), wrapped key, nonce length (u16 LE), nonce, ciphertext */
    private byte[] unpack(byte[] blob) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        in.get();
        boolean compressed = in.get() == 1;
        byte[] wrappedKey = new byte[in.getShort() & 0xFFFF];
        in.get(wrappedKey);
        byte[] nonce = new byte[in.getShort() & 0xFFFF];
        in.get(nonce);
        byte[] cipherText = new byte[in.remaining()];
        in.get(cipherText);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, m_key);
        Cipher aes = Cipher.getInstance("AES/CBC/ISO10126Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(wrappedKey), "AES"), new IvParameterSpec(nonce));
        byte[] plain = aes.doFinal(cipherText);
        if (!compressed) {
            return plain;
        }
        try (InputStream unzipped = new GZIPInputStream(new ByteArrayInputStream(plain))) {
            return unzipped.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
