package com.pelsavio.tmmssuite;

import android.util.Log;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.coroutines.CoroutinesScopeSupportApplication;
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting;
import com.pelsavio.tmmssuite.common.utils.Foreground;
import com.pelsavio.tmmssuite.deviceadmin.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.enterprise.antitheft.AntiTheftLogicRelayLayer;
import com.pelsavio.tmmssuite.enterprise.antitheft.AntiTheftUIEventLayer;
import com.tencent.mmkv.MMKV;

/**
 * Base Application of every process of the app. onCreate does the per-process setup that the rest
 * of the code reads without a context of its own: the context holders (AppContextHolder, and
 * AppConfig, which AppContextProvider reads), the Foreground tracker, DeviceAdmin's receiver, and the listeners that turn
 * the anti-theft events into screens and device actions. Subclasses add their own work
 * after calling super.onCreate().
 */
public class TmmsSuiteApplication extends CoroutinesScopeSupportApplication {
    private static final String LOG_TAG = "tmmssuite.TmmsSuiteApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate");

        AppContextHolder.init(this);
        // Secondary processes get a context here too; the main process keeps the same one, since
        // the subclass initializes AppConfig only when it has no context yet.
        if (AppConfig.getContext() == null) {
            AppConfig.init(getApplicationContext());
        }
        SharedFileControl.init(getApplicationContext());
        Foreground.init(this);
        // The admin receiver that ForResultActivity asks to enable, which DeviceAdmin's checks use.
        DeviceAdmin.ensureAdminComponent(this, TMMSDeviceAdminReceiver.class);
        // The anti-theft flags (lock, SIM lock, password policy level) are kept across starts.
        AntiTheftSetting.setStorage(MMKV.mmkvWithID("AntiTheftSetting"));

        // Events are posted in the process that raises them, so each process listens for its own.
        AntiTheftUIEventLayer.INSTANCE.initListeners();
        AntiTheftLogicRelayLayer.INSTANCE.initListeners();
    }
}
