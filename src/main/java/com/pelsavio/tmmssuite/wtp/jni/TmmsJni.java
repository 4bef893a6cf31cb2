/*
 * Keeps the latest URL-rating values in static fields and declares the native entry points that
 * work with them. Native code reports back through the two cb_ methods: one overwrites host and
 * path, the other type, score and risk. The setters write the same fields. The values stay at null
 * and -1 until one of these runs. They are shared statics with no locking, so a reader sees
 * whatever the most recent call stored.
 */
package com.pelsavio.tmmssuite.wtp.jni;

public class TmmsJni {
	public static String host = null, path = null;
    public static int type = -1, score = -1, risk = -1;
    public static String getHost() {
    	return host;
    }
    
    public static void setHost(String h) {
    	host = h;
    }
    
    public static String getPath() {
    	return path;

    }
    public static void setPath(String p) {
    	path = p;
    }
    
    public static int getType() {
    	return type;
    }
    
    public static void setType(int t) {
    	type = t;
    }
    
    public static int getScore() {
    	return score;
    }
    
    public static void setScore(int s) {
    	score = s;
    }
    
    public static int getRisk() {
    	return risk;
    }
    
    public static void setRisk(int r) {
    	risk = r;
    }
    
    //------------ callbacks from native code ------------
    
    public static void cb_tmmsGetHostPath(String h, String p) {
    	host = h;
    	path = p;
    }
    public static void cb_tmmsGetReputationResult(int t, int s, int r) {
    	type = t;
    	score = s;
    	risk = r;
    }
    
    //--------------- native interfaces ------------
    
    public native static String getRequestURL(String host, String path, 
    											String query, String id, 
    											String language);
    
    public native static int getResultFromRatingServer(String host, 
    		String path, String query, int port);
    
    public native static int getURLInfo(String lpszDomain);
    
    public native static int parseResponse(String lpResponse);
}
