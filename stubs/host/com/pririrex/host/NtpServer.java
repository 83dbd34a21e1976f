/*
 * Stand-in for the UTC servers in vv_config.xml: an NTP server on 127.0.0.1 (ntpPort) answering
 * each request with this machine's current time, built with commons-net's NTP packet classes.
 */
package com.pririrex.host;

import com.pririrex.nativelayer.NativeLayer;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * start binds the port before the daemon thread loops, so a port already in use throws there. stop
 * closes the socket, which ends the blocked receive and the loop. Replies echo the request's
 * version and transmit time.
 */
public class NtpServer implements Runnable {
    private final DatagramSocket m_socket;

    private NtpServer() throws IOException {
        m_socket = new DatagramSocket(Integer.parseInt(NativeLayer.settings().getProperty("ntpPort")),
                InetAddress.getByName("127.0.0.1"));
    }

    public static NtpServer start() throws IOException {
        NtpServer server = new NtpServer();
        Thread thread = new Thread(server, "NTP server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() {
        m_socket.close();
    }

    @Override
    public void run() {
        while (!m_socket.isClosed()) {
            try {
                NtpV3Impl request = new NtpV3Impl();
                DatagramPacket received = request.getDatagramPacket();
                m_socket.receive(received);
                TimeStamp now = TimeStamp.getCurrentTime();
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setReferenceId(0x4C4F434C); // "LOCL"
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                reply.setReferenceTime(now);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket answer = reply.getDatagramPacket();
                answer.setAddress(received.getAddress());
                answer.setPort(received.getPort());
                m_socket.send(answer);
            } catch (IOException e) {
                // closed, or a packet that isn't NTP: go on until stopped
            }
        }
    }
}
