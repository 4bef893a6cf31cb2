package com.pelsavio.tmmssuite.wifisecurity.pincert;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

/**
 * Builds an OkHttp client that trusts only the certificates of one raw keystore, checked through
 * CustomTrustManager so that an untrusted chain is recorded.
 */
class PinnedClientBuilder {
    private int timeoutMs = 10000;
    private KeyStore keyStore;

    void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    void setKeyStore(Resources resources, int rawId, char[] password)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = resources.openRawResource(rawId);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        keyStore = store;
    }

    OkHttpClient build() throws GeneralSecurityException {
        CustomTrustManager trustManager = new CustomTrustManager(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] {trustManager}, null);
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
