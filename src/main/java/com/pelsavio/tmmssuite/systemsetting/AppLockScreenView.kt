/*
 * Shows a password prompt over a locked app. When the typed text, passed through a reflectively
 * loaded encrypt method, equals the password read from SystemSettingPolicy at construction, it
 * unlocks the app through AppLockManager; otherwise it shows an error toast. Back-key presses are
 * swallowed. Detaching the view without a prior onDismissed call is reported to AppLockManager.
 */
package com.pelsavio.tmmssuite.systemsetting

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import com.pelsavio.tmmssuite.applock.AppLockInfo
import com.pelsavio.tmmssuite.applock.AppLockManager
import com.pelsavio.tmmssuite.applock.screen.FingerprintView
import com.pelsavio.tmmssuite.applock.screen.LockScreen
import com.pelsavio.tmmssuite.enterprise.R

/**
 * App-lock screen content: asks for the password and unlocks the protected app when it matches.
 */
@SuppressLint("ViewConstructor")
class AppLockScreenView(
    context: Context,
    pkgName: String,
    className: String,
    setLock: Boolean,
    enableBack: Boolean = true,
    appLockInfo: AppLockInfo?
) : FrameLayout(context), LockScreen {

    private val packageName: String = pkgName
    private val windowName: String = className
    private var password: String? = null
    /**
     * Set by onDismissed and cleared on every detach, so onDetachedFromWindow can tell a dismissal
     * from any other removal.
     */
    private var dismissed = false

    init {
        Log.d(LOG_TAG, "view init: $packageName")
        LayoutInflater.from(context).inflate(R.layout.system_setting_password_protect, this, true)
        // Lets the view take focus in touch mode, so key events such as the back key handled in
        // dispatchKeyEvent reach it.
        this.isFocusableInTouchMode = true
        // Read once here, so a password changed later is not seen by this instance.
        password = SystemSettingPolicy.getInstance(context).getPassword()
        bindEvent()
    }

    private fun bindEvent() {
        (findViewById<View>(R.id.btn_password_confirm) as Button).setOnClickListener {
            val pw = findViewById<View>(R.id.password_confirm_edit) as EditText
            // The stored value must be in the same encoded form that getPrivPwd produces. A failed
            // encoding gives null, which never equals a non-null stored password.
            if (getPrivPwd(pw.text.toString()) == password) {
                Log.d(LOG_TAG, "btn_password_confirm verify success")
                AppLockManager.unlockApp(this.packageName, this.windowName, true, false, "")
            } else {
                Log.d(LOG_TAG, "btn_password_confirm verify failed")
                Toast.makeText(context, R.string.password_error_alert_message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Loads the encoder class by name, creates a new instance on each call and invokes its
     * encrypt(String). Any exception, including a result that is not a String, is printed and null
     * is returned.
     */
    private fun getPrivPwd(pw: String): String? {
        var privpasswd: String? = null
        try {
            val oJniEncyptClass = Class.forName(
                "com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni.TmOsshMd5"
            )
            val method = oJniEncyptClass.getMethod("encrypt", String::class.java)
            val oJniEncypt = oJniEncyptClass.newInstance()
            privpasswd = method.invoke(oJniEncypt, pw) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return privpasswd
    }

    override fun getView(): View = this

    override fun getFingerprintView(): FingerprintView? = null

    override fun onShown() {
        // no-op
    }

    override fun onDismissed() {
        dismissed = true
    }

    override fun onLockVisibilityChanged(setLock: Boolean) {
        // no-op
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Swallow back key presses
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the back key's ACTION_DOWN is consumed; its ACTION_UP and all other keys go to
            // the default dispatch.
            if (event.action == KeyEvent.ACTION_DOWN) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A detach without an earlier onDismissed is reported to AppLockManager. The flag is then
        // reset so the next detach is judged afresh.
        if (!dismissed) {
            AppLockManager.onLockScreenDetached()
        }
        dismissed = false
    }

    companion object {
        private val LOG_TAG = "AppLockScreenView"
    }
}
