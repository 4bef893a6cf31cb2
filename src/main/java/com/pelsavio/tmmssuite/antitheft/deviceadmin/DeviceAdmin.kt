/*
 * Wraps the platform DevicePolicyManager in a companion object whose static fields cache the
 * policy manager and this app's admin ComponentName, shared by all callers in the process.
 * ensureAdminComponent fills that cache and must first be called with a DeviceAdminReceiver class,
 * because isAdminActive and the policy methods dereference the component with !!. Most policy
 * methods call isAdminActive first, and when the admin is not active they do nothing or return a
 * default. Encryption status adds two local codes, 4 and 5, to the platform codes, and
 * getEncryptionStatusMessage turns them into text. Compliance combines password sufficiency with
 * the expiration time.
 */
package com.pelsavio.tmmssuite.antitheft.deviceadmin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.pelsavio.android.base.util.AppLogger

/**
 * Wrapper of Android [android.app.admin.DevicePolicyManager] interface.
 * Methods of [PolicyHelper] marked with @JvmStatic, such as [getEncryptionStatus],
 * are also exposed as static methods of this class.
 */
class DeviceAdmin {

    companion object PolicyHelper {

        /**
         * ensureAdminComponent fetches this once from the application context, and the policy
         * methods reuse it; the ?. calls below skip their work only while it is still null.
         */
        private var devicePolicyManager: DevicePolicyManager? = null
        /**
         * Set only when ensureAdminComponent receives a receiver class, and never replaced
         * afterwards; while it is null, any method that reaches adminComponent!! throws
         * NullPointerException.
         */
        private var adminComponent: ComponentName? = null
        private const val LOG_TAG = "DeviceAdmin"
        /**
         * Zero fallback, used for the history length when the admin is inactive and for a missing
         * expiration, which the expiration checks read as no expiry.
         */
        const val DEFAULT_INT = 0

        /** The helper itself, for callers that reach it as DeviceAdmin.helper. */
        val helper: PolicyHelper
            get() = this

        /**
         * Returns the platform encryption status, or 4 when the admin is inactive; on API 23 and
         * later ACTIVE_DEFAULT_KEY becomes 5. Example: with the admin active on API 26 and the
         * platform reporting ACTIVE_DEFAULT_KEY, the result is 5, which getEncryptionStatusMessage
         * shows as active.
         */
        @JvmStatic
        fun getEncryptionStatus(ctx: Context): Int {
            ensureAdminComponent(ctx)
            // 4: device administrator is not active, status unknown
            var status = 4
            // storageEncryptionStatus exists only from API 11, so older devices report UNSUPPORTED
            // and the admin state is never checked.
            if (Build.VERSION.SDK_INT >= 11) {
                if (isAdminActive(ctx)) {
                    status = devicePolicyManager?.storageEncryptionStatus
                        ?: DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
                    if (Build.VERSION.SDK_INT >= 23 && status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY) {
                        status = 5 // ENCRYPTION_STATUS_ADMIN_ACTIVE_WITHOUT_PIN
                    }
                }
            } else {
                status = DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
            }
            AppLogger.info(LOG_TAG, "Device encrypt status:$status")
            return status
        }

        /**
         * Maps a status from getEncryptionStatus to English text. ENCRYPTION_STATUS_ACTIVE and 5
         * give the same text, and any unlisted code, including UNSUPPORTED, falls to the
         * not-supported text.
         */
        @JvmStatic
        fun getEncryptionStatusMessage(encryptStatus: Int): String {
            val message: String
            when (encryptStatus) {
                DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE -> {
                    AppLogger.debug(LOG_TAG, "EncryptStatus: ENCRYPTION_STATUS_INACTIVE")
                    message = "Encryption is not actived."
                }

                DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING -> {
                    AppLogger.debug(LOG_TAG, "EncryptStatus: ENCRYPTION_STATUS_ACTIVATING")
                    message = "Encryption is activating."
                }

                DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE -> {
                    AppLogger.debug(LOG_TAG, "EncryptStatus: ENCRYPTION_STATUS_ACTIVE")
                    message = "Encryption is actived."
                }

                4 -> {
                    AppLogger.debug(LOG_TAG, "EncryptStatus: ENCRYPTION_STATUS_ACTIVE")
                    message = "Device administrator is not actived, can not get encryption status."
                }

                5 -> {
                    AppLogger.debug(LOG_TAG, "EncryptStatus: ENCRYPTION_STATUS_ADMIN_ACTIVE_WITHOUT_PIN")
                    message = "Encryption is actived."
                }

                else -> {
                    AppLogger.debug(LOG_TAG, "EncryptStatus: ENCRYPTION_STATUS_UNSUPPORTED")
                    message = "Encryption is not supported."
                }
            }

            return message
        }

        fun resetPassword(ctx: Context, password: String?): Boolean {
            var resetResult: Boolean? = false
            if (isAdminActive(ctx)) {
                try {
                    resetResult = devicePolicyManager?.resetPassword(
                        password,
                        0
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            AppLogger.debug(LOG_TAG, "doResetPwd result: $resetResult")
            return resetResult ?: false
        }

        /**
         * Calls ensureAdminComponent without a class, so that call can fill only the manager; an
         * earlier call with a receiver class must already have set the component.
         */
        @JvmStatic
        fun isAdminActive(cxt: Context): Boolean {
            ensureAdminComponent(cxt)
            return devicePolicyManager!!.isAdminActive(adminComponent!!)
        }

        /**
         * False only when both the device and the app's targetSdkVersion are at Q or above; if
         * either is below Q, the result is true.
         */
        @JvmStatic
        fun isLegacyPolicySupported(ctx: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ctx.applicationInfo.targetSdkVersion < Build.VERSION_CODES.Q
        }

        /**
         * Each field is filled only while it is null, so the first context and receiver class win
         * and later classes are ignored. Using the application context keeps the static manager
         * from being tied to a short-lived caller such as an Activity.
         */
        @JvmStatic
        fun ensureAdminComponent(cxt: Context, c: Class<out DeviceAdminReceiver>? = null) {
            if (devicePolicyManager == null) {
                devicePolicyManager =
                    cxt.applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            }
            if (adminComponent == null && c != null) {
                adminComponent = ComponentName(cxt.applicationContext, c)
            }
        }

        /**
         * The duration is in milliseconds, as the platform API defines it; the call is skipped
         * when the admin is inactive.
         */
        fun setMaximumTimeToLock(ctx: Context, duration: Long) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setMaximumTimeToLock(adminComponent!!, duration)
            }
        }

        /**
         * Has no admin check and no context, so it depends on state cached by earlier calls. With
         * a null manager nothing happens; with a manager set but a null component,
         * adminComponent!! throws. Whenever it does not throw, it returns true.
         */
        fun setCameraDisabled(disabled: Boolean): Boolean {
            devicePolicyManager?.setCameraDisabled(adminComponent!!, disabled)
            return true
        }

        /**
         * Any exception from the platform call is logged and swallowed, so callers cannot tell
         * whether the quality was applied; setPasswordMinimumLength follows the same pattern.
         */
        @JvmStatic
        fun setPasswordQuality(ctx: Context, quality: Int) {
            if (isAdminActive(ctx)) {
                try {
                    devicePolicyManager!!.setPasswordQuality(
                        adminComponent!!,
                        quality
                    )
                } catch (e: Exception) {
                    AppLogger.debug(LOG_TAG, "DeviceAdmin set password quality failed")
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        fun setPasswordMinimumLength(ctx: Context, length: Int) {
            if (isAdminActive(ctx)) {
                try {
                    devicePolicyManager!!.setPasswordMinimumLength(
                        adminComponent!!,
                        length
                    )
                } catch (e: Exception) {
                    AppLogger.debug(LOG_TAG, "DeviceAdmin set password minimum length failed")
                    e.printStackTrace()
                }
            }
        }

        /**
         * From here on, the setters have no try/catch, so an exception thrown by the platform
         * reaches the caller.
         */
        fun setPasswordHistoryLength(ctx: Context, length: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordHistoryLength(
                    adminComponent!!,
                    length
                )
            }
        }

        @JvmStatic
        fun setPasswordExpirationTimeout(ctx: Context, timeout: Long) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordExpirationTimeout(
                    adminComponent!!,
                    timeout
                )
            }
        }

        /**
         * As the platform API defines it, the device is wiped after num failed unlock attempts,
         * and 0 turns the limit off.
         */
        fun setMaximumFailedPasswordsForWipe(ctx: Context, num: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setMaximumFailedPasswordsForWipe(
                    adminComponent!!,
                    num
                )
            }
        }

        /**
         * As the platform API defines it, this and the following character-count minimums are
         * enforced only while the password quality is PASSWORD_QUALITY_COMPLEX.
         */
        fun setPasswordMinimumNonLetter(ctx: Context, num: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordMinimumNonLetter(adminComponent!!, num)
            }
        }

