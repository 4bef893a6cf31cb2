package com.pelsavio.tmmssuite.antitheft.policy

import android.content.Context
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference

/**
 * Reads the anti-theft parts of the server policy.
 */
object AntiTheftPolicyHelper {

    /**
     * Uninstall protection is on when the policy enables it and, if [requireAdmin], the device
     * administrator is active to enforce it.
     */
    @JvmStatic
    fun isUninstallProtectionOn(context: Context, adminActive: Boolean, requireAdmin: Boolean): Boolean {
        return PolicySharedPreference.isUninstallProtectionEnabled(context) && (!requireAdmin || adminActive)
    }
}
