/*
 * Guards and starts a local device lock. execute passes only when canPerform agrees and no lock is
 * under way, records whether the lock came from uninstall protection, then calls startLock.
 * startLock rechecks the shared AntiTheftState.locking flag under a class-wide monitor, sets the
 * flag, and persists the locked and SIM-locked settings according to the lock's source. It then
 * tells AntiTheftLogic the source, starts the lock service and runs LockPhone on a new thread.
 * LocalDeviceUnlockAction later clears the same locking flag.
 */
package com.pelsavio.tmmssuite.antitheft.logic.action

import android.content.Context
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.ForegroundUtil
import com.pelsavio.android.base.util.LockConditionUtil
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockPhone
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic
import com.pelsavio.tmmssuite.antitheft.logic.inter.AntiTheftState
import com.pelsavio.tmmssuite.antitheft.logic.inter.LdpAction
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting
import com.pelsavio.tmmssuite.common.exception.ProtectionException

class LocalDeviceLockAction(private val fromPortal: Boolean,
                            private val fromUninstall: Boolean,
                            private val fromSim: Boolean,
                            private val uninstallProtected: Boolean,
                            private val enabled: Boolean) : LdpAction() {

    private val context = AppContextHolder.getContext()

    override fun canPerform(fromUninstall: Boolean, fromSim: Boolean): Boolean {
        // This branch only logs; the refusal itself comes from the `!AntiTheftState.locking` term
        // in the return below.
        if (AntiTheftState.locking) {
            AppLogger.error(TAG, "already locking, don't start a new lock")
            AppLogger.error("TMMSLDP", "$TAG already locking, don't start a new lock")
        }
        // All three must hold: the base class gate, this instance's enabled flag, and no lock
        // already in progress.
        return super.canPerform(fromUninstall, fromSim) && enabled && !AntiTheftState.locking
    }

    fun execute() {
        if (canPerform(fromUninstall, fromSim)) {
            AppLogger.info(TAG, "is Lock from SIMCard $fromSim")
            AppLogger.info("TMMSLDP", "$TAG is Lock from SIMCard $fromSim")
            // This is set before startLock runs its own checks, so it stays recorded even when
            // startLock returns without locking.
            AntiTheftState.lockFromUninstall = fromUninstall
            AppLogger.info(TAG, "is Lock from uninstall protection $fromUninstall")
            AppLogger.info("TMMSLDP", "$TAG is Lock from uninstall protection $fromUninstall")
            // The `!!` throws if AppContextHolder returned null.
            startLock(context!!, fromPortal, fromUninstall, fromSim)
        }
    }

    /**
     * The monitor is the class object, so two instances cannot both pass the locking check below
     * and each start a lock; the check is repeated here because canPerform ran outside the
     * monitor.
     */
    private fun startLock(context: Context, fromPortal: Boolean, fromUninstall: Boolean, fromSim: Boolean) = synchronized(LocalDeviceLockAction::class.java) {
        AppLogger.info("TMMSLDP", "$TAG startLock, from portal:$fromPortal,fromUninstall: $fromUninstall, fromSim: $fromSim")
        if (AntiTheftState.locking) {
            AppLogger.info("TMMSLDP", "$TAG ldp already locked, return")
            return@synchronized
        }
        // A lock from uninstall protection skips this test; any other source goes ahead only if
        // the app is in the foreground or LockConditionUtil is satisfied.
        if (!fromUninstall && !ForegroundUtil.isInForeground(context) && !LockConditionUtil.isSatisfied()) {
            return@synchronized
        }
        // Whatever the source, nothing happens while the screen is off.
        if (!ForegroundUtil.isScreenOn(context))
            return@synchronized

        // This is set before any side effect, so a concurrent or later call returns at the check
        // above.
        AntiTheftState.locking = true

        AppLogger.info("TMMSLDP", "$TAG ready to start lock")
        // SIM handling comes last, so if both fromPortal and fromSim are true, lockedSim ends up
        // true.
        if (fromPortal) {
            AntiTheftSetting.setLocked(true)
            AntiTheftSetting.setLockedSim(false)
        }
        // A ProtectionException from the uninstall branch is printed and swallowed, and the lock
        // continues.
        try{
            if (fromUninstall && !uninstallProtected) {
                AntiTheftSetting.setLocked(true)
                AntiTheftSetting.setLockedSim(false)
            }
        }catch (e: ProtectionException){
            e.printStackTrace()
        }
        if (fromSim) {
            AntiTheftSetting.setLocked(true)
            AntiTheftSetting.setLockedSim(true)
        }
        // These are the constructor fields; execute passed the same values as parameters.
        AntiTheftLogic.setLockSource(this.fromPortal, this.fromUninstall, this.fromSim)
        AntiTheftLogic.startLockService()
        val lockPhone = LockPhone(AppContextHolder.getContext())
        var locking = Thread(lockPhone)
        // Clearing unlockPending here drops any pending flag left by setForeground(false) or an
        // earlier unlock before the lock thread starts.
        AntiTheftState.unlockPending.set(false)
        locking.start()
    }

    companion object {
        private const val TAG = "LocalDeviceLockAction"
    }
}
