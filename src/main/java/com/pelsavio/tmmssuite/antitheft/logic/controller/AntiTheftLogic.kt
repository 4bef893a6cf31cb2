package com.pelsavio.tmmssuite.antitheft.logic.controller

import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.antitheft.LDPConstants
import com.pelsavio.tmmssuite.antitheft.logic.action.LocalDeviceLockAction
import com.pelsavio.tmmssuite.antitheft.logic.event.DeviceAdminEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.LocationRequestEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.LockScreenEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.PasswordSufficientEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.ResetPasswordEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.SetPasswordEvent
import com.pelsavio.tmmssuite.antitheft.logic.inter.AntiTheftState
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockPhone

/**
 * Drives the anti-theft lock: the lock and unlock actions and the password policy report here,
 * and the screens react to the events posted on the app's EventDispatcher.
 */
class AntiTheftLogic private constructor() {

    /** Device admin is about to be disabled: any running lock ends, and the relay records it. */
    fun stop() {
        AppLogger.info(LDPConstants.LOG_TAG, "$TAG stop")
        AntiTheftState.locking = false
        AntiTheftState.enabled.set(false)
        clearLockSource()
        EventDispatcher.instance.post(DeviceAdminEvent())
    }

    /** The lock screen service was unlocked with the right password. */
    fun onUnlocked() {
        AppLogger.info(LDPConstants.LOG_TAG, "$TAG unlocked on the lock screen")
        AntiTheftSetting.setLocked(false)
        AntiTheftSetting.setLockedSim(false)
        AntiTheftState.locking = false
        AntiTheftState.enabled.set(false)
        AntiTheftState.unlockPending.set(false)
        clearLockSource()
    }

    /** Another user took the device: the lock in progress stops, and comes back with this user. */
    fun handleUserBackground() {
        if (AntiTheftState.locking) {
            AppLogger.info(LDPConstants.LOG_TAG, "$TAG user left while locking")
            AntiTheftState.locking = false
            LockPhone.canLeave = true
        }
    }

    /** This app's user is back: a lock still recorded in the settings is started again. */
    fun handleUserForeground(fromPortal: Boolean, fromUninstall: Boolean, fromSim: Boolean) {
        if (AntiTheftSetting.isLocked()) {
            AppLogger.info(LDPConstants.LOG_TAG, "$TAG user back, lock again")
            LocalDeviceLockAction(fromPortal, fromUninstall, fromSim || AntiTheftSetting.isLockedSim(),
                    false, true).execute()
        }
    }

    companion object {
        private const val TAG = "AntiTheftLogic"

        @JvmField
        val instance = AntiTheftLogic()

        private var lockFromPortal = false
        private var lockFromUninstall = false
        private var lockFromSim = false

        /** Name of the password policy last applied to the device. */
        private var policyName: String? = null

        @JvmStatic
        fun setLockSource(fromPortal: Boolean, fromUninstall: Boolean, fromSim: Boolean) {
            lockFromPortal = fromPortal
            lockFromUninstall = fromUninstall
            lockFromSim = fromSim
        }

        /**
         * Brings up the lock screen: the uninstall-protection screen for a lock from uninstall
         * protection, the lock screen service for the others.
         */
        @JvmStatic
        fun startLockService() {
            AppLogger.info(LDPConstants.LOG_TAG, "$TAG start lock, portal:$lockFromPortal uninstall:$lockFromUninstall sim:$lockFromSim")
            AntiTheftState.enabled.set(lockFromUninstall)
            EventDispatcher.instance.post(LocationRequestEvent(lockFromUninstall))
        }

        /** An unlock begins: the lock screen service is taken down. */
        @JvmStatic
        fun onUnlockStart() {
            EventDispatcher.instance.post(LockScreenEvent())
        }

        /** The lock from uninstall protection is lifted: its lock screen may close. */
        @JvmStatic
        fun onUnlockFromUninstall() {
            AntiTheftState.enabled.set(false)
            LockPhone.canLeave = true
        }

        /** The unlock is complete. */
        @JvmStatic
        fun finishUnlock() {
            AppLogger.info(LDPConstants.LOG_TAG, "$TAG unlock finished")
            AntiTheftState.unlockPending.set(false)
            clearLockSource()
        }

        /** The screen password was reset remotely; the user is asked for a new one. */
        @JvmStatic
        fun onPasswordReset() {
            EventDispatcher.instance.post(ResetPasswordEvent())
        }

        @JvmStatic
        fun setPolicyName(name: String) {
            AppLogger.info(LDPConstants.LOG_TAG, "$TAG password policy changed from $policyName to $name")
            policyName = name
        }

        /** The password does not meet the policy: the user is made to set one. */
        @JvmStatic
        fun enforcePolicyLock() {
            EventDispatcher.instance.post(SetPasswordEvent())
        }

        /** The password meets the policy. */
        @JvmStatic
        fun releasePolicyLock() {
            EventDispatcher.instance.post(PasswordSufficientEvent())
        }

        /** Locks the device under the anti-theft policy, as the lock action decides. */
        @JvmStatic
        fun applyPolicy(fromPortal: Boolean, fromUninstall: Boolean, fromSim: Boolean,
                        uninstallProtected: Boolean, enabled: Boolean) {
            LocalDeviceLockAction(fromPortal, fromUninstall, fromSim, uninstallProtected, enabled).execute()
        }

        private fun clearLockSource() {
            setLockSource(false, false, false)
        }
    }
}
