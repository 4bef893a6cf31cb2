/*
 * Serializable wrapper for a string-keyed map of AppDetail; the constructor keeps the caller's map
 * and the getter returns that same instance.
 */
package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;
import java.util.HashMap;

public class AppDetailHolder implements Serializable {
	private HashMap<String, AppDetail> appDetails = new HashMap<String, AppDetail>();
	
	public AppDetailHolder(HashMap<String, AppDetail> appDetails) {
		this.appDetails = appDetails;
	}

	public HashMap<String, AppDetail> getAppDetails() {
		return appDetails;
	}

}
