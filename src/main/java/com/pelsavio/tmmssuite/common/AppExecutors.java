package com.pelsavio.tmmssuite.common;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors: a pool for work that may run in parallel, and one background thread for work
 * that must run in order.
 */
public class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
