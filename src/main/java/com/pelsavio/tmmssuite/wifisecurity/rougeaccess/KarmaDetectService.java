package com.pelsavio.tmmssuite.wifisecurity.rougeaccess;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;
import com.pelsavio.tmmssuite.wifisecurity.utils.AppExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks for a rogue access point (karma attack) behind the connected Wi-Fi: the connected access
 * point answering under several network names, or the connected network name offered by another
 * access point with other security. Posts the "karma_detect" step and stops.
 */
public class KarmaDetectService extends Service {
    private static final String TAG = "KarmaDetectService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        AppExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                try {
                    found = isRogueAccessPoint(KarmaDetectService.this);
                } catch (Exception e) {
                    AppLogger.error(TAG, "karma detect failed", e);
                }
                AppLogger.info(TAG, "karma detect result: " + found);
                WifiCheckEvent event = new WifiCheckEvent("karma_detect", found ? "wifi_unsafe" : "wifi_safe");
                EventBus2.getInstance().post(event);
                EventDispatcher.getInstance().post(event);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    static boolean isRogueAccessPoint(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
        if (info == null || results == null || TextUtils.isEmpty(info.getBSSID())) {
            return false;
        }
        String bssid = info.getBSSID();
        String ssid = info.getSSID() == null ? "" : info.getSSID().replace("\"", "");

        Set<String> namesOfConnectedAp = new HashSet<String>();
        String connectedCapabilities = null;
        for (ScanResult result : results) {
            if (bssid.equalsIgnoreCase(result.BSSID)) {
                if (!TextUtils.isEmpty(result.SSID)) {
                    namesOfConnectedAp.add(result.SSID);
                }
                connectedCapabilities = result.capabilities;
            }
        }
        if (namesOfConnectedAp.size() > 1) {
            return true;
        }
        if (connectedCapabilities == null || TextUtils.isEmpty(ssid)) {
            return false;
        }
        for (ScanResult result : results) {
            if (ssid.equals(result.SSID) && !bssid.equalsIgnoreCase(result.BSSID)
                    && isOpen(result.capabilities) != isOpen(connectedCapabilities)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpen(String capabilities) {
        return capabilities == null || !(capabilities.contains("WEP") || capabilities.contains("WPA")
                || capabilities.contains("RSN") || capabilities.contains("EAP") || capabilities.contains("SAE"));
    }
}
