/*
 * Resets the device password on a background thread once canPerform passes. ResetPasswordRunnable
 * first relaxes quality and minimum length when legacy policies are supported, then calls
 * DeviceAdmin.helper.resetPassword. Only on success does it notify AntiTheftLogic.onPasswordReset.
 */
package com.pelsavio.tmmssuite.antitheft.mdm.action

import android.content.Context
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic
import com.pelsavio.tmmssuite.antitheft.logic.inter.LdpAction

class MdmResetPwdAction(private val pwd: String) : LdpAction() {
    fun execute() {
        if (canPerform()) {
            // Each call starts a new unjoined thread, so execute returns before the reset
            // finishes.
            Thread(ResetPasswordRunnable(pwd)).start()
        }
    }

    /**
     * This constructor's pwd is the value used, not the outer class's pwd.
     */
    inner class ResetPasswordRunnable(private val pwd: String) : Runnable {

        private val LOG_TAG = "ResetPasswordRunnable"
        private val context: Context = AppContextHolder.getContext()!!


        private fun resetPassword(pwd: String?): Boolean {
            if (pwd == null) {
                AppLogger.info(LOG_TAG, "Invalid param.")
                return false
            }
            try {
                // Quality and minimum length are relaxed first, so these two settings do not block
                // a password below the current policy.
                if (DeviceAdmin.helper.isLegacyPolicySupported(context)) {
                    setQuality(DeviceAdmin.DEFAULT_INT)
                    setMinimumLength(0)
                }
                // The helper's result is returned; any exception is logged and gives false.
                return DeviceAdmin.helper.resetPassword(context, pwd)
            } catch (e: Exception) {
                AppLogger.info(LOG_TAG, e.toString())
                e.printStackTrace()
            }

            return false
        }

        private fun setQuality(quality: Int) {
            DeviceAdmin.helper.setPasswordQuality(context,
                    quality)
        }

        override fun run() {
            // onPasswordReset runs only when the reset returned true.
            if (resetPassword(pwd))
                AntiTheftLogic.onPasswordReset()
        }

        /**
         * A failure here is logged and swallowed, so the reset is still attempted; a failure in
         * setQuality instead reaches resetPassword's catch and skips the reset.
         */
        private fun setMinimumLength(length: Int) {
            try {
                DeviceAdmin.helper.setPasswordMinimumLength(context,
                        length)
            } catch (e: Exception) {
                AppLogger.info(LOG_TAG, "set password minimum length failed")
                e.printStackTrace()
            }

        }

    }
}
