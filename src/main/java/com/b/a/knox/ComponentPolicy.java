/*
 * Declares operations on a ComponentName paired with an int state, plus no-argument status queries
 * and an int or boolean feature check and update. Every method throws RuntimeException("Stub!")
 * when called. No state is kept and no call order is enforced here, so any caller that reaches
 * these bodies gets the exception rather than a result.
 */
package com.b.a.knox;

import android.content.ComponentName;

public class ComponentPolicy {
	
	public void enableComponent(ComponentName componentName, int state) {
		throw new RuntimeException("Stub!");
	}
	
	public void disableComponent(ComponentName componentName, int state) {
		throw new RuntimeException("Stub!");
	}
	
	public void grantComponent(ComponentName componentName, int state) {
		throw new RuntimeException("Stub!");
	}	
	
	/**
	 * isActive, isSupported and isReady take no arguments, unlike the component methods, and throw
	 * the same way.
	 */
	public boolean isActive() {
		throw new RuntimeException("Stub!");
	}
	
	public boolean isComponentEnabled(ComponentName componentName, int state) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean hasComponent(ComponentName componentName, int state) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean isFeatureEnabled(int state) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean updateFeature(boolean state) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean isSupported() {
		throw new RuntimeException("Stub!");
	}
	
	public void revokeComponent(ComponentName componentName, int state) {
		throw new RuntimeException("Stub!");
	}
	
	public void resetComponent(ComponentName componentName, int state) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean isReady() {
		throw new RuntimeException("Stub!");
	}
	
}
