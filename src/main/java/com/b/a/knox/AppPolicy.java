/*
 * Declares package-level policy operations that take a package name. Every method body throws a
 * RuntimeException, so the class supplies only signatures, and any call fails at runtime.
 */
package com.b.a.knox;

public class AppPolicy {

	public String[] getPackages() {
		throw new RuntimeException("Stub!");
	}
	
	public boolean applyPolicy(String packageName, int state, ResultCallback cb) {
		throw new RuntimeException("Stub!");
    }
	
	public boolean checkPackage(String packageName) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean removePackage(String packageName) {
		throw new RuntimeException("Stub!");
	}	
	
}
