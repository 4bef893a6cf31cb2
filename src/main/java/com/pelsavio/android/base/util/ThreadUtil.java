package com.pelsavio.android.base.util;

public class ThreadUtil {
    /** Sleeps for ms milliseconds; an interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
