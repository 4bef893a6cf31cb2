/*
 * Creates network jobs from action strings by reflection. createJobContext takes the text after
 * the action's last dot and looks for a method of this class with that exact name and as many
 * parameters as arguments were passed. It then invokes that method statically, and each private
 * factory method just forwards its arguments to a job constructor. For
 * "com.pelsavio.tmmssuite.start.GetLicenseRequest" with three arguments, the (boolean, boolean,
 * String) overload is chosen. A null result means no method matched or every matching invocation
 * failed.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.lang.reflect.Method;

public class JobFactory {
	public static final String TAG = ServiceConstants
			.logTag(JobFactory.class);
	/**
	 * Cached once at class load. getDeclaredMethods includes the private factories and returns
	 * them in no fixed order, which does not matter here because overloads differ in parameter
	 * count.
	 */
	private static Method[] methods = JobFactory.class.getDeclaredMethods();

	public static NetworkBaseJob createJobContext(String jobAction,
			Object... args) {
		String methodName = extractFactoryNameFromAction(jobAction);
		for (int i = 0; i < methods.length; i++) {
			// Only name and count are compared, not types. Arguments of the wrong type make invoke
			// throw, which is logged, and the search goes on. Primitive parameters accept boxed
			// arguments such as Boolean or Integer.
			if ((methods[i].getName().equals(methodName))
					&& (methods[i].getParameterTypes().length == args.length)) {
				try {
					// The receiver is null because every factory is static.
					return (NetworkBaseJob) methods[i].invoke(null, args);
				} catch (Exception e) {
					Log.e(TAG, "Refelction wrong to find function!!");
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private static String extractFactoryNameFromAction(String jobAction) {
		int mButterflyDot = jobAction.lastIndexOf('.');
		// Pre-incrementing the dot index skips the dot. With no dot, lastIndexOf gives -1, so the
		// whole action is used; for example, "GetPopupByEmailRequest" stays unchanged.
		String methodName = jobAction.substring(++mButterflyDot);
		return methodName;
	}

	/**
	 * Reached by an action ending in ".registerToC2DM"; jobId and deviceId swap order between this
	 * signature and the constructor call.
	 */
	private static RegisterToC2DMJob registerToC2DM(boolean isSilent,
			boolean isRetryAllowed, boolean isPersistent, String deviceId,
			String jobId) {
		return new RegisterToC2DMJob(isSilent, isRetryAllowed, isPersistent,
				jobId, deviceId);
	}

	/**
	 * Five arguments: the silent flag, the account credentials, the login flag and jobId.
	 */
	private static GetAuthKeyRequest GetAuthKeyRequest(boolean silentRequest,
			String accountId, String accountPwd, boolean isLogin, String jobId) {
		return new GetAuthKeyRequest(silentRequest, accountId, accountPwd, isLogin, jobId);
	}

	/**
	 * Four arguments select this overload, matching the four-value array GetLicenseRequest
	 * enqueues for this action.
	 */
	private static RegisterWithExistAccountRequest RegisterWithExistAccountRequest(
			boolean silentRequest, String authKey, String accountId, String jobId) {
		return new RegisterWithExistAccountRequest(silentRequest,
				authKey, accountId, jobId);
	}

	/**
	 * Three arguments select this overload instead.
	 */
	private static RegisterWithExistAccountRequest RegisterWithExistAccountRequest(
	        boolean silentRequest, boolean dispatchSuccessMessage, String jobId) {
        return new RegisterWithExistAccountRequest(silentRequest,
                dispatchSuccessMessage, jobId);
    }

	private static GetLicenseRequest GetLicenseRequest(boolean silentRequest,
			String jobId) {
		return new GetLicenseRequest(silentRequest, jobId);
	}

	private static GetLicenseRequest GetLicenseRequest(boolean silentRequest,
	        boolean dispatchSuccessMessage, String jobId) {
        return new GetLicenseRequest(silentRequest, dispatchSuccessMessage, jobId);
    }

	/**
	 * licenseSource must be passed as an Integer in the argument array.
	 */
	private static SetLicenseRequest SetLicenseRequest(boolean silentRequest,
			String licenseCode, String caller, int licenseSource, String jobId) {
		return new SetLicenseRequest(silentRequest, licenseCode, caller, licenseSource,
				jobId);
	}

	private static RegisterDestinationIDRequest RegisterDestinationIDRequest(
			boolean silentRequest, String destinationId, String jobId) {
		return new RegisterDestinationIDRequest(
				silentRequest, destinationId, jobId);
	}

	private static ConfirmCommandRequest ConfirmCommandRequest(
			boolean silentRequest, String commandList, String jobId) {
		return new ConfirmCommandRequest(silentRequest, commandList, jobId);
	}

	private static AcceptedCommandRequest AcceptedCommandRequest(
			boolean silentRequest, String commandList, String payloads, String jobId) {
		return new AcceptedCommandRequest(
				silentRequest, commandList, payloads, jobId);
	}

	/**
	 * The flag and seven strings must arrive in this order, eight arguments in total.
	 */
	private static UpdateLocationRequest UpdateLocationRequest(
			boolean silentRequest, String longitude, String latitude,
			String altitude, String horizontalAccuracy, String provider,
			String time, String jobId) {
		return new UpdateLocationRequest(silentRequest, longitude,
				latitude, altitude, horizontalAccuracy, provider, time,
				jobId);
	}

	private static SyncPasswordRequest SyncPasswordRequest(
			boolean silentRequest, String jobId) {
		return new SyncPasswordRequest(silentRequest,
				jobId);
	}

	private static DeviceUnlockRequest DeviceUnlockRequest(
			boolean silentRequest, String remoteUnlockPassword, String jobId) {
		return new DeviceUnlockRequest(silentRequest,
				remoteUnlockPassword, jobId);
	}

	private static ChangeSuperKeyRequest ChangeSuperKeyRequest(
			boolean silentRequest, String jobId) {
		return new ChangeSuperKeyRequest(silentRequest,
				jobId);
	}

	private static PmacUpgrade PmacUpgrade(
			boolean silentRequest, String newAuthKey, String jobId) {
		return new PmacUpgrade(silentRequest, newAuthKey,jobId);
	}

	private static UploadAppInventoryRequest UploadAppInventoryRequest(
			boolean silentRequest, String jobId) {
		return new UploadAppInventoryRequest(silentRequest,
				jobId);
	}

	private static UploadWTPLogRequest UploadWTPLogRequest(
			boolean silentRequest, String url, String applicationID, String state,
			String urlLogTime, String jobId) {
		return new UploadWTPLogRequest(silentRequest, url,
				applicationID, state, urlLogTime, jobId);
	}

	private static UploadViolationLogRequest UploadViolationLogRequest(
			boolean silentRequest, String category, String action,
			String jobId) {
		return new UploadViolationLogRequest(silentRequest, category,
				action, jobId);
	}

	private static UploadPrivacyScanLogRequest UploadPrivacyScanLogRequest(
			boolean silentRequest, String scanLogID, String jobId) {
		return new UploadPrivacyScanLogRequest(silentRequest, scanLogID, jobId);
	}

	private static UploadVulScanLogRequest UploadVulScanLogRequest(
			boolean silentRequest, String scanLogID, String jobId) {
		return new UploadVulScanLogRequest(silentRequest, scanLogID, jobId);
	}

	/**
	 * The action suffix must match this method name, which differs from the class it builds.
	 */
	private static UploadRepackLogRequest UploadRepackScanLogRequest(
			boolean silentRequest, String scanLogID, String jobId) {
		return new UploadRepackLogRequest(silentRequest, scanLogID, jobId);
	}

	private static UploadScanResultRequest UploadScanResultRequest(
			boolean silentRequest, String scanLogID, String jobId) {
		return new UploadScanResultRequest(silentRequest, scanLogID, jobId);
	}

	/**
	 * The first argument is a persistence flag, not a silent flag.
	 */
	private static ScheduleAppScanResultUploadJob ScheduleUploadAppScanResultRequest(
			boolean isPersist, String scanLogID, String jobId) {
		return new ScheduleAppScanResultUploadJob(isPersist, scanLogID, jobId);
	}

	private static GetPopupByEmailRequest GetPopupByEmailRequest(boolean silentRequest, String jobId) {
	    return new GetPopupByEmailRequest(silentRequest, jobId);
	}

	/**
	 * Matched by GetLicenseRequest's login flow, which passes retryAllowed, true and jobId.
	 */
	private static RegisterWithExistLicenseRequest RegisterWithExistLicenseRequest(
			boolean silentRequest, boolean isLogin, String jobId) {
		return new RegisterWithExistLicenseRequest(
				silentRequest, isLogin, jobId);
	}

	private static UploadDeviceVulnerabilityLogRequest UploadDeviceVulnerabilityLogRequest(
	        boolean isPersistent, String osVersion, String jobId) {
	    return new UploadDeviceVulnerabilityLogRequest(isPersistent, osVersion, jobId);
	}

	/**
	 * As in the device-vulnerability factory, the first argument is a persistence flag.
	 */
	private static UploadNetworkProtectionLogRequest UploadNetworkProtectionLogRequest(
	        boolean isPersistent, String networkInfo, String jobId) {
	    return new UploadNetworkProtectionLogRequest(isPersistent, networkInfo, jobId);
	}
}
