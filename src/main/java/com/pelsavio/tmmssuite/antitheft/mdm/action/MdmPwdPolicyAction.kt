/*
 * Pushes an AntiTheftConfig password policy into the OS through DeviceAdmin.helper after
 * canPerform passes. If device admin is inactive, nothing happens. If legacy policies are
 * unsupported, an enabled policy is only stored as an id. Otherwise the code sets quality,
 * character minimums, expiration, history, minimum length, wipe threshold and lock timeout,
 * records the policy name, and then enforces or releases the policy lock according to compliance.
 * A disabled policy resets quality and minimum length. After any exception, the lock is enforced
 * if the policy is enabled and the password is not compliant.
 */
package com.pelsavio.tmmssuite.antitheft.mdm.action

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic
import com.pelsavio.tmmssuite.antitheft.logic.inter.LdpAction
import com.pelsavio.tmmssuite.antitheft.policy.model.AntiTheftConfig
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting
import com.pelsavio.tmmssuite.common.utils.Foreground
import java.text.SimpleDateFormat

class MdmPwdPolicyAction(private val pwdPolicy: AntiTheftConfig) : LdpAction() {

    private val TAG = "MdmPwdPolicyAction"

    private val context = AppContextHolder.getContext()!!

    companion object {
        const val COMPLEXITY_LOW = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
        const val COMPLEXITY_MEDIUM = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
        const val COMPLEXITY_HIGH = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC
        const val COMPLEXITY_MEDIUM_HIGH = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
        const val COMPLEXITY_MAX = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
        /**
         * The policy level indexes this array: 0 gives UNSPECIFIED, 1 SOMETHING, and so on up to 5
         * for COMPLEX. A level outside 0..5 throws, and the catch in applyPolicy handles it.
         */
        private val complexityValues = intArrayOf(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, COMPLEXITY_LOW, COMPLEXITY_MEDIUM, COMPLEXITY_HIGH,
                COMPLEXITY_MEDIUM_HIGH, COMPLEXITY_MAX)
    }

    fun execute() {
        // As a non-unlock action, this needs only the foreground or an MDM call to pass
        // canPerform.
        if (canPerform()) {
            applyPolicy(pwdPolicy)
        }
    }

