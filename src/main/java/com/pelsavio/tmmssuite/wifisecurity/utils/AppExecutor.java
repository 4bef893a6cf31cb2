package com.pelsavio.tmmssuite.wifisecurity.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for the Wi-Fi checks' background work (probes, DNS lookups).
 */
public class AppExecutor {
    private static final AppExecutor instance = new AppExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static AppExecutor getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
