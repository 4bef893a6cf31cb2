/*
 * Applies container policies through the com.b.a.a SDK and serves as the base class that Knox2X
 * extends. Each policy method follows one pattern: it gets the container object for the id from
 * the shared enterpriseSdk and passes it to requireContainer. It then takes a policy object from
 * that container and makes calls whose false results are only logged, so the later settings are
 * still attempted. A null container clears the stored id and throws SecurityException, and every
 * method that calls requireContainer catches that exception itself.
 */
package com.pelsavio.tmmssuite.knox;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.b.a.a.a_2;
import com.b.a.a.b_2;
import com.b.a.a.e;
import com.b.a.a.f;
import com.pelsavio.tmmssuite.util.Utils;

import java.util.Arrays;
import java.util.List;

public class Knox1X implements KnoxPolicy {
    private static final String TAG = "Knox1X";

    /**
     * Obtained once from f.a() when the class loads and shared by all instances; Knox2X inherits
     * the methods that use it.
     */
    private static final f enterpriseSdk = f.a();

    /**
     * The gate used by every policy method. A null container resets the id stored by KnoxManager
     * to -1 before the throw, so later KnoxManager.getContainerId calls report no container, and
     * the calling method's catch block absorbs the SecurityException.
     */
    protected void requireContainer(Context context, Object container) {
        if (container == null) {
            KnoxManager.saveContainerId(context, -1);
            Log.w(TAG, "no container");
            throw new SecurityException("No container");
        }
    }

    @Override
    public int createContainer(Context context, ContainerCallback callback, int passwordLength, int nSpecialCharacters) {
        boolean result = false;

        try {
            // The KnoxCallback is given only the creation callback, and its removal slot is null.
            result = e.a(new KnoxCallback(callback, null));
            Log.d(TAG, "CreateContainer with result: " + result);
        } catch (Exception e) {
            Log.e(TAG, "createContainer Exception: " + e);
        }

        // Only a false result or an exception reaches this failure report. A true result leaves
        // callback untouched here, so any id reaches the caller only through the KnoxCallback
        // passed above.
        if (!result && callback != null) {
            callback.onCreated(-1);
        }
        // Returns -1 on every path, so callers of this class must take the container id from the
        // callback.
        return -1;
    }

    @Override
    public void removeContainer(Context context, int containerId, RemoveCallback callback) {
        boolean result = false;

        try {
            // This time the KnoxCallback is given only the removal callback.
            result = e.a(containerId, new KnoxCallback(null, callback));
            Log.d(TAG, "removeContainer with result: " + result);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "removeContainer Exception: " + ex);
        } catch (Exception e) {
            Log.e(TAG, "removeContainer Exception: " + e);
        }

