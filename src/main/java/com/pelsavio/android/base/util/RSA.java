package com.pelsavio.android.base.util;

/**
 * RSA decryption with the server's public key, as the magic-SMS code does it: the key is the
 * server's packed modulus and exponent.
 */
public class RSA {
    /** Decrypts a payload that was encrypted in key-sized chunks. */
    public static byte[] decrypt(byte[] encrypted, byte[] key) throws Exception {
        return com.pelsavio.tmmssuite.enterprise.magicsms.util.RSA.decryptChunked(encrypted, key);
    }

    /** Decrypts a command package body. */
    public static class Decoder {
        public static byte[] decrypt(byte[] encrypted, byte[] key) throws Exception {
            return com.pelsavio.tmmssuite.enterprise.magicsms.util.RSA.decryptPayload(encrypted, key);
        }
    }
}
