package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.KnoxPolicy;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.knox.KnoxManager;

/**
 * Pushes a KnoxPolicy to the device's Knox container, or removes the container when the policy is
 * disabled.
 */
public class KnoxPolicyWorker {
	public static final String TAG = "KnoxPolicyWorker";
	private int containerId;
	private Context context = null;
	
	public KnoxPolicyWorker(Context context) {
		this.context = context;		
	}
	
	void applyPolicy(KnoxPolicy policy) {		
		if(!policy.getEnabled()) {			
			Log.d(TAG, "Disable knox container.");
			KnoxService.removeContainer(context);
		} else {
			containerId = KnoxManager.getContainerId(context); 
			// A container id of -1 means no container exists, so nothing is applied.
			if(containerId == -1) {
				Log.d(TAG, "No Knox Container exist, contaierID is -1.");
			} else {
				ComponentName admin = new ComponentName(context,
						TMMSDeviceAdminReceiver.class);
				
				com.pelsavio.tmmssuite.knox.KnoxPolicy kp =
					KnoxManager.getPolicy();
				
				// The policy is applied as a fixed sequence of calls, all using the same container
				// id and device admin component.
				// The KnoxPolicy getter names do not match what they hold (see
				// PolicySharedPreference.parseKnoxPolicy): locked is is_allow_camera and wifiAllowed
				// is is_allow_display_share; the six browser values follow in ini order.
				kp.applyCameraPolicy(context, containerId, policy.getLocked(), policy.getWifiAllowed());
				kp.applyBrowserPolicy(context, containerId, 
						policy.getCameraDisabled(), policy.getBluetoothDisabled(), policy.getUsbDisabled(), 
						policy.getGpsEnabled(), 
						policy.getScreenLockRequired(), policy.getEncryptionRequired(), policy.getPasswordPattern(),
						policy.getSsid());			
				kp.applyPasswordPolicy(admin, context, containerId,
						policy.getVpnAllowed(), policy.getLockTimeout(), policy.getMinPasswordLength(), 
						policy.getMaxFailedAttempts(), 
						policy.getIdleTimeout(), 
						policy.getMaxPasswordAge(), 
						policy.getHistoryCount(), 
						policy.getComplexityLevel(),
						policy.getRetryInterval());
				kp.applyAccountPolicy(admin, context, containerId,
						policy.getServerUrl(),
						policy.getLicenseKey());
				kp.applyApplicationPolicy(admin, context, containerId,
						policy.getAdminRemoved(),
						policy.getProxyUser(),
						policy.getCertificatePath(),
						policy.getProxyHost());
				// Only logs the device-owner value; it is not applied to the container.
				Log.d(TAG, "=======app_required"+policy.getDeviceOwner());
			}
		}
	}
}
