/*
 * Collects device facts for reporting: hardware, storage, battery, connectivity, tethering,
 * location, VPN and developer settings. It reads them from Android system services, the Settings
 * provider, Linux /proc and /sys files, and hidden platform methods reached by reflection. All
 * methods are static, and most take a Context only to reach a system service or the content
 * resolver. The only shared state is the static VPN state string, which other code sets through
 * setVpnState; while it is null, a tun interface scan answers instead. Failures in file reads and
 * reflective calls are caught, printed and turned into a default such as "", "N/A", 0, -1 or
 * false.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.Settings;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.security.SecurityInfo;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class DeviceInfoHelper {
    private static final String LOG_TAG = LogTagUtil.getLogTag(DeviceInfoHelper.class);
    
    /**
     * Shared by all callers for the life of the process; null means no state has been set, and
     * setVpnState(null) brings back the tun interface fallback.
     */
    private static String vpnState = null;
    
    public static String getVpnState(){ 
        // The state that the VPN client last broadcast (VpnConnectivityReceiver); without one, the
        // tun interfaces tell.
        return vpnState != null ? vpnState : detectTunInterface();
    }
    
    public static void setVpnState(String state) {
        vpnState = state;
    }
    
    public static int getBatteryLevel(Context context) {
        // A null receiver registers nothing and returns the sticky ACTION_BATTERY_CHANGED intent,
        // so this reads the last battery broadcast without waiting for a new one.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            // EXTRA_LEVEL is the raw level, measured against the battery's scale; a missing extra
            // or a missing sticky intent both give 0.
            return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return 0;
    }

    public static String getCpuInfoField() {
        String cpuInfoFieldString = "";
        BufferedReader bufferedReader = null;
        String cpuInfoLine = "";
        String[] cpuInfoArray = new String[0];

        try {
            // read the cpu info file:
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader, 8192);
            // Only the first line of /proc/cpuinfo is read, so the result is whatever field the
            // kernel prints first.
            cpuInfoLine = bufferedReader.readLine();
            if (cpuInfoLine != null) {
                // Splits once, at the first colon followed by whitespace: "Processor\t: ARMv7 rev
                // 3" gives ["Processor\t", "ARMv7 rev 3"]. A line with no such colon gives one
                // element, and the method then returns "".
                cpuInfoArray = cpuInfoLine.split(":\\s+", 2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (cpuInfoArray.length > 1) {
            cpuInfoFieldString = cpuInfoArray[1];
        }

        return cpuInfoFieldString;
    }
    
    public static int getCpuCoreCount() {
        int cores = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] cpuFiles = dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    // Matches only "cpu" plus a single digit, so cpufreq, cpuidle and cpu10 or
                    // higher are not counted; a directory holding cpu0 to cpu3 and cpufreq yields
                    // 4.
                    if (Pattern.matches("cpu[0-9]", file.getName())) {
                        return true;
                    }
                    return false;
                }
            });
            // listFiles returns null when the directory can't be listed, which leaves the default
            // of one core.
            if (cpuFiles != null) {
                cores = cpuFiles.length;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return cores;
    }

    public static String getCpuMaxFreq() {
        Process process = null;
        InputStream inputStream = null;
        StringBuilder sb = new StringBuilder();
        String cpuMaxFreq = "N/A";
        try {
            // Runs cat as a separate process and reads its standard output, which is cpu0's
            // maximum frequency only.
            ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            process = processBuilder.start();
            inputStream = process.getInputStream();
            byte[] buffer = new byte[24];
            while (inputStream.read(buffer) != -1) {
                sb.append(new String(buffer));
            }
            cpuMaxFreq = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // trim strips the trailing newline of the sysfs value; if the process can't be started or
        // read, "N/A" is returned.
        return cpuMaxFreq.trim();
    }

    public static String detectTunInterface() {
        String vpn = "false";
        try {
            final File dir = new File("/sys/class/net");
            // Returns "true" when any interface named "tun" plus one digit exists under
            // /sys/class/net; otherwise, or if the directory can't be listed, it returns "false".
            // getVpnState passes either string on as the VPN state.
            File[] tunFiles = dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if (Pattern.matches("tun[0-9]", file.getName())) {
                        return true;
                    }
                    return false;
                }
            });
            if (tunFiles != null && tunFiles.length > 0) {
                vpn = "true";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vpn;
    }
    
    public static String getMemTotal() {
        BufferedReader bufferedReader = null;
        String memTotalLine = "";
        String[] memTotalArray = new String[0];
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            bufferedReader = new BufferedReader(fileReader, 8192);
            memTotalLine = bufferedReader.readLine();
            if (memTotalLine != null) {
                // As in getCpuInfoField, only the first line is used; for "MemTotal:   2048000 kB"
                // the result is "2048000 kB", with the unit kept.
                memTotalArray = memTotalLine.split(":\\s+", 2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return memTotalArray.length > 1 ? memTotalArray[1] : "";
    }

    public static long getInternalStorageTotal() {
        File data = Environment.getDataDirectory();
        StatFs stat = new StatFs(data.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Both factors are already long before the multiply, so 4096-byte blocks times 1,000,000
        // blocks gives 4,096,000,000 bytes without wrapping past the int range.
        return blockSize * totalBlocks;
    }

    public static long getExternalStorageTotal() {
        String externalStorageState = Environment.getExternalStorageState();
        // Only a volume in the MEDIA_MOUNTED state is measured; read-only, unmounted or removed
        // media report 0.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return blockSize * totalBlocks;
        }

        return 0;
    }

    public static String getRingerModeName(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String currentRingMode = "";
        // Maps the system ringer mode to a label from the app's resources; an unrecognized mode
        // returns "".
        switch (am.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
            currentRingMode = context.getString(R.string.ringer_mode_silent);
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
            currentRingMode = context.getString(R.string.ringer_mode_vibrate);
            break;
        case AudioManager.RINGER_MODE_NORMAL:
            currentRingMode = context.getString(R.string.ringer_mode_normal);
            break;
        default:
            break;
        }
        return currentRingMode;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Uses isAvailable rather than isConnected, so this reports whether a mobile network could
        // be used even while Wi-Fi carries the traffic.
        return networkInfo != null ? networkInfo.isAvailable() : false;
    }

    public static boolean isMobileDataActive(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the type is -1, which never equals TYPE_MOBILE, so the method
        // returns false.
        int networkType = connManager.getActiveNetworkInfo() != null ? connManager
                .getActiveNetworkInfo().getType() : -1;
        return networkType == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isUsbTethered(Context context) {
        // From API level 16 on, false is returned without any reflective query.
        if (Build.VERSION.SDK_INT >= 16) {
            return false;
        }
        
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            String[] tetheredIfaces = (String[]) invokeMethod(connManager, "getTetheredIfaces", null, (Class[]) null);
            String[] usbRegexs = (String[]) invokeMethod(connManager, "getTetherableUsbRegexs", null, (Class[]) null);
            boolean usbTethered = false;
            // An interface counts as USB-tethered when its name fully matches any of the
            // tetherable USB patterns. If either reflective call returned null, iterating it
            // throws and the catch returns false.
            for (String ifs : tetheredIfaces) {
                for (String regex : usbRegexs) {
                    if (ifs.matches(regex)) {
                        usbTethered = true;
                    }
                }
            }
            return usbTethered;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    public static int setUsbTethering(Context context, boolean enable) {
        Integer result = 0;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Object[] args = { enable };
            // A null from invokeMethod, meaning the hidden method was not found or the call
            // failed, becomes -1; otherwise the platform's own return code is passed through.
            result = (Integer) invokeMethod(connManager, "setUsbTethering", args, boolean.class);
            if (result == null) {
                result = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isWifiApEnabled(Context context) {
        // Starts as true, so any failure, including a null result whose unboxing throws, reports
        // the hotspot as enabled.
        boolean tethered = true;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        try {
            tethered = (Boolean) invokeMethod(wifiManager, "isWifiApEnabled", null, (Class[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tethered;
    }

    public static boolean setWifiApEnabled(Context context, boolean enable) {
        boolean enabled = true;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        try {
            // Client Wi-Fi is turned off before the hotspot is enabled; when disabling, Wi-Fi is
            // left as it is unless the call fails.
            if (enable) {
                wifiManager.setWifiEnabled(false);
            }
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            // Passes a null configuration to the hidden setWifiApEnabled, and its Boolean result
            // becomes the return value.
            enabled = (Boolean) method.invoke(wifiManager, (WifiConfiguration) null, enable);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure while disabling, client Wi-Fi is switched back on and that call's result
            // is returned; on failure while enabling, false is returned.
            if(!enable) {
                enabled = wifiManager.setWifiEnabled(true);
            }else {
                enabled = false;
            }
        }

        return enabled;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) ? true : false;
    }

    public static boolean isBluetoothTetheringOn(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Reached only when the adapter is on; from API level 16 on, false is returned without
            // the reflective lookup.
            if (Build.VERSION.SDK_INT >= 16) {
                return false;
            }
            
            try {
                // Gets the raw "bluetooth" binder from the hidden ServiceManager, wraps it with
                // IBluetooth.Stub.asInterface, and calls isTetheringOn on that proxy; a failure
                // anywhere in the chain falls through to false.
                IBinder b = (IBinder) Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String.class).invoke(null, "bluetooth");
                
                Class<?> bluetoothClass = Class.forName("android.bluetooth.IBluetooth");
                Class<?> bluetoothStubClass = Class.forName("android.bluetooth.IBluetooth$Stub");
                Object mBluetoothService = bluetoothStubClass.getMethod("asInterface", IBinder.class).invoke(null,
                        b);

                return (Boolean) bluetoothClass.getMethod("isTetheringOn").invoke(mBluetoothService, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static void setBluetoothTethering(boolean on) {
        try {
            // Acts only on API levels 14 and 15; on other levels the call does nothing, and
            // failures are printed, not thrown.
            if (Build.VERSION.SDK_INT  >= 14 &&  Build.VERSION.SDK_INT < 16) {
                IBinder b = (IBinder) Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String.class).invoke(null, "bluetooth");
                
                final Class<?> bluetoothClass = Class.forName("android.bluetooth.IBluetooth");
                final Class<?> bluetoothStubClass = Class.forName("android.bluetooth.IBluetooth$Stub");
                final Object mBluetoothService = bluetoothStubClass.getMethod("asInterface", IBinder.class).invoke(null,
                        b);
                
                bluetoothClass.getMethod("setBluetoothTethering", boolean.class).invoke(mBluetoothService, on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager counts as disabled.
        return mLocationManager == null ? false : mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    public static boolean isNetworkLocationEnabled(Context context) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return mLocationManager == null ? false : mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    
    public static boolean isDevelopmentSettingsEnabled(Context context){
        boolean status = false;
        try {
            // API 17 and later keep the flag in Settings.Global and earlier releases in
            // Settings.Secure; only a stored value of 1 means enabled.
            if(Build.VERSION.SDK_INT >= 17) {
                status = Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1 ? true : false;
            }else {
                status = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED) == 1 ? true : false;
            }
        }catch(Settings.SettingNotFoundException e) {
            // When the setting is absent, the result is true only if SecurityInfo.UNKNOWN_STATUS
            // equals 1.
            status = SecurityInfo.UNKNOWN_STATUS == 1 ? true : false;
            e.printStackTrace();
        }
        
        return status;
    }
    
    public static int getAdbStatus(Context context) {
        int status = SecurityInfo.UNKNOWN_STATUS;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                status = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED);
            } else {
                status = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                        android.provider.Settings.Global.ADB_ENABLED);
            }
        } catch (Settings.SettingNotFoundException e) {
            status = SecurityInfo.UNKNOWN_STATUS;
            e.printStackTrace();
        }
        
        // A raw value of 1 maps to STATE_ON and 0 maps to STATE_OFF; any other value is returned
        // as it stands.
        if (status == 1) {
            status = SecurityInfo.STATE_ON;
        } else if (status == 0) {
            status = SecurityInfo.STATE_OFF;
        }
        
        return status;
    }
    
    public static boolean isRoaming(Context context) {
        boolean isRoaming = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; with no active network the device is reported as not
        // roaming.
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            isRoaming = activeNetInfo.isRoaming();
        }

        return isRoaming;
    }
    
    /**
     * Looks up methodName with getDeclaredMethod on the target's runtime class, so only methods
     * that class declares itself are found, not inherited ones. A failed lookup or call is printed
     * and yields null, so callers must treat null as failure. A null parameterTypes array and null
     * args select and call a method with no arguments.
     */
    private static Object invokeMethod(Object target, String methodName, Object[] args, Class<?> ...parameterTypes) {
        Object result = null;
        Method method = null;
        try {
            method = target.getClass().getDeclaredMethod(methodName, parameterTypes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (method != null) {
            try {
                result = method.invoke(target, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }

}
