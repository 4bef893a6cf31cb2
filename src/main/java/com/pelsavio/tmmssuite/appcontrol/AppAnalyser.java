/*
 * Decides whether one installed package must be blocked under the app control policy and builds a
 * summary record for it. The constructor loads the policy and fills the cached AppRecord at once.
 * isAppBlocked then skips the client's own package and a disabled policy, and dispatches on the
 * control type: an approved list, a blocked list, denied permissions with per-app overrides, or
 * denied categories. The list and permission helpers treat null or empty inputs as no match, which
 * in approved-list mode means the app is blocked.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class AppAnalyser {
    private static final String LOG_TAG = "AppAnalyser";

    private PackageInfo packageInfo = null;
    private Context context = null;
    private AppRecord appInfo = null;
    /**
     * Package-private; isAppBlocked reloads it lazily if it is null.
     */
    AppPolicy policy = null;

    public AppAnalyser(PackageInfo pkgInfo, Context context) {
        this.packageInfo = pkgInfo;
        this.context = context;
        policy = AppPolicy.load(this.context);
        getAppInfo();  //load app info while init.
    }

    /**
     * Returns null without caching when context or package info is missing. Otherwise the first
     * call builds the record, and later calls return the same object.
     */
    public AppRecord getAppInfo() {
        if (context == null || packageInfo == null) {
            Log.w(LOG_TAG, "context or targetPkg is empty, so return");
            return null;
        }

        if (appInfo != null) {
            return appInfo;
        }

        appInfo = new AppRecord();
        ApplicationInfo appInfo2 = packageInfo.applicationInfo;
        PackageManager pkgManager = context.getPackageManager();

        // The record's packageName receives the visible label and appName the package identifier.
        // permissions stays null, which makes matchesCategory resolve categories itself.
        appInfo.packageName = appInfo2.loadLabel(pkgManager).toString();
        appInfo.appName = packageInfo.packageName;
        appInfo.versionName = packageInfo.versionName;
        appInfo.permissions = null;

        // PackageInfo has install and update times only from SDK 9, so on older devices these
        // fields are left unset.
        if (Build.VERSION.SDK_INT >= 9) {
            appInfo.firstUseTime = packageInfo.firstInstallTime;
            appInfo.lastUseTime = packageInfo.lastUpdateTime;
        }

        appInfo.categoryIds = collectRequestedPermissionIds(packageInfo.packageName);

        return appInfo;
    }
    /**
     * Re-reads the package with GET_PERMISSIONS and strips each permission to the part after its
     * last dot, so android.permission.SEND_SMS becomes SEND_SMS. It keeps only names that
     * PermissionCodes maps to a code. An unknown package yields an empty list.
     */
    private ArrayList<Integer> collectRequestedPermissionIds(String packageName) {
        if (context == null || packageInfo == null) {
            Log.w(LOG_TAG, "context or targetPkg is empty, so return");
            return null;
        }

        PackageManager pkgManager = context.getPackageManager();
        ArrayList<Integer> result = new ArrayList<Integer>();

        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] requestedPermission = pkgInfo.requestedPermissions;

            if (requestedPermission != null) {
                for (String permisssionId : requestedPermission) {
                    permisssionId = permisssionId.substring(permisssionId.lastIndexOf('.') + 1);
                    Integer code = PermissionCodes.getCode(permisssionId);
                    if (code != null)
                        result.add(code);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isAppBlocked() {
        if (context == null || packageInfo == null) {
            Log.w(LOG_TAG, "context or targetPkg is empty, so return");
            return false;
        }

        Log.d(LOG_TAG, "Current targetPkg is " + packageInfo.packageName);

        // Tmms client package will never be blocked.
        if (packageInfo.packageName.equals(context.getPackageName())) {
            Log.d(LOG_TAG, "TMMS client package will never be blocked whatever the policy.");
            return false;
        }
        if (policy == null) {
            policy = AppPolicy.load(context);
        }

        if (!policy.enabled) {
            Log.d(LOG_TAG, "Policy disable app control policy, so return");
            return false;
        }

        boolean result = false;
        switch (policy.controlType) {
        case ENABLE_APPROVED_LIST:
            Log.d(LOG_TAG, "Policy type is Enable Approved List");

            // A null or empty approved list makes isInApprovedList return false, so every package
            // except the client's own is blocked.
            result = !isInApprovedList(policy.approvedList, packageInfo.packageName);
            if (result)
                Log.d(LOG_TAG, "The application is not in approved list, so should be block.");
            break;
        case ENABLE_BLOCKED_LIST:
            Log.d(LOG_TAG, "Policy type is Enable Blocked List.");

            result = isInBlockedList(policy.blockedList, packageInfo.packageName);
            if (result)
                Log.d(LOG_TAG, "The application is in blocked list, so should be block.");
            break;
        case ENABLE_PERMISSION:
            Log.d(LOG_TAG, "Policy type is Enable permission.");

            // These come from the PackageInfo passed in, which Android fills only when it was
            // fetched with GET_PERMISSIONS. When the array is null the denied-permission check
            // finds nothing, and only the permission blocked list can block.
            String[] appPm = packageInfo.requestedPermissions;
            ArrayList<String> appPmList = new ArrayList<String>();
            if (appPm != null) {
                for (String string : appPm) {
                    appPmList.add(string);
                }
            } else {
                Log.d(LOG_TAG, "no requested permission info collected.");
            }

            boolean containPermission = hasDeniedPermission(policy.deniedPermissions, appPmList);
            boolean approvedFlg = isInApprovedList(policy.permApprovedList, packageInfo.packageName);
            boolean blockFlg = isInBlockedList(policy.permBlockedList, packageInfo.packageName);

            // Blocks when the app is not on the permission approved list and either requests a
            // denied permission or is on the permission blocked list. Approval overrides both.
            if (!approvedFlg && containPermission) {
                result = true;
                Log.d(LOG_TAG, "The application exist denied permission, and is not in permission approved list, so should be block.");
            }
            if (!approvedFlg && blockFlg) {
                result = true;
                Log.d(LOG_TAG, "The application is not in permission approved list, and in permission blocked list, so it should be blocked.");
            }
            break;
        case ENABLE_CATAGORY:
            result = matchesCategory(policy);
            break;
        default:
            Log.e(LOG_TAG, "Unknown policy control type.");
            result = false;
            break;
        }

        return result;
    }

    /**
     * Category approval wins over category blocking, and both win over category matching.
     * Categories come from AppCategoryHelper unless appInfo already holds them. Index 0 is the
     * primary category and index 1 a '|'-separated group of secondary ones, so ["Games",
     * "Puzzle|Casual"] is blocked by a denied category of "Casual".
     */
    private boolean matchesCategory(AppPolicy policy) {
        ArrayList<String> categList = null;
        if (appInfo != null && appInfo.permissions != null) {
            categList = appInfo.permissions;
        } else {
            categList = AppCategoryHelper.resolveCategory(packageInfo, context, true);
        }

        if (policy.categoryApprovedList.contains(packageInfo.packageName)) {
            Log.d(LOG_TAG, packageInfo.packageName + " is in approve list.");
            return false;
        } else if (policy.categoryBlockedList.contains(packageInfo.packageName)) {
            Log.d(LOG_TAG, packageInfo.packageName + " is in block list.");
            return true;
        } else if (categList != null && !categList.isEmpty()) {
            String primaryCat = categList.get(0);
            String secondCat = categList.get(1);
            String[] secondCatGroup = secondCat.split("\\|"); //need to escape using double backslash

            for (String policyCat : policy.deniedCategories) {
                if (primaryCat.equals(policyCat)) {
                    return true;
                }

                //match secondary categories
               for (String secCat : secondCatGroup) {
                   if (secCat.equals(policyCat)) {
                       return true;
                   }
               }
            }
        }

        return false;
    }

    /**
     * Compares each requested permission, by the part after its last dot, with the policy's short
     * names, so android.permission.READ_CONTACTS matches READ_CONTACTS. An empty set on either
     * side means no match.
     */
    private boolean hasDeniedPermission(ArrayList<String> policyPm, ArrayList<String> appPm) {
        for (String p : policyPm != null ? policyPm : new ArrayList<String>()) {
            Log.d(LOG_TAG, "policyPm: " + p);
        }

        for (String p : appPm) {
            Log.d(LOG_TAG, "appPm: " + p);
        }

        if (policyPm == null || appPm == null || policyPm.size() <= 0 || appPm.size() <= 0) {
            Log.d(LOG_TAG, "Policy permission set is empty or targetApp permission set is empty.");
            return false;
        }

        for (String item : appPm) {
            String tmp = item.substring(item.lastIndexOf('.') + 1);
            if (policyPm.contains(tmp)) {
                Log.d(LOG_TAG, "Find denied permission: " + item);
                return true;
            }
        }
        Log.d(LOG_TAG, "Could not find denied permission in the package.");
        return false;
    }

    /**
     * Uses an exact package-name match. A null or empty list, or a null name, means not approved.
     */
    private boolean isInApprovedList(ArrayList<String> appList, String pkgname) {
        if (appList == null || appList.size() <= 0 || pkgname == null) {
            Log.d(LOG_TAG, "Policy approved list is empty or targetApp pkgname is empty.");
            return false;
        }

        if (appList.contains(pkgname)) {
            Log.d(LOG_TAG, pkgname + " is in approved list.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows the same rule as isInApprovedList: a null or empty list, or a null name, is never
     * counted as blocked.
     */
    private boolean isInBlockedList(ArrayList<String> appList, String pkgname) {
        if (appList == null || appList.size() <= 0 || pkgname == null) {
            Log.d(LOG_TAG, "Policy blocked list is empty or targetApp pkgname is empty.");
            return false;
        }
        if (appList.contains(pkgname)) {
            Log.d(LOG_TAG, pkgname + " is in blocked list.");
            return true;
        } else {
            return false;
        }
    }
}
