/*
 * Fetches the server's root certificate on its own thread and stores it as ca/root.cer under the
 * app's files folder. downloadRootCert picks the transport. With a raw URL, the prefix decides
 * between HTTPS and HTTP; otherwise HTTPS is tried first and HTTP only if it fails. Only after a
 * successful download does run mark the certificate as installed in the "ca" preferences and
 * reinitialize HttpJobExcuter. The listener then gets 0, or 1 on failure.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.service.HttpJobExcuter;
import com.pelsavio.tmmssuite.util.SSLUtil;
import com.pelsavio.tmmssuite.util.SharedPrefsHelper;
import com.pelsavio.tmmssuite.util.TrustAllCertsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * this thread will run a process as follows: 1.download the root certificate from the
 * server into the local "ca" folder 2.mark the root certificate as installed 3.reinitialize
 * HttpJobExcuter 4.report the result to the listener (0 success, 1 failure)
 */
public class InstallRootCertThread extends Thread {

    Context context;
    String host;
    InstallResultListener listener;

    /**
     * When true, host already holds the scheme, and downloadRootCert appends the path to it as
     * given.
     */
    boolean useRawUrl = false;

    private static final String TAG = InstallRootCertThread.class.getSimpleName();

    public InstallRootCertThread(Context context, String host,
            InstallResultListener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    public InstallRootCertThread(Context context, String host,
            InstallResultListener listener, boolean useRawUrl) {
        this.context = context;
        this.host = host;
        this.listener = listener;
        this.useRawUrl = useRawUrl;
    }

    @Override
    public void run() {
        SSLUtil.initialize(context);
        Log.d(TAG, "begin to download root certificate from server.");
        boolean isSuccess = false;
        isSuccess = downloadRootCert(useRawUrl);
        if (isSuccess) {
            SharedPrefsHelper.putPreference(context,
                    "SHARED_PREF_KEY_IS_ROOT_CERT_INSTALLED", true,
                    "ca");
            HttpJobExcuter.reinitialize(this.context);
            if (listener != null) {
                listener.onResult(0);
            }
        } else {
            if (listener != null) {
                listener.onResult(1);
            }
        }
    }

    private boolean downloadRootCert(final boolean isUseRawUrl) {
        boolean downloadSuccess = true;
        if (isUseRawUrl) {
            String url = new StringBuilder(host).append("/api/v1/device/ca").toString();
            if (url.startsWith("https://")) {
                downloadSuccess = downloadCertOverHttps(url);
            } else {
                downloadSuccess = downloadCertOverHttp(url);
            }

        } else {
            String httpsDownloadUrl = "https://" + host + "/api/v1/device/ca";
            String httpDownloadUrl = "http://" + host + "/api/v1/device/ca";

            // HTTP is tried only if HTTPS returned false, whether that came from an exception or
            // from a non-200 status.
            if (!downloadCertOverHttps(httpsDownloadUrl)) {
                if (!downloadCertOverHttp(httpDownloadUrl)) {
                    downloadSuccess = false;
                }
            }
        }
        return downloadSuccess;
    }

    /**
     * Returns true only for a 200 reply whose body was copied in full; any other status falls
     * through to false.
     */
    private boolean downloadCertOverHttp(String url) {
        try {
            URL urlDownload = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlDownload
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String shareFile = context.getFilesDir().getAbsolutePath();
                String rootDir = shareFile + "/" + "ca";
                File rootCert = new File(rootDir);
                // mkdirs returns false when the folder already exists and its result is ignored.
                // If the folder is still absent, the FileOutputStream below throws an IOException,
                // which yields false.
                rootCert.mkdirs();
                rootCert = new File(rootDir + File.separator + "root.cer");
                // Opening the stream truncates any existing root.cer before the body is read. A
                // failed copy therefore leaves no certificate file at all, not the earlier one.
                FileOutputStream f = new FileOutputStream(rootCert);
                boolean written = false;
                try {
                    InputStream is = conn.getInputStream();
                    try {
                        int size = 0;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream, which ends the loop; chunks of up to
                        // 1024 bytes are written as they arrive.
                        while ((size = is.read(buffer)) > 0) {
                            f.write(buffer, 0, size);
                        }
                        written = true;
                    } finally {
                        is.close();
                    }
                } finally {
                    f.close();
                    // A failed copy deletes the partial file, and the exception still propagates
                    // to the IOException catch, giving false.
                    if (!written) {
                        rootCert.delete();
                    }
                }

                Log.d(TAG, "download root certificate by http success\uff0curl is " + url);
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same flow as the HTTP download, but over TLS that accepts any certificate and any host name.
     * The connection is also disconnected once the body is copied or the copy fails.
     */
    private boolean downloadCertOverHttps(String url) {

        try {

            URL urlDownload = new URL(url);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {
                    new TrustAllCertsManager()
            },
                    new SecureRandom());
            HttpsURLConnection conn = (HttpsURLConnection) urlDownload
                    .openConnection();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String shareFile = context.getFilesDir().getAbsolutePath();
                String rootDir = shareFile + "/" + "ca";
                File rootCert = new File(rootDir);
                rootCert.mkdirs();
                rootCert = new File(rootDir + File.separator + "root.cer");
                FileOutputStream f = new FileOutputStream(rootCert);
                boolean written = false;
                try {
                    InputStream is = conn.getInputStream();
                    try {
                        int size = 0;
                        byte[] buffer = new byte[1024];
                        while ((size = is.read(buffer)) > 0) {
                            f.write(buffer, 0, size);
                        }
                        written = true;
                    } finally {
                        is.close();
                    }
                } finally {
                    f.close();
                    conn.disconnect();
                    if (!written) {
                        rootCert.delete();
                    }
                }
                Log.d(TAG, "download root certificate by https success\uff0curl is " + url);
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * onResult runs on this worker thread, so a listener cannot assume it runs on the thread that
     * started the download.
     */
    public interface InstallResultListener {
        void onResult(int result);
    }
}
