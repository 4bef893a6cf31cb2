/*
 * SavePowerChecker calls start once, then check on each timer tick, and stop when it is itself
 * stopped.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker;

public interface EnforceChecker {
	public void check();
	public void stop();
	public void start();
}
