/*
 * Holds the log tag under which the client class writes its messages.
 */
package com.pelsavio.tmmssuite.tmmi;

public class Constants {
	
	public static final String TAG = "TMMI_v1.2";

}
