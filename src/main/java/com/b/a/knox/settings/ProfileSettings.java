/*
 * Declares a settings holder: withName returns a ProfileSettings and so can be chained, while the
 * int setters return void and cannot be chained. Every body throws a RuntimeException.
 */
package com.b.a.knox.settings;

public class ProfileSettings {
	
	public ProfileSettings withName(final String name) {
		throw new RuntimeException("Stub!");
	}
	
	public void setMode(int mode) {
		throw new RuntimeException("Stub!");
	}
	
	public void setLimit(int limit) {
		throw new RuntimeException("Stub!");
	}
	
	public void setTimeout(int timeout) {
		throw new RuntimeException("Stub!");
	}
	
	public void setRetries(int retries) {
		throw new RuntimeException("Stub!");
	}
	
	public void setPriority(int priority) {
		throw new RuntimeException("Stub!");
	}
	
	public void setFlags(int flags) {
		throw new RuntimeException("Stub!");
	}
	
	public void setLevel(int level) {
		throw new RuntimeException("Stub!");
	}
	
	public void setScope(int scope) {
		throw new RuntimeException("Stub!");
	}
	
}
