/*
 * Third stage of the pin-check chain. A response posts "wifi_safe". A failure starts the fourth
 * attempt with another keystore and the other URL string resource, handled by OldPinCallback.
 */
package com.pelsavio.tmmssuite.wifisecurity.pincert;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.LogUtil;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class RetryPinCallback implements Callback
{
    /**
     * outer.outer is the PinCheckCallback that supplies the context.
     */
    final SecondaryPinCallback outer;

    RetryPinCallback(SecondaryPinCallback outer)
    {
        this.outer = outer;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e)
    {
        LogUtil.debug("CertificatePin", "onFailure:" + e.toString());
        CertificatePin.requestPinned(outer.outer.context, R.raw.wifichecker_pin,
                CertificatePin.keystorePassword,
                outer.outer.context.getResources().getString(R.string.wifichecker_mars_pin_cert_url),
                new OldPinCallback(this));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response)
    {
        LogUtil.debug("CertificatePin", "onResponse:" + response);
        EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        response.close();
    }
}
