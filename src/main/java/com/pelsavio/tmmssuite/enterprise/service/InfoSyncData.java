package com.pelsavio.tmmssuite.enterprise.service;

import java.io.Serializable;

/**
 * What another package of the suite hands over in a password sync: who sent it, the hashed
 * password, the super key and the hashed account id the values belong to.
 */
public class InfoSyncData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String senderPackage;
    private final String hashedPassword;
    private final String superKey;
    private final String hashedAccountId;

    public InfoSyncData(String senderPackage, String hashedPassword, String superKey, String hashedAccountId) {
        this.senderPackage = senderPackage;
        this.hashedPassword = hashedPassword;
        this.superKey = superKey;
        this.hashedAccountId = hashedAccountId;
    }

    public String getSenderPackage() {
        return senderPackage;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public String getSuperKey() {
        return superKey;
    }

    public String getHashedAccountId() {
        return hashedAccountId;
    }
}
