/*
 * Declares a per-Context instance accessor and record write/remove calls keyed by a user id
 * string; all bodies throw a RuntimeException.
 */
package com.b.a.knox.storage;

import android.content.Context;

public class StorageHelper {
	
	public static StorageHelper getInstance(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	
	public void writeRecord(String userId) {
		throw new RuntimeException("Stub!");
	}

	public void removeRecord(String userId) {
		throw new RuntimeException("Stub!");
	}
	
}
