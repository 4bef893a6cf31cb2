/*
 * Hashes a string with MD5 and returns 32 uppercase hex characters, or null when the input is null
 * or hashing throws.
 */
package com.pelsavio.tmmssuite.enterprise.util;

public class Md5Hasher {
	public final static String md5Hex(String src) {
		char hexDigits[] = { '0', '1', '2', '3', '4',
				'5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E',
		'F' };       

		String ret = null;

		if(src != null)
		{
			try {
				// Encoded with the platform default charset.
				byte[] data = src.getBytes();

				java.security.MessageDigest alga = java.security.MessageDigest.getInstance("MD5");  
				alga.update(data);  
				byte[] digest = alga.digest();
				int j = digest.length; 
				char buf[] = new char[j*2];
				int k = 0; 
				for (int i = 0; i < j; i++) { 
					byte byte0 = digest[i]; 
					// High nibble first: byte 0x3F gives "3F"; the & 0xf removes sign-extended
					// bits of negative bytes.
					buf[k++] = hexDigits[byte0 >>> 4 & 0xf]; 
					buf[k++] = hexDigits[byte0 & 0xf]; 
				} 
				ret = new String(buf); 
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
}
