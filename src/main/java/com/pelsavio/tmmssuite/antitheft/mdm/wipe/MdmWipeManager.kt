/*
 * Erases user data when wipeUserData is called, which first stores whether device admin is active
 * for wipeDeviceData to read. External storage is cleared first. With admin active, the device
 * policy wipeData(0) reset is requested; otherwise call logs, contacts, internal media and
 * accounts are deleted one by one through the content resolver and AccountManager. In both cases
 * the app then asks ActivityManager, by reflection, to clear its own data. Errors are logged and
 * swallowed, so the caller gets no result.
 */
package com.pelsavio.tmmssuite.antitheft.mdm.wipe

import android.accounts.AccountManager
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore

import androidx.annotation.RequiresPermission

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.SdcardUtils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

object MdmWipeManager {

    private const val TAG = "MdmWipeManager"

    /**
     * Set only by wipeUserData, so it holds the flag from the most recent call.
     */
    private var adminActive: Boolean = false

    private fun wipeCallLogs() {
        AppLogger.debug(TAG, "wipe call logs")
        val contentResolver = AppContextHolder.getAppContext()?.contentResolver
        // Null selection and arguments delete every row; without a context the delete is skipped.
        contentResolver?.delete(CallLog.Calls.CONTENT_URI, null, null)
    }

    private fun wipeContacts() {
        AppLogger.debug(TAG, "wipe contacts")
        val contentResolver = AppContextHolder.getAppContext()?.contentResolver
        // Contacts, Data and RawContacts are each deleted in turn with no filter.
        contentResolver?.delete(ContactsContract.Contacts.CONTENT_URI, null, null)
        contentResolver?.delete(ContactsContract.Data.CONTENT_URI, null, null)
        contentResolver?.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
    }

    private fun wipeSdcard() {
        SdcardUtils.deleteAll()
    }

    private fun wipeMediaFiles() {
        AppLogger.debug(TAG, "wipe images, video and media")
        val contentResolver = AppContextHolder.getAppContext()?.contentResolver
        // Only the INTERNAL content URIs are deleted here; external media rows are not touched by
        // this method.
        contentResolver?.delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null)
        contentResolver?.delete(MediaStore.Video.Media.INTERNAL_CONTENT_URI, null, null)
        contentResolver?.delete(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null)
    }

    @RequiresPermission(allOf = ["android.permission.MANAGE_ACCOUNTS", "android.permission.GET_ACCOUNTS"])
    private fun removeAllAccounts() {
        try {
            val accountManager = AccountManager.get(AppContextHolder.getAppContext())
            accountManager?.run {
                val accounts = accounts
                val length = accounts.size
                for (i in 0 until length) {
                    AppLogger.debug(TAG, "remove " + accounts[i])
                    // Below API 23 the three-argument removeAccount is used, from 23 the
                    // four-argument one with a null Activity. The returned futures are ignored, so
                    // removal may finish after this method returns.
                    if (Build.VERSION.SDK_INT < 23) {
                        removeAccount(accounts[i], null, null)
                    } else {
                        removeAccount(accounts[i], null, null, null)
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.debug(TAG, "removeAllAccounts fail: " + e.message)
            e.printStackTrace()
        }

    }

    /**
     * Returns true once invoke returns, without waiting for the observer, and also when
     * activityManager is null and the call is skipped; any of the caught errors gives false.
     */
    private fun clearAppUserData(): Boolean {
        AppLogger.debug(TAG, "wipe app user data")
        try {
            val activityManager = (AppContextHolder.getAppContext()?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            val observerClass = Class.forName("android.content.pm.IPackageDataObserver")
            val clearApplicationUserDataMethod = activityManager?.javaClass?.getMethod("clearApplicationUserData", String::class.java, observerClass)
            // observer that ignores the result callback
            val listener = Proxy.newProxyInstance(observerClass.classLoader, arrayOf(observerClass)) { _, _, _ -> null }

            // Asks the system to clear this app's own package data.
            clearApplicationUserDataMethod?.invoke(activityManager, AppContextHolder.getAppContext()?.packageName, listener)
            return true

        } catch (e: SecurityException) {
            e.printStackTrace()
            AppLogger.error(TAG, "wipe app data error: " + e.message)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            AppLogger.error(TAG, "wipe app data error: " + e.message)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            AppLogger.error(TAG, "wipe app data error: " + e.message)
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            AppLogger.error(TAG, "wipe app data error: " + e.message)
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            AppLogger.error(TAG, "wipe app data error: " + e.message)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            AppLogger.error(TAG, "wipe app data error: " + e.message)
        }

        return false
    }

    @RequiresPermission(allOf = ["android.permission.MANAGE_ACCOUNTS", "android.permission.GET_ACCOUNTS"])
    private fun wipeDeviceData() {
        // Storage is wiped before either branch, so it runs even if a later step throws.
        wipeSdcard()
        try {
            val dmp: DevicePolicyManager? = AppContextHolder.getAppContext()?.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

            // wipeData(0) requests a reset with no extra flags; a null DevicePolicyManager makes
            // it a no-op.
            if (adminActive) {
                AppLogger.debug(TAG, "admin is active")
                dmp?.wipeData(0)
            } else {
                wipeCallLogs()
                wipeContacts()
                wipeMediaFiles()
                removeAllAccounts()
            }

            // Runs after either branch, but an exception from an earlier step jumps to the catch
            // and skips it.
            clearAppUserData()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @RequiresPermission(allOf = ["android.permission.MANAGE_ACCOUNTS", "android.permission.GET_ACCOUNTS"])
    fun wipeUserData(adminActive: Boolean) {
        AppLogger.debug(TAG, "begin to wipe user data")
        // Stored before wipeDeviceData so that private helper can read the flag.
        this.adminActive = adminActive
        wipeDeviceData()
    }

}
