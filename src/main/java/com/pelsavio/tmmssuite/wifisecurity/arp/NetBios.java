/*
 * UDP query sent once per neighbour address. It holds a host and port that are set before each
 * send, and it supplies a fixed 50-byte name query body. Sending and socket handling come from
 * UdpProbeConnection, and ArpDetectHandler reuses one instance across all hosts.
 */
package com.pelsavio.tmmssuite.wifisecurity.arp;

import java.io.IOException;

public class NetBios extends UdpProbeConnection{
    private static final String TAG = "NetBios";
    private String host;
    private int    port;

    NetBios() throws IOException {
        super();
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public byte[] buildPacket() {
        // The body never depends on host or port, so every target gets identical bytes.
        byte[] netbiosRequest = new byte[50];
        netbiosRequest[0] = 0; // transaction id
        netbiosRequest[1] = 0;
        netbiosRequest[2] = 0; // flags
        netbiosRequest[3] = 16;
        netbiosRequest[4] = 0; // question count
        netbiosRequest[5] = 1;
        netbiosRequest[6] = 0; // answer count
        netbiosRequest[7] = 0;
        netbiosRequest[8] = 0; // authority record count
        netbiosRequest[9] = 0;
        netbiosRequest[10] = 0; // additional record count
        netbiosRequest[11] = 0;
        netbiosRequest[12] = 32; // encoded name length
        netbiosRequest[13] = 67; // encoded wildcard name
        netbiosRequest[14] = 75;
        for (int i = 15; i < 45; i++) {
            netbiosRequest[i] = 65;
        }
        netbiosRequest[45] = 0; // end of name
        netbiosRequest[46] = 0; // type
        netbiosRequest[47] = 33;
        netbiosRequest[48] = 0; // class
        netbiosRequest[49] = 1;
        return netbiosRequest;
    }

    /**
     * The port stays 0 until it is set; ArpDetectHandler sets 137 before each send.
     */
    public void setPort(int port) {
        this.port = port;
    }
}
