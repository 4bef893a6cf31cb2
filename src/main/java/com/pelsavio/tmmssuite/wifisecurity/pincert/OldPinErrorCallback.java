/*
 * Final stage of the pin-check chain. A response posts "wifi_safe". A failure posts the chain
 * summary recorded by CustomTrustManager as the event value, so listeners get a description of the
 * rejected chain. The first attempt's error text, reached through the outer links, decides whether
 * the failure is also counted and logged.
 */
package com.pelsavio.tmmssuite.wifisecurity.pincert;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.LogUtil;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;
import com.pelsavio.tmmssuite.wifisecurity.utils.NetworkUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class OldPinErrorCallback implements Callback
{
    final OldPinCallback outer;

    OldPinErrorCallback(OldPinCallback outer)
    {
        this.outer = outer;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e)
    {
        // outer.outer.outer is the SecondaryPinCallback; its firstError is the first attempt's
        // exception text. The branch runs only when that text contains CertPathValidatorException
        // after its first character.
        if (outer.outer.outer.firstError.indexOf("CertPathValidatorException") > 0)
        {
            // Four outer steps reach the PinCheckCallback, whose failureCount is shared by the
            // whole chain of one check.
            ++outer.outer.outer.outer.failureCount;
            LogUtil.info("CertificatePin", "CertPathValidatorException error,wifiName:" + NetworkUtils.getConnectedWifiName(outer.outer.outer.outer.context) + ";encrypt type:" + NetworkUtils.getConnectedWifiCapabilities(outer.outer.outer.outer.context) + ";certificate issuer:" + CustomTrustManager.lastChainInfo);
        }
        // lastChainInfo is static and may be empty or left over from an earlier failure when no
        // chain analysis ran for this request.
        EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", CustomTrustManager.lastChainInfo));
        EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", CustomTrustManager.lastChainInfo));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException
    {
        LogUtil.debug("CertificatePin", "onResponse:" + response);
        EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        response.close();
    }
}
