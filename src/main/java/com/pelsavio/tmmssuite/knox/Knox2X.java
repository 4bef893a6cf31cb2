/*
 * Extends Knox1X for newer SDK versions by overriding container creation, removal, the browser and
 * application policies, and the two install methods. Camera, password, account, reset, lock and
 * unlock behaviour is inherited. The overrides fetch containers with the context-taking
 * enterpriseSdk.a but still pass them through the inherited requireContainer, so a missing
 * container clears the stored id and each method's SecurityException catch absorbs it. Creation
 * first runs configurePassword on a generated container name, then returns the int that
 * com.b.a.a.a.b.a gives for that name.
 */
package com.pelsavio.tmmssuite.knox;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.a_2;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.b.a.a.e;
import com.b.a.a.f;
import com.pelsavio.tmmssuite.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Knox2X extends Knox1X {
    public static final String TAG = "Knox2X";

    /**
     * A separate static handle, because the Knox1X field is private and not visible here.
     */
    private static final f enterpriseSdk = f.a();

    @SuppressLint("InlinedApi")
    private void configurePassword(Context context, String containerId, int len, int special) {

        com.b.a.a.a.a knoxPolicy = com.b.a.a.a.b.b("knox-b2b").a(containerId);

        Log.d(TAG, "minLength: " + len + " minComplexChars: " + special);

        // The quality is always COMPLEX here; only the length and the count below vary between
        // calls.
        knoxPolicy.g(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);

        // h receives the length, and the six following setters are all reset to 0 so that only the
        // branch below decides which of them are raised.
        knoxPolicy.h(len);
        knoxPolicy.b(0);
        knoxPolicy.e(0);
        knoxPolicy.a(0);
        knoxPolicy.c(0);
        knoxPolicy.f(0);
        knoxPolicy.d(0);

        // special 1 raises c; 2 raises c and f; 3 raises c, f and d; any other nonzero value,
        // negatives included, raises c, f, d and e. b and a always stay 0.
        if (special == 1) {
            knoxPolicy.c(1);
        } else if (special == 2) {
            knoxPolicy.c(1);
            knoxPolicy.f(1);
        } else if (special == 3) {
            knoxPolicy.c(1);
            knoxPolicy.f(1);
            knoxPolicy.d(1);
        } else if (special != 0) {
            knoxPolicy.c(1);
            knoxPolicy.f(1);
            knoxPolicy.d(1);
            knoxPolicy.e(1);
        }

        // The object is handed over only after every setter has run, and createContainer calls
        // this before the create call.
        com.b.a.a.a.b.a(context, knoxPolicy);
    }

    @Override
    public int createContainer(Context context, ContainerCallback callback, int minLength,
                               int minComplexChars) {
        int result = -1;

        try {
            // Appending System.currentTimeMillis() to a fixed prefix gives a new name on each call
            // made in a different millisecond. The same name goes to configurePassword and to the
            // create call.
            String containerId = "tm-tmms-mdm" + System.currentTimeMillis();
            configurePassword(context, containerId, minLength, minComplexChars);
            result = com.b.a.a.a.b.a(containerId);
            // A zero or negative code is reported to callback as -1 and still returned as is,
            // while a positive id is returned without calling callback. callback must be non-null
            // whenever creation fails, since it is called without a check.
            if (result <= 0) {
                Log.e(TAG, "Cannot create knox container, error code: " + result);
                callback.onCreated(-1);
            } else {
                Log.d(TAG, "Container created with id:" + result);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Create Container Exception: " + e);
            callback.onCreated(-1);
        }

        return result;
    }

    @Override
    public void removeContainer(Context context, int containerId, RemoveCallback callback) {
        // Starts at a nonzero code, so an exception before the assignment still leads into the
        // fallback below.
        int result = -1202;

        try {
            result = com.b.a.a.a.b.a(containerId);
            Log.d(TAG, "removeContainer with result: " + result);
        } catch (Exception e) {
            Log.e(TAG, "removeContainer Exception: " + e);
        }

        // Only a nonzero result reaches the callback, so for 0 this method does not call it. As in
        // Knox1X, e is the class here, and removed is true when e.a(containerId) returns false.
        if (result != 0) {
            boolean removed = false;

            if (!e.a(containerId))
                removed = true;

            if (callback != null)
                callback.onResult(removed);
        }
    }

    @Override
    public void applyBrowserPolicy(Context context, int containerId, boolean autoFill,
                                   boolean cookies, boolean fraudWarning, boolean javaScript, boolean popups, boolean enableProxy,
                                   String proxyHost, String proxyPort) {
        try {
            com.b.a.a.a.b container = enterpriseSdk.a(context, containerId);

            requireContainer(context, container);

            // The settings and proxy handling match Knox1X, but the browser object comes from
            // container.b() of the context-based lookup.
            android.app.enterprise.b browserPolicy = container.b();

            if (!browserPolicy.c(autoFill)) {
                Log.d(TAG, " setAutoFillSetting failed: " + autoFill);
            }

            if (!browserPolicy.b(cookies)) {
                Log.d(TAG, " setCookiesSetting failed: " + cookies);
            }

            if (!browserPolicy.d(fraudWarning)) {
                Log.d(TAG, " setForceFraudWarningSetting failed: " + fraudWarning);
            }

            if (!browserPolicy.e(javaScript)) {
                Log.d(TAG, " setJavaScriptSetting failed: " + javaScript);
            }

            if (!browserPolicy.a(popups)) {
                Log.d(TAG, " setPopupsSetting failed: " + popups);
            }

            if (enableProxy) {
                String proxy = proxyHost.trim() + ":" + proxyPort.trim();
                if (!browserPolicy.a(proxy)) {
                    Log.d(TAG, " setHttpProxy failed: " + proxy);
                }
            } else {
                if (!browserPolicy.a()) {
                    Log.d(TAG, " clearHttpProxy failed");
                }
            }
        } catch (SecurityException se) {
            Log.w(TAG, "applyBrowserPolicy SecurityException: " + se);
        }
    }

    @Override
    public void applyApplicationPolicy(ComponentName admin, Context context, int containerId,
                                       boolean useBlackList, String whiteListApplications,
                                       String blackListApplications, String notInstalledApplications) {

        try {
            com.b.a.a.a.b container = enterpriseSdk.a(context, containerId);
            requireContainer(context, container);
            a_2 policy = container.a();

            // This no-argument call runs before any list is added, and a false result is only
            // logged.
            if (!policy.a()) {
                Log.w(TAG, "clearAppPackageNameFromList failed");
            }

            List<String> whiteAppList = Utils.splitTrimmed(whiteListApplications, ";");
            List<String> blackAppList = Utils.splitTrimmed(blackListApplications, ";");
            List<String> notInstalledList = Utils.splitTrimmed(notInstalledApplications, ";");
            // Not-installed names join the black list, so in black-list mode they are also passed
            // to c. addAll needs splitTrimmed to return a modifiable list.
            blackAppList.addAll(notInstalledList);

            // add the package names to the black list or the white list
            if (useBlackList) {
                for (String app : blackAppList) {
                    if (!policy.c(app)) {
                        Log.w(TAG, "addAppPackageNameToBlackList failed: " + app);
                    }
                }
            } else {
                if (!whiteAppList.isEmpty()) {
                    for (String app : whiteAppList) {
                        if (!policy.b(app, true)) {
                            Log.w(TAG, "addAppPackageNameToWhiteList failed: " + app);
                        }
                    }
                }
            }

            // enable the packages that are not in the not-installed list
            String[] packages = policy.a(false);
            if (packages != null) {
                List<String> enableList = new ArrayList<String>();
                for (String app : packages) {
                    // For example, packages [p, q] with not-installed [q] lead to a([p], true)
                    // here and a([q], false) below. A null array skips only this step.
                    if (!notInstalledList.contains(app)) {
                        enableList.add(app);
                    }
                }

                if (!enableList.isEmpty()) {
                    String deny[] = policy.a(enableList.toArray(new String[enableList.size()]), true);
                    // A null array returned from a(String[], boolean) is treated as failure and
                    // logged.
                    if (deny == null) {
                        Log.w(TAG, "setApplicationStateList white failed: " + enableList);
                    }
                }
            }

            // Runs even when the package array was null, as long as the not-installed list is
            // non-empty.
            if (!notInstalledList.isEmpty()) {
                String deny[] = policy.a(notInstalledList.toArray(new String[notInstalledList.size()]), false);
                if (deny == null) {
                    Log.w(TAG, "setApplicationStateList black failed: " + notInstalledList);
                }
            }
        } catch (SecurityException se) {
            Log.w(TAG, "applyRestrictionPolicy SecurityException: " + se);
        }
    }

    @Override
    public boolean isApplicationInstalled(Context context, int containerId, String packageName, String patternName) {
        boolean installed = false;

        try {
            com.b.a.a.a.b container = enterpriseSdk.a(context, containerId);
            requireContainer(context, container);
            a_2 policy = container.a();

            // The answer is the boolean from policy.a(packageName), and patternName is unused,
            // whereas Knox1X searches an array.
            boolean granted = policy.a(packageName);
            if (granted) {
                installed = true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "isApplicationInstalled SecurityException: " + e);
        }

        return installed;
    }

    @Override
    public boolean installApplication(Context context, int containerId, String packageName, String patternName) {
        boolean installed = false;

        try {
            com.b.a.a.a.b container = enterpriseSdk.a(context, containerId);
            requireContainer(context, container);
            a_2 policy = container.a();
            // patternName is passed to b only after a(packageName, false) returns true, and b's
            // result is not checked.
            boolean granted = policy.a(packageName, false);
            if (!granted) {
                Log.w(TAG, "installApplication failed " + packageName);
            } else {
                policy.b(patternName);
                installed = true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "installApplication SecurityException: " + e);
        }

        return installed;
    }
}
