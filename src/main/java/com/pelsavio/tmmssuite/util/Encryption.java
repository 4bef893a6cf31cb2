/*
 * Encrypts strings with AES under a 128-bit key cut from the SHA-256 of a key string, and carries
 * ciphertext as uppercase hex. encryptToHex returns an empty string when encryption fails, because
 * bytesToHex maps null to "". On a padding failure decryptString removes license, registration and
 * password preferences, deletes the file at wtpSettingsPath and returns ""; other failures return
 * null.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	private static final String TAG = LogTagUtil.getLogTag(Encryption.class);

	public static String encryptToHex(String key, String clear) {
		byte enc[] = null;
		try {
			
			// Key and text are encoded with the platform default charset, and decryptString
			// decodes with the same one.
			byte[] kraw = deriveAesKey(key.getBytes());
			enc = aesEncrypt(kraw, clear.getBytes());
			if((enc == null) || (enc.length == 0))
			Log.e(TAG, "encrypt completed, null");
		} 
		catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "" + e);
		}
		catch (NoSuchPaddingException e) {
			Log.e(TAG, "" + e);
		}
        catch (Exception e) {
		Log.e(TAG, "" + e);
        }
		return bytesToHex(enc);
	}

	public static String decryptString(String key, String enc)
	{
		String clear = null;
		byte utf8[] = null;
		try
		{
			byte kraw[] = deriveAesKey(key.getBytes());
			// Characters are read in pairs, so an odd trailing one is dropped; a non-hex pair
			// throws NumberFormatException, caught below, and the result is null.
			byte enc_b[] = hexToBytes(enc);
			utf8 = aesDecrypt(kraw, enc_b);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e){
			Log.d("test", "clear keys!");

			Context context = AppConfig.getContext();
			if (context == null) {
				Log.e(TAG, "GlobalConstraints getContext is null");
				return "";
			}
			SharedPreferences sp = context.getSharedPreferences("NETWORK_PREF", 0);
			SharedPreferences.Editor edit = sp.edit();
			edit.remove("EXPIREDATE");
			edit.remove("LICENSE_STATUS");
			edit.remove("BIZ_TYPE");
			edit.remove("AUTORENEW");
			edit.remove("ENCRYPT_PASSWORD");
			edit.remove("SUPERKEY");
			edit.remove("AUTH_KEY");
			edit.remove("REGISTRATION_ID");
			edit.commit();

			sp = context.getSharedPreferences("LICENSE_SHARED", 0);
			SharedPreferences.Editor edit2 = sp.edit();
			edit2.remove("KEY_INSTALL_TIME");
			edit2.commit();

			sp = context.getSharedPreferences("share_preference", 0);
			SharedPreferences.Editor edit3 = sp.edit();
			edit3.remove("Password");
			edit3.commit();

			// The file is deleted after all three preference groups are committed.
			new File(wtpSettingsPath).delete();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (utf8 != null)
			clear = new String(utf8);
		return clear;
	}

	/**
	 * Built from the package name when the class is initialised.
	 */
	public static final String wtpSettingsPath = "/data/data/"
			+ AppConfig.getPackageName() + "/config/wtpsettings";

	private static byte[] deriveAesKey(byte[] rawkey) throws Exception {
		// The first 128 bits of the key text's SHA-256 digest: the same key on every provider (a
		// seeded SHA1PRNG gives a new key on each call where the provider ignores the seed).
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(rawkey), 16);
	}

	private static byte[] aesEncrypt(byte[] raw, byte[] clear) {
		byte[] encrypted = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			// "AES" with no mode or padding takes the provider's default transformation;
			// decryption requests the same name, so the two match.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(clear);
			if((encrypted == null) || (encrypted.length == 0) )
				Log.e(TAG, "do encrypt result is null");
		}
		catch (NoSuchAlgorithmException e) {
		Log.e(TAG, "" + e);
		}
		catch (NoSuchPaddingException e) {
		Log.e(TAG, "" + e);
		}
        catch (Exception e) {
		Log.e(TAG, "" + e);
        }
		return encrypted;
	}

	private static byte[] aesDecrypt(byte[] raw, byte[] encrypted) throws BadPaddingException
	{
		byte[] original = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			original = cipher.doFinal(encrypted);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			// Rethrown so decryptString can run its cleanup; other exceptions only print and leave
			// null.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return original;
	}

	private static byte[] hexToBytes(String s) {
		int len = s.length() / 2;
		byte[] enc_b = new byte[len];
		for (int i = 0; i < len; i++) {
			// "FF" parses to 255 and byteValue wraps it to -1, so values above 127 come back as
			// negative bytes.
			enc_b[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16)
					.byteValue();
		}
		return enc_b;
	}

	private static String bytesToHex(byte[] buf) {
		if (buf == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(sb, buf[i]);
		}
		return sb.toString();
	}

	private static void appendHexByte(StringBuffer buf, byte b) {
		// The masks split a byte into two nibbles after int promotion: 0x3C gives '3' then 'C',
		// and -1 gives 0xF0 >> 4 = 15, so 'F' twice.
		int HI_MASK = 0xf0;
		int LOW_MASK = 0xf;
		String HEX_DIGIT = "0123456789ABCDEF";
		buf.append(HEX_DIGIT.charAt((b & HI_MASK) >> 4)).append(
				HEX_DIGIT.charAt(b & LOW_MASK));
	}
}
