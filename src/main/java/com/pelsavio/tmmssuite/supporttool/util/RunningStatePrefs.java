/*
 * Stores a "running" boolean in the app's default shared preferences. putFlag uses commit, so
 * setRunning waits until the write finishes before returning.
 */
package com.pelsavio.tmmssuite.supporttool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RunningStatePrefs 
{
	private SharedPreferences prefs = null;
	
	public RunningStatePrefs(Context context) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private void putFlag(String key, boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void setRunning(boolean running)
	{
		this.putFlag("running", running);
	}
	
}
