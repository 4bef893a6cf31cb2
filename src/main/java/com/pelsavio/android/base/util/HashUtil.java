package com.pelsavio.android.base.util;

public class HashUtil {
    /** The digest of data as lower-case hex, or null if the algorithm is unknown. */
    public static String hashHex(byte[] data, String algorithm) {
        byte[] digest = HashUtils.digest(data, algorithm);
        return digest == null ? null : ByteEncoder.encode(digest);
    }
}
