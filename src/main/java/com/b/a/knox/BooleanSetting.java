/*
 * Declares two boolean flag operations; both bodies throw a RuntimeException when called, so only
 * their signatures are usable.
 */
package com.b.a.knox;

public class BooleanSetting {
	
	public boolean setStateFlag(boolean state) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean clearStateFlag(boolean state) {
		throw new RuntimeException("Stub!");
	}
	
}
