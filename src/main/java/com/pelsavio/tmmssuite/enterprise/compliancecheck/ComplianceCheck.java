/*
 * Checks the device against the stored compliance policy and reacts to the outcome.
 * checkCompliance loads CompliancePolicy and AppPolicy and runs each enabled check: OS version
 * range, root state, storage encryption status, blocked-app purge and Knox container validity. It
 * records each failure in its own flag of a ComplianceResult. enforce then takes that result: it
 * asks the FeatureLocker to turn on storage encryption when that flag is set, and posts one
 * tappable notification when any flag is set. OS versions are compared as dot-separated numeric
 * components.
 */
package com.pelsavio.tmmssuite.enterprise.compliancecheck;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.appcontrol.AppPolicy;
import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.ui.NonCompliancePolicyActivity;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoCollecter;
import com.pelsavio.tmmssuite.enterprise.util.RootDetector;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.status.EncryptStatus;

import java.util.ArrayList;

public class ComplianceCheck {

    private static final String LOG_TAG = "ComplianceCheck";
    
    /**
     * This is null only when the object was built with null. checkCompliance then returns null,
     * which enforce accepts and ignores.
     */
    private Context context = null;

    public ComplianceCheck(Context context) {
        this.context = context;
    }


    /**
     * Every flag starts false, so a check that is disabled or skipped leaves its flag compliant.
     */
    public class ComplianceResult {
        public boolean osUnCompliance = false;
        public boolean rootUnCompliance = false;
        public boolean encryptUnCompliance = false;
        public boolean appControlUnCompliance = false;
        public boolean knoxUnCompliance = false;

        public boolean isNonCompliant() {
            return osUnCompliance || rootUnCompliance || encryptUnCompliance || appControlUnCompliance
            || knoxUnCompliance;
        }
    }

    public void enforce(ComplianceResult result){
        
        // A null result, such as checkCompliance returns when there is no context, does nothing.
        if(null == result){return;}
        
        // Only the encryption failure gets a corrective action here; the other failures surface
        // only through the notification.
        if(result.encryptUnCompliance){
            FeatureLocker fl = AppConfig.getFeatureLocker();
            // Without a FeatureLocker no encryption is attempted, but the notification below is
            // still posted.
            if (null != fl){
                try {
                    fl.enableStorageEncryption();
                } catch (FeatureLockerException e) {
                    Log.e(LOG_TAG, "This device do not support storage encryption.", e);
                }
            }
        }
        
        if (result.isNonCompliant()) {
            showNotification(result);
        }
    }
    
    public ComplianceResult checkCompliance(){
        if(null == this.context){return null;}

        ComplianceResult result = new ComplianceResult();

        // Disabled policy checks leave their flags false; the app-control and Knox checks further
        // down are not gated by this policy.
        CompliancePolicy policy = CompliancePolicy.load(context);

        if (policy.checkOsVersion) {
            String os_version = DeviceInfoCollecter.getOsVersion(context);
            result.osUnCompliance = isOsVersionOutOfRange(os_version, policy.androidVersionLower,
            policy.androidVersionUpper);
            Log.d(LOG_TAG, "os_version = " + os_version + " policy_os_version_lower = "
            + policy.androidVersionLower + "policy_os_version_upper = " + policy.androidVersionUpper
            + " result.osUnCompliance = " + result.osUnCompliance);
        }

        if (policy.disableRootDevice) {
            RootDetector.RootStatus status = RootDetector.getStatus();

            // Any status value other than rooted counts as compliant.
            if (RootDetector.RootStatus.rooted == status) {
                result.rootUnCompliance = true;
            }
            Log.d(LOG_TAG, "result.rootUnCompliance = " + result.rootUnCompliance);
        }

        if (policy.enableEncryption) {
            int encryptStatus = EncryptStatus.getEncryptStatus(context);
            // statuses 3, 0 and 5 count as compliant
            if (3 != encryptStatus
            && 0 != encryptStatus
            && 5 != encryptStatus) {
                result.encryptUnCompliance = true;
            }

            Log.d(LOG_TAG, "result.encryptUnCompliance = " + result.encryptUnCompliance);
        }

        AppPolicy appPolicy = AppPolicy.load(context);
        if (appPolicy.enabled) {
            // A positive count from the purge marks non-compliance; zero leaves the flag false.
            if (0 < AppControlDatabase.getInstance(context.getApplicationContext())
            .purgeUninstalledBlockedApps(context)) {
                result.appControlUnCompliance = true;
            }
        }
        
        // Knox counts as a failure only when all three hold: Knox is enabled, the policy asks for
        // a container, and the container is not valid.
        if (KnoxManager.isEnabled() 
        && PolicySharedPreference.isKnoxEnableContainer(context)
        && !KnoxManager.isContainerValid(context)){
            result.knoxUnCompliance = true;
        }

        return result;
    }

