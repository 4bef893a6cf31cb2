/*
 * Collects privacy scan results sent by broadcast and keeps them until they are uploaded. On a
 * report broadcast, it first loads any earlier unsent results from a private preferences file into
 * a static list, which happens once per process. It then parses the JSON from the intent, drops
 * risk levels 100 and 200, replaces any older entry for the same package, and saves the result
 * keyed by package name. A deliver broadcast asks NetworkJobManager to upload. The static list is
 * shared by all receiver instances and returned live by getEntries; saveUnsent rewrites the file
 * from it.
 */
package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyReportReceiver extends BroadcastReceiver
{
    final static private String LOG_TAG = "PrivacyReportReceiver";

    /**
     * Exact action strings matched in onReceive, and the extra that holds the report bundle.
     */
    final static private String PRIVACY_SCAN_REPORT = "com.pelsavio.tmmssuite.PRIVACY_SCAN_REPORT";
    final static private String PRIVACY_SCAN_LOG_DELIVER = "com.pelsavio.tmmssuite.PRIVACY_SCAN_LOG_DELIVER";
    final static private String PRIVACY_SCAN_DATA = "com.pelsavio.tmmssuite.antimalware.PRIVACY_SCAN_DATA";

    private Context context = null;
    
    static private boolean active = true;
    /**
     * Static, so the stored unsent logs are read into the list once per process, not once per
     * broadcast.
     */
    static private boolean loaded = false;
    /**
     * getEntries returns this same list, so changes made by callers decide what saveUnsent writes.
     */
    static private List<ReportEntry> entries = new ArrayList<ReportEntry>();
    
    public static List<ReportEntry> getEntries() {
    	return entries;
    }
    
    static public class ReportEntry {
    	
    	public String packageName = null;
    	public String json = null;
    	public int state = 0;
    	
    }
    
    private void addEntry(Context context, int offsetToGMT, String json)
    	throws JSONException {
    	
    	// Invalid JSON throws here, before anything is added or saved; onReceive catches it.
    	JSONObject obj = new JSONObject(json);
    	
    	// entries with risk level 200 or 100 are skipped
    	try {
    		// If the level is missing or not an int, the exception is caught and the entry is
    		// kept. Example: level 200 returns at once, level 300 continues.
    		int riskLevel = obj.getInt("MarsPrivacyRiskLevel");
    		if ( riskLevel == 200 || riskLevel == 100) {
    			return;
    		}
    	} catch ( Exception e ) {
    		e.printStackTrace();
    	}
    	
    	ReportEntry e = new ReportEntry();
    	e.state = 0;
    	e.json = json;
    	// Throws when PackageName is absent, so no entry is added or saved.
    	String packageName = obj.getString("PackageName");
    	e.packageName = packageName;
    	
    	// Removes every earlier entry for the same package, so the list holds one entry per
    	// package and the newest report wins.
    	Iterator<ReportEntry> it = entries.iterator();
    	while (it.hasNext()) {
    		if (packageName.equals(it.next().packageName)) {
    			it.remove();
    		}
    	}
    	entries.add(e);
    	
    	// save.
    	String LOG_FILE = "unsent_privacy_scan_logs";
    	SharedPreferences prefs = context.getSharedPreferences(LOG_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	// Stores the re-serialized object, keyed by package name, so a later report overwrites the
    	// earlier one in the file too.
    	editor.putString(packageName, obj.toString());
    	editor.commit();
    		
    }
    
    private void loadUnsent(Context context) {
    	
    	String LOG_FILE = "unsent_privacy_scan_logs";
    	SharedPreferences prefs = context.getSharedPreferences(LOG_FILE, Context.MODE_PRIVATE);
    	// The cast assumes every value in this file is a String, which is how addEntry and
    	// saveUnsent write them.
    	Map <String, String> all = (Map <String, String>)prefs.getAll();

    	Iterator iterator = all.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<String, String> e = (Map.Entry<String, String>) iterator.next();
    		String packageName = e.getKey();
    		
    		ReportEntry re = new ReportEntry();
    		re.state = 0;
    		re.json = e.getValue();
    		re.packageName = packageName;
    		// No duplicate check, because this runs while loaded is still false, before any entry
    		// is added.
    		entries.add(re);
    	}
    }
    
    static public void saveUnsent(Context context)
    	throws JSONException {
    	String LOG_FILE = "unsent_privacy_scan_logs";
    	SharedPreferences prefs = context.getSharedPreferences(LOG_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	// Clears, then rewrites from the list, so entries removed from the list drop out of the
    	// file; a bad JSON entry throws before commit and leaves the file unchanged.
    	editor.clear();
    	
    	Iterator<ReportEntry> iterator = entries.iterator();
    	while (iterator.hasNext()) {
    		ReportEntry e = iterator.next();
    		JSONObject obj = new JSONObject(e.json);
    		String packageName = obj.getString("PackageName");
    		
    		editor.putString(packageName, e.json);
    	}
    	
    	editor.commit();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received a broadcast.");
        // Kept for addEntry and the upload job.
        this.context = context;
        
        
        // Validate input
        String action = intent.getAction();
        // Broadcasts with a null or blank action are ignored.
        if (action == null || action.trim().length() == 0) {
            Log.d(LOG_TAG, "onReceive, invalid action");
            return;
        }
        
        if (action.compareTo(PRIVACY_SCAN_REPORT) == 0) {
        	
        	// Loading before adding lets addEntry replace a stored older entry for the same
        	// package instead of keeping both.
        	if ( loaded == false ) {
        		loadUnsent(context);
        		loaded = true;
        	}
        	
            Log.d(LOG_TAG, "Got a malware log report.");
            Bundle bundle = intent.getBundleExtra(PRIVACY_SCAN_DATA);
            if (bundle == null) {
                Log.e(LOG_TAG, "intent.getBundleExtra(PRIVACY_SCAN_DATA) returns null.");
                return;
            }
        	
            // retrieve JSON
            String jsonString = bundle.getString("AppInfo");
            if (jsonString == null) {
                Log.e(LOG_TAG, "bundle.getString(\"AppInfo\") returns null.");
                return;
            }
            
            // retrieve local timezone
            java.util.TimeZone localTimeZone = java.util.TimeZone.getDefault();
    		// Raw offset in milliseconds, without daylight saving; UTC+8 gives 28,800,000.
    		int offsetToGMT = localTimeZone.getRawOffset();    		             
    		
    		// add to list.
    		try {		
    			addEntry(this.context, offsetToGMT, jsonString); // saving		
            } catch (JSONException e) {
				e.printStackTrace();
			}  
        }
        else if ( action.compareTo(PRIVACY_SCAN_LOG_DELIVER) == 0 ) {
        	
        	// start sending logs.
        	NetworkJobManager job = NetworkJobManager.getInstance(this.context);
        	// Passes the current time in milliseconds as a string.
        	job.uploadPrivacyScanLog(false, String.valueOf(System.currentTimeMillis()));
        }
        
    }

}
