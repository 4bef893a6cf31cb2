/*
 * Android file helpers that build the path of a SharedPreferences XML file, move one preferences
 * set into MMKV and delete the old file, and resolve the app's data directory with a trailing
 * slash. migrateSharedPref relies on getSharedPrefsFile to decide whether there is anything to
 * migrate.
 */
package com.pelsavio.android.base.util

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.mmkv.MMKV
import java.io.File

object FileUtil {

    private const val LOG_TAG = "FileUtil"

    @JvmStatic
    fun getSharedPrefsFile(context: Context, name: String): File {
        val dataDir = "data/data/${context.packageName}"
        val sharedPrefs = "shared_prefs"
        return File(dataDir + File.separator + sharedPrefs, "$name.xml")
    }

    @JvmStatic
    fun migrateSharedPref(context: Context, prefName: String, mmkv: MMKV) {
        val oldPref = getSharedPrefsFile(context, prefName)
        // The old file's existence decides everything, so with no file the MMKV store is left
        // untouched.
        if (oldPref.exists()) {
            AppLogger.logWithTag(LOG_TAG, "migrating shared pref: ${oldPref.absolutePath}")
            val sharedPreferences = context.applicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            mmkv.importFromSharedPreferences(sharedPreferences)
            // commit clears the preferences synchronously before the file is deleted below.
            sharedPreferences.edit().clear().commit()
            AppLogger.logWithTag(LOG_TAG, "migrated shared pref: ${oldPref.absolutePath}")
            val deleted = oldPref.delete()
            AppLogger.logWithTag(LOG_TAG, "${if (deleted) "succeeded" else "failed"} to delete shared pref: ${oldPref.absolutePath}")
            if (!deleted) {
                // A failed delete is retried when the JVM exits normally.
                oldPref.deleteOnExit()
            }
        } else {
            AppLogger.logWithTag(LOG_TAG, "no old shared pref: ${oldPref.absolutePath}")
        }
    }

    @JvmStatic
    fun getDataDir(context: Context): String {
        val dataDir = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            info.applicationInfo!!.dataDir
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup throws NameNotFoundException, the parent of filesDir is used
            // as the data directory.
            context.filesDir.parent
        }
        // A path such as "/x/app" becomes "/x/app/", and a path that already ends in a slash is
        // returned unchanged.
        return if (!dataDir!!.endsWith("/")) "$dataDir/" else dataDir
    }

}
