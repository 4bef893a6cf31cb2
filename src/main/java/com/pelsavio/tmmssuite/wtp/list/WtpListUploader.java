package com.pelsavio.tmmssuite.wtp.list;

import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

/**
 * Writes entries into one URL list through the repository, which keeps the in-memory lists in
 * step.
 */
public class WtpListUploader {
    private final WtpRepository repository;
    private final int type;

    public WtpListUploader(WtpRepository repository, int type) {
        this.repository = repository;
        this.type = type;
    }

    /** Starts the list over: its old entries are removed. */
    public void begin() {
        repository.clearWhitelist(type);
    }

    public void add(String url, String name) {
        repository.addWhitelistEntry(url, name, type);
    }
}
