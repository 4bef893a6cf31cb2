/*
 * Writes each message at one global level set by the static level field, which is Debug by
 * default, and writes nothing when showDebug is false.
 */
package com.pelsavio.tmmssuite.supporttool.util;

import android.util.Log;

public class Logger
{
	public enum LogLevel {Verbose, Info, Debug, Warn, Error};
	static String lockKey = "lock";
	public static LogLevel level = LogLevel.Debug;
	/**
	 * Read once when the class initializes, so later changes to the preference are not picked up.
	 */
	public static boolean showDebug = LogConfig.isDebugEnabled();
	
	public synchronized static void log(String tag, String msg)
	{
		if(showDebug)
		{
			switch(level)
			{
			case Verbose:
				Log.v(tag, msg);
				break;
			case Info:
				Log.i(tag, msg);
				break;
			case Debug:
				Log.d(tag, msg);
				break;
			case Warn:
				Log.w(tag, msg);
				break;
			case Error:
				Log.e(tag, msg);
				break;
			}
		}
	}
}
