package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.util.SSLUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client that the network jobs share. Its https scheme follows the certificate settings
 * of SSLUtil, so it is rebuilt (reinitialize) whenever those change.
 */
public class HttpJobExcuter {
    public static final String TAG = ServiceConstants.logTag(HttpJobExcuter.class);

    private static final int TIMEOUT_MS = 30000;

    public static volatile HttpClient httpClient = null;
    private static Context appContext = null;

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        if (httpClient == null) {
            initHttpClient(appContext);
        }
    }

    public static synchronized void reinitialize(Context context) {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
        initHttpClient(context);
    }

    public static synchronized void initHttpClient(Context context) {
        appContext = context.getApplicationContext();
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            SSLSocketFactory sslFactory = SSLUtil.createSslSocketFactory(appContext);
            sslFactory.setHostnameVerifier(SSLUtil.getHostnameVerifier(appContext));
            registry.register(new Scheme("https", sslFactory, 443));
        } catch (Exception e) {
            Log.e(TAG, "cannot create the https socket factory", e);
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        }
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        httpClient = new DefaultHttpClient(manager, params);
    }

    /**
     * Sends the request and returns the response body.
     *
     * @throws IOException on a network failure or a status other than 2xx
     */
    public static String execute(HttpUriRequest request, String jobId) throws IOException {
        HttpClient client = httpClient;
        if (client == null) {
            if (appContext == null) {
                throw new IOException("HTTP client is not initialized");
            }
            initHttpClient(appContext);
            client = httpClient;
        }
        if ("https".equalsIgnoreCase(request.getURI().getScheme()) && appContext != null) {
            SSLUtil.throwIfHostnameVerifyFailed(appContext);
        }
        Log.d(TAG, "job " + jobId + " " + request.getMethod() + " " + request.getURI());
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP status " + status + " for job " + jobId);
        }
        return body;
    }
}
