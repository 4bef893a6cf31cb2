/*
 * Looks up names and values of framework resources through the shared system Resources instance,
 * logging failures and returning the id as hex text instead of throwing when it is missing.
 */
package com.pelsavio.mars.marssdk.scan;

import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

public class ResourceParser {
	private static final String TAG = "ResourceParser";
	private static Resources systemRes = Resources.getSystem();
	
	public static String getResourceName(int resid){
		String name = null;
		try{
			name = systemRes.getResourceName(resid);
		}catch(Resources.NotFoundException e){
			Log.e(TAG, "Not found resourceid "+String.format("@%x", resid));
			// A missing id yields bare hex, so 0x7f01 gives "7f01"; any other exception leaves the
			// result null.
			name =String.format("%x", resid);
		}catch(Exception e){
			Log.e(TAG, "Retrieve resource name error", e);
		}
		return name;
	}
	
	public static String getResourceValue(int resid){
		TypedValue typedValue = new TypedValue();
		String value = null;
		try{
			// References are resolved first, and only string-typed results fill typedValue.string,
			// so other types return null while a missing id returns "@" plus hex.
			systemRes.getValue(resid, typedValue, true);
			CharSequence seq = typedValue.string;
			if(seq != null){
				value = seq.toString();
			}
		}catch(Resources.NotFoundException e){
			Log.e(TAG, "Not found resourceid "+String.format("@%x", resid));
			value = String.format("@%x", resid);
		}catch(Exception e){
			Log.e(TAG, "Retrieve resource value", e);
		}
		
		return value;
	}
}
