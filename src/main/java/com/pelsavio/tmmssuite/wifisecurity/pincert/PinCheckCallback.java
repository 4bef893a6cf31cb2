/*
 * First stage of the pin-check chain, and the holder of the context and failure counter for the
 * whole chain. A response posts "wifi_safe" to both buses. A failure saves the exception text and
 * starts the second attempt with another keystore and the same URL resource, handled by
 * SecondaryPinCallback.
 */
package com.pelsavio.tmmssuite.wifisecurity.pincert;

import android.content.Context;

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

class PinCheckCallback implements Callback
{
    final Context context;
    /**
     * Only OldPinErrorCallback increments this. Each checkCertificatePin call creates a new
     * instance, so the count covers one check.
     */
    int failureCount;

    PinCheckCallback(Context context)
    {
        this.context = context;
        this.failureCount = 0;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e)
    {
        LogUtil.debug("CertificatePin", "onFailure:" + e.toString());
        // Kept so the last stage can test whether the first failure was a
        // CertPathValidatorException.
        String err = e.toString();
        CertificatePin.requestPinned(this.context, R.raw.wifichecker_second, CertificatePin.keystorePassword, this.context.getResources().getString(R.string.wifichecker_mars_pin_cert_url2), new SecondaryPinCallback(this, err));  //retest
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
