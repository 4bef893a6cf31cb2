package com.pelsavio.tmmssuite.wifisecurity.arp;

import com.pelsavio.android.base.util.AppLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * One round of reading the kernel's ARP table into the handler's ip-to-MAC map. The NetBIOS
 * queries sent before each round fill the table; the third and last round then has the handler
 * judge the map.
 */
class ArpDetectRunnable implements Runnable {
    private static final String TAG = "ArpDetectRunnable";
    private static final String ARP_TABLE = "/proc/net/arp";
    private static final int LAST_GROUP = 2;
    private static final String EMPTY_MAC = "00:00:00:00:00:00";

    private final ArpDetectHandler handler;
    private final int groupIndex;
    Thread thread;

    ArpDetectRunnable(ArpDetectHandler handler, int groupIndex) {
        this.handler = handler;
        this.groupIndex = groupIndex;
    }

    @Override
    public void run() {
        readArpTable();
        if (groupIndex == LAST_GROUP && !Thread.currentThread().isInterrupted()) {
            handler.checkArpAttack();
        }
    }

    private void readArpTable() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(ARP_TABLE));
            // header: IP address, HW type, Flags, HW address, Mask, Device
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && !EMPTY_MAC.equals(fields[3])) {
                    handler.ipToMac.put(fields[0], fields[3]);
                }
            }
        } catch (IOException e) {
            AppLogger.warn(TAG, "cannot read " + ARP_TABLE + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLogger.debug(TAG, "group " + groupIndex + ", hosts: " + handler.ipToMac.size());
    }
}
