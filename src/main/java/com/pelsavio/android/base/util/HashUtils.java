package com.pelsavio.android.base.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /** The digest of data with the named algorithm ("SHA-1", "MD5" ...), or null if unknown. */
    public static byte[] digest(byte[] data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            AppLogger.error("HashUtils", "no digest " + algorithm);
            return null;
        }
    }
}