    @SuppressLint("NewApi")
    private fun applyPolicy(policy: AntiTheftConfig) {
        try {
            // With admin inactive, the method returns silently and no policy lock is enforced or
            // released.
            if (!DeviceAdmin.helper.isAdminActive(context)) {
                return
            }

            // Only an enabled policy takes this path; it logs the complexity, saves the policy id,
            // and skips every setter below. A disabled policy falls through to the reset branch at
            // the end.
            if (!DeviceAdmin.helper.isLegacyPolicySupported(context) && policy.isEnabled) {
                val complexity = DeviceAdmin.helper.getPasswordComplexity(context)
                Log.e(TAG, "password complexity: " + java.lang.Integer.toHexString(complexity))
                AntiTheftSetting.setSystemPasswordPolicyId(policy.level())
                return
            }
            if (policy.isEnabled) {
                var level = policy.level()
                // On this one device model, LEVEL_HTC_FALLBACK is replaced by LEVEL_BASIC before
                // the quality lookup.
                if (("HTC T328w").equals(Build.MODEL, ignoreCase = true)) {
                    if (level == AntiTheftConfig.LEVEL_HTC_FALLBACK) {
                        level = AntiTheftConfig.LEVEL_BASIC
                    }
                }
                Log.e("------", "password policy [" + policy.name() + "] activated in OS: " + policy.osDescription())

                // Both values are read before any change; currentTime holds the existing
                // expiration timeout, passwordChangedTime holds the expiry time, and null reads
                // become 0.
                var currentTime = DeviceAdmin.helper
                        .getPasswordExpirationTimeout(context) ?: 0L
                var passwordChangedTime = DeviceAdmin.helper
                        .getPasswordExpiration(context) ?: 0L
                Log.w("------", "set password policy to OS")
                DeviceAdmin.helper.setPasswordQuality(context, complexityValues[level])
                // Per-character minimums are set only for levels above LEVEL_BASIC.
                if (level > AntiTheftConfig.LEVEL_BASIC) {
                    DeviceAdmin.helper.setPasswordMinimumLetters(context, policy.minLetters())
                    DeviceAdmin.helper.setPasswordMinimumLowerCase(context, policy.minLowerCase())
                    DeviceAdmin.helper.setPasswordMinimumNonLetter(context, policy.minNonLetter())
                    DeviceAdmin.helper.setPasswordMinimumNumeric(context, policy.minNumeric())
                    DeviceAdmin.helper.setPasswordMinimumSymbols(context, policy.minSymbols())
                    DeviceAdmin.helper.setPasswordMinimumUpperCase(context, policy.minUpperCase())
                }
                // Days are converted to milliseconds, for example 30 days gives 2,592,000,000.
                val expirationTimeout = policy.expirationDays() * 86400000L
                // If either the new or the current timeout is 0, the new timeout is set as is.
                if (expirationTimeout != 0L && currentTime != 0L) {
                    val same = expirationTimeout - currentTime
                    // A difference under 600000 ms (10 minutes) leaves the OS timeout untouched.
                    if (Math.abs(same) < 600000L) {
                        //Changed < 10 miniute
                        Log.w("------", "password expiration not changed")
                    } else {
                        Log.w("------", "password new expiration: [" + policy.expirationDays() + " day]")
                        // Example: current timeout 30 days and new 40 days gives same = +10 days;
                        // if expiry is 5 days away, the timeout set is 5 + 10 = 15 days. A result
                        // of 0 or less becomes 60000 ms.
                        val passwordExpirationLocalTime = passwordChangedTime - System.currentTimeMillis() + same
                        Log.w("------", "password expiration difference after past days: [" + same * 1f / 60000L + " day]")
                        if (passwordExpirationLocalTime <= 0) {
                            currentTime = 60000L
                        } else {
                            currentTime = passwordExpirationLocalTime
                        }
                        DeviceAdmin.helper.setPasswordExpirationTimeout(context, currentTime)
                    }
                } else {
                    DeviceAdmin.helper.setPasswordExpirationTimeout(context, expirationTimeout)
                }

                Log.w("------", "password history length before : "
                        + DeviceAdmin.helper.getPasswordHistoryLength(context))
                val policyHisLen = policy.historyLength()
                val curHisLen = DeviceAdmin.helper.getPasswordHistoryLength(context)

                // History is rewritten only when it could not be read or it differs from the
                // policy.
                if (curHisLen == null || policyHisLen != curHisLen) {
                    Log.e("------", "set password history length: " + policy.historyLength())
                    DeviceAdmin.helper
                            .setPasswordHistoryLength(context, policy.historyLength())
                }
                Log.w("------", "password history length current: " + DeviceAdmin.helper.getPasswordHistoryLength(context))
                // LEVEL_NONE forces a minimum length of 0; every other level takes the policy's
                // minLength.
                if (level != AntiTheftConfig.LEVEL_NONE) {
                    DeviceAdmin.helper.setPasswordMinimumLength(context, policy.minLength())
                } else {
                    DeviceAdmin.helper.setPasswordMinimumLength(context, 0)
                }

                DeviceAdmin.helper.setMaximumFailedPasswordsForWipe(context,
                        policy.maxFailedAttempts())
                // The policy timeout is in minutes and is converted to milliseconds.
                DeviceAdmin.helper
                        .setMaximumTimeToLock(context,
                                policy.lockTimeoutMinutes() * 60000L)

                // set policy name
                AntiTheftLogic.setPolicyName(policy.name())

                // These are re-read after the changes, only for the log line below.
                currentTime = DeviceAdmin.helper
                        .getPasswordExpirationTimeout(context) ?: 0L
                passwordChangedTime = DeviceAdmin.helper
                        .getPasswordExpiration(context) ?: 0L
                val dateDesc = if (passwordChangedTime > 0) {
                    SimpleDateFormat.getInstance().format(passwordChangedTime)
                } else {
                    "INFINITY"
                }

                Log
                        .e("------", "password expiration [${policy
                                .expirationDays()} day], adjusted: [${currentTime * 1f / 86400000L} day , $currentTime ms], expire on: [$dateDesc]")

                // tasks[0] throws on an empty list; the catch below then enforces the lock,
                // because the policy is enabled and the password is not compliant.
                if (!DeviceAdmin.helper.isPasswordCompliant(context)) {

                    val mActivityManager = context
                            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val tasks = mActivityManager.getRunningTasks(1)

                    val topActivity: ComponentName?
                    topActivity = tasks[0].topActivity

                    Log.d("------", "pkg:" + topActivity?.packageName)
                    Log.d("------", "cls:" + topActivity?.className)

                    val topActivityName = topActivity?.className
                    // The app's own ForResultActivity is exempt only while Foreground reports the
                    // app as in the foreground; the three settings screens are exempt
                    // unconditionally.
                    if (("com.pelsavio.tmmssuite.enterprise.ui.ForResultActivity" == topActivityName &&
                                    Foreground.getInstance().isForeground)
                            || ("com.android.settings.ChooseLockGeneric" == topActivityName)
                            || ("com.android.settings.ChooseLockPassword" == topActivityName)
                            || ("com.android.settings.ConfirmLockPassword" == topActivityName)) {
                        // 不能阻止用户修改密码
                    } else {
                        AntiTheftLogic.enforcePolicyLock()
                    }
                } else {
                    // A compliant password releases any policy lock.
                    AntiTheftLogic.releasePolicyLock()
                }
            } else {
                // A disabled policy resets quality to DeviceAdmin.DEFAULT_INT and minimum length
                // to 0.
                DeviceAdmin.helper.setPasswordQuality(context, DeviceAdmin.DEFAULT_INT)
                DeviceAdmin.helper.setPasswordMinimumLength(context, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If isPasswordCompliant throws here, the exception leaves applyPolicy.
            if (policy.isEnabled && !DeviceAdmin.helper
                            .isPasswordCompliant(context)) {
                AntiTheftLogic.enforcePolicyLock()
            }
        }

    }
}
