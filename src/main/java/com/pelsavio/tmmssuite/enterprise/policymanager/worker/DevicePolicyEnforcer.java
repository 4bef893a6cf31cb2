/*
 * Turns an EncryptPolicy into device password rules through the Android DevicePolicyManager and
 * the FeatureLocker. applyPolicy is the entry point: it records the admin component, maps the
 * policy's quality number onto qualityLevels, and then calls the per-rule setters, each of which
 * writes one limit only while the device admin is active. The setters read adminComponent, so they
 * act only after applyPolicy has assigned it. Once the rules are written, a current password that
 * falls short leads to a set-password prompt, and one that meets them leads to a broadcast.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.EncryptPolicy;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.util.Utils;

import java.util.List;

/**
 * Lint's API-level check is silenced for the class; applyPolicy itself makes the complexity,
 * expiration and history calls only when SDK_INT is at least 11.
 */
@SuppressLint("NewApi")
public class DevicePolicyEnforcer {
	private Context context = null;
	/**
	 * Admin receiver used by every setter; it stays null until applyPolicy assigns it.
	 */
	private ComponentName adminComponent;
	/**
	 * Indexed by the policy's quality number from 0 (unspecified) to 5 (complex), weakest first,
	 * so index 4 is alphanumeric and index 1 is the "something" quality.
	 */
	private int qualityLevels[] = {
			DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
			DevicePolicyManager.PASSWORD_QUALITY_SOMETHING,
			DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
			DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC,
			DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC,
			DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
	};
	
	public DevicePolicyEnforcer(Context ctx){
		context = ctx;
	}

