/*
 * Three public boolean flags, all false by default, kept together as a plain data holder.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

public class WifiPolicyFlags {
	public boolean enabled = false;
	public boolean hidden = false;
	public boolean secured = false;
}