    /**
     * Returns true when the device is out of range, which is what osUnCompliance stores. A missing or "N/A" version, or no bounds at all, counts as in range (false).
     * Example: lower "4.0", upper "4.4", version "4.2" gives false; "5.0" gives true.
     */
    private boolean isOsVersionOutOfRange(String os_version, String lower, String upper) {
        // The version starts out of range and is cleared only when it passes both bounds. Each
        // bound is inclusive and is skipped when null. Example: upper "4.4" and version "4.4.2"
        // compares [4,4,0] with [4,4,2], so isVersionAtLeast is false and the version is out of
        // range.
        boolean result = true;
        if (os_version == null || os_version.equals("N/A")
        || (lower == null && upper == null)) {
            Log.w(LOG_TAG, "input param is null or invalid.");
            result = false;
        } else {
            if (null == lower || isVersionAtLeast(os_version, lower)) {
                if (null == upper || isVersionAtLeast(upper, os_version)) {
                    result = false;
                }
            }
        }

        return result;
    }


    /**
     * Returns true when v1 is at least v2, compared component by component. The shorter list is
     * padded with "0", so "4.4" equals "4.4.0". Components compare as integers, so "4.10" beats
     * "4.9". A component that does not parse stops the comparison and yields true, and two empty
     * versions also yield true.
     */
    private boolean isVersionAtLeast(String v1, String v2) {
        ArrayList<String> h = new ArrayList<String>();
        ArrayList<String> l = new ArrayList<String>();

        splitVersion(v1, h);
        splitVersion(v2, l);
        int maxSize = 0;
        if (h.size() > l.size()) {
            maxSize = h.size();
        } else {
            maxSize = l.size();
        }

        // Only the shorter list needs padding; when the sizes match, neither branch runs.
        if (maxSize > h.size()) {
            padVersionList(h, maxSize - h.size());
        } else if (maxSize > l.size()) {
            padVersionList(l, maxSize - l.size());
        }

        int i = 0;
        while (i < maxSize) {
            try {
                Integer i1 = Integer.parseInt(h.get(i));
                Integer i2 = Integer.parseInt(l.get(i));
                Log.d(LOG_TAG, "h = " + i1 + " l = " + i2);
                if (i1 > i2) {
                    return true;
                } else if (i1 < i2) {
                    return false;
                }
                // else equal, do nothing
                i++;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                break;
            }
        }

        return true;
    }

    private void padVersionList(ArrayList<String> l, int nPad) {
        int i = 0;
        if (null == l || 0 == nPad) {
            return;
        }
        while (i < nPad) {
            l.add("0");
            i++;
        }
    }

    /**
     * Null or empty input, or a null list, adds nothing, and the caller then pads with zeros. The
     * dot is escaped because split takes a regex.
     */
    private void splitVersion(String v, ArrayList<String> l) {
        if (null == v || 0 >= v.length() || null == l) {
            return;
        }
        String[] s = v.split("\\.");
        if (s != null) {
            for (String str : s) {
                l.add(str);
            }
        }
    }

    /**
     * Posts under the fixed id 60000, so each call replaces the previous compliance notification
     * instead of adding another.
     */
    private void showNotification(ComplianceResult result) {
        NotificationManager notificationManager 
        = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence text = context.getText(R.string.compliance_notification);
        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(context, NonCompliancePolicyActivity.class);
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP closes any
        // activities above an existing instance in its task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        PendingIntent contentIntent = PendingIntent
        .getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        /*
        * when, tickerText used by notification bar
        * contentTitle, contentText used in drop down panel
        */
        String tickerText = (String) context.getText(R.string.compliance_notification);
        String contentText = (String) context.getText(R.string.compliance_content);
        Notification notification = new NotificationCompat.Builder(context)
            .setTicker(text)
            .setContentTitle(tickerText)
            .setContentText(contentText)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(contentIntent)
            .setWhen(when)
            .build();
        // Assigning replaces any flags the builder set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        notificationManager.notify(60000, notification);
    }
}
