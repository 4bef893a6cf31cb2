/*
 * Queries PackageManager about installed packages: which are system apps, which resolve given
 * intents such as browsers, launchers and home screens, which home app is preferred, whether a
 * package declares an input method service, and which app is the default SMS app. Most methods
 * build an intent, call queryIntentActivities and filter the ResolveInfo results by package name.
 * isSystemApp, a FLAG_SYSTEM test, is the shared check behind isSystemPackage, getPackageNames and
 * the system or third-party split in getPackageNamesForIntent. getResourcesForPackage and
 * getStringFromPackage together read a string resource by name from another package. Several
 * methods catch lookup failures and return null, false or a possibly partial list.
 */
package com.pelsavio.android.base.util

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.text.TextUtils

object PkgUtil {

    private const val LOG_TAG = "PkgUtil"

    @JvmStatic
    fun getStringFromPackage(s: String?, resources: Resources?, strId: String): String? {
        // Looks up strId as a string resource of package s; getIdentifier returns 0 when there is
        // no such resource, which maps to null, as do a null resources or s.
        return if (resources == null || s == null) null else {
            val identifier = resources.getIdentifier(strId, "string", s)
            if (identifier == 0) null else resources.getString(identifier)
        }
    }

    @JvmStatic
    fun getResourcesForPackage(ctx: Context, pkgName: String): Resources? {
        var resources: Resources? = null
        try {
            resources = ctx.applicationContext.packageManager.getResourcesForApplication(pkgName)
        } catch (e: Exception) {
            // An uninstalled package (NameNotFoundException) yields null without output; other
            // exceptions are printed and also yield null.
            if (e is PackageManager.NameNotFoundException) {
                // Ignore.
            } else {
                e.printStackTrace()
            }
        }
        return resources
    }

