/*
 * Decrypts RSA payloads with a public key packed into a byte array. Bytes 0-3 hold the exponent,
 * least significant byte first, and bytes 4-5 hold the modulus length the same way; the modulus
 * follows from byte 6, most significant byte first. decryptPayload and decryptChunked both unpack
 * that key through toPositiveBigInteger and createPublicKey, then run a Cipher in decrypt mode
 * over the payload in pieces. Each decrypted piece loses everything up to and including its first
 * zero byte before the pieces are joined. Both log and return null for null or short input or for
 * a key that can't be built.
 */
package com.pelsavio.tmmssuite.enterprise.magicsms.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSA {

    private final static String LOG_TAG = "tmmssuite.RSA";


    /**
     * Prepends a zero byte so the bytes are read as an unsigned value.
     * @param data big-endian bytes of the value
     * @return non-negative BigInteger of the bytes
     */
    private static BigInteger toPositiveBigInteger (byte[] data) {
        // The extra leading zero keeps the sign bit clear, so {0xFF} gives 255 rather than the
        // two's-complement -1, and an empty array gives zero.
        byte[] toShift = new byte[data.length + 1];
        toShift[0] = 0;
        for (int i = 1; i <= data.length; i++) {
            toShift[i] = data[i - 1];
        }
        return new BigInteger(toShift);
    }

    /**
     * Returns null, after logging, when the RSA algorithm is unavailable or the modulus and
     * exponent are rejected as a key spec.
     */
    private static RSAPublicKey createPublicKey (BigInteger modulusbi,
            BigInteger expbi) {
        KeyFactory fact = null;
        RSAPublicKey pubKey = null;

        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulusbi,expbi);
        try {
            fact = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException nsae){
            Log.d(LOG_TAG,"NoSuchAlgorithmException");
            nsae.printStackTrace();
            return pubKey;
        }
        try {
            pubKey = (RSAPublicKey) fact.generatePublic(spec);
        } catch (InvalidKeySpecException ikse){
            Log.d(LOG_TAG,"InvalidKeySpecException");
            ikse.printStackTrace();
        }

        return pubKey;
    }

    /**
     * Decrypts consecutive 111-byte slices, the last one shorter, strips each result with
     * stripPadding and appends them in order: 250 bytes give slices at 0, 111 and 222, the last
     * holding 28 bytes. A cipher failure is thrown to the caller and the partial output is
     * dropped.
     */
    public static byte[] decryptInBlocks(Cipher cipher, byte[] data) throws Exception {
        // decrypt the data using the RSA algorithm
        int blocksize = 111;
        byte decryptedData[];
        int offset = 0;
        int limit = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while((data.length - offset) > 0) {
            if((data.length - offset) > blocksize) {
                decryptedData = stripPadding(cipher.doFinal(data, offset, blocksize));
            } else {
                decryptedData = stripPadding(cipher.doFinal(data, offset, data.length - offset));
            }
            bos.write(decryptedData, 0, decryptedData.length);
            // The offset is recomputed from the slice count, giving 111, 222 and so on, and the
            // loop ends once it reaches or passes the data length.
            offset = blocksize * ++limit;
        }

        byte[] ret = bos.toByteArray();
        bos.close();
        return ret;
    }

    /**
     * Returns a new array of the bytes after the first zero, so {1, 2, 0, 'h', 'i'} gives {'h',
     * 'i'}; with no zero the whole input is copied, and a zero in the last position gives an empty
     * array.
     */
    public static byte[] stripPadding(byte[] data) {
        int start = 0;
        byte[] newData;

        for(int i=0; i<data.length; i++){
            if(data[i] == (byte)0x00){
                start = i+1;
                break;
            }
        }
        newData = new byte[data.length - start];
        for(int i=0;(i+start)<data.length;i++){
            newData[i] = data[i+start];
        }

        return newData;
    }
    /**
     * Payloads over 111 bytes go through decryptInBlocks; shorter ones go through a single doFinal
     * with the same zero-byte stripping done inline. Any cipher exception is caught and logged
     * here, so the result stays null.
     */
    public static byte[] decryptPayload (byte[] encryptedPayload,
            byte[] magicSMSKeys) throws Exception {
        RSAPublicKey pubKey = null;
        int len = 0;
        byte[] px = new byte[4];
        byte[] py = new byte[2];
        byte[] modbytes = null;
        BigInteger mod = null;
        BigInteger exp = null;
        byte[] decryptedData = null;
        byte[] newData = null;
        int start = 0;

        if(encryptedPayload != null && magicSMSKeys != null && magicSMSKeys.length >= 6){
            // The exponent bytes are reversed into px: keys starting 01 00 01 00 give px 00 01 00
            // 01, which is exponent 65537.
            for(int k = 0; k < px.length; k++){
                px[3-k] = magicSMSKeys[0+k];
            }
            for(int k = 0; k < py.length; k++){
                py[1-k] = magicSMSKeys[4+k];
            }
            // Bytes 4-5 are reversed too, so 80 00 gives py 00 80 and a modulus length of 128.
            len = ByteUtils.bytesToInt(py);
            // A declared length up to 256 is used as is, including 0; a larger one falls back to
            // reading exactly 111 modulus bytes.
            if(len <= 256){
                modbytes = new byte[len];    
            }else{
                modbytes = new byte[111]; 
            }            
            // The modulus must fit after the 6-byte header; any extra key bytes after it are
            // ignored.
            if(magicSMSKeys.length < modbytes.length + 6){
                Log.d(LOG_TAG,"invalid param");
                return decryptedData;
            }
            for(int k = 0; k < modbytes.length; k++){
                modbytes[k] = magicSMSKeys[k+6];
            }
            mod = toPositiveBigInteger(modbytes);
            exp = toPositiveBigInteger(px);
            pubKey = createPublicKey(mod,exp);
            if(pubKey != null){
                // create RSA cipher
                try{
                    Cipher cipher = Cipher.getInstance("RSA");
                    cipher.init(Cipher.DECRYPT_MODE, pubKey);

                    // decrypt the data using the RSA algorithm
                    // need to decrypt the content block by block, if the lenght 
                    // of payload greater than 111 bytes.
                    if(encryptedPayload.length > 111){
                        decryptedData = decryptInBlocks(cipher, encryptedPayload);
                    } else {
                        decryptedData = cipher.doFinal(encryptedPayload);
                        if(decryptedData != null){
                            for(int i=0; i<decryptedData.length; i++){
                                if(decryptedData[i] == (byte)0x00){
                                    start = i+1;
                                    break;
                                }
                            }
                            newData = new byte[decryptedData.length - start];
                            for(int i=0;(i+start)<decryptedData.length;i++){
                                newData[i] = decryptedData[i+start];
                            }
                            decryptedData = newData;
                        }else{
                            Log.d(LOG_TAG,"decode failed");
                        }
                    }
                }catch(Exception e){
                    Log.d(LOG_TAG,"in Cipher,there is exception");
                    e.printStackTrace();
                }
            }else{
                Log.d(LOG_TAG,"get RSAPublicKey failed");
            }
        }else{
            Log.d(LOG_TAG,"invalid param");
        }

        return decryptedData;
    }

    /**
     * Unpacks the key as decryptPayload does, then decrypts slices the size of the modulus with
     * decodeChildPack and appends each result through concatBytes. Returns null if any slice
     * fails, or if the payload is shorter than one slice. Exceptions from Cipher.getInstance or
     * init are not caught here.
     */
    public static byte[] decryptChunked(byte[] encryptedPayload, byte[] magicSMSKeys)
            throws Exception {

        RSAPublicKey pubKey = null;
        int len = 0;
        byte[] px = new byte[4];
        byte[] py = new byte[2];
        byte[] modbytes = null;
        BigInteger mod = null;
        BigInteger exp = null;
        byte[] tmpDecryptedData = null;
        byte[] decryptedData = null;
        byte[] tmpEncryptedData = null;

        if (encryptedPayload != null && magicSMSKeys != null && magicSMSKeys.length >= 6) {
            for (int k = 0; k < px.length; k++) {
                px[3-k] = magicSMSKeys[0+k];
            }
            for (int k = 0; k < py.length; k++) {
                py[1-k] = magicSMSKeys[4+k];
            }
            len = ByteUtils.bytesToInt(py);
            if(len <= 256){
                modbytes = new byte[len];
            } else {
                modbytes = new byte[111];
            }
            if (magicSMSKeys.length < modbytes.length + 6) {
                Log.d(LOG_TAG, "invalid param");
                return decryptedData;
            }
            for (int k = 0; k < modbytes.length; k++) {
                modbytes[k] = magicSMSKeys[k+6];
            }
            mod = toPositiveBigInteger(modbytes);
            exp = toPositiveBigInteger(px);
            pubKey = createPublicKey(mod, exp);

            if (pubKey != null) {
                // The modulus bit length divided by 8, rounded down: a 1024-bit modulus gives 128,
                // and one under 8 bits gives 0, which is logged and leaves the result null.
                int chunkSize = pubKey.getModulus().bitLength() / 8;

                if (chunkSize == 0) {
                    Log.e(LOG_TAG, "lenght of public key is 0");
                } else {
                    Cipher cipher = Cipher.getInstance("RSA");
                    cipher.init(Cipher.DECRYPT_MODE, pubKey);

                    // Only whole slices are read: with 300 bytes and a slice size of 128 the loop
                    // runs twice, over bytes 0-255, and the last 44 bytes are not decrypted.
                    for (int j = 0; j < encryptedPayload.length / chunkSize; j++) {
                        int targetPos = j * chunkSize;
                        tmpEncryptedData = new byte[chunkSize];

                        for (int i = 0; i < chunkSize; i++) {
                            tmpEncryptedData[i] = encryptedPayload[targetPos + i];
                        }


                        tmpDecryptedData = decodeChildPack(cipher, tmpEncryptedData);
                        if (tmpDecryptedData == null) {
                            return null;
                        }
                        decryptedData = concatBytes(decryptedData, tmpDecryptedData);
                    }
                }
            } else {
                Log.d(LOG_TAG, "get RSAPublicKey failed");
            }
        } else {
            Log.d(LOG_TAG, "invalid param");
        }

        return decryptedData;
    }

    /**
     * Strips the decrypted slice the same way stripPadding does, and turns a cipher exception into
     * null, which makes decryptChunked fail the whole payload.
     */
    private static byte[] decodeChildPack(Cipher cipher, byte[] encryptedData) {
        byte[] tmpData = null;
        byte[] decryptedData = null;

        try {
            tmpData = cipher.doFinal(encryptedData);
        } catch (Exception e) {
            Log.d(LOG_TAG, "in decodeChildPack Cipher,there is exception");
            e.printStackTrace();
            return decryptedData;
        }

        if (tmpData != null) {
            int start = 0;

            for (int i = 0; i < tmpData.length; i++) {
                if (tmpData[i] == 0) {
                    start = i + 1;
                    break;
                }
            }

            decryptedData = new byte[tmpData.length - start];

            for (int i = 0; (i + start) < tmpData.length; i++) {
                decryptedData[i] = tmpData[i + start];
            }

        } else {
            Log.d(LOG_TAG, "decode clild pack failed");
        }
        return decryptedData;
    }

    /**
     * A null on either side returns the other array itself without copying, and two nulls give
     * null, so decryptChunked can start from a null accumulator.
     */
    private static byte[] concatBytes(byte[] bytes1, byte[] bytes2) {
        byte[] result = bytes2;

        if (bytes1 != null) {
            if (bytes2 == null)
                result = bytes1;
            else {
                int length = bytes1.length + bytes2.length;

                result = new byte [length];

                int i = 0;
                for (i = 0; i < result.length; i++) {
                    if (i < bytes1.length) {
                        result[i] = bytes1[i];
                    } else {
                        result[i] = bytes2[i - bytes1.length];
                    }
                }
            }
        }
        return result;
    }
}
