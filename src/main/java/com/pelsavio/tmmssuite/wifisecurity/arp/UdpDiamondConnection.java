/*
 * Broadcast UDP check used by checkArpAttack. It sends a fixed text payload and treats a reply
 * whose first four bytes read DIAD as a response. isNoDiamondResponse sends, receives once and
 * then closes, so each instance serves a single check.
 */
package com.pelsavio.tmmssuite.wifisecurity.arp;

import android.text.TextUtils;

import com.pelsavio.android.base.util.AppLogger;

import java.io.IOException;

public class UdpDiamondConnection extends UdpProbeConnection {
    private static final String TAG = "UdpDiamondConnection";
    private String host;
    private int    port;

    UdpDiamondConnection(String host, int port) throws IOException {
        super(port);
        this.host = host;
        // The constructor's port goes only to the superclass; getPort always returns 24313,
        // whatever was passed.
        this.port = 24313;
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
        return "DIADCHECK".getBytes();
    }

    boolean isNoDiamondResponse() {
        boolean notResponse = true;
        try {
            send();
            byte[] diamondResponse = receive().getData();
            AppLogger.info(TAG, "diamond receive = " + new String(diamondResponse));
            // At least five bytes are required. The first four are read as chars and trimmed, and
            // a short reply or any other prefix leaves notResponse true.
            if (diamondResponse.length > 4) {
                StringBuilder sb = new StringBuilder(4);
                for (int i = 0; i < 4; i++) {
                    char c = (char) (diamondResponse[i] & 0xff);
                    sb.append(c);
                }
                String magicNum = sb.toString().trim();
                AppLogger.info(TAG, "magicNum = " + magicNum);
                if (!TextUtils.isEmpty(magicNum) && magicNum.equals("DIAD")) {
                    notResponse = false;
                    AppLogger.info(TAG, "diamond response is " + magicNum);
                }
            }
        } catch (IOException ex) {
            AppLogger.info(TAG, "Exception happen");
            ex.printStackTrace();
        } finally {
            close();
        }
        return notResponse;
    }
}