    @JvmStatic
    fun isSystemPackage(context: Context, packageName: String): Boolean {
        val app = try {
            context.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: Exception) {
            // Any lookup failure, including an unknown package, counts as not a system package.
            return false
        }
        return isSystemApp(app)
    }

    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun getPackageNamesForIntent(context: Context, intent: Intent, i: Int, isSystem: Boolean, isThird: Boolean): List<String> {
        val packageNames = mutableListOf<String>()
        val all: List<ResolveInfo> = context.applicationContext.packageManager.queryIntentActivities(intent, i)
        if (all.size > 0) {
            val first: ResolveInfo? = all[0]
            all.forEach {
                // Only resolutions with the same priority and isDefault as the first entry are
                // considered.
                if (first!!.priority == it.priority && first.isDefault == it.isDefault) {
                    val pkgName = it.activityInfo.packageName
                    // A system package is kept only when isSystem is true and any other package
                    // only when isThird is true, and each package name is added once.
                    val hasPackage = (if (isSystemPackage(context, pkgName)) isSystem else isThird) && !packageNames.contains(it.activityInfo.packageName)
                    if (hasPackage) {
                        packageNames.add(it.activityInfo.packageName)
                    }
                }
            }
        }
        return packageNames
    }

    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun getDefaultLauncherPackage(context: Context?): String? {
        try {
            val intentFilters: MutableList<IntentFilter> = mutableListOf()
            val componentNames: MutableList<ComponentName> = mutableListOf()
            if (context != null) {
                val packageManager = context.packageManager
                val localIntent = Intent(Intent.ACTION_MAIN)
                localIntent.addCategory(Intent.CATEGORY_HOME)
                localIntent.addCategory(Intent.CATEGORY_DEFAULT)
                // Lists every activity that answers the default home intent.
                val homeList = packageManager.queryIntentActivities(localIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (ri in homeList) {
                    val pkg = ri.activityInfo.packageName
                    if (TextUtils.isEmpty(pkg)) continue
                    // The two lists are filled in parallel, so index i pairs a preferred filter
                    // with its component; a filter with MAIN, HOME and DEFAULT marks that
                    // component as the chosen home app.
                    packageManager.getPreferredActivities(intentFilters, componentNames, pkg)
                    for (i in 0 until componentNames.size) {
                        val filter = intentFilters[i]
                        if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME) && filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                            AppLogger.logMessage("launcher pkgname launcher:" + pkg)
                            return componentNames[i].getPackageName()
                        }
                    }
                }
                // With no preferred home app, the first home activity's package is returned, or
                // null if there are none.
                return if (homeList.size > 0) {
                    // No preferred launcher found, fall back to the first home activity
                    homeList[0].activityInfo.packageName
                } else null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // A null context or any thrown error gives null.
        return null
    }

    @SuppressLint("WrongConstant", "QueryPermissionsNeeded")
    @JvmStatic
    fun getAppPackageNames(context: Context): ArrayList<String> {
        val lstAppPkgNames = ArrayList<String>()
        try {
            val packageManager = context.packageManager
            // Disabled and uninstalled-but-retained packages are included; only those with a
            // launcher activity, checked through getLauncherActivities, are kept.
            val ai = packageManager.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS or PackageManager.GET_UNINSTALLED_PACKAGES)
            for (appInfo in ai) {
                if (appInfo.sourceDir == null) continue
                val pkg: String = appInfo.packageName
                val components: List<ResolveInfo> = getLauncherActivities(context, pkg)
                if (components.isEmpty()) continue
                lstAppPkgNames.add(appInfo.packageName)
            }
            val localIntent = Intent(Intent.ACTION_MAIN)
            localIntent.addCategory(Intent.CATEGORY_HOME)
            localIntent.addCategory(Intent.CATEGORY_DEFAULT)
            val launcherlist = packageManager.queryIntentActivities(localIntent, PackageManager.MATCH_DEFAULT_ONLY)

            // Home apps are then appended unless already listed, so every name appears once.
            for (info in launcherlist) {
                if (!lstAppPkgNames.contains(info.activityInfo.packageName)) {
                    lstAppPkgNames.add(info.activityInfo.packageName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return lstAppPkgNames
    }

    @JvmStatic
    fun getBrowserPackageNames(context: Context, isSystem: Boolean): List<String> {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse("http://www.browser-check.example")
        // Query all the browsers
        val match = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PackageManager.MATCH_ALL
        else
            PackageManager.MATCH_DEFAULT_ONLY
        // isSystem true passes (true, false) and returns only system browsers; isSystem false
        // passes (true, true) and returns system and third-party browsers alike.
        return getPackageNamesForIntent(context, intent, match, true, !isSystem)
    }

    /** The installed packages that are system apps when [system] is true, else the others. */
    @JvmStatic
    fun getPackageNames(context: Context, system: Boolean): List<String> =
        context.packageManager.getInstalledApplications(0).filter { isSystemApp(it) == system }.map { it.packageName }

    @JvmStatic
    fun isSystemApp(info: ApplicationInfo): Boolean {
        // Infix and binds tighter than >, so this tests whether the FLAG_SYSTEM bit is set in
        // flags.
        return info.flags and ApplicationInfo.FLAG_SYSTEM > 0
    }

    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun getLauncherActivities(context: Context, packageName: String): List<ResolveInfo> {
        val packageManager: PackageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Restricting the intent to one package means an empty result shows the package has no
        // launcher activity.
        intent.setPackage(packageName)
        return packageManager.queryIntentActivities(intent, 0)
    }

    @JvmStatic
    fun getHomePackageNames(packageManager: PackageManager): Array<String> {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val lst = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

        val homePackageList = ArrayList<String>()
        for (info in lst) {
            // The settings package is left out even when it answers the home intent.
            if (info.activityInfo.packageName == "com.android.settings") {
                continue
            }
            homePackageList.add(info.activityInfo.packageName)
        }
        return homePackageList.toTypedArray()
    }

    /**
     * Whether the package declares an input method service.
     */
    @JvmStatic
    fun hasInputMethodService(context: Context, packageName: String?, inputMethodCache: HashMap<String, Boolean>?): Boolean {
        // Blank names and these fixed names return false at once, with no lookup and no cache
        // write.
        if (packageName.isNullOrEmpty()
            || packageName == "none"
            || packageName == "null"
            || packageName == "SCREEN_OFF"
            || packageName == "dismissed"
            || packageName == "com.google.android.googlequicksearchbox"
        ) {
            return false
        }
        // A cached answer is returned without a lookup; entries are stored as true when a matching
        // service is found and as false when the lookup throws.
        if (inputMethodCache != null && inputMethodCache.containsKey(packageName)) {
            val result = inputMethodCache[packageName]
            return result!!
        }
        val packageManager = context.packageManager
        try {
            val services = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES).services
            if (services != null) {
                for (info in services) {
                    // An input method service is recognised by requiring the BIND_INPUT_METHOD
                    // permission.
                    if (info != null && info.permission != null && info.permission == "android.permission.BIND_INPUT_METHOD") {
                        inputMethodCache?.put(packageName, true)
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            inputMethodCache?.put(packageName, false)
            e.printStackTrace()
        }
        return false
    }

    @JvmStatic
    fun isDefaultSmsApp(pkgName: String): Boolean {
        // The context comes from AppContextHolder and is asserted non-null, so this throws when
        // none is held.
        val context: Context = AppContextHolder.getContext()!!
        return getDefaultSmsPackage(context) == pkgName
    }

    @JvmStatic
    fun getDefaultSmsPackage(context: Context): String? {
        // When no default SMS app is set this can return null, in which case isDefaultSmsApp is
        // false for any name.
        return Telephony.Sms.getDefaultSmsPackage(context)
    }

}