        fun setPasswordMinimumLetters(ctx: Context, num: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordMinimumLetters(adminComponent!!, num)
            }
        }

        fun setPasswordMinimumLowerCase(ctx: Context, num: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordMinimumLowerCase(adminComponent!!, num)
            }
        }

        fun setPasswordMinimumUpperCase(ctx: Context, num: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordMinimumUpperCase(adminComponent!!, num)
            }
        }

        fun setPasswordMinimumNumeric(ctx: Context, num: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordMinimumNumeric(adminComponent!!, num)
            }
        }

        fun setPasswordMinimumSymbols(ctx: Context, num: Int) {
            if (isAdminActive(ctx)) {
                devicePolicyManager?.setPasswordMinimumSymbols(adminComponent!!, num)
            }
        }

        /**
         * Returns the platform expiration time in epoch milliseconds, where 0 means none. It
         * returns 0 when the admin is inactive or a call throws, and null only if the manager is
         * null.
         */
        @JvmStatic
        fun getPasswordExpiration(ctx: Context): Long? {
            try {
                if (isAdminActive(ctx)) {
                    return devicePolicyManager?.getPasswordExpiration(adminComponent!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }

        /**
         * Follows the same pattern as getPasswordExpiration for the configured timeout in
         * milliseconds.
         */
        @JvmStatic
        fun getPasswordExpirationTimeout(ctx: Context): Long? {
            try {
                if (isAdminActive(ctx)) {
                    return devicePolicyManager?.getPasswordExpirationTimeout(
                        adminComponent!!
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return 0
        }

        /**
         * On API 29 and later, reports the complexity of the current screen lock; when the admin
         * is inactive, it returns PASSWORD_COMPLEXITY_NONE without asking the platform.
         */
        @JvmStatic
        @RequiresApi(api = 29)
        fun getPasswordComplexity(ctx: Context): Int {
            return if (isAdminActive(ctx)) {
                devicePolicyManager?.passwordComplexity!!
            } else DevicePolicyManager.PASSWORD_COMPLEXITY_NONE
        }

        @JvmStatic
        fun getPasswordHistoryLength(ctx: Context): Int? {
            return if (isAdminActive(ctx)) {
                devicePolicyManager?.getPasswordHistoryLength(
                    adminComponent!!
                )
            } else DEFAULT_INT
        }

        /**
         * An expiration of 0 means no expiry, so the result is true; otherwise the expiration must
         * still lie in the future. Example: an expiration 1000 ms after now gives true, and one 1
         * ms before now gives false.
         */
        @JvmStatic
        fun isPasswordNotExpired(ctx: Context): Boolean {
            try {
                // A null result counts as 0, which means not expired.
                val expiration = getPasswordExpiration(ctx) ?: DEFAULT_INT.toLong()
                val currentTime = System.currentTimeMillis()
                return expiration == 0L || expiration > currentTime
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }

        /**
         * True when the admin is inactive; otherwise false if the platform reports the active
         * password as insufficient or the password has expired.
         */
        @JvmStatic
        fun isPasswordCompliant(ctx: Context): Boolean {
            var isCompliant = true
            if (isAdminActive(ctx)) {
                val expiration = getPasswordExpiration(ctx) ?: DEFAULT_INT.toLong()
                val currentTime = System.currentTimeMillis()
                // This is the inverse of isPasswordNotExpired, so an expiration equal to the
                // current time already counts as expired.
                val passwordExpired = (expiration != 0L && expiration <= currentTime)
                // a missing policy manager does not count as an insufficient password
                if (devicePolicyManager?.isActivePasswordSufficient == false || passwordExpired) {
                    isCompliant = false
                }
            }
            return isCompliant
        }
    }
}
