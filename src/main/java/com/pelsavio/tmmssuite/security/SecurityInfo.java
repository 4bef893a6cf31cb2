/*
 * Mutable holder passed between security checks and result handlers, together with the shared
 * status codes and preference keys they use. Checks read detail and latch and write status. The
 * other constructors carry name, code and status, plus optional text or certificate fields.
 */
package com.pelsavio.tmmssuite.security;

import java.util.concurrent.CountDownLatch;

public class SecurityInfo {
	/**
	 * Shared fallback for any check or stored preference whose state couldn't be determined.
	 */
	public static int UNKNOWN_STATUS = -1;

    public static int LEVEL_CLEAR = 0;
    public static int LEVEL_LOW = 1;
    public static int LEVEL_HIGH = 2;

    public static String MITM_BLOCK_NETWORK_KEY = "mitm_block_network";

    public static int FLAG_ENABLED = 1;
    public static int FLAG_DISABLED = 0;

    /*CERTIFICATE INFO*/
    public static String ISSUER_KEY = "Issuer";
    public static String NAME_KEY = "Name";
    public static String EXPIRE_DATE_KEY = "ExpireDate";
    public static String HASH_KEY = "Hash";

    /*ROGUE ACCESS CHECK*/
    public static int THREAT_ROGUE_AP = 2;
    public static int THREAT_OPEN_NETWORK = 1;
    public static int STATUS_SAFE = 0;
    
    public static String ROGUE_ACCESS_BLOCK_KEY = "rogue_access_block_network";
    
    /*USB DEBUG CHECK*/
    public static int STATE_ON = 1;
    public static int STATE_OFF = 0;
    
    /*ROOT CHECK*/
    public static int ROOTED = 1;
    public static int NOT_ROOTED = 0;
    
    
	public Class clazz = null;
	public String name;
	public String detail;
	public String extra;
	/**
	 * Starts at 0, which equals STATUS_SAFE, NOT_ROOTED and STATE_OFF.
	 */
	public int status = 0;
	/**
	 * Counted down by a check when detail equals "real_time_scan", letting the caller wait for the
	 * result.
	 */
	public CountDownLatch latch;
	public int code;
	public long expireTime;

	public String detailText;
	public String summaryText;
	public String issuer;
	public String hash;
	public String expireDate;

	public SecurityInfo(Class clazz, String name, String detail, String extra) {
		this.clazz = clazz;
		this.name = name;
		this.detail = detail;
		this.extra = extra;
	}

	public SecurityInfo(Class clazz, String name, String detail, CountDownLatch latch) {
		this.clazz = clazz;
		this.name = name;
		this.detail = detail;
		this.latch = latch;
	}
	
	public SecurityInfo(String name, int code, int status) {
		this.status = status;
		this.code = code;
		this.name = name;
	}

	public SecurityInfo(String name, int code, int status, String what, String why) {
		this.status = status;
		this.code = code;
		this.name = name;
		this.summaryText = what;
		this.detailText = why;
	}
	
	public SecurityInfo(String name, int code, int status, String mIssuer, String mHash, String mExpireDate, long mExpireTime) {
		this.status = status;
		this.code = code;
		this.name = name;
		this.issuer = mIssuer;
		this.hash = mHash;
		this.expireDate = mExpireDate;
		this.expireTime = mExpireTime;
	}

}
