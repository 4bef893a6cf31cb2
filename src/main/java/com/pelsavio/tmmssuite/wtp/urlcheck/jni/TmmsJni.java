/*
 * Bridges Java and the native "tmwtp" library. Class setup loads the library and resets the shared
 * query fields. The native side reports results by calling the cb_ methods, which write plain
 * static fields that the getters then read. Every caller shares these fields, so a getter returns
 * whatever the most recent callback or setter stored.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck.jni;

import com.pelsavio.android.base.util.AppLogger;

public class TmmsJni {
	static {
		// Load failures are only printed, so class setup still finishes and the fields below still
		// get their start values; a later native call would then throw UnsatisfiedLinkError.
		try {
			AppLogger.d("loading tmwtp ...");
			System.loadLibrary("tmwtp");
        }
	    catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// The fields start with no host or path, -1 for each reputation value and a zero time to
		// live until a callback fills them.
		host = null;
		path = null;
		type = -1;
		score = -1;
		risk = -1;
		wildcardLevel = -1;
		timeToLive = 0;
	}

	public static native void init(int careerMode);
	public static native String getRequestURL(String host, String path, String server, String leftovers, boolean isHTTPS);
	public static native int getURLInfo(String query);
	public static native int parseResponse(String response);
	
	/* for URL query parameters */
	public static String host;
	public static String path;
	public static int type;
	public static int score;
	public static int risk;
	public static int wildcardLevel;
	public static long timeToLive;
	
	/* callbacks invoked from the native library */
	public static void cb_tmmsGetHostPath(String host, String path) {
		TmmsJni.host = host;
		TmmsJni.path = path;
	}
	
	/**
	 * Stores all five reputation values at once; wildcardLevel and timeToLive have no getter or
	 * setter here, so they are read only through the public fields.
	 */
	public static void cb_tmmsGetReputationResult(int type, int score, int risk, int wildcardLevel, long timeToLive) {
		TmmsJni.type = type;
		TmmsJni.score = score;
		TmmsJni.risk = risk;
		TmmsJni.wildcardLevel = wildcardLevel;
		TmmsJni.timeToLive = timeToLive;
	}
	
	/* for getters */
	public static String getHost() {
		return TmmsJni.host;
	}
	
	public static String getPath() {
		return TmmsJni.path;
	}
	
	public static int getType() {
		return TmmsJni.type;
	}
	
	public static int getScore() {
		return TmmsJni.score;
	}
	
	public static int getRisk() {
		return TmmsJni.risk;
	}
	
	/* for setters */
	public static void setHost(String host) {
		TmmsJni.host = host;
	}
	
	public static void setPath(String path) {
		TmmsJni.path = path;
	}
	
	public static void setType(int type) {
		TmmsJni.type = type;
	}
	
	public static void setScore(int score) {
		TmmsJni.score = score;
	}
	
	public static void setRisk(int risk) {
		TmmsJni.risk = risk;
	}
}
