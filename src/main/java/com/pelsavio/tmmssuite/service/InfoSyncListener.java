package com.pelsavio.tmmssuite.service;

import android.content.Context;

import java.io.Serializable;

/**
 * Shares account secrets between the apps of the suite through the com.pelsavio.tmms.syncInfo
 * broadcast. The implementation registers itself in NetworkCommunicationService.infoSyncHandler.
 */
public interface InfoSyncListener {
    Serializable infoSyncFactory(String senderPackage, String hashedPassword, String superKey, String hashedAccountId);

    void handleInfoSync(Serializable info, Context context);
}
