/*
 * Runs the app's self-uninstall. When uninstall protection is on, at API level 8 or later, it
 * first launches PasswordCheckActivity with "uninstall"=1 and continues only on result 100.
 * Continuing removes this app's device admin, broadcasting an admin-deactivated intent in
 * security-only mode. It then opens the system delete screen for its own package and finishes when
 * that screen returns.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.util.AppUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

public class Uninstall extends Activity {

	public static final String LOG_TAG = LogTagUtil.getLogTag(Uninstall.class);
	
	/**
	 * The two request codes tell onActivityResult whether the password check or the system
	 * uninstall screen has returned.
	 */
	private static int passwordRequestCode = 1;
	private static int uninstallRequestCode = 2;

	ComponentName adminComponent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "enter uninstall");

	requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The device-admin APIs used here exist from API level 8, so older releases skip both the
        // password check and the admin removal.
        if ((Build.VERSION.SDK_INT >= 8) && PolicySharedPreference.isUninstallProtectionEnabled(getApplicationContext())) {
        	
    		Intent intent = new Intent(this, PasswordCheckActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("uninstall", 1);
            intent.putExtras(bundle);
            startActivityForResult(intent, passwordRequestCode);
            
        } else {
            startUninstall();
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "check resultCode " + String.valueOf(resultCode) + ", request code :" + String.valueOf(requestCode));
        if (requestCode == passwordRequestCode) {
            // Only 100 continues; 101, or RESULT_CANCELED when the check activity closes some
            // other way, ends this activity.
            switch (resultCode) {
                case 100: {
                    startUninstall();
                    break;
                }
                default: {
                    finish();
                    break;
                }
            }
        }
        // Any return from the delete screen, whether the app was removed or the user cancelled,
        // finishes this activity.
        if (requestCode == uninstallRequestCode) {
            finish();
        }
	}

    private void startUninstall() {

        if (Build.VERSION.SDK_INT >= 8) {
            try {
                // Set before removeActiveAdmin, so the flag is already true when the admin is
                // deactivated.
                TMMSDeviceAdminReceiver.uninstalling = true;
                DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
                adminComponent = new ComponentName(getApplicationContext(), TMMSDeviceAdminReceiver.class);
                mDPM.removeActiveAdmin(adminComponent);
                
                // The broadcast goes out only if admin is really inactive after removal and the
                // app is in security-only mode, and only to receivers holding the given
                // permission.
                if (!Utils.isDeviceAdminActive(this, adminComponent)
                		&& Utils.isSecurityOnly(this)){
                	Log.d(LOG_TAG, "security mode and disable admin and uninstall to send deactive admin broadcast.");
                	Intent deactiveIntent = new Intent();
                	deactiveIntent.setAction("com.pelsavio.tmmssuite.ADMIN_DEACTIVE");
                	sendBroadcast(deactiveIntent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                }
            
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        Uri uri;
        Intent intent;
        uri = Uri.parse("package:" + getPackageName());
        intent = new Intent(Intent.ACTION_DELETE, uri);

        if (AppUtils.isPrimaryUser()) {
        	// For the primary user, this extra asks the package installer to remove the app for
        	// all users.
        	intent.putExtra("android.intent.extra.UNINSTALL_ALL_USERS", true);
        }
        
        startActivityForResult(intent, uninstallRequestCode);

    }

}
