/*
 * Computes and stores a device health code from admin state, policy sync age and compliance.
 * checkStatus returns 1 when device admin is inactive outside security-only mode, or when policy
 * has not synced for over 15 days. Otherwise it returns 0 for a compliant device, and 2 for a
 * non-compliant one or a missing result. getStatus and setStatus read and write the code under
 * HEALTHY_STATUS in the DEVICESTATUS preferences; checkStatus does not store its own result.
 */
package com.pelsavio.tmmssuite.enterprise.health;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.compliancecheck.ComplianceCheck;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.util.Utils;

import java.util.Calendar;

public class HealthStatus {
    /**
     * Last value read by getStatus; setStatus does not update it.
     */
    private static int cachedStatus = 0;
    
    public static int checkStatus(Context context) {
        int status = 1;
        long lastSyncTime = Long.parseLong(PolicySharedPreference.getLastSyncTime(context));
        long currentTime = Calendar.getInstance().getTime().getTime();
        
        FeatureLocker featureLocker = AppConfig.getFeatureLocker();
        
        try {
			// The admin check runs first. An inactive admin returns 1 without the sync-age check
			// and without the sync broadcast.
			if(Build.VERSION.SDK_INT > 7 &&
					!featureLocker.isAdminActive() && !Utils.isSecurityOnly(context)) {
				return status;
			}
		} catch (FeatureLockerException e) {
			e.printStackTrace();
		}
        // No policy sync for more than 15 days
        if(currentTime - lastSyncTime > 15*24*60*60*1000) {
            // 15 days is 1,296,000,000 ms, which fits in int arithmetic. A lastSyncTime of 0
            // always lands in this branch, keeps status 1 and sends nothing. Any other stale time
            // requests a sync through a broadcast limited to holders of the RECEIVER permission.
            if(lastSyncTime != 0) {
                Intent broadcast = new Intent();
                broadcast.setAction ("com.pelsavio.tmmssuite.SYNC");
                context.sendBroadcast (broadcast, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
            }
        } else {
            ComplianceCheck complianceCheck = new ComplianceCheck(context);
            ComplianceCheck.ComplianceResult checkResult = complianceCheck.checkCompliance();
            // A null result counts as non-compliant and gives 2.
            status = checkResult != null && !checkResult.isNonCompliant() ? 0 : 2;
        }
        
        return status;
    }
    
    public static int getStatus(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DEVICESTATUS", Context.MODE_PRIVATE);
        // Defaults to 1 when nothing has been stored.
        cachedStatus = sp.getInt("HEALTHY_STATUS", 1);
        return cachedStatus;
    }
    
    public static void setStatus(Context context, int status) {
        SharedPreferences sp = context.getSharedPreferences("DEVICESTATUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("HEALTHY_STATUS", status);
        // commit writes synchronously, so a following getStatus sees the new value.
        edit.commit();
    }

}
