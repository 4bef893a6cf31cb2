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
				kp.applyCameraPolicy(context, containerId, policy.getAllowCamera(), policy.getAllowDisplayShare());
				kp.applyBrowserPolicy(context, containerId, 
						policy.getEnableAutoFill(), policy.getEnableCookies(), policy.getEnableForceFraudWarning(), 
						policy.getEnableJavascript(), 
						policy.getEnablePopups(), policy.getEnableProxy(), policy.getProxyServer(),
						policy.getProxyPort());			
				kp.applyPasswordPolicy(admin, context, containerId,
						policy.getPwdVisible(), policy.getPwdMinLength(), policy.getPwdMaxFailedAttempts(), 
						policy.getPwdMinMutationOnChange(), 
						policy.getPwdMaxTimeToLock(), 
						policy.getPwdHistory(), 
						policy.getPwdQualityConfig(), 
						policy.getPwdMinComplexChars(),
						policy.getPwdMaxPasswordAge());
				kp.applyAccountPolicy(admin, context, containerId,
						policy.getAccountApproved(),
						policy.getAccountBlocked());
				kp.applyApplicationPolicy(admin, context, containerId,
						policy.getAppUseBlockedList(),
						policy.getAppInstallationApproved(),
						policy.getAppInstallationBlocked(),
						policy.getAppDisabled());
				// Only logs the device-owner value; it is not applied to the container.
				Log.d(TAG, "=======app_required"+policy.getAppRequired());
			}
		}
	}
}
