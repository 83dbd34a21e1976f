/*
 * Stand-in for the RF head, the Bluetooth device the app talks to. HostBluetoothDevice attaches
 * one to each RFCOMM socket the app opens to the head's address; it speaks the head's side of the
 * protocol on that socket: self-identify (firmware version, platform, executing image, battery),
 * the seed exchange with the session key made from its QR code, confirm encryption, telem state
 * and the host's logs, with AES-CCM frames once the session is up. Then it answers the native
 * layer's device session (class 3): the implant it sees (Auto ID), its serial number and the
 * implant's data block by block, and takes a firmware update. Its QR code, identity, firmware and implant come from the
 * stand-ins' settings, read at each request.
 */
package com.pririrex.host;

import com.pririrex.nativelayer.NativeLayer;
import com.pririrex.securitysubsystem.Encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RfHead implements Runnable {
    private static final byte HOST = 0x11;
    private static final byte HEAD = 0x31;
    private static final byte PLAIN = 0x1D;
    private static final byte ENCRYPTED = (byte) 0x9D;

    /** The host's event logs the head received in its last session */
    public static final List<String> s_hostLogs = new ArrayList<String>();

    /** The firmware the head installed by an update, kept over restarts: platform, major, minor */
    private static int[] s_installedFirmware;

    private final InputStream m_fromHost;
    private byte[] m_newImage;
    private final OutputStream m_toHost;
    private Properties m_settings;
    private byte[] m_rfSeed;
    private byte[] m_sessionKey;
    private int m_readCounter;
    private int m_writeCounter;

    public RfHead(InputStream fromHost, OutputStream toHost, Properties settings) {
        m_fromHost = fromHost;
        m_toHost = toHost;
        m_settings = settings;
    }

    private int setting(String name) {
        return Integer.parseInt(m_settings.getProperty(name));
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] header = readFully(6);
                byte[] payload = readFully((header[4] & 0xFF) | (header[5] & 0xFF) << 8);
                boolean encrypted = header[2] == ENCRYPTED;
                if (encrypted) {
                    payload = Arrays.copyOfRange(Encryption.decrypt(payload, m_sessionKey, nonce(HEAD, m_readCounter++),
                            header.clone()), 6, 6 + payload.length - 4);
                }
                answer(header[1], payload, encrypted);
            }
        } catch (Exception e) {
            // the app closed the socket, or sent what the head can't read: the link ends
        }
    }

    private void answer(byte frameClass, byte[] request, boolean encrypted) throws Exception {
        m_settings = NativeLayer.settings();
        int command = (request[0] & 0xFF) << 8 | (request[1] & 0xFF);
        switch (command) {
            case 0x0106: // self-identify, with the firmware installed, else the one in the settings
                int[] firmware = s_installedFirmware != null ? s_installedFirmware : new int[] {
                        setting("rfHeadFirmwarePlatform"), setting("rfHeadFirmwareMajor"), setting("rfHeadFirmwareMinor") };
                send(frameClass, new byte[] { (byte) 0x86, 0, (byte) setting("rfHeadExecutingImage"), (byte) firmware[0],
                        (byte) (firmware[0] >> 8), (byte) firmware[1], (byte) firmware[2], (byte) setting("rfHeadBattery") },
                        encrypted);
                break;
            case 0x050A: // config encryption: the host's seed for the head's
                m_rfSeed = new byte[8];
                new SecureRandom().nextBytes(m_rfSeed);
                byte[] qrSecret = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                        .digest(m_settings.getProperty("rfHeadQrCode").getBytes(StandardCharsets.UTF_8)), 16);
                m_sessionKey = aes(qrSecret, ByteBuffer.allocate(16).put(request, 2, 8).put(m_rfSeed).array());
                m_readCounter = 0;
                m_writeCounter = 0;
                s_hostLogs.clear();
                send(frameClass, ByteBuffer.allocate(9).put((byte) 0x8A).put(m_rfSeed).array(), false);
                break;
            case 0x0220: // confirm encryption: the host's key must encrypt zeros as the head's does
                boolean same = Arrays.equals(aes(m_sessionKey, new byte[16]), Arrays.copyOfRange(request, 2, 18));
                send(frameClass, new byte[] { (byte) 0xA0, (byte) (same ? 0 : 1) }, false);
                break;
            case 0x0204: // telem state
                send(frameClass, new byte[] { (byte) 0x84, 0 }, false);
                break;
            case 0x0218: // host event log
                s_hostLogs.add(new String(request, 3, request.length - 3, StandardCharsets.UTF_8));
                send(frameClass, new byte[] { (byte) 0x98, 0 }, false);
                break;
            case 0x0340: // a block of a new firmware image at the given offset
                int at = (request[2] & 0xFF) << 8 | (request[3] & 0xFF);
                m_newImage = Arrays.copyOf(at == 0 ? new byte[0] : m_newImage, at + request.length - 4);
                System.arraycopy(request, 4, m_newImage, at, request.length - 4);
                send(frameClass, status(0xC0, new byte[0]), encrypted);
                break;
            case 0x0341: // install the image received: from its next start the head runs the version it carries
                int end = m_newImage == null ? 0 : m_newImage.length;
                boolean valid = end >= 16 && m_newImage[end - 15] == 0 && m_newImage[end - 14] == request[2]
                        && m_newImage[end - 13] == request[3];
                if (valid) {
                    s_installedFirmware = new int[] { m_newImage[end - 16] & 0xFF, m_newImage[end - 14], m_newImage[end - 13] };
                }
                send(frameClass, valid ? status(0xC1, new byte[0]) : status(0xC1, null), encrypted);
                break;
            case 0x0330: // identify the implant in range, after scanning for it
                Thread.sleep(setting("implantScanMillis"));
                send(frameClass, Boolean.parseBoolean(m_settings.getProperty("implantPresent"))
                        ? status(0xB0, m_settings.getProperty("implantIdentity").getBytes(StandardCharsets.US_ASCII))
                        : status(0xB0, null), encrypted);
                break;
            case 0x0331: // the head's serial number
                send(frameClass, status(0xB1, m_settings.getProperty("rfHeadSerial").getBytes(StandardCharsets.US_ASCII)), encrypted);
                break;
            case 0x0332: // a block of the implant's data from the given offset; empty past its end
                byte[] data = m_settings.getProperty("implantData").getBytes(StandardCharsets.US_ASCII);
                int offset = Math.min(data.length, (request[2] & 0xFF) << 8 | (request[3] & 0xFF));
                send(frameClass, status(0xB2, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 200))), encrypted);
                break;
            default:
                send(frameClass, new byte[] { (byte) (request[1] | 0x80), 1 }, encrypted);
                break;
        }
    }

    /** A reply payload: response id, then status 0 with the data, or status 1 without data */
    private static byte[] status(int responseId, byte[] data) {
        return data == null ? new byte[] { (byte) responseId, 1 }
                : ByteBuffer.allocate(2 + data.length).put((byte) responseId).put((byte) 0).put(data).array();
    }

    private void send(byte frameClass, byte[] payload, boolean encrypted) throws Exception {
        byte[] header = { HEAD, frameClass, PLAIN, HOST, (byte) payload.length, (byte) (payload.length >> 8) };
        byte[] frame = encrypted ? Encryption.encrypt(payload, m_sessionKey, nonce(HOST, m_writeCounter++), header)
                : ByteBuffer.allocate(6 + payload.length).put(header).put(payload).array();
        // Robolectric's socket is a pair of pipes, which refuse bytes while no live thread of the
        // app's is reading; the app reads on short-lived threads, so the frame waits for the next one
        for (int tries = 0; ; tries++) {
            try {
                m_toHost.write(frame);
                m_toHost.flush();
                return;
            } catch (IOException e) {
                if (!"Read end dead".equals(e.getMessage()) || tries > 3000) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }

    private byte[] nonce(byte destination, int counter) {
        return ByteBuffer.allocate(13).put(destination).put(m_rfSeed).putInt(counter).array();
    }

    private static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private byte[] readFully(int length) throws IOException {
        byte[] buffer = new byte[length];
        for (int read = 0; read < length; ) {
            int count;
            try {
                count = m_fromHost.read(buffer, read, length - read);
            } catch (IOException e) {
                // the pipe's writer was one of the app's short-lived threads: wait for the next write
                if ("Pipe broken".equals(e.getMessage()) || "Write end dead".equals(e.getMessage())) {
                    continue;
                }
                throw e;
            }
            if (count < 0) {
                throw new IOException("link closed");
            }
            read += count;
        }
        return buffer;
    }
}