	/**
	 * Like the setters below, it fetches the policy service on each call and does nothing when the
	 * admin is not active.
	 */
	public void setMinLength(int length){
    	DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);    	
    	if(Utils.isDeviceAdminActive(context, adminComponent)){
            dpm.setPasswordMinimumLength(adminComponent, length);
    	}
	}
	
	public void setMaxFailedAttempts(int max){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);    
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	            dpm.setMaximumFailedPasswordsForWipe(adminComponent, max);
		}
	}

	public void setMaxTimeToLock(long timeout) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (Utils.isDeviceAdminActive(context, adminComponent)) {
			dpm.setMaximumTimeToLock(adminComponent, timeout);
		}
	}
	
	public void setHistoryLength(int length){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	                dpm.setPasswordHistoryLength(adminComponent, length);
		}
	}
	
	public void setExpirationTimeout(long timeout){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	                dpm.setPasswordExpirationTimeout(adminComponent, timeout);
		}
	}
	
	public void setMinLetters(int length){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	                dpm.setPasswordMinimumLetters(adminComponent, length);
		}
	}
	
	public void setMinLowerCase(int length){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Checks activation through the platform's isAdminActive rather than the Utils helper the
		// other setters use.
		if(dpm.isAdminActive(adminComponent)){
	                dpm.setPasswordMinimumLowerCase(adminComponent, length);
		}
	}
	
	public void setMinNonLetter(int length){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	                dpm.setPasswordMinimumNonLetter(adminComponent, length);
		}
	}
	
	public void setMinNumeric(int length){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	                dpm.setPasswordMinimumNumeric(adminComponent, length);
		}
	}
	
	public void setMinSymbols(int length){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	                dpm.setPasswordMinimumSymbols(adminComponent, length);
		}
	}

	public void setMinUpperCase(int length){
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(Utils.isDeviceAdminActive(context, adminComponent)){
	                dpm.setPasswordMinimumUpperCase(adminComponent, length);
		}
	}
	
	
	public void applyPolicy(FeatureLocker controller, EncryptPolicy policy) {

		try {
			// With the admin inactive, only the component is recorded and no rule is written.
			if (!controller.isAdminActive()) {
			    adminComponent = new ComponentName(context, TMMSDeviceAdminReceiver.class);
			} else {
                            adminComponent = new ComponentName(context, TMMSDeviceAdminReceiver.class);

			    if (true == policy.getPasswordEnabled()) {
			    
		            int OSLevel = Build.VERSION.SDK_INT ;
			        
			        // Must lie in 0..5 because it indexes qualityLevels directly; any other value
			        // throws ArrayIndexOutOfBoundsException, which neither catch block handles.
			        int quality = policy.getPasswordQuality();
			        // On this one model the complex quality (5) is lowered to alphanumeric (4)
			        // before any other choice, so the strong-password minimums are skipped there.
			        if(Build.MODEL.equalsIgnoreCase("HTC T328w") && quality == 5 ){
			        	quality = 4;		        	
			        }
			    
			        if(OSLevel < 11) {
			        	//DevicePolicyManager doesn't support the complex password before API11.
			        	if(quality > 4){
			        		controller.setPasswordQuality(qualityLevels[4]);//Alphanumeric
			        	}else{
					    controller.setPasswordQuality(qualityLevels[quality]);
					}
			        } else {
			        	controller.setPasswordQuality(qualityLevels[quality]);
			        	
						// Only quality 5 reaches these per-character minimums, and they are
						// written after the quality itself.
						if(quality > 4){//The policy is strong password
				        	this.setMinLetters(policy.getMinLetters());
				        	this.setMinLowerCase(policy.getMinLowerCase());
							this.setMinNonLetter(policy.getMinNonLetter());
							this.setMinNumeric(policy.getMinNumeric());
							this.setMinSymbols(policy.getMinSymbols());
							this.setMinUpperCase(policy.getMinUpperCase());
						}
						
						// The cast to long happens before the multiplication, which avoids int
						// overflow: 30 days gives 30*24*60*60*1000 = 2,592,000,000 ms, above
						// Integer.MAX_VALUE.
						this.setExpirationTimeout((long)policy.getExpirationDays()*24*60*60*1000);
						this.setHistoryLength(policy.getHistoryLength());
			        }
		                // Index 1 is PASSWORD_QUALITY_SOMETHING, which gets no minimum length
		                if (quality != 1) {
		                	this.setMinLength(policy.getMinLength());
		                } else {
		                	// Writing 0 instead of skipping the call clears a minimum length left
		                	// by an earlier, stricter policy.
		                	this.setMinLength(0);
		                }
		                this.setMaxFailedAttempts(policy.getFailedForWipe());
                        // Converts minutes to milliseconds, casting to long first: 5 minutes gives
                        // 300,000 ms.
                        this.setMaxTimeToLock((long) policy.getInactivityMinutes() * 60 * 1000);

                        // Runs on both version branches after every limit is written, so the
                        // password is judged against the new rules.
                        if (!controller.isPasswordSufficient()) {
                            ActivityManager am = (ActivityManager) context
                                    .getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningTaskInfo> runningTasks = am
                                    .getRunningTasks(1);
                            // getRunningTasks(1) returns at most the foreground task; its top
                            // activity is the screen the user currently sees.
                            ComponentName topActivity = runningTasks.get(0).topActivity;

                            String pkg = topActivity.getPackageName();
                            String cls = topActivity.getClassName();
                            Log.d("------", "pkg:" + pkg);
                            Log.d("------", "cls:" + cls);

                            // No prompt is started while the user is already on the app's own
                            // result screen or a system lock-choosing or confirm screen, so a
                            // second prompt is not stacked over it.
                            if (!cls.equals("com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity")
                                    && !cls.equals("com.android.settings.ChooseLockGeneric")
                                    && !cls.equals("com.android.settings.ChooseLockPassword")
                                    && !cls.equals("com.android.settings.ConfirmLockPassword")) {
                                controller.startSetPassword();
                            }
                        } else {
                            Context ctx = context;
                            final Intent intent = new Intent(
                                    "com.tmmssuite.broadcast.password.sufficient");
                            intent.addCategory(ctx.getPackageName());
                            ctx.sendBroadcast(intent);
                        }
						
			    } else {
				// With the password off, the quality drops to unspecified and the minimum length
				// is cleared; the other limits stay as they were.
				controller.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				this.setMinLength(0);
			    }
			}

		} catch (FeatureLockerException e) {
			e.printStackTrace();
			// If a FeatureLocker call fails partway, the user is still prompted when the policy
			// requires a password and the current one falls short.
			if (policy.getPasswordEnabled() == true && !controller.isPasswordSufficient()) {
				controller.startSetPassword();
			}
		} catch (SecurityException e) {
			// The exception is printed and otherwise ignored, so any rules after the failing call
			// are not applied.
			e.printStackTrace();
		}
	}
}
