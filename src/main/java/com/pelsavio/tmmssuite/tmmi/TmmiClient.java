/*
 * Checks and stores the settings a client needs: a server string, user name, password and a
 * protocol index, and starts an empty request buffer. A static debug flag shared by all instances
 * controls whether construction logs a line, so setDebug must be called before the constructor to
 * have an effect there.
 */
package com.pelsavio.tmmssuite.tmmi;

import android.util.Log;

public class TmmiClient {

	private static boolean debugEnabled = false;

	public static void setDebug(boolean flag) {
		debugEnabled = flag;
	}

	private String serverUrl;
	private String userName;
	private String password;
	private StringBuffer requestBuffer;

	private int protocol;

	public TmmiClient(String server, String fName, String uPassword,
			int protocolIndex) {
		if (server == null || server.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal parameter, server is null or length is 0!");
		}
		if (fName == null || fName.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal parameter, user name is null or length is 0!");
		}
		if (uPassword == null || uPassword.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal parameter, password is null or length is 0!");
		}
		// Only 0 (http) or 1 (https) passes; any other value, such as 2, throws before any field
		// is assigned.
		if (protocolIndex != 0 && protocolIndex != 1) {
			throw new IllegalArgumentException(
					"Illegal parameter, protocol must set 0 or 1, 0 - http : 1 - https");
		}
		this.serverUrl = server;
		this.protocol = protocolIndex;
		this.password = uPassword;
		this.userName = fName;
		this.requestBuffer = new StringBuffer();

		if (debugEnabled) {
			Log.i(Constants.TAG, "Create instance of TMMI successfully!");
		}
	}
}
