/*
 * Runs a certificate-pinning probe. It builds an OkHttp client whose trust comes from a bundled
 * keystore resource and enqueues a request to a URL read from string resources.
 * checkCertificatePin starts the first attempt with PinCheckCallback. Each failed attempt starts
 * the next one in order: SecondaryPinCallback, RetryPinCallback, OldPinCallback, then
 * OldPinErrorCallback, each with a different keystore. Every outcome is posted as a WifiCheckEvent
 * keyed "cert_detect" to both EventBus2 and EventDispatcher.
 */
package com.pelsavio.tmmssuite.wifisecurity.pincert;

import android.content.Context;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CertificatePin
{
    private static final String TAG = "CertificatePin";
    /**
     * Package-private so that every callback stage reuses the same password for its keystore
     * resource.
     */
    static final char[] keystorePassword = "KEYSTORE_PASSWORD".toCharArray();

    public static void checkCertificatePin(Context context)
    {
        requestPinned(context, R.raw.wifichecker_pin2025,
                keystorePassword,
                context.getResources().getString(R.string.wifichecker_mars_pin_cert_url2),
                new PinCheckCallback(context));
    }

    /**
     * The request is asynchronous: the callback later gets onFailure or onResponse. When client
     * setup throws, the callback is never called and the catch below posts the result instead.
     */
    public static void requestPinned(Context context, int pinId, char []password, String url, Callback callback)
    {
        try
        {
            PinnedClientBuilder builder = new PinnedClientBuilder();
            builder.setTimeout(10000);
            builder.setKeyStore(context.getResources(), pinId, password);
            OkHttpClient client = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            try
            {
                // A malformed URL is only printed here. build() below then throws because no URL
                // was set, and that lands in the outer catch.
                requestBuilder.url(url);
            }
            catch (Throwable tr)
            {
                tr.printStackTrace();
            }

            Request request = requestBuilder.build();
            client.newCall(request).enqueue(callback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // on any error, report the Wi-Fi as safe
            EventBus2.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
            EventDispatcher.getInstance().post(new WifiCheckEvent("cert_detect", "wifi_safe"));
        }
    }

}
