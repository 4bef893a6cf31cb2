package com.pelsavio.tmmssuite.wifisecurity.pincert;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.LogUtil;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;
import com.pelsavio.tmmssuite.wifisecurity.utils.NetworkUtils;

import i.b0;
import i.e_2;
import i.f_2;

import java.io.IOException;

class OldPinErrorCallback implements f_2
{
    final OldPinCallback outer;

    OldPinErrorCallback(OldPinCallback outer)
    {
        this.outer = outer;
    }

    @Override
    public void a(@NonNull e_2 call, @NonNull IOException e)
    {
        if (outer.outer.outer.firstError.indexOf("CertPathValidatorException") > 0)
        {
            ++outer.outer.outer.outer.failureCount;
            LogUtil.info("CertificatePin", "CertPathValidatorException error,wifiName:" + NetworkUtils.getConnectedWifiName(outer.outer.outer.outer.context) + ";encrypt type:" + NetworkUtils.getConnectedWifiCapabilities(outer.outer.outer.outer.context) + ";certificate issuer:" + CustomTrustManager.lastChainInfo);
        }
        EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", CustomTrustManager.lastChainInfo));
        EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", CustomTrustManager.lastChainInfo));
    }

    @Override
    public void a(@NonNull e_2 call, @NonNull b0 response) throws IOException
    {
        LogUtil.debug("CertificatePin", "onResponse:" + response);
        EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        response.close();
    }
}
