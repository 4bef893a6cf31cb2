package com.pelsavio.tmmssuite.featurelocker;

/**
 * This interface provides the control commands of the following features:
 * <p>
 * 1. Lock the device. 2. Wipe the device. 3. Mount and unmount sd-card. 4. Set / Reset password. 5. True lock camera.
 * 
 */
public interface FeatureLocker {

	/**
	 * Lock the device.
	 * 
	 * @throws FeatureLockerException when the feature is not supported.
	 */
	void lockScreen() throws FeatureLockerException;

	/**
	 * This command will wipe the device's data storage, which includes user data, settings, installed applications,
	 * etc.
	 */
	void wipeDevice();

	/**
	 * This command will starts the activity for setting password.
	 */
	void startSetPassword();

	/**
	 * This command will starts the activity for retrying setting password.
	 */
	void startSetPasswordRetry();

	/**
	 * This command will set password quality.
	 * 
	 * @param passwordMode - The new requested password quality. Can be one of
	 *            {@link DevicePolicyManager#PASSWORD_QUALITY_UNSPECIFIED}, {@link DevicePolicyManager#PASSWORD_QUALITY_SOMETHING},
	 *            {@link DevicePolicyManager#PASSWORD_QUALITY_NUMERIC} or {@link DevicePolicyManager#PASSWORD_QUALITY_ALPHABETIC}
	 *            or {@link DevicePolicyManager#PASSWORD_QUALITY_ALPHANUMERIC}
	 * @throws FeatureLockerException when the feature is not supported.
	 */
	void setPasswordQuality(int passwordMode) throws FeatureLockerException;

	/**
	 * This command will return whether the user has entered sufficiently complex password.
	 * 
	 * @return boolean to indicate the password is complex enough.
	 */
	boolean isPasswordSufficient();

	/**
	 * This command will check the password expiration state.
	 * 
	 * @return boolean for the password expiration state.
	 */
	boolean isPasswordExpired();

	/**
	 * This command will ask if the administrator is active
	 * 
	 * @throws FeatureLockerException when the feature is not supported.
	 * @return boolean to indicate if admin is active.
	 */
	boolean isAdminActive() throws FeatureLockerException;

	/**
	 * This command will request the administrator.
	 * 
	 * @throws FeatureLockerException when the feature is not supported.
	 */
	void requestAdmin() throws FeatureLockerException;

	/**
	 * This command will unmount all external sd cards.
	 */
	void unmountSdCard();

	/**
	 * This command will mount all external sd cards.
	 */
	void mountSdCard();

	/**
	 * This command sets the minimum password length that is sufficient to unlock a device.
	 * 
	 * @param minimumLength - The new desired minimum length.
	 * @throws FeatureLockerException when the feature is not supported.
	 */
	void setMinimumPasswordLength(int minimumLength) throws FeatureLockerException;

	/**
	 * This command will lock the camera.
	 * 
	 * @return whether the command run successfully
	 */
	boolean lockCamera(boolean secured);
	
	/**
	 * This command will turn bluetooth off when locked, and on otherwise.
	 * 
	 * @return whether the command run successfully
	 */
	boolean lockBluetooth(boolean locked);
	
	/**
	 * This command will lock or unlock the camera, as lockCamera does.
	 * 
	 * @param enabled true to lock
	 */
	void setLockEnabled(boolean enabled);
	
	/**
	 * This command will ask the user to turn USB debugging off, as clearLock does, when notify is
	 * true. False does nothing.
	 * 
	 * @param notify
	 */
	void setNotifyOnConn(boolean notify);
	
	/**
	 * This command will reset the password.
	 * @throws FeatureLockerException when the feature is not supported.
	 */
	boolean resetPassword(String password) throws FeatureLockerException;
	
	/**
	 * Switch mobile data on or off.
	 * 
	 * @param enabled
	 * @throws FeatureLockerException
	 */
	void setMobileDataEnabled(boolean enabled) throws FeatureLockerException;
	
	/**
	 * Switch Wi-Fi on or off.
	 * 
	 * @param enabled
	 */
	void setWifiEnabled(boolean enabled);
	
	/**
	 * clear lock command
	 */
	void clearLock();
	
	/**
	 * Get storage encryption status.
	 * 
	 * @return DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED,
	 * DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE, or
	 * DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
	 * @throws FeatureLockerException
	 */
	int getEncryptionStatus() throws FeatureLockerException;
	
	/**
	 * Enable storage encryption.
	 * 
	 * @throws FeatureLockerException
	 */
	void enableStorageEncryption() throws FeatureLockerException;
}
