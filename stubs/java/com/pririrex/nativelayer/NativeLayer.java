/*
 * Stand-in for the app's native service layer: the Java half that stubs/native/nativelayer.c
 * forwards each native method to. It keeps the instances the app hands it (BTAdapter,
 * MemoryFileOperation, ServiceController) and does the service layer's plain work through the
 * app's own Java parts, answering through the ServiceController callbacks (svc_*CB).
 */
package com.pririrex.nativelayer;

import com.pririrex.bluetoothadapter.BTAdapter;
import com.pririrex.bluetoothadapter.BTData;
import com.pririrex.filememory.MemoryFileOperation;
import com.pririrex.networkadapter.NWProxy;
import com.pririrex.servicecontroller.ServiceController;
import com.pririrex.softwareupdate.SoftwareUpdateAdapter;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class NativeLayer {
    /** DER prefix of a SHA-512 DigestInfo, which RSA PKCS#1 v1.5 signatures sign */
    private static final byte[] SHA512_DIGEST_INFO = { 0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };
    private static final int SIGNATURE_SIZE = 256;

    /** Requests of the device session with the RF head: class byte, then each command */
    static final byte DEVICE_CLASS = 0x03;
    static final byte IDENTIFY_IMPLANT = 0x30;
    static final byte SERIAL_NUMBER = 0x31;
    static final byte READ_IMPLANT = 0x32;
    static final byte FIRMWARE_BLOCK_COMMAND = 0x40;
    static final byte FIRMWARE_INSTALL_COMMAND = 0x41;
    private static final int FIRMWARE_BLOCK = 192;
    private static final int LINK_TIMEOUT = 7500;
    /** One request at a time goes to the RF head */
    private static final Object RF_HEAD_LINK = new Object();

    static BTAdapter s_btAdapter;
    static MemoryFileOperation s_memoryFile;
    static boolean s_tcServiceRunning;
    static boolean s_uploadWaitCancelled;
    private static ServiceController s_service;
    private static boolean s_autoIdRunning;
    private static volatile boolean s_autoIdCancelled;
    private static boolean s_observeWebSocketClients;
    private static WebSocketServer s_webSocketServer;

    private NativeLayer() {
    }

    /** The stand-ins' settings file, stubs/standins.properties unless -Dstandins.settings names another */
    public static Properties settings() {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("standins.settings", "stubs/standins.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in settings not readable", e);
        }
        return settings;
    }

    public static int btAdapterInitialize(BTAdapter adapter) {
        s_btAdapter = adapter;
        return 0;
    }

    public static int memoryFileInitialize(MemoryFileOperation memoryFile) {
        s_memoryFile = memoryFile;
        return 0;
    }

    /** The TC service runs on the memory file that ServiceController's creation handed over */
    public static void startTCService(ServiceController service) {
        s_service = service;
        s_tcServiceRunning = s_memoryFile != null;
        service.svc_startTCCB(s_tcServiceRunning);
    }

    public static void stopTCService() {
        s_tcServiceRunning = false;
    }

    public static synchronized void stopAllServices(ServiceController service) {
        stopTCService();
        if (s_webSocketServer != null) {
            try {
                s_webSocketServer.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            s_webSocketServer = null;
        }
    }

    /** Device apps keep no state past their run here, so a reset only ends a pending upload wait */
    public static void resetDeviceApps(ServiceController service, String libsPath) {
        s_uploadWaitCancelled = false;
    }

    public static void cancelNetworkUploadWait(ServiceController service, boolean activateDevice, short attemptCount,
            String applicationPath) {
        s_uploadWaitCancelled = true;
    }

    public static void registerWebSocketStatusObserver() {
        s_observeWebSocketClients = true;
    }

    /**
     * Starts the page's web socket server on localhost (webSocketPort), which answers each text
     * with the same text; reports through svc_startWebsocketCB and, once the page has registered
     * for it, each closed client through svc_geWebSocketCloseStatusCb.
     */
    public static synchronized boolean startWebSocketService(final ServiceController service, String filesDirPath) {
        s_service = service;
        if (s_webSocketServer != null) {
            service.svc_startWebsocketCB(true);
            return true;
        }
        final CountDownLatch started = new CountDownLatch(1);
        final boolean[] failed = new boolean[1];
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("localhost",
                Integer.parseInt(settings().getProperty("webSocketPort")))) {
            @Override
            public void onOpen(WebSocket client, ClientHandshake handshake) {
            }

            @Override
            public void onMessage(WebSocket client, String message) {
                client.send(message);
            }

            @Override
            public void onClose(WebSocket client, int code, String reason, boolean remote) {
                if (s_observeWebSocketClients) {
                    s_service.svc_geWebSocketCloseStatusCb(true);
                }
            }

            @Override
            public void onError(WebSocket client, Exception ex) {
                if (client == null) {
                    failed[0] = true;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        server.start();
        try {
            boolean up = started.await(10, TimeUnit.SECONDS) && !failed[0];
            if (up) {
                s_webSocketServer = server;
            }
            service.svc_startWebsocketCB(up);
            return up;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Auto ID: asks the RF head for the implant it sees and answers svc_startAutoIDCB with
     * "AutoID:model:sub:device:type", the no-device error, or AUTO_ID_CANCELLED when cancelled
     * meanwhile. Runs on its own thread, as the service layer's did.
     */
    public static synchronized boolean startAutoId(final ServiceController service, String filesDirPath) {
        if (s_btAdapter == null || s_autoIdRunning) {
            return false;
        }
        s_autoIdRunning = true;
        s_autoIdCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer;
                try {
                    byte[] reply = askRfHead(IDENTIFY_IMPLANT, new byte[0]);
                    answer = reply == null ? "ERROR_AUTOID_BLUETOOTHLOST" : reply[1] != 0 ? "ERROR_AUTO_ID_NO_DEVICE_FOUND"
                            : "AutoID:" + new String(reply, 2, reply.length - 2, StandardCharsets.US_ASCII);
                } finally {
                    synchronized (NativeLayer.class) {
                        s_autoIdRunning = false;
                    }
                }
                service.svc_startAutoIDCB((s_autoIdCancelled ? "AUTO_ID_CANCELLED" : answer).getBytes(StandardCharsets.US_ASCII));
            }
        }, "Auto ID").start();
        return true;
    }

    public static synchronized boolean cancelAutoId(ServiceController service) {
        s_autoIdCancelled = s_autoIdRunning;
        return s_autoIdCancelled;
    }

    /** The RF head's serial number, as the head reports it */
    public static byte[] getRFHeadSerialNumber(String deviceType, String filesDirPath) {
        byte[] reply = askRfHead(SERIAL_NUMBER, new byte[0]);
        return reply == null || reply[1] != 0 ? new byte[0] : Arrays.copyOfRange(reply, 2, reply.length);
    }

    /** 16 bytes of CareLink user name, then 16 of password */
    public static byte[] getCarelinkCredentials(String carelinkNum) {
        Properties settings = settings();
        return (settings.getProperty("carelinkUser") + settings.getProperty("carelinkPassword")).getBytes(StandardCharsets.US_ASCII);
    }

    /** The PEM certificate the CareLink server identifies itself with */
    public static byte[] getCarelinkCertificate(String carelinkNum) {
        try {
            return Files.readAllBytes(Paths.get(settings().getProperty("carelinkCertificate")));
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The upload's outcome: a finished upload ends the wait for the next transmission
     */
    public static void updateUploadStatus(NWProxy proxy, boolean uploadStatus, short transmissionCount,
            String applicationPath) {
        s_uploadWaitCancelled = uploadStatus || s_uploadWaitCancelled;
    }

    /**
     * The device app: reads the implant's data from the RF head block by block into the package
     * file (the MemoryFileOperation handed over at initialize), appends its CRC-16, truncates the
     * file to what was written and answers svc_startDevAppCB.
     */
    public static boolean startDeviceApp(final ServiceController service, String deviceType, String modelId,
            String subModelId, String deviceId, String manifestData, String filesDirPath, long networkTimeDifference) {
        if (s_btAdapter == null || s_memoryFile == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean read = true;
                s_memoryFile.createFile();
                for (int offset = 0; read; ) {
                    byte[] reply = askRfHead(READ_IMPLANT, new byte[] { (byte) (offset >> 8), (byte) offset });
                    if (reply == null || reply[1] != 0) {
                        read = false;
                    } else if (reply.length == 2) {
                        break;
                    } else {
                        s_memoryFile.writeFile(Arrays.copyOfRange(reply, 2, reply.length), reply.length - 2);
                        offset += reply.length - 2;
                    }
                }
                if (read) {
                    s_memoryFile.fileCRC16();
                    s_memoryFile.truncate((int) s_memoryFile.tellFile());
                }
                service.svc_startDevAppCB(read);
            }
        }, "Device app").start();
        return true;
    }

    /**
     * Sends the firmware image to the RF head in blocks, reporting progressIndication (state 0
     * started, 1 with the percentage sent, 2 done) as the head acknowledges each block, then has
     * the head install it. 0 when the head took the image.
     */
    public static int updateFirmwareImage(SoftwareUpdateAdapter adapter, byte majorVersion, byte minorVersion,
            int platformId, byte[] payload, int payloadSize, byte[] signature, int signatureSize, String filesDirPath) {
        if (s_btAdapter == null) {
            return 8218;
        }
        adapter.progressIndication(0, 0);
        for (int offset = 0; offset < payloadSize; offset += FIRMWARE_BLOCK) {
            byte[] block = Arrays.copyOfRange(payload, offset, Math.min(payloadSize, offset + FIRMWARE_BLOCK));
            byte[] reply = askRfHead(FIRMWARE_BLOCK_COMMAND, ByteBuffer.allocate(2 + block.length)
                    .putShort((short) offset).put(block).array());
            if (reply == null || reply[1] != 0) {
                adapter.progressIndication(0, 8218);
                return 8218;
            }
            adapter.progressIndication((offset + block.length) * 100 / payloadSize, 1);
        }
        byte[] installed = askRfHead(FIRMWARE_INSTALL_COMMAND, new byte[] { majorVersion, minorVersion, (byte) platformId });
        if (installed == null || installed[1] != 0) {
            adapter.progressIndication(0, 8218);
            return 8218;
        }
        adapter.progressIndication(100, 2);
        return 0;
    }

    /**
     * One request to the RF head over the app's Bluetooth session (BTAdapter.writeMessage and
     * readMessage): answers the reply's payload (response id, status, data), or null when the
     * link fails.
     */
    static byte[] askRfHead(byte command, byte[] arguments) {
        synchronized (RF_HEAD_LINK) {
            return askRfHeadLocked(command, arguments);
        }
    }

    private static byte[] askRfHeadLocked(byte command, byte[] arguments) {
        byte[] frame = ByteBuffer.allocate(8 + arguments.length).put(new byte[] { 0x11, DEVICE_CLASS, 0x1D, 0x31,
                (byte) (2 + arguments.length), 0, DEVICE_CLASS, command }).put(arguments).array();
        if (s_btAdapter.writeMessage(frame, LINK_TIMEOUT) != 1) {
            return null;
        }
        BTData reply = s_btAdapter.readMessage(512, LINK_TIMEOUT);
        byte[] data = reply.getBTDataBytes();
        if (data == null || data.length < 8 || data[6] != (byte) (command | 0x80)) {
            return null;
        }
        return Arrays.copyOfRange(data, 6, data.length);
    }

    /**
     * Verifies each 256-byte RSA PKCS#1 v1.5 signature against its SHA-512 with the X.509
     * certificate's key. 1 when all match.
     */
    public static int checkAppIntegrity(SoftwareUpdateAdapter adapter, int certificateSize, byte[] certificate,
            byte[][] sha512s, int sumCount, int signatureCount, byte[] signatures, String x509Path) {
        try {
            if (sumCount != signatureCount || signatures.length < signatureCount * SIGNATURE_SIZE) {
                return 0;
            }
            PublicKey key = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate, 0, certificateSize)).getPublicKey();
            for (int index = 0; index < sumCount; index++) {
                Signature verifier = Signature.getInstance("NONEwithRSA");
                verifier.initVerify(key);
                verifier.update(SHA512_DIGEST_INFO);
                verifier.update(sha512s[index]);
                if (!verifier.verify(Arrays.copyOfRange(signatures, index * SIGNATURE_SIZE, (index + 1) * SIGNATURE_SIZE))) {
                    return 0;
                }
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
