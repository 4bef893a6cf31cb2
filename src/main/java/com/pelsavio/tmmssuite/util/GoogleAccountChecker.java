/*
 * Reports whether the device has both the package com.google.android.gsf installed and an account
 * authenticator of type "com.google" registered, returning true only when both checks pass.
 */
package com.pelsavio.tmmssuite.util;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GoogleAccountChecker {

	public static final boolean hasGoogleAccount(Context context) {
	            
	    boolean hasGsfPackage = false;
	    boolean hasGoogleAccount = false;
	    PackageManager pm = context.getPackageManager();
	    try {
	        // When the package is absent, NameNotFoundException is caught and printed, so
	        // hasGsfPackage stays false instead of the method failing.
	        PackageInfo pi = pm.getPackageInfo("com.google.android.gsf", PackageManager.GET_SERVICES);
	        if(pi != null) {
	            hasGsfPackage = true;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	            
	    AuthenticatorDescription[] descriptions;
	    AccountManager am = AccountManager.get(context);
	    descriptions = am.getAuthenticatorTypes();
	    if(descriptions != null) {
	        for (AuthenticatorDescription description : descriptions) {
	            // The loop keeps scanning after a match; the flag only ever moves from false to
	            // true.
	            if("com.google".equals(description.type)) {
	                hasGoogleAccount = true;
	            }
	        }
	    }

	    return hasGsfPackage && hasGoogleAccount;
	}
	
}
