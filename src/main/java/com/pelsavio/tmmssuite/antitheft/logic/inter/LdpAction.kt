/*
 * Acts as the common gate for the LDP and MDM actions. canPerform records the SIM source and
 * decides from the foreground state, the MDM-calling flag, the LDP feature and the action's type.
 * The companion's setForeground keeps AntiTheftState.inForeground and unlockPending in step: it
 * clears unlockPending on entering the foreground and sets it on leaving.
 */
package com.pelsavio.tmmssuite.antitheft.logic.inter

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.antitheft.logic.action.LocalDeviceUnlockAction
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting
import com.pelsavio.tmmssuite.common.feature.FeatureManager

abstract class LdpAction {

    /**
     * 用户在前台时，如果用户开启了LDP，或者从防卸载跳过来，或者不是解锁操作，都可以执行LDP
     */
    open fun canPerform(fromUninstall: Boolean = false, fromSim: Boolean = false): Boolean {
        // This is written before any check, so it is updated even when the result is false.
        AntiTheftState.lockFromSim = fromSim
        // Being in the background refuses every action, including MDM-called ones.
        if (!AntiTheftState.inForeground) {
            AppLogger.info("TMMSLDP", "$TAG do nothing because the user go background!")
            return false
        }

        // An action the MDM server calls for bypasses the feature check, even with the feature off.
        if (AntiTheftSetting.isMdmCalling()) {
            return true
        }

        val ldpEnabled = isLdpEnabled()
        if (!ldpEnabled) {
            AppLogger.info("TMMSLDP", "$TAG ldp feature is disabled!")
        }
        AppLogger.info("TMMSLDP", "$TAG canPerform = ${ldpEnabled || fromUninstall || (this !is LocalDeviceUnlockAction)}")
        // Once in the foreground, any non-unlock action passes; an unlock needs LDP enabled or
        // fromUninstall. Example: an unlock with the feature off and fromUninstall false gives
        // false.
        return ldpEnabled || fromUninstall || (this !is LocalDeviceUnlockAction)
    }

    private fun isLdpEnabled() = FeatureManager.isFeatureEnabled(AppContextHolder.getContext(), FeatureManager.FeatureId.LOST_DEVICE_PROTECTION)

    companion object {
        private const val TAG = "LdpAction"
        
        @JvmStatic
        fun setForeground(Foreground: Boolean) {
            if (Foreground) {
                AntiTheftState.unlockPending.set(false)
                AntiTheftState.inForeground = true
            } else {
                AntiTheftState.unlockPending.set(true)
                AntiTheftState.inForeground = false
            }
        }
    }
}
