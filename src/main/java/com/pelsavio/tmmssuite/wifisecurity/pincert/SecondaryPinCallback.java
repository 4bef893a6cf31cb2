/*
 * Second stage of the pin-check chain, carrying the first attempt's error text onward. A response
 * posts "wifi_safe". A failure starts the third attempt with another keystore and the same URL
 * resource, handled by RetryPinCallback.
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

class SecondaryPinCallback implements Callback
{
    final PinCheckCallback outer;
    /**
     * Exception text from the first attempt. OldPinErrorCallback reads it at the end of the chain.
     */
    final String firstError;

    SecondaryPinCallback(PinCheckCallback outer, String error)
    {
        this.outer = outer;
        this.firstError = error;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e)
    {
        LogUtil.debug("CertificatePin", "onFailure:" + e.toString());
        CertificatePin.requestPinned(outer.context, R.raw.wifichecker_root,
                CertificatePin.keystorePassword,
                outer.context.getResources().getString(R.string.wifichecker_mars_pin_cert_url2),
                new RetryPinCallback(this));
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
