/*
 * Serializable wrapper for a string-keyed map of AppRecord; the field has no initializer, so the
 * getter returns null until the field is set.
 */
package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;
import java.util.HashMap;

public class AppRecordHolder implements Serializable {
	private HashMap<String, AppRecord> appRecords;

	public HashMap<String, AppRecord> getAppRecords() {
		return appRecords;
	}

}
