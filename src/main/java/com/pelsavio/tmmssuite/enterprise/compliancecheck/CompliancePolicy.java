/*
 * Snapshot of the compliance policy read from the private "CompliancePolicy" preferences file.
 * ComplianceCheck loads a fresh copy on each check.
 */
package com.pelsavio.tmmssuite.enterprise.compliancecheck;

import android.content.Context;
import android.content.SharedPreferences;

public class CompliancePolicy {

    public boolean checkOsVersion = false;
    public String androidVersionLower = null;
    public String androidVersionUpper = null;
    public boolean disableRootDevice = false;
    public boolean enableEncryption = false;

    /**
     * Missing keys fall back to false or null. An empty file therefore turns off the OS, root and
     * encryption checks and leaves both version bounds open.
     */
    public static CompliancePolicy load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("CompliancePolicy",
        Context.MODE_PRIVATE);
        CompliancePolicy policy = new CompliancePolicy();

        policy.checkOsVersion = preferences.getBoolean("CHECK_OS_VERSION", false);

        policy.androidVersionLower = preferences.getString("ANDROID_VERSION_LOWER", null);
        policy.androidVersionUpper = preferences.getString("ANDROID_VERSION_UPPER", null);
        policy.disableRootDevice = preferences.getBoolean("DISABLE_ROOT_DEVICE", false);

        policy.enableEncryption = preferences.getBoolean("ENABLE_ENCRYPTION", false);

        return policy;
    }
}
