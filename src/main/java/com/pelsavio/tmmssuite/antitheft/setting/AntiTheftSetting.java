/*
 * Static accessors for anti-theft flags and a system password policy level, all kept in one MMKV
 * store supplied through setStorage. Until setStorage gets a non-null store, every setter does
 * nothing and every stored-value getter returns its default: false, -1, or true for the first-use
 * uninstall protection flag. Most values go through the SharedPreferences-style putBoolean and
 * getBoolean calls. The MDM calling flag and the policy level use MMKV's encode and decode calls,
 * and each is read back with the matching decode method.
 */
package com.pelsavio.tmmssuite.antitheft.setting;

import com.tencent.mmkv.MMKV;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.antitheft.policy.model.AntiTheftConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.EncryptPolicy;

public class AntiTheftSetting {

    private static final String LOG_TAG = "AntiTheftSetting";
    /**
     * Null until setStorage is called; every accessor tests it first, so calls made before then
     * fall back to defaults instead of failing.
     */
    private static MMKV storage = null;

    private AntiTheftSetting() {
    }

    public static void setStorage(MMKV preferences){
        AntiTheftSetting.storage = preferences;
    }

    public static void setLocked(boolean isLocked) {
        if(storage != null) {
            storage.putBoolean("LOCK", isLocked);
        }
    }

    public static void setLockedSim(boolean isLockedSim) {
        if(storage != null) {
            storage.putBoolean("LOCK_SIM", isLockedSim);
        }
    }

    public static boolean isFirstUseUninstallProtection() {
        // A missing store counts as first use, as does a store that has never held this key; no
        // method in this class writes the key.
        return storage == null || storage.getBoolean("is_first_use_uninstall_protection", true);
    }

    public static boolean isLocked() {
        AppLogger.debug(LOG_TAG, "in isLocked");
        return storage != null && storage.getBoolean("LOCK", false);
    }

    public static boolean isLockedSim() {
        return storage != null && storage.getBoolean("LOCK_SIM", false);
    }

    public static boolean isMdmCalling() {
        // Read with decodeBool to pair with the encode call in setMdmCalling.
        return storage != null && storage.decodeBool("is_mdm_calling", false);
    }

    public static boolean isLocateEnabled(){
        return storage != null && storage.getBoolean("LOCATE", false);
    }

    public static void setMdmCalling(boolean isCalling){
        if(storage != null) {
            storage.encode("is_mdm_calling", isCalling);
        }
    }

    public static void setLocateEnabled(boolean isLocateEnabled){
        if(storage != null) {
            storage.putBoolean("LOCATE", isLocateEnabled);
        }
    }

    public static int getSystemPasswordPolicyId() {
        // -1 is returned both with no store and when no level has been stored.
        return storage != null ? storage.decodeInt("SystemPasswordPolicyId", -1) : -1;
    }

    public static boolean isUpFeatureEnabled() {
        return storage != null && storage.getBoolean("UP_FEATURE_ENABLED", false);
    }

    public static void setUpFeatureEnabled(boolean enabled) {
        if(storage != null) {
            storage.putBoolean("UP_FEATURE_ENABLED", enabled);
        }
    }

    public static void setSystemPasswordPolicyId(int loginId) {
        if(storage != null) {
            // Written with encode under the same key that getSystemPasswordPolicyId reads with
            // decodeInt.
            storage.encode("SystemPasswordPolicyId", loginId);
        }
    }

    /**
     * Records that device admin was found inactive when the anti-theft logic stopped.
     */
    public static void setDeviceAdminDisabled(boolean disabled) {
        if(storage != null) {
            storage.putBoolean("DEVICE_ADMIN_DISABLED", disabled);
        }
    }

    /**
     * The password policy that the system password must meet, at the level stored with
     * setSystemPasswordPolicyId; none when no level is stored.
     */
    public static AntiTheftConfig getConfig() {
        // The password is required only when the stored level is strictly above LEVEL_NONE, and
        // Math.max keeps the quality from going below LEVEL_NONE. So the -1 default never reaches
        // the policy as a quality.
        int level = getSystemPasswordPolicyId();
        EncryptPolicy policy = new EncryptPolicy();
        policy.setPasswordEnabled(level > AntiTheftConfig.LEVEL_NONE);
        policy.setPasswordQuality(Math.max(level, AntiTheftConfig.LEVEL_NONE));
        return new AntiTheftConfig(policy);
    }

}
