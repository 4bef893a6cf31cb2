/*
 * Remote commands, each tied to a fixed integer code that getCode returns; every code equals the
 * constant's position, 0 through 10.
 */
package com.pelsavio.tmmssuite.enterprise.util;

public enum RemoteCommand
{
	NO_CMD(0),
	
	FULL_WIPE_CMD(1), 
	
	SELECTIVE_WIPE_SUCCESS_CMD(2), 
	
	SELECTIVE_WIPE_FAIL_CMD(3), 
	
	FEATURELOCK_POLICY_DEPLOY(4),
	
	PASSWORD_POLICY_DEPLOY(5),
	
	CALLFILTER_POLICY_DEPLOY(6),
	
	SMS_POLICY_DEPLOY(7),
	
	WTP_POLICY_DEPLOY(8),
	
	WAP_PUSH_PROTECT_POLICY_DEPLOY(9),
	
	GLOBAL_POLICY_DEPLOY(10);

	private final int code;
	
	RemoteCommand(int code) 
	{
		this.code = code;
	}

	public int getCode() 
	{
		return this.code;
	}
}
