package com.pelsavio.tmmssuite.wifisecurity.pincert;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.LogUtil;
import com.pelsavio.tmmssuite.wifisecurity.PinConstants;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckerStrings;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;

import i.b0;
import i.e_2;
import i.f_2;

import java.io.IOException;

class PinCheckCallback implements f_2
{
    final Context context;
    int failureCount;

    PinCheckCallback(Context context)
    {
        this.context = context;
        this.failureCount = 0;
    }

    @Override
    public void a(@NonNull e_2 call, @NonNull IOException e)
    {
        LogUtil.debug("CertificatePin", "onFailure:" + e.toString());
        String err = e.toString();
        CertificatePin.requestPinned(this.context, PinConstants.second, CertificatePin.keystorePassword, this.context.getResources().getString(WifiCheckerStrings.wifichecker_mars_pin_cert_url2), new SecondaryPinCallback(this, err));  //retest
    }

    @Override
    public void a(@NonNull e_2 call, @NonNull b0 response)
    {
        LogUtil.debug("CertificatePin", "onResponse:" + response);
        EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        response.close();
    }
}
