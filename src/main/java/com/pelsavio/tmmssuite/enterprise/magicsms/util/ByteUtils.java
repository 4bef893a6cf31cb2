package com.pelsavio.tmmssuite.enterprise.magicsms.util;

/**
 * Utility class for byte operations.
 *
 */
public class ByteUtils {
    /**
     * Converts a byte to an unsigned byte.
     *
     * @param b signed byte
     * @return unsigned byte
     */
    public static int unsignedByte(byte b) {
            return 0xFF & b;
    }

    /**
     * Checks whether a flag(bit) is set in a given byte.
     *
     * @param flags byte flags to check
     * @param flag flag to check
     * @return true if flag is set in flags, false otherwise
     */
    public static boolean hasFlags(int flags, int flag) {
            return (flags & flag) == flag;
    }

    public static int bytesToInt(byte[] bytes) {
        int n =0;
        for (byte b : bytes) {
          n = (n << 8) | (b & 0xFF);
        }
        return n;
    }
}
