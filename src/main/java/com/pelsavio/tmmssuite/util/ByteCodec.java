package com.pelsavio.tmmssuite.util;

import android.util.Base64;

/**
 * Base64 text form of binary values (popup tokens, certificates, digests).
 */
public class ByteCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** @throws UtilException when the text is not valid Base64 */
    public static byte[] decode(String text) throws UtilException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new UtilException(e.getMessage());
        }
    }
}
