/*
 * Static, publicly writable settings naming a certificate directory and file name.
 */
package com.pelsavio.tmmssuite.util;

public class CertConfig {
	public static String certDirectory = "/mitm_cer"; 
	public static String certFileName = "mars_cert.cer";
}
