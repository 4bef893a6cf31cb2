/*
 * Reads log collection settings from a private shared-preferences file named "log_collector", with
 * a built-in default for each key that is absent. init must run before any getter, because prefs
 * stays null until then and every getter would throw NullPointerException. Logger reads
 * isDebugEnabled while its class initializes, so init must also come before Logger's first use.
 */
package com.pelsavio.tmmssuite.supporttool.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LogConfig 
{
	private static Context  appContext;
	private static SharedPreferences prefs = null;
	
	public static void init(Context context)
	{
		appContext = context;
		prefs = appContext.getSharedPreferences("log_collector", Context.MODE_PRIVATE);
	}
	
	public static int getCollectLimit()
	{
		// Without a stored value the limit is 1024*1024 = 1,048,576.
		return prefs.getInt("collect_limit", 1024*1024);
	}
	
	public static int getCollectTimeout()
	{
		return prefs.getInt("collect_timeout", 3);
	}
	
	public static String getLogLevel()
	{
		return prefs.getString("log_level", "*:V");
	}
	
	public static int getTempAmount()
	{
		return prefs.getInt("temp_amount", 5);
	}
	
	public static String getLogFilter()
	{
		return prefs.getString("log_filter", "TMMS");
	}
	
	public static int getUploadRetryTime()
	{
		return prefs.getInt("uploadRetryTime", 3);
	}
	
	public static boolean isLogFilterEnabled()
	{
		return prefs.getBoolean("enable_log_filter", false);
	}
	
	public static boolean isDebugEnabled()
	{
		return prefs.getBoolean("show_debug_enable", true);
	}
}
