/*
 * Runs the device checks for root, developer mode and USB debugging through the scan pipeline.
 * Device and network risk results are kept in the SharedPreferences file named by
 * SecurityInfo.PREFS_NAME. startBehaviorCheck's callback writes results with saveSecurityInt as
 * the checks report them. The getters and counters read the same keys and fall back to
 * RISK_CHECK_NOT_EXAM until a value is written. closeNetworkConnections turns off mobile data and
 * Wi-Fi and records whether mobile data could be closed, and clearSecurityPrefs wipes the whole
 * file.
 */
package com.pelsavio.tmmssuite.scanner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelsavio.tmmssuite.antitheft.mdm.featurelocker.FeatureLockManager;
import com.pelsavio.tmmssuite.scan.Scan;
import com.pelsavio.tmmssuite.scan.pipeline.process.BehaviorCheckCallback;
import com.pelsavio.tmmssuite.scan.pipeline.process.ScanCallback;
import com.pelsavio.tmmssuite.scanner.action.BehaviorCheckProcess;
import com.pelsavio.tmmssuite.scanner.security.SecurityInfo;

import feature.config.app.flags.FeatureSwitch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SecurityUtil {
    public static String LOG_TAG = "SecurityUtil";

    /**
     * Returns without scanning when all three check switches are off. Results arrive later through
     * the callback, so readers called right after this still see earlier or default values.
     */
    public static void startBehaviorCheck(Context context) {
        boolean security_check_enable = FeatureSwitch.isUsbDebugCheckEnabled() || FeatureSwitch.isDevelopModeCheckEnabled() || FeatureSwitch.isRootCheckEnabled();
        if (!security_check_enable) {
            return;
        }

        // Only reports with action 1 are stored, and each model only while its own switch is on.
        // result_state is read per model: true means pass for DeviceNotRootModel and
        // AdbDebugClosedModel but fail for DeveloperModeModel. Root results use the ROOT_CHECK
        // constants and the other two use the RISK_CHECK constants.
        BehaviorCheckCallback cb = (model, result_state, state, reason, action) -> {
            if (action == 1) {
                switch (model) {
                    case "DeviceNotRootModel":
                        if (FeatureSwitch.isRootCheckEnabled()) {
                            saveSecurityInt(context, "rooted", result_state ? SecurityInfo.ROOT_CHECK_PASS : SecurityInfo.ROOT_CHECK_FAIL);
                        }
                        break;
                    case "DeveloperModeModel":
                        if (FeatureSwitch.isDevelopModeCheckEnabled()) {
                            saveSecurityInt(context, "develop_mode", result_state ? SecurityInfo.RISK_CHECK_FAIL : SecurityInfo.RISK_CHECK_PASS);
                        }
                        break;
                    case "AdbDebugClosedModel":
                        if (FeatureSwitch.isUsbDebugCheckEnabled()) {
                            saveSecurityInt(context, "usb_debug", result_state ? SecurityInfo.RISK_CHECK_PASS : SecurityInfo.RISK_CHECK_FAIL);
                        }
                        break;
                }
            }
        };

        // Start and completion are ignored; all stored results come through the behavior callback.
        ScanCallback scan_callback = new ScanCallback() {
            @Override
            public void onStart(int type) {

            }

            @Override
            public void onComplete(int error) {

            }
        };

        BehaviorCheckProcess bp = new BehaviorCheckProcess(cb, scan_callback);
        Scan.scanProcesses(bp);
    }

    public static int getSecurityInt(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, SecurityInfo.RISK_CHECK_NOT_EXAM);
    }

    /**
     * Counts the failed device checks, from 0 to 3. The root result is tested against
     * ROOT_CHECK_FAIL and the other two against RISK_CHECK_FAIL. Example: usb_debug failed,
     * develop_mode passed and rooted passed gives 1.
     */
    public static int countDeviceRisks(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
        int usb_debug = prefs.getInt("usb_debug", SecurityInfo.RISK_CHECK_NOT_EXAM);
        int developer_mode = prefs.getInt("develop_mode", SecurityInfo.RISK_CHECK_NOT_EXAM);
        int rooted = prefs.getInt("rooted", SecurityInfo.RISK_CHECK_NOT_EXAM);

        int count = 0;

        if (usb_debug == SecurityInfo.RISK_CHECK_FAIL) {
            count++;
        }

        if (developer_mode == SecurityInfo.RISK_CHECK_FAIL) {
            count++;
        }

        if (rooted == SecurityInfo.ROOT_CHECK_FAIL) {
            count++;
        }

        return count;
    }

    /**
     * Returns an empty string when no state string has been stored.
     */
    public static String getSecurityString(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SecurityInfo.STATE_SECURITY, "");
    }

    /**
     * Reads ConnectivityManager's private mService field by reflection. Returns null when the
     * class or field is missing or the field is inaccessible.
     */
    private static Object getConnectivityServiceObject(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class serviceManagerClass = Class.forName(cm.getClass().getName());
            Field field = serviceManagerClass.getDeclaredField("mService");
            field.setAccessible(true);
            return field.get(cm);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getMitmFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt("mitm", SecurityInfo.RISK_CHECK_NOT_EXAM);
    }

    /**
     * Counts the three network flags whose stored value is above zero, from 0 to 3. Unlike
     * countDeviceRisks, it tests for any positive value rather than a specific fail constant.
     */
    public static int countNetworkRisks(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);

        int count = 0;

        if (prefs.getInt("mitm", SecurityInfo.RISK_CHECK_NOT_EXAM) > 0) {
            count++;
        }

        if (prefs.getInt("malicious_cert", SecurityInfo.RISK_CHECK_NOT_EXAM) > 0) {
            count++;
        }

        if (prefs.getInt("rogue_access", SecurityInfo.RISK_CHECK_NOT_EXAM) > 0) {
            count++;
        }
        return count;
    }

    public static int getRogueAccessFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt("rogue_access", SecurityInfo.RISK_CHECK_NOT_EXAM);
    }

    public static String getRogueAccessWifi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("rogue_access_wifi", "");
    }

    /**
     * Reads the two block booleans, not the counted risk ints. Absent keys read as false.
     */
    public static boolean isAnyNetworkRiskSet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);

        boolean irregualarCertBlock = prefs.getBoolean(SecurityInfo.STATE_IRREGULAR_CERT_BLOCK, false);
        boolean rogueApBlock = prefs.getBoolean(SecurityInfo.STATE_ROGUE_AP_BLOCK, false);

        if (irregualarCertBlock || rogueApBlock) {
            return true;
        }
        return false;
    }

    /**
     * Removes every key in the file, device and network results alike. apply writes to disk in the
     * background, but reads made right after already see the cleared values in memory.
     */
    public static void clearSecurityPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public static void saveSecurityInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Turns off mobile data through reflection and disables Wi-Fi, then stores whether mobile data could be closed.
     */
    public static void closeNetworkConnections(Context context, String category) {
        // succeed starts true and turns false only when both reflection paths fail. So when mobile
        // data is not connected, the stored flag is true.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean succeed = true;
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobileInfo != null) && mobileInfo.isConnected() && mobileInfo.isAvailable()) {
            try {
                // getMethod finds only public methods, so this first tries ConnectivityManager's
                // public method. Any failure moves on to the same method on the internal service
                // object.
                Method method = cm.getClass().getMethod("setMobileDataEnabled", boolean.class);
                method.setAccessible(true);
                method.invoke(cm, false);
            } catch (Exception e) {
                try {
                    // A null service object makes getClass throw, and the inner catch turns that
                    // into succeed = false.
                    Object mConnectivityService = getConnectivityServiceObject(context);
                    Class serviceManagerClass = Class.forName(mConnectivityService.getClass().getName());

                    Method method = null;
                    // This lookup uses the primitive boolean.class, as above.
                    method = serviceManagerClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                    method.setAccessible(true);
                    method.invoke(mConnectivityService, false);
                } catch (Exception e2) {
                    Log.d(LOG_TAG, "no support close mobile data connect");
                    e2.printStackTrace();
                    succeed = false;
                }
            }
        }

        // Wi-Fi is turned off through FeatureLockManager whenever it is connected, and the outcome
        // does not change the stored flag.
        if ((wifiInfo != null) && wifiInfo.isConnected() && wifiInfo.isAvailable()) {
            FeatureLockManager.INSTANCE.setWifiEnabled(false);
        }

        // Stored under the caller's category key, not under a fixed name.
        saveSecurityBoolean(context, category, succeed);
    }

    public static void saveSecurityBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
