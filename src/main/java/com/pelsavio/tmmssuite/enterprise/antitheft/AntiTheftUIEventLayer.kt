/*
 * Turns anti-theft UI events from EventDispatcher into Android UI actions once initListeners has
 * subscribed its four handlers. Uninstall-protection events re-apply the anti-theft policy when
 * AntiTheftPolicyHelper reports protection on. Password-sufficient events send a broadcast
 * carrying this app's package name as its category. Reset-password and set-password events start
 * ForResultActivity with request codes 105 and 100. Every activity launch uses
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-Activity
 * context such as the one AppContextProvider supplies.
 */
package com.pelsavio.tmmssuite.enterprise.antitheft

import android.content.Intent
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.antitheft.data.config.AntiTheftConfig
import com.pelsavio.tmmssuite.antitheft.policy.AntiTheftPolicyHelper
import com.pelsavio.tmmssuite.antitheft.logic.policy.AntiTheftLogic
import com.pelsavio.tmmssuite.antitheft.logic.event.PasswordSufficientEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.ResetPasswordEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.SetPasswordEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.UninstallProtectionEvent
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminChecker
import com.pelsavio.tmmssuite.enterprise.ui.ForResultActivity
import com.pelsavio.tmmssuite.util.AppContextProvider

object AntiTheftUIEventLayer {
    private val TAG = "AntiTheftUIEventLayer"

    /**
     * None of the UI actions below run until this has subscribed them.
     */
    public fun initListeners() {
        registerUninstallProtectionListener()
        registerResetPasswordListener()
        registerSetPasswordListener()
        registerPasswordSufficientListener()
    }


    private fun enableUninstallProtection() {
        val context = AppContextProvider.getContext()

        // Admin status is read twice, once for the helper's check and again as an argument to
        // applyPolicy, so it could differ between the two reads. The policy is re-applied only
        // when the helper returns true; otherwise nothing happens.
        val result = AntiTheftPolicyHelper.isUninstallProtectionOn(context, DeviceAdminChecker.isAdminActive(context), true)
        if (result) {
            AppLogger.log(TAG, "uninstall protection on")
            AntiTheftLogic.applyPolicy(false, true, false, DeviceAdminChecker.isAdminActive(context), true)
        }
    }

    private fun sendPasswordSufficientBroadcast() {
        AppLogger.log(TAG, "send password sufficient broadcast.")
        val context = AppContextProvider.getContext()
        // A receiver's IntentFilter must declare both this action and the package-name category to
        // match the broadcast.
        val intent = Intent("com.tmmssuite.broadcast.password.sufficient")
        intent.addCategory(context.packageName)
        context.sendBroadcast(intent)
    }

    private fun startResetPasswordActivity() {
        val context = AppContextProvider.getContext()
        val resetPasswordIntent = Intent()
        resetPasswordIntent.setClass(context, ForResultActivity::class.java)
        resetPasswordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 105 tells ForResultActivity which flow this is, the same extra the
        // set-password path fills with 100.
        resetPasswordIntent.putExtra("EXTRA_REQ", 105)
        context.startActivity(resetPasswordIntent)

        // startActivity returns before the activity has run, so the config is set to "0" whatever
        // the user later does in the reset screen.
        val config = AntiTheftConfig()
        config.set("0")
    }

    private fun startSetPasswordActivity() {
        AppLogger.log(TAG, "start set password activity")
        val context = AppContextProvider.getContext()
        // The ACTION_SET_NEW_PASSWORD intent is not started here; it travels as the EXTAR_INTENT
        // extra of the ForResultActivity launch, together with request code 100 and the
        // isFromAntiTheft marker.
        val set = Intent()
        set.setAction(android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
        val i = Intent()
        i.setClass(context, ForResultActivity::class.java)
        i.putExtra("EXTAR_INTENT", set)
        i.putExtra("EXTRA_REQ", 100)
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps this password screen out of the recent-apps
        // list.
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        i.addFlags(0x00400000)
        i.putExtra("isFromAntiTheft", true)
        context.startActivity(i)
    }

    private fun registerUninstallProtectionListener() {
        EventDispatcher.instance.subscribe(this, UninstallProtectionEvent::class.java) {
            enableUninstallProtection()
        }
    }

    private fun registerPasswordSufficientListener() {
        EventDispatcher.instance.subscribe(this, PasswordSufficientEvent::class.java) {
            sendPasswordSufficientBroadcast()
        }
    }


    private fun registerResetPasswordListener() {
        EventDispatcher.instance.subscribe(this, ResetPasswordEvent::class.java) {
            startResetPasswordActivity()
        }
    }


    private fun registerSetPasswordListener() {
        EventDispatcher.instance.subscribe(this, SetPasswordEvent::class.java) {
            startSetPasswordActivity()
        }
    }

}
