/*
 * Fourth stage of the pin-check chain. A response posts "wifi_safe" to both buses. A failure
 * starts the fifth and last attempt, using another keystore resource and the other URL string
 * resource, and passes it OldPinErrorCallback. The outer links lead back through RetryPinCallback
 * and SecondaryPinCallback to PinCheckCallback, which supplies the context.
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

class OldPinCallback implements Callback
{
    /**
     * outer.outer.outer is the PinCheckCallback that owns the context and failureCount.
     */
    final RetryPinCallback outer;

    OldPinCallback(RetryPinCallback outer)
    {
        this.outer = outer;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e)
    {
        CertificatePin.requestPinned(outer.outer.outer.context, R.raw.wifichecker_oldpin,
                CertificatePin.keystorePassword,
                outer.outer.outer.context.getResources().getString(R.string.wifichecker_mars_pin_cert_url),
                new OldPinErrorCallback(this));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException
    {
        LogUtil.debug("CertificatePin", "onResponse:" + response);
        EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        // The body is never read; closing the response releases the connection.
        response.close();
    }
}
