/*
 * Loads the app control policy from the private "AppPolicy" shared preferences into an object of
 * public fields. load reads the enabled flag and maps the stored integer mode through
 * typeFromCode. It then splits eight semicolon-separated strings into lists with parseList. Every
 * list field is non-null after load and is empty when its key is missing. Each call builds a new
 * object, so preference changes show up on the next call, and edits to a returned object are not
 * written back.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class AppPolicy {
	
	/**
	 * The constant order mirrors the stored codes 0 to 4 that typeFromCode maps.
	 */
	public enum ControlMode {
		ENABLE_NONE,
		ENABLE_PERMISSION,
		ENABLE_APPROVED_LIST,
		ENABLE_BLOCKED_LIST,
		ENABLE_CATAGORY
	}
	
	public boolean enabled = false;
	public ControlMode controlType = ControlMode.ENABLE_NONE;
	/**
	 * The list fields are null only on objects built directly; load replaces each with a list.
	 */
	public ArrayList<String> approvedList = null;
	public ArrayList<String> blockedList = null;
	public ArrayList<String> deniedPermissions = null;
	public ArrayList<String> permApprovedList = null;
	public ArrayList<String> permBlockedList = null;
	public ArrayList<String> deniedCategories = null;
	public ArrayList<String> categoryApprovedList = null;
	public ArrayList<String> categoryBlockedList = null;
	public boolean blockSystemApp = false;
	
	 public static AppPolicy load(Context context){
	    	SharedPreferences shardPrefs = context.getSharedPreferences("AppPolicy",
	    			Context.MODE_PRIVATE );
	    	
	    	AppPolicy appPolicy = new AppPolicy();
	    	appPolicy.enabled = shardPrefs.getBoolean("ENABLE_APP_CONTROL", false);
	    	int typeInt = shardPrefs.getInt("APP_CONTROL_TYPE", 0);
	    	appPolicy.controlType = typeFromCode( typeInt );
	    	
	    	String appList = shardPrefs.getString("APP_CONTROL_APPROVED_LIST", null);
	    	String blockedList = shardPrefs.getString("APP_CONTROL_BLOCKED_LIST", null);     
	    	String permissionList = shardPrefs.getString("APP_CONTROL_DENIED_PERMISSION", null);
	    	String permaApprovedList = shardPrefs.getString("APP_CONTROL_PERM_APPROVED_LIST", null);
	    	String permBlockedList = shardPrefs.getString("APP_CONTROL_PERM_BLOCKED_LIST", null);
	    	String catList = shardPrefs.getString("APP_CONTROL_DENIED_CATEGORY", null);
	    	String cateApprovedList = shardPrefs.getString("APP_CONTROL_CATEGORY_APPROVED_LIST", null);
	    	String cateBlockedList = shardPrefs.getString("APP_CONTROL_CATEGORY_BLOCKED_LIST", null);
	    	// The lists are created before parsing because parseList only appends, and it returns
	    	// early on a null or empty string.
	    	appPolicy.approvedList = new ArrayList<String>();
			appPolicy.blockedList = new ArrayList<String>();
			appPolicy.deniedPermissions = new ArrayList<String>();
			appPolicy.permApprovedList = new ArrayList<String>();
			appPolicy.permBlockedList = new ArrayList<String>();
			appPolicy.deniedCategories = new ArrayList<String>();
			appPolicy.categoryApprovedList = new ArrayList<String>();
			appPolicy.categoryBlockedList = new ArrayList<String>();
			
			parseList( appList, appPolicy.approvedList);
			parseList( blockedList, appPolicy.blockedList);
			parseList( permissionList, appPolicy.deniedPermissions);
			parseList( permaApprovedList, appPolicy.permApprovedList);
			parseList( permBlockedList, appPolicy.permBlockedList);
			parseList( catList, appPolicy.deniedCategories);
			parseList( cateApprovedList, appPolicy.categoryApprovedList);
			parseList( cateBlockedList, appPolicy.categoryBlockedList);
			appPolicy.blockSystemApp = shardPrefs.getBoolean("APP_CONTROL_BLOCK_SYSTEM_APP", false);
			return appPolicy;
	    }

	 /**
	  * Reads the preferences again on every call; no instance is cached.
	  */
	 public static AppPolicy getInstance(Context context) {
	    	return load(context);
	 }

	    /**
	     * Appends tokens in stored order. String.split drops trailing empty tokens but keeps inner
	     * ones, so "a;;b" gives [a, , b] and "a;b;" gives [a, b].
	     */
	    private static void parseList(String strValues, ArrayList<String> listValues) {
	    	if(strValues == null || strValues.length() <= 0 || listValues == null) {
	    		return;
	    	}
	    	
	    	String[] strArray = strValues.split(";");
	    	if(strArray != null) {
	    		for(String token: strArray) {
	    			listValues.add(token);
	    		}
	    	}
	    }
	    private static ControlMode typeFromCode(int type){
		    	// Codes outside 0 to 4, such as 7, match no case and keep ENABLE_NONE.
		    	ControlMode mode = ControlMode.ENABLE_NONE;
		    	switch(type){
		    	case 0:
		    		mode = ControlMode.ENABLE_NONE;
		    		break;
		    	case 1:
		    		mode = ControlMode.ENABLE_PERMISSION;
		    		break;
		    	case 2:
		    		mode = ControlMode.ENABLE_APPROVED_LIST;
		    		break;
		    	case 3:
		    		mode = ControlMode.ENABLE_BLOCKED_LIST;
		    		break;
		    	case 4:
		    		mode = ControlMode.ENABLE_CATAGORY;
		    		break;
		    	
		    	}
		    	return mode;
	    }
}