        // This fallback runs after a false return or an exception. Here e is the class
        // com.b.a.a.e, because the catch variable's scope has ended. onResult(true) is sent when
        // e.a(containerId) returns false and onResult(false) otherwise, and callback may be null.
        if (!result) {
            if (!e.a(containerId))
                result = true;
            if (callback != null)
                callback.onResult(result);
        }
    }

    @Override
    public void applyCameraPolicy(Context context, int containerId,
                                  boolean enable, boolean shareList) {
        try {
            // Knox2X inherits this method, so camera settings use this one-argument lookup even on
            // newer SDKs.
            e container = enterpriseSdk.a(containerId);

            requireContainer(context, container);

            com.b.a.a.c policy = container.e();
            if (!policy.a(enable)) {
                Log.w(TAG, "setCameraState failed");
            }
            if (!policy.b(shareList)) {
                Log.w(TAG, "allowShareList failed");
            }
        } catch (SecurityException se) {
            Log.w(TAG, "applyRestrictionPolicy SecurityException: " + se);
        }
    }

    @Override
    public void applyBrowserPolicy(Context context, int containerId,
                                   boolean autoFill, boolean cookies, boolean fraudWarning,
                                   boolean javaScript, boolean popups, boolean enableProxy,
                                   String proxyHost, String proxyPort) {
        try {
            e container = enterpriseSdk.a(containerId);

            requireContainer(context, container);

            android.app.enterprise.b browserPolicy = container.a();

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

            // Host and port are trimmed and joined with a colon, e.g. " host " and "8080 " become
            // "host:8080". Both must be non-null when enableProxy is true, because only
            // SecurityException is caught.
            if (enableProxy) {
                String proxy = proxyHost.trim() + ":" + proxyPort.trim();
                if (!browserPolicy.a(proxy)) {
                    Log.d(TAG, " setHttpProxy failed: " + proxy);
                }
            } else {
                // With enableProxy false, no host or port is read, and the no-argument a() is
                // called instead.
                if (!browserPolicy.a()) {
                    Log.d(TAG, " clearHttpProxy failed");
                }
            }
        } catch (SecurityException se) {
            Log.w(TAG, "applyRestrictionPolicy SecurityException: " + se);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void applyPasswordPolicy(ComponentName admin, Context context, int containerId,
                                    boolean visible, int passwordQuality, int maximumFailedAttempts,
                                    int minimumCharacterChangeLength, int maximumTimeToLockMinutes,
                                    int passwordHistoryCount, int passwordExpiration,
                                    int specialCharacterCount, int maxPasswordFailAttempts) {

        try {
            e container = enterpriseSdk.a(containerId);

            requireContainer(context, container);

            b_2 policy = container.c();

            if (!policy.a(visible)) {
                Log.w(TAG, "setPasswordVisibilityEnabled failed: " + visible);
            }

            policy.g(admin, passwordQuality);
            if (!policy.e(admin, maximumFailedAttempts)) {
                Log.w(TAG,
                        "setMaximumFailedPasswordsForDeviceDisable failed: " + maximumFailedAttempts);
            }

            if (!policy.a(minimumCharacterChangeLength)) {
                Log.w(TAG, "setMinimumCharacterChangeLength failed: " + minimumCharacterChangeLength);
            }

            // Minutes are multiplied by 60 before the call, e.g. 5 becomes 300, while the warning
            // still prints the minutes.
            if (!policy.d(admin, maximumTimeToLockMinutes * 60)) {
                Log.w(TAG, "setMaximumTimeToLock failed: " + maximumTimeToLockMinutes);
            }

            // The results of this call and the next three are not checked, so their failures are
            // never logged.
            policy.b(admin, passwordHistoryCount);

            // f always receives PASSWORD_QUALITY_COMPLEX, whatever passwordQuality was;
            // passwordQuality itself reaches only g above.
            policy.f(admin, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);

            policy.c(admin, specialCharacterCount);

            policy.a(admin, maxPasswordFailAttempts);

            // Because && short-circuits, a() runs only when b() returned false, and the warning
            // appears only if both return false.
            if ((!policy.b()) && (!policy.a())) {
                Log.w(TAG, "enforcePwdChange failed");
            }
        } catch (SecurityException se) {
            Log.w(TAG, "applyPasswordPolicy SecurityException: " + se);
        }
    }

    @Override
    public void applyAccountPolicy(ComponentName admin, Context context, int containerId, String whiteListAccounts,
                                   String blackListAccounts) {
        try {
            e container = enterpriseSdk.a(containerId);

            requireContainer(context, container);

            android.app.enterprise.c policy = container.b();

            // Both ';'-separated strings are split once by Utils.splitTrimmed, so every account
            // type below gets the same two lists.
            List<String> whiteListAccountList = Utils.splitTrimmed(whiteListAccounts, ";");
            List<String> blackListAccountList = Utils.splitTrimmed(blackListAccounts, ";");

            // For each type returned by policy.a(), the two single-argument calls always run
            // first, and an empty list skips its adding call.
            for (String type : policy.a()) {
                if (!policy.a(type)) {
                    Log.w(TAG, "clearAccountsFromAdditionBlackList failed");
                }

                if (!policy.b(type)) {
                    Log.w(TAG, "clearAccountsFromAdditionWhiteList failed");
                }

                if (blackListAccountList.size() > 0) {
                    if (!policy.a(type, blackListAccountList)) {
                        Log.w(TAG, "addAccountsToAdditionBlackList failed: " + blackListAccountList);
                    }
                }

                if (whiteListAccountList.size() > 0) {
                    if (!policy.b(type, whiteListAccountList)) {
                        Log.w(TAG, "addAccountsToAdditionWhiteList failed: " + whiteListAccountList);
                    }
                }
            }
        } catch (SecurityException se) {
            Log.w(TAG, "applyRestrictionPolicy SecurityException: " + se);
        }
    }

    @Override
    public void applyApplicationPolicy(ComponentName admin, Context context, int containerId,
                                       boolean useBlackList, String whiteListApplications,
                                       String blackListApplications, String notInstalledApplications) {

        try {
            // useBlackList and the white and black list strings are not read here; only
            // notInstalledApplications affects what is changed.
            Log.d(TAG, "Don't support whiteApplicationList and blackApplicationList for KNOX 1.x.");
            e container = enterpriseSdk.a(containerId);

            requireContainer(context, container);

            a_2 policy = container.d();
            List<String> notInstalledApplicationList = Utils.splitTrimmed(notInstalledApplications, ";");

            // A null array from policy.a() skips both loops, so nothing is changed.
            String[] apps = policy.a();
            if (apps != null) {
                List<String> packages = Arrays.asList(apps);

                // disable the listed applications
                for (String app : notInstalledApplicationList) {
                    // Names missing from the array are skipped. For example, array [p, q, r] with
                    // list [q, x] calls a(q) here, then b(p) and b(r) below.
                    if (packages.contains(app)) {
                        if (!policy.a(app)) {
                            Log.w(TAG, "setDisableApplication failed: " + app);
                        }
                    }
                }

                // enable the others
                for (String app : packages) {
                    if (!notInstalledApplicationList.contains(app)) {
                        if (!policy.b(app)) {
                            Log.w(TAG, "setEnableApplication failed: " + app);
                        }
                    }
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
            e container = enterpriseSdk.a(containerId);
            requireContainer(context, container);

            a_2 policy = container.d();
            // True only when the returned array holds exactly packageName. patternName is unused,
            // and a null array or a missing container gives false.
            String[] apps = policy.a();
            if (apps != null) {
                List<String> packages = Arrays.asList(apps);
                installed = packages.contains(packageName);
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
            e container = enterpriseSdk.a(containerId);
            requireContainer(context, container);

            a_2 policy = container.d();

            // Only a true return counts as installed. The KnoxCallback has both slots null, so it
            // forwards nothing.
            if (!policy.a(packageName, 503, new KnoxCallback(null, null))) {
                Log.w(TAG, "installApplication failed " + packageName);
            } else {
                installed = true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "installApplication SecurityException: " + e);
        }

        return installed;
    }

    @Override
    public void resetPassword(Context context, int containerId) {
        try {
            e container = enterpriseSdk.a(containerId);
            requireContainer(context, container);

            b_2 policy = container.c();

            // A false return is only logged, and the caller gets no result from this method.
            if (!policy.c()) {
                Log.w(TAG, "resetPassword failed");
            }
        } catch (SecurityException e) {
            Log.w(TAG, "resetPassword SecurityException: " + e);
        }
    }

    @Override
    public void lockContainer(Context context, int containerId) {
        try {
            e container = enterpriseSdk.a(containerId);
            requireContainer(context, container);

            // lockContainer and unlockContainer differ only in calling f() or g() on the
            // container.
            if (!container.f()) {
                Log.w(TAG, "lock failed");
            }
        } catch (SecurityException e) {
            Log.w(TAG, "lock SecurityException: " + e);
        }
    }

    @Override
    public void unlockContainer(Context context, int containerId) {
        try {
            e container = enterpriseSdk.a(containerId);
            requireContainer(context, container);

            if (!container.g()) {
                Log.w(TAG, "unlock failed");
            }
        } catch (SecurityException e) {
            Log.w(TAG, "unlock SecurityException: " + e);
        }
    }
}
