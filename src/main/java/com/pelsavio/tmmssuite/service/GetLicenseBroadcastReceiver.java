/*
 * Reacts to license broadcasts and clock changes. A successful license fetch, a date change or a
 * time change refreshes the license notification. Once the network license has expired, it also
 * starts protection services and cancels the ongoing and upgrade notifications. The license error
 * broadcast logs the error code carried in its extras and shows the upgrade notification for two
 * specific codes.
 */
package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Notification4License;
import com.pelsavio.tmmssuite.util.NotificationHelper;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

public class GetLicenseBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = LogTagUtil.getLogTag(GetLicenseBroadcastReceiver.class);
	@Override
	public final void onReceive(Context context, final Intent intent) {
		if(intent.getAction().equals("com.pelsavio.tmmssuite.GetLicenseRequest.succ") || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)  || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)){
			//License fetched or clock changed: refresh the license notification
			Notification4License.showLicenseNotification(context, 2);
			// Checked only after the notification refresh, so the notification is shown even when
			// protection services then start.
			if (LicenseStatus.isNetworkLicenseExpired(context)) {
				//Start protection services when the network license expired
				LicenseStatus.startProtectionServices(context);
				ServiceNotification4Ongoing.cancelOngoingNotification(context);
				NotificationHelper.cancelUpgradeNotification(context);
			}
		}else if(intent.getAction().equals("com.pelsavio.tmmssuite.GetLicenseRequest.erro")){
			Bundle extras = intent.getExtras();
			if (extras == null) {
				Log.e("LOG_TAG", "intent.getExtras() returns null.");
			} else {
				// The job_result extra carries a JobErrorInfo whose errorCode is cast to Integer
				// here.
				JobErrorInfo resInfo = (JobErrorInfo<Object>)extras.get("job_result");
				int errorCode = (Integer)resInfo.errorCode;
				Log.e(LOG_TAG, "err:" + errorCode);
				//End-of-service error codes: show the upgrade notification only
				if (errorCode == 95000518 || errorCode == 95000519) {
					NotificationHelper.showUpgradeNotification(context, 0);
				}
			}
		}
	}

}
