/*
 * Runs a one-shot SIM change check off the main thread and broadcasts a lock request when the SIM
 * appears swapped or removed. run first returns early on an expired license or a disabled SIM
 * watch. It then polls a shared flag in AntiMalwareService until the SIM is reported ready or 90
 * waits pass, and always goes on to checkImsi. checkImsi compares the current subscriber ID with
 * the one stored through SharedFileControl: it records a first SIM, locks on a mismatch, or locks
 * when no ID can be read.
 */
package com.pelsavio.tmmssuite.antitheft.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.AntiMalwareService;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.SubscriberIdManager;

public class SIMCardLockCheckRunnable implements Runnable {
    private static final String LOG_TAG = LogTagUtil.getLogTag(SIMCardLockCheckRunnable.class);

    Context context;         // local Context object
    /**
     * Both fields are package-private and must be set by the creator before run. The same interval
     * is used by both wait loops.
     */
    int retryIntervalMs;     // Defines an interval in milliseconds for sleep between retries

    @Override
    public void run() {
        if (context == null) {
            Log.e(LOG_TAG, "mContext is null");
            return;
        }

        SharedFileControl.init(context);
        if (LicenseStatus.isLicenseExpired(context)
                || !SharedFileControl.isSimWatchEnabled()) {
            return;
        }

        // With retryIntervalMs of 1000 this waits up to about 90 seconds. checkImsi still runs if
        // the flag never turns true.
        final int maxretry = 90;
        int retryTimes = 0;
        while(retryTimes++ < maxretry) {
            if (AntiMalwareService.simWatchTriggered == true) {
                Log.d(LOG_TAG, "SIM Card is ready, try to get IMSI");
                break;
            } else {
                try {
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        checkImsi();
    }

    private void checkImsi() {
        SharedFileControl.init(context);
        String oldIMSI = SharedFileControl.getSimImsi();  // may be null

        String newIMSI = null;
        int retryCount = 0;
        while (retryCount < 5) {
            newIMSI = SubscriberIdManager.getSubscriberId(context);

            Log.d(LOG_TAG, "try " + retryCount + "times" +
                ", newIMSI:" + (newIMSI == null? "null" : newIMSI) +
                " ,oldIMSI:" + ((oldIMSI == null) ? "null" : oldIMSI));

            // Any non-null read ends the method through the return below. The removal lock after
            // the loop is therefore only reached after five null reads.
            if (newIMSI != null) {
                Log.d(LOG_TAG, "get newIMSI = " + newIMSI);
                if (oldIMSI == null) {
                    Log.d(LOG_TAG, "simcard be inserted");
                    SubscriberIdManager.saveSubscriberId(context, false, newIMSI);
                } else {
                    // Only lock mobile phone if it hasn't been locked
                    if (!SharedFileControl.isLocked() && !isSameImsi(oldIMSI, newIMSI)) {
                        Log.d(LOG_TAG, "simcard be replaced");
                        lockPhone(context);
                    }
                }
                return;

            } else {
                try {
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retryCount++;
            }
        }
        // A stored IMSI with no readable current one counts as removal and locks without
        // consulting isLocked. With nothing stored, nothing happens.
        if (oldIMSI != null) {
            Log.d(LOG_TAG, "retry " + retryCount + " times, cannot get IMSI " +
                  "and oldIMSI is not null, simcard be removed, lock");
            lockPhone(context);
        }
    }

    /**
     * Null on either side gives false, even for two nulls. Otherwise only the last 10 characters
     * are compared, so "123456789012345" and "999996789012345" match on "6789012345".
     */
    public static boolean isSameImsi(final String str1, final String str2) {
        if (str1 == null || str2 == null) {
            return false;
        } else {
            String tmp1 = str1;
            String tmp2 = str2;
            // compare only the last 10 chars of each IMSI
            if (tmp1.length() > 10)
                tmp1 = tmp1.substring(tmp1.length() - 10);
            if (tmp2.length() > 10)
                tmp2 = tmp2.substring(tmp2.length() - 10);
            Log.d(LOG_TAG, "The last 10 char of str1 = " + tmp1 + ", str2 = " + tmp2);
            return tmp1.equals(tmp2);
        }
    }

    /**
     * Broadcasts the LOCK action with the app's own package name as category and sim_lock set to
     * true. Only receivers holding the enterprise receiver permission get it.
     */
    private static void lockPhone(Context context) {
        Log.d(LOG_TAG, "lockPhone");
        Intent wipeIntent = new Intent("com.pelsavio.tmmssuite.LOCK");
        wipeIntent.addCategory(context.getPackageName());
        wipeIntent.putExtra("sim_lock",true);
        context.sendBroadcast(wipeIntent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }
}
