package com.pelsavio.android.base.util;

/** Reading numbers and flags out of the bytes of a command package. */
public class ByteUtil {
    /** The byte as an unsigned value, 0 to 255. */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** The bytes as one unsigned big-endian number (at most four bytes count). */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
}
