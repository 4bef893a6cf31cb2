package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WtpTmufEncryption {
    private static final String TAG = "WtpTmufEncryption";

    private static final byte[] desKey = { 0, 0, 0, 0, 0, 0, 0, 0 };

    private static final byte[] aesKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Encrypt bytes by AES in CBC mode without padding
     * 
     * @param raw
     *            the bytes to be encrypted
     * @param aesKey
     *            the AES key bytes
     * @param iv
     *            the IV bytes
     * @return The encrypted bytes
     */
    public static byte[] encryptAesCbc(byte[] raw, byte[] aesKey, byte[] iv) {
        byte[] encrypted = null;
        try {
            // Instantiate a Cipher object that does AES in CBC mode and doesn't pad.
            Cipher aesCbc = Cipher.getInstance("AES/CBC/NOPadding");

            SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            aesCbc.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            encrypted = aesCbc.doFinal(raw);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    private static byte[] padToBlockSize(String str, int blockSize) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        int after = computePadding(bytes.length, blockSize);
        byte[] ret = new byte[bytes.length + after];
        System.arraycopy(bytes, 0, ret, 0, bytes.length);
        int index = bytes.length;
        while (index < ret.length) {
            ret[index++] = 0;
        }
        return ret;
    }

    /**
     * Encrypt string by AES in CBC mode without padding, and then base64 encoded
     * 
     * @param str
     *            the string to be encrypted
     * @param iv
     *            the IV bytes
     * @return The string encrypted by AES and base64 encoded
     */
    public static String encryptAesBase64(String str, byte[] iv) {
        String result = null;
        try {
            byte[] paddingBytes = padToBlockSize(str, aesKey.length);
            byte[] encrypted = encryptAesCbc(paddingBytes, aesKey, iv);
            if (encrypted != null) {
                result = Base64.encodeToString(encrypted, Base64.URL_SAFE);
                result = result.replace("\n", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static int computePadding(int length, int blockSize) {
        int remaining = length % blockSize;
        return remaining > 0 ? blockSize - remaining : 0;
    }

    private static String padWithSpaces(String str, int blockSize) {
        StringBuilder sb = new StringBuilder(str);
        int padding = computePadding(str.getBytes(StandardCharsets.UTF_8).length, blockSize);
        for (int i = 0; i < padding; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Encrypt bytes by DES in ECB mode without padding
     * 
     * @param raw
     *            the bytes to be encrypted
     * @param key
     *            the DES key
     * @return The encrypted bytes
     */
    public static byte[] encryptDes(byte[] raw, byte[] key) {
        byte[] encrypted = null;
        try {
            // Instantiate a Cipher object that does DES in ECB mode and doesn't pad.
            Cipher desEcb = Cipher.getInstance("DES/ECB/NOPadding");
            javax.crypto.spec.SecretKeySpec skeySpec = new javax.crypto.spec.SecretKeySpec(key,
                    "DES");
            desEcb.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = desEcb.doFinal(raw);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Encrypt string by DES in ECB mode, padding with space and then base64 encoded
     * 
     * @param str
     *            the string to be encrypted
     * @return The string encrypted by DES and base64 encoded
     */
    public static String encryptDesBase64(String str) {
        String result = null;
        try {
            byte[] paddingBytes = padWithSpaces(str, desKey.length).getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = encryptDes(paddingBytes, desKey);
            if (encrypted != null) {
                result = Base64.encodeToString(encrypted, Base64.URL_SAFE);
                result = result.replace("\n", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
