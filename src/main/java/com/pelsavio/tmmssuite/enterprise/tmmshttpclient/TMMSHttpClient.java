/*
 * Wraps an Apache HttpClient set up with 20-second timeouts, HTTP/1.1, plain http on port 80,
 * https on 443 through the SSLUtil socket factory, at most ten connections per route, and an
 * optional proxy read from ProxySettings. The constructor stores the context before building the
 * client, because both SSL and proxy setup read it. executeRequest and executeUrlProvider share
 * one retry loop: up to three attempts, where a 503 or a generic I/O failure is retried after a
 * long random sleep, named network and protocol failures are rethrown at once, and a shutdown
 * message or an interrupted sleep becomes RequestAbortException.
 */
package com.pelsavio.tmmssuite.enterprise.tmmshttpclient;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.LabelProvider;
import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;
import com.pelsavio.tmmssuite.util.SSLUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class TMMSHttpClient {
    private final static String LOG_TAG = "tmmssuite.TMMSHttpClient";
    /**
     * Built once in the constructor and reused by both execute methods.
     */
    private HttpClient httpClient = null;
    private Context context = null;

    /**
     * Filled only by loadProxyInfo; they stay null when there is no context or the network type is
     * not positive, which leaves the client without a proxy.
     */
    private String proxyHost = null;
    private String proxyPort = null;
    private String proxyUser = null;
    private String proxyPassword = null;

    public TMMSHttpClient(Context context) {
        this.context = context;
        httpClient = createHttpClient();
    }

    /**
     * Public and callable again, but each call re-reads the proxy settings into the shared fields
     * and returns a new client without replacing httpClient.
     */
    public  HttpClient createHttpClient() {
        final HttpParams params = new BasicHttpParams();

        // Default connection and socket timeout of 20 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        // Expect-continue is on by default here; InfoReporter switches it off per request.
        HttpProtocolParams.setUseExpectContinue(params, true);

        // Disable Nagle algorithm
        HttpConnectionParams.setTcpNoDelay(params, true);

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If any step of the SSL setup throws, the error is only logged and no https scheme is
        // registered, so the client is still built but can handle http alone.
        try {
            SSLSocketFactory sslSocketFactory = SSLUtil.createSslSocketFactory(context);
            X509HostnameVerifier hostnameVerifier = SSLUtil.getHostnameVerifier(context);
            sslSocketFactory.setHostnameVerifier(hostnameVerifier);
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        } catch (KeyManagementException e) {
            Log.d(LOG_TAG, e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d(LOG_TAG, e.toString());
        } catch (KeyStoreException e) {
            Log.d(LOG_TAG, e.toString());
        } catch (UnrecoverableKeyException e) {
            Log.d(LOG_TAG, e.toString());
        } catch (CertificateException e) {
            Log.d(LOG_TAG, e.toString());
        } catch (IOException e) {
            Log.d(LOG_TAG, e.toString());
        }

        // Limit the number of connections per route
        ConnManagerParams.setMaxConnectionsPerRoute(params,
                new ConnPerRouteBean(10));

        final ClientConnectionManager manager =
                new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
        // Must run before the checks below, which read the proxy fields it fills.
        loadProxyInfo();
        if (proxyHost != null && proxyPort != null) {
            int port = Integer.parseInt(proxyPort);
            // A port outside 1..65535 falls back to 80; for example a stored "0" or "70000" gives
            // a proxy on port 80.
            if (port <= 0 || port > 65535)
                port = 80;
            HttpHost proxy = new HttpHost(proxyHost, port);
            // Credentials are registered only when both user and password are present, and only
            // for the proxy's host and the corrected port.
            if (proxyUser != null && proxyPassword != null) {
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(proxyUser, proxyPassword);
                httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(proxyHost, port),
                creds);
            }
            // DEFAULT_PROXY routes every request of this client through the proxy host.
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        return httpClient;
    }

    private void loadProxyInfo() {
        if (context == null) {
            Log.e(LOG_TAG, "getProxyInfo fail as context are empty.");
            return;
        }
        // A network type of zero or less means no proxy fields are set; the log text ties this to
        // non-WIFI connections.
        int connectionType = ProxyInformation.getActiveNetworkType(context);
        if (connectionType <= 0) {
            Log.d(LOG_TAG, "getProxyInfo proxy will not take effect on Non-WIFI network connection");
            return;
        }
        this.proxyHost = ProxySettings.getProxyHost(context);
        this.proxyPort = ProxySettings.getProxyPort(context);
        this.proxyUser = ProxySettings.getProxyUsername(context);
        this.proxyPassword = ProxySettings.getProxyPassword(context);
        // The password is left out of this debug line.
        Log.d(LOG_TAG, "getProxyInfo " + "host =" + this.proxyHost + " port =" + this.proxyPort
                        + " username =" + this.proxyUser);
    }

    public HttpResponse executeRequest(HttpUriRequest request)
            throws java.io.IOException, ClientProtocolException {
        // Runs before any attempt; whatever it throws reaches the caller without a retry.
        SSLUtil.throwIfHostnameVerifyFailed(context);

        // Three attempts in all; a 503 or a generic I/O failure on the third attempt throws
        // instead of sleeping.
        int retryTimes = 3;
        HttpResponse response = null;

        for (int index = 0; index < retryTimes; index++) {
            try {
                response = httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                // A null status line neither returns nor throws: the loop sleeps and tries again.
                if (statusLine != null) {
                    int statusCode = statusLine.getStatusCode();
                    Log.d(LOG_TAG, "status code is " + statusCode);
                    if (statusCode != 503) {
                        return response;
                    }
                    Log.d(LOG_TAG, "get 503 response");
                    if (response.getEntity() != null) {
                        // The 503 body is consumed so its connection goes back to the manager
                        // before the next attempt.
                        response.getEntity().consumeContent();
                    }
                    if (index == retryTimes - 1) {
                        Log.d(LOG_TAG, String.format("already retry %d times, stop", retryTimes));
                        // This IOException is thrown inside the try, so the generic IOException
                        // handler below catches it and, being on the last attempt, rethrows it.
                        throw new IOException();
                    }
                }
            } catch (SocketException e) {
                Log.d(LOG_TAG, "catch SocketException, do not retry");
                throw e;
            } catch (ClientProtocolException e) {
                Log.d(LOG_TAG, "catch ClientProtocolException, do not retry");
                throw e;
            } catch (SSLException e) {
                Log.d(LOG_TAG, "catch SSLException, do not retry");
                String msg = e.getMessage();
                // A message naming CertPathValidatorException only adds an error log; the
                // exception is rethrown either way.
                if (msg != null && msg.contains("CertPathValidatorException")) {
                    Log.e(LOG_TAG, "the certificate is invalid!");
                }
                throw e;
            }  catch (UnknownServiceException e) {
                // throw it out and do not retry
                Log.d(LOG_TAG, "catch UnknownServiceException, do not retry");
                throw e;
            } catch (UnknownHostException e) {
                Log.d(LOG_TAG, "catch UnknownHostException, do not retry");
                throw e;
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "catch IllegalArgumentException, do not retry");
                // The IllegalArgumentException becomes a message-less IOException, so callers only
                // ever see I/O failures from this method.
                throw new IOException();
            } catch (IOException e) {
                String emsg = e.getMessage();
                if (emsg != null) {
                    Log.d(LOG_TAG, "catch IOException:" + emsg);
                    // This exact message becomes RequestAbortException, which InfoReporter treats
                    // as sent; thrown from a catch block, it leaves the loop at once.
                    if (emsg.equals("Connection already shutdown")) {
                        throw new RequestAbortException(emsg);
                    }
                }
                Log.d(LOG_TAG, String.format("catch IOException, retry %d times", index + 1));
                // On the first and second attempts the code goes on to the sleep; the third
                // attempt rethrows the original exception.
                if (index == retryTimes - 1) {
                    throw e;
                }
            }

            try {
                // The delay is 45 seconds plus up to 1,000 seconds of random spread; Math.random()
                // of 0.5 gives 45000 + 500000 = 545000 ms, about nine minutes.
                final double randomBaseValue = Math.random() * 1000000;
                long sleepTime = (long) (45000 + randomBaseValue);
                Log.d(LOG_TAG, String.format("sleep %d before retry", sleepTime));
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // An interrupted wait ends the request as aborted instead of retrying.
                throw new RequestAbortException(e.getMessage());
            }
        }
        // Reached only when the third attempt's response had a null status line; that response is
        // returned as it is.
        return response;
    }

    /**
     * Same retry loop as executeRequest, but the URL is read from the LabelProvider again on every
     * attempt and sent as a fresh GET.
     */
    public HttpResponse executeUrlProvider(LabelProvider x)
            throws java.io.IOException, ClientProtocolException {
        SSLUtil.throwIfHostnameVerifyFailed(context);

        int retryTimes = 3;
        HttpResponse response = null;

        for (int index = 0; index < retryTimes; index++) {
            try {
                String url = x.getLabel();
                if (url != null) {
                    Log.d(LOG_TAG, url);
                    HttpGet httpGet = new HttpGet(url);
                    response = httpClient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        int statusCode = statusLine.getStatusCode();
                        Log.d(LOG_TAG, "status code is "
                            + statusCode);
                        if (statusCode != 503) {
                            return response;
                        }
                        Log.d(LOG_TAG, "get 503 response");
                        if (response.getEntity() != null) {
                            response.getEntity().consumeContent();
                        }
                        if (index == retryTimes - 1) {
                            Log.d(LOG_TAG, String.format("already retry %d times, stop", retryTimes));
                            throw new IOException();
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "url is null, return");
                    // Thrown inside the try, so the IllegalArgumentException handler below turns
                    // it into a plain IOException with no retry.
                    throw new IllegalArgumentException();
                }
            } catch (SocketException e) {
                Log.d(LOG_TAG, "catch SocketException, do not retry");
                throw e;
            } catch (ClientProtocolException e) {
                Log.d(LOG_TAG, "catch ClientProtocolException, do not retry");
                throw e;
            } catch (SSLException e) {
                Log.d(LOG_TAG, "catch SSLException, do not retry");
                // Unlike executeRequest, every SSLException here logs the certificate error,
                // whatever its message says.
                Log.e(LOG_TAG, "the certificate is invalid!");
                throw e;
            }  catch (UnknownServiceException e) {
                // throw it out and do not retry
                Log.d(LOG_TAG, "catch UnknownServiceException, do not retry");
                throw e;
            } catch (UnknownHostException e) {
                Log.d(LOG_TAG, "catch UnknownHostException, do not retry");
                throw e;
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "catch IllegalArgumentException, do not retry");
                throw new IOException();
            } catch (IOException e) {
                String emsg = e.getMessage();
                if (emsg != null) {
                    Log.d(LOG_TAG, emsg);
                    if (emsg.equals("Connection already shutdown")) {
                        throw new RequestAbortException(emsg);
                    }
                }
                Log.d(LOG_TAG, String.format("catch IOException, retry %d times", index + 1));
                if (index == retryTimes - 1) {
                    throw e;
                }
            }
            try {
                final double randomBaseValue = Math.random() * 1000000;
                long sleepTime = (long) (45000 + randomBaseValue);
                Log.d(LOG_TAG, String.format("sleep %d before retry", sleepTime));
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                throw new RequestAbortException(e.getMessage());
            }
        }
        // As in executeRequest, this line runs only after a third attempt whose response carried
        // no status line.
        return response;
    }
}
