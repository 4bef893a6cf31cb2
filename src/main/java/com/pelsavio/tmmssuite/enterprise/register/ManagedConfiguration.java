/*
 * Reads string settings from the app's managed configuration, which is the restrictions bundle a
 * device administrator pushes through RestrictionsManager. Each public getter follows one pattern:
 * fetch the current bundle, look up one fixed key, and return its text only when it is present and
 * not empty, otherwise null. The getters also return null below API level 21, when the service or
 * bundle is unavailable, or on any exception, which is logged. Nothing is cached, so a
 * configuration pushed later is seen on the next call.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.util.StringUtil;

public class ManagedConfiguration {
    private static final String LOG_TAG = "ManagedConfiguration";
    
    /**
     * Returns whatever getSystemService gives for RESTRICTIONS_SERVICE; each caller checks for
     * null.
     */
    private static RestrictionsManager getRestrictionsManager(Context context) {
        return (RestrictionsManager)context.getSystemService(Context.RESTRICTIONS_SERVICE);
    }

    /**
     * Reads key "CmdType" under the shared rules.
     */
    public static String getCmdType(final Context context) {
        String result = null;
        try{
            // RestrictionsManager exists from Lollipop (API 21), so older devices never reach the
            // lookup and get null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                RestrictionsManager restrictionsManager = getRestrictionsManager(context);
                if (restrictionsManager != null) {
                    Bundle restrictions  = restrictionsManager.getApplicationRestrictions();
                    if (restrictions != null) {
                        if(restrictions.containsKey("CmdType")) {
                            String cmdType = restrictions.getString("CmdType");
                            // Values that StringUtil.isEmpty rejects count as unset and leave
                            // result null.
                            if(!StringUtil.isEmpty(cmdType)) {
                                result = restrictions.getString("CmdType");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getcmdtupe catch exception.");
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Reads key "EK" under the same rules as getCmdType.
     */
    public static String getEnrollmentKey(final Context context) {
        String result = null;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                RestrictionsManager restrictionsManager = getRestrictionsManager(context);
                if (restrictionsManager != null) {
                    Bundle restrictions  = restrictionsManager.getApplicationRestrictions();
                    if (restrictions != null) {
                        if(restrictions.containsKey("EK")) {
                            String ek = restrictions.getString("EK");
                            if(!StringUtil.isEmpty(ek)) {
                                result = restrictions.getString("EK");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getenrollmentkey catch exception.");
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Reads key "ServerUrl" and returns its text as given, without checking its form.
     */
    public static String getServerUrl(final Context context) {
        String result = null;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                RestrictionsManager restrictionsManager = getRestrictionsManager(context);
                if (restrictionsManager != null) {
                    Bundle restrictions  = restrictionsManager.getApplicationRestrictions();
                    if (restrictions != null) {
                        if(restrictions.containsKey("ServerUrl")) {
                            String serverUrl = restrictions.getString("ServerUrl");
                            if(!StringUtil.isEmpty(serverUrl)) {
                                result = restrictions.getString("ServerUrl");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getserverip catch exception.");
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Reads key "ServerPort" as a string. It is not parsed here, so a caller needing a number must
     * convert it and handle non-numeric text itself.
     */
    public static String getServerPort(final Context context) {
        String result = null;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                RestrictionsManager restrictionsManager = getRestrictionsManager(context);
                if (restrictionsManager != null) {
                    Bundle restrictions  = restrictionsManager.getApplicationRestrictions();
                    if (restrictions != null) {
                        if(restrictions.containsKey("ServerPort")) {
                            String serverPort = restrictions.getString("ServerPort");
                            if(!StringUtil.isEmpty(serverPort)) {
                                result = restrictions.getString("ServerPort");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getserverport catch exception.");
            e.printStackTrace();
        }
        return result;
    }
}
