package com.pelsavio.tmmssuite.featurelocker;

import android.content.Context;
import android.os.Build;

/**
 * FeatureLocker factory. It may return different implementation according to SDK level.
 */
public class FeatureLockerFactory {

	public static FeatureLocker create(Context context){
		// Returns null at SDK 7 and below; callers must check for it.
		if(Build.VERSION.SDK_INT > 7){
			return new FeatureLocker4SDK8(context);
		}
		return null;
	}
}
