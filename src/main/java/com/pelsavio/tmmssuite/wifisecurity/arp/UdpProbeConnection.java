package com.pelsavio.tmmssuite.wifisecurity.arp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A UDP socket that sends one probe packet, built by the subclass, to the subclass's host and
 * port, and can wait for one answer.
 */
abstract class UdpProbeConnection {
    private final DatagramSocket socket;

    UdpProbeConnection() throws IOException {
        this(0);
    }

    /**
     * @param timeoutMs how long receive() waits for an answer; 0 waits without limit
     */
    UdpProbeConnection(int timeoutMs) throws IOException {
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.setSoTimeout(timeoutMs);
    }

    public abstract String getHost();

    public abstract int getPort();

    public abstract byte[] buildPacket();

    public void send() throws IOException {
        byte[] packet = buildPacket();
        socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(getHost()), getPort()));
    }

    public DatagramPacket receive() throws IOException {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return packet;
    }

    public void close() {
        socket.close();
    }
}
