/*
 * Stores the VPN state carried by "vpn.connectivity" broadcasts in DeviceInfoHelper, using the
 * extra's toString; if the extra is missing, the resulting NullPointerException is caught and
 * "UNKNOW" is stored instead.
 */
package com.pelsavio.tmmssuite.enterprise.systeminfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;

public class VpnConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("vpn.connectivity".equals(intent.getAction())) {
            String state = "UNKNOW";
            try {
                state = intent.getSerializableExtra("connection_state").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DeviceInfoHelper.setVpnState(state);
        }
    }
}
