package com.pelsavio.tmmssuite.wtp.action

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.pelsavio.tmmssuite.R
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.util.Utils
import com.pelsavio.tmmssuite.wtp.event.ShowToastEvent
import com.pelsavio.tmmssuite.wtp.event.UrlCheckEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WtpEventObserver(private val appContext: Context) {


    companion object {
        private const val LOG_TAG = "WtpEventObserver"
        private const val ANDROID_BROWSER_PKG = "com.android.browser"
        private const val SAMSUNG_BROWSER_PKG = "com.sec.android.app.sbrowser"
        private const val HTC_BROWSER_PKG = "com.htc.sense.browser"
    }

    /**
     * Runs on a background thread, off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: UrlCheckEvent) {
        AppLogger.d(LOG_TAG, "onMessageEvent: $event")
        if (event.blockInfo.isBlocked) {
            AppLogger.i(LOG_TAG, "Current url:" + event.url)
            val packageName: String? = event.packageName
            val isUCBrowser: Boolean
            var browserIsSAMSUNG = false
            if (!TextUtils.isEmpty(packageName)) {
                // Any non-empty package other than the three listed stock browsers is passed on
                // with the UC browser flag set, which includes third-party browsers.
                isUCBrowser = (!packageName!!.equals(ANDROID_BROWSER_PKG, ignoreCase = true)
                        && !packageName.equals(SAMSUNG_BROWSER_PKG, ignoreCase = true)
                        && !packageName.equals(HTC_BROWSER_PKG, ignoreCase = true))
                // Case-insensitive, matching the checks above.
                browserIsSAMSUNG = event.packageName.equals(SAMSUNG_BROWSER_PKG, ignoreCase = true)
            } else {
                // With no package name neither browser flag is set, and the null name is still
                // passed on below.
                isUCBrowser = false
            }

            WtpBlockerHelper.getInstance(appContext).processBlockedUrl(appContext, event.url, event.blockInfo,
                    isUCBrowser, false, browserIsSAMSUNG, event.packageName)


        } else {
            AppLogger.i(LOG_TAG, "This url is not blocked!")
        }
    }

    /**
     * Delivered on the main thread in posting order, as showing a toast requires the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onShowToastEvent(event: ShowToastEvent) {
        Utils.showToast(appContext, R.drawable.ico_notifi, R.string.protect_desc, Toast.LENGTH_LONG)
    }

}
