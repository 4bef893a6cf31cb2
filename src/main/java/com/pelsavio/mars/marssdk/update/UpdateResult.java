/*
 * Holds the outcome of an update as one of the UPDATE_ codes, together with an optional network
 * error message and pattern text. A message that equals "No space left on device", ignoring case,
 * forces the code to UPDATE_NOMORE_SPACE, both when the message is set and again whenever the code
 * is read.
 */
package com.pelsavio.mars.marssdk.update;

public class UpdateResult {
	public static final int UPDATE_SUCCESS = 1;
	public static final int UPDATE_UPDATING = 3;
	public static final int UPDATE_FATALERROR = 0;
	public static final int UPDATE_WRONG_MD5 = 2;
	public static final int UPDATE_ALREADY_LATEST = 4;
	public static final int UPDATE_NETWORK_ERROR = 5;
	public static final int UPDATE_CANCELLED = 100;
	public static final int UPDATE_NOMORE_SPACE = 6;
	public static final int UPDATE_CONVERT_PATTERN_ERROR = 8;
	public static final int UPDATE_NOPATTERNFOUND = 9;
	public static final int UPDATE_LOAD_PATTERN_ERROR = 7;
	public static final int UPDATE_ENGINESTOPPED = 10;
	public static final int UPDATE_SIGNALSTOPPED = 20;
	
	private int resultCode = UPDATE_SUCCESS;
	private String networkErrorMsg = null;
	private String patternInfo = null;

	
	/**
	 * Reading the code also rewrites the field, so a code given to setResultCode after such a
	 * message is replaced on the next read.
	 */
	public int getResultCode() {
		if(networkErrorMsg !=null && networkErrorMsg.equalsIgnoreCase("No space left on device"))
			resultCode = UPDATE_NOMORE_SPACE;
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public String getNetworkErrorMsg() {
		return networkErrorMsg;
	}
	public void setNetworkErrorMsg(String networkErrorMsg) {
		this.networkErrorMsg = networkErrorMsg;
		if(this.networkErrorMsg !=null && this.networkErrorMsg.equalsIgnoreCase("No space left on device"))
			resultCode = UPDATE_NOMORE_SPACE;
	}
	public String getPatternInfo(){
		// Returns the fallback text while patternInfo is null, so callers never get null.
		return (patternInfo == null)? "patern info not available": patternInfo;
	
	}

}
