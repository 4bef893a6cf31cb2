/*
 * Gathers a snapshot of device state through FileUtil as key=value lines ending in CRLF: first
 * every string resource, then network, Bluetooth, screen and GPS state. execute builds a FileUtil
 * from the task's Context, resets it, and runs the two collectors in that order; only the second
 * one's result is logged. Each collector accumulates its lines in a local list and hands the whole
 * list to FileUtil in a single save call, so nothing is written until that collector finishes.
 */
package com.pelsavio.tmmssuite.supporttool.data.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.supporttool.data.base.DataTask;
import com.pelsavio.tmmssuite.supporttool.util.FileUtil;
import com.pelsavio.tmmssuite.supporttool.util.LogTagHelper;
import com.pelsavio.tmmssuite.supporttool.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * \addtogroup SupportTool
 * @{
 */

/**
 * \brief The data generator implemented all data extract tasks
 *
 * We implemented all collection tasks in this extractor even for there is only
 * one
 */
public class DataSourceImpl extends DataTask {
    private final String TAG = LogTagHelper.getTag(DataSourceImpl.class);

    private FileUtil fileUtil;

    @Override
    protected void execute() {
        Context context = getContext();
        // Needs setContext before run; a new FileUtil is built on every run and reset before
        // either collector saves.
        fileUtil = new FileUtil(context);

        if (fileUtil != null) {
            fileUtil.reset();
            // An uncaught Resources.NotFoundException from the string collector would end execute
            // before the network collection runs.
            collectFeatureStrings();
            boolean result = collectConnectivityStatus();
            Log.d(TAG, "DataSourceImpl execute result is:" + result);
        }
    }

    /**
     * Collect network setting from device
     *
     * @return Weather the network message was collected
     */
    private boolean collectConnectivityStatus() {
        boolean result = false;
        List<String> dataSets = new ArrayList<String>();
        Context context = getContext();

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network counts only when one exists and is both available and connected; the WiFi
            // line is written only in that case, so an offline device gets
            // NetworkisConnected=false and no WiFi line.
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                dataSets.add("NetworkisConnected=" + "true" + "\r\n");
                if (ConnectivityManager.TYPE_WIFI == activeNetwork.getType() && activeNetwork.isConnected()) {
                    dataSets.add("WiFi=" + "true" + "\r\n");
                } else {
                    dataSets.add("WiFi=" + "false" + "\r\n");
                }
            } else {
                dataSets.add("NetworkisConnected=" + "false" + "\r\n");
            }

            // getMobileDataEnabled is reached by reflection; if it is missing or throws, the catch
            // below skips the Bluetooth, screen and GPS lines, but lines added so far are still
            // saved.
            Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");
            Boolean getMobileDataEnabled = (Boolean) method.invoke(cm);
            dataSets.add("MobileData=" + getMobileDataEnabled + "\r\n");

            BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (localBluetoothAdapter != null) {
                // STATE_ON gives true and STATE_OFF gives false; transitional states such as
                // turning on give UNKNOW.
                if (localBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    dataSets.add("Bluetooth=" + "true" + "\r\n");
                 }else if(localBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    dataSets.add("Bluetooth=" + "false" + "\r\n");
                }else {
                    dataSets.add("Bluetooth=" + "UNKNOW" + "\r\n");
                }
            } else {
                dataSets.add("Bluetooth=" + "false" + "\r\n");
                Log.d(TAG,"localBluetoothAdapter is null");

            }

            ContentResolver cr = context.getContentResolver();
            // Without a default value, getInt throws SettingNotFoundException when the key is
            // missing, which also drops every later line.
            int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            dataSets.add("ScreenBrightness=" + brightness + "\r\n");
            int offTime = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
            dataSets.add("ScreenOffTimeout=" + offTime + "\r\n");

            LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                dataSets.add("GPS=" + "true" + "\r\n");
            else
                dataSets.add("GPS=" + "false" + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is empty only if an exception came before the first line was added; then
        // nothing is saved and false is returned.
        if (dataSets.size() > 0 && fileUtil.saveNetworkInfo(dataSets))
            result = true;

        return result;
    }

    /**
     * Collect feature strings from device
     *
     * @return Weather the feature strings was collected
     */
    private boolean collectFeatureStrings() {
        boolean result = false;
        // Reads every public static field of R.string as a string resource id and
        // records name=value.
        Field[] varFields = R.string.class.getFields();
        List<String> dataSets = new ArrayList<String>();
        Context context = getContext();

        for (Field var : varFields) {
            try {
                // getInt(null) reads the static resource id; a field that can't be read as an int
                // throws IllegalArgumentException, and only that entry is skipped.
                String value = var.getName() + "=" + context.getString(var.getInt(null));
                dataSets.add(value + "\r\n");
            } catch (IllegalArgumentException iarg) {
                iarg.printStackTrace();
            } catch (IllegalAccessException iacc) {
                iacc.printStackTrace();
            }
        }

        // If saveAllStringValue throws, the failure is logged and result stays false.
        if (dataSets.size() > 0) {
            try {
                result = fileUtil.saveAllStringValue(dataSets);
            } catch (Exception e) {
                Logger.log(TAG, "feature saveAllStringValue is failed");
            }
        }

        return result;
    }
}
//@}
