package com.pelsavio.android.base.util;

import android.util.Base64;

public class Base64Util {
    /** Decodes Base64 text; throws IllegalArgumentException when it is not Base64. */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
