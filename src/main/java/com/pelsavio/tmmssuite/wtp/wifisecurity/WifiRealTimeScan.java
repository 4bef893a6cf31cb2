package com.pelsavio.tmmssuite.wtp.wifisecurity;

/**
 * State of the Wi-Fi check that is under way. "Running" and "pending" name the same flag: it is
 * set when a check starts and cleared when its result arrives. "Real-time mode" and "real-time
 * scan" name the other one: whether the check was started by real-time protection rather than by
 * a security scan.
 */
public class WifiRealTimeScan {
    private static volatile boolean running = false;
    private static volatile boolean realTimeScan = false;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean value) {
        running = value;
    }

    public static void setRealTimeScanPending(boolean pending) {
        running = pending;
    }

    public static boolean isRealTimeScan() {
        return realTimeScan;
    }

    public static void setRealTimeScan(boolean value) {
        realTimeScan = value;
    }

    public static void setRealTimeMode(boolean value) {
        realTimeScan = value;
    }
}
