/*
 * Stores and reads single values in private SharedPreferences files. The typed put or get call is
 * chosen from the simple class name of the value or default. The overloads without a file name use
 * the file "default".
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

	public static void putPreference(Context context, String key, Object value) {
		putPreference(context, key, value, "default");
	}
	
	public static void putPreference(Context context, String key, Object value, String preferenceFileName) {
		// The value must not be null, or getSimpleName throws NullPointerException. A type outside
		// Integer, Boolean, String, Float and Long, such as Double, matches no branch, so commit
		// saves no change.
		String typeName = value.getClass().getSimpleName();
		SharedPreferences settings = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if("Integer".equals(typeName)) {
			editor.putInt(key, (Integer)value);
		}
		else if("Boolean".equals(typeName)) {
			editor.putBoolean(key, (Boolean)value);
		}
		else if("String".equals(typeName)) {
			editor.putString(key, (String)value);
		}
		else if("Float".equals(typeName)) {
			editor.putFloat(key, (Float)value);
		}
		else if("Long".equals(typeName)) {
			editor.putLong(key, (Long)value);
		}
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}
	
	public static Object getPreference(Context context, String key, Object defaultValue) {
		return getPreference(context, key, defaultValue, "default");
	}
	
	public static Object getPreference(Context context, String key, Object defaultValue, String preferenceFileName) {
		// The default's class decides which getter runs. Reading a key stored under another type
		// makes SharedPreferences throw ClassCastException.
		String typeName = defaultValue.getClass().getSimpleName();
		SharedPreferences settings = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
		Object result = null;
		// For example, getPreference(ctx, "count", 0) autoboxes 0 to Integer, calls getInt, and
		// returns an Integer the caller must cast.
		if("Integer".equals(typeName)) {
			int value = settings.getInt(key, (Integer)defaultValue);
			result = Integer.valueOf(value);
			return result;
		}
		else if("Boolean".equals(typeName)) {
			boolean value = settings.getBoolean(key, (Boolean)defaultValue);
			result = Boolean.valueOf(value);
			return result;
		}
		else if("String".equals(typeName)) {
			String value = settings.getString(key, (String)defaultValue);
			result = value;
			return result;
		}
		else if("Float".equals(typeName)) {
			float value = settings.getFloat(key, (Float)defaultValue);
			result = Float.valueOf(value);
			return result;
		}
		else if("Long".equals(typeName)) {
			long value = settings.getLong(key, (Long)defaultValue);
			result = Long.valueOf(value);
			return result;
		}
		// Reached only for an unsupported default type, which returns null.
		return result;
	}
	
}
