/*
 * Undoes a local lock. It clears the persisted locked and SIM-locked settings, marks an unlock as
 * pending and notifies AntiTheftLogic. It then resets the AntiTheftState flags that
 * LocalDeviceLockAction set.
 */
package com.pelsavio.tmmssuite.antitheft.logic.action

import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic
import com.pelsavio.tmmssuite.antitheft.logic.inter.AntiTheftState
import com.pelsavio.tmmssuite.antitheft.logic.inter.LdpAction
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting

class LocalDeviceUnlockAction : LdpAction() {

    fun execute() {
        // With the default arguments, this unlock action passes the base gate only if LDP is
        // enabled or an MDM call is in progress.
        if (canPerform()) {
            AppLogger.info("TMMSLDP", "$TAG sLocking: ${AntiTheftState.locking}")
            AntiTheftSetting.setLocked(false)
            AntiTheftSetting.setLockedSim(false)

            AntiTheftState.unlockPending.set(true)
            AntiTheftLogic.onUnlockStart()
            // The uninstall callback fires only when the lock came from uninstall protection;
            // resetting the flag makes it fire once per such lock.
            if (AntiTheftState.lockFromUninstall) {
                AntiTheftLogic.onUnlockFromUninstall()
                AntiTheftState.lockFromUninstall = false
            }
            // finishUnlock runs only if a lock was in progress; clearing locking lets
            // LocalDeviceLockAction start a new lock.
            if (AntiTheftState.locking) {
                AntiTheftState.locking = false
                AntiTheftLogic.finishUnlock()
            }
        }
    }

    companion object {
        private const val TAG = "LocalDeviceUnlockAction"
    }
}
