/*
 * Rates one URL through a remote service and fills type, score and risk into a UrlResult.
 * checkUrlFromRatingServer hands the URL to the native TmmsJni library. sendReq then has TmmsJni
 * build the request URL from its host and path, the version string and a rating host picked by
 * getLocaleWrsHost. It sends that as a GET through a fresh HttpClient and passes the body to
 * TmmsJni.parseResponse. On a 0 return, the rating is read from TmmsJni's static fields. The proxy
 * settings, locale overrides and first-check flag are static and shared by all callers.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.wtp.jni.TmmsJni;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class WtpUrlJniHelper {
    private static final String LOG_TAG = "WtpUrlJniHelper";

    // for proxy
    private static String proxy_host = null;
    /**
     * getProxyInfo overwrites all four proxy fields on every getHttpClient call, so they reflect
     * the latest network check.
     */
    private static String proxy_port = null;
    private static String proxy_username = null;
    private static String proxy_password = null;
    /**
     * When set, each one overrides the matching part of the default Locale in getLocaleWrsHost.
     */
    private static String language_code = null;
    private static String country_code = null;

    /**
     * Passed as the port string to TmmsJni.getRequestURL together with the chosen rating host.
     */
    private static final String WRS_PORT = "80";
    /**
     * getLocaleWrsHost picks among these by language, and for Chinese also by country.
     */
    private static final String CS_WRS_HOST = "rating-cs.example";
    private static final String DE_WRS_HOST = "rating-de.example";
    private static final String EN_WRS_HOST = "rating-en.example";
    private static final String ES_WRS_HOST = "rating-es.example";
    private static final String FR_WRS_HOST = "rating-fr.example";
    private static final String IT_WRS_HOST = "rating-it.example";
    private static final String JA_WRS_HOST = "rating-jp.example";
    private static final String PL_WRS_HOST = "rating-pl.example";
    private static final String ZH_CN_WRS_HOST = "rating-sc.example";
    private static final String ZH_TW_WRS_HOST = "rating-tc.example";

    /**
     * Cleared after the first request attempt whether or not it succeeds, so only that first check
     * gets TIMEOUT_FIRST.
     */
    private static boolean bFirstChecked = true;

    // timeouts in seconds; the first check gets a longer one
    private static final int TIMEOUT_FIRST = 10;
    private static final int TIMEOUT_NORMAL = 5;

    public static String getLanguageCode() {
        return language_code;
    }

    public static void setLanguageCode(String language_code) {
        WtpUrlJniHelper.language_code = language_code;
    }

    public static String getCountryCode() {
        return country_code;
    }

    public static void setCountryCode(String country_code) {
        WtpUrlJniHelper.country_code = country_code;
    }

    static {
        try {
            // Load errors are printed and swallowed, so class initialization does not fail.
            System.loadLibrary("tmms-jni");
        } catch (java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new client and connection manager on each call; sendReq shuts the manager down
     * after its single request.
     */
    public static HttpClient getHttpClient(int timeout, Context context) {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        HttpProtocolParams.setUseExpectContinue(params, true);

        // A timeout of 10 sets both the connect timeout and the socket read timeout to 10000 ms.
        HttpConnectionParams.setConnectionTimeout(params, timeout * 1000);
        HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        HttpConnectionParams.setTcpNoDelay(params, true);

        // Register the HTTP and HTTPS schemes to make a usable client
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean());

        ThreadSafeClientConnManager connManager =
                new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(connManager, params);

        getProxyInfo(context);
        if ((proxy_host != null) && (proxy_port != null)) {
            int port = Integer.parseInt(proxy_port);
            // A port outside 1..65535, such as 0 or 70000, falls back to 80.
            if (port <= 0 || port > 65535) {
                port = 80;
            }
            HttpHost proxy = new HttpHost(proxy_host, port);

            // Credentials are registered only when both username and password are present, and
            // only for the proxy's own host and port.
            if ((proxy_username != null) && (proxy_password != null)) {
                UsernamePasswordCredentials upc =
                        new UsernamePasswordCredentials(proxy_username, proxy_password);
                AuthScope as = new AuthScope(proxy_host, port);
                httpClient.getCredentialsProvider().setCredentials(as, upc);
            }

            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        return httpClient;
    }

    /**
     * A network type of 0 or less clears all four fields, so a proxy from an earlier call is not
     * reused. Otherwise all four are taken from ProxyInformation, and only the password is left
     * out of the log.
     */
    private static void getProxyInfo(Context context) {
        int connectType = ProxyInformation.getActiveNetworkType(context);
        if (connectType <= 0) {
            Log.d(LOG_TAG, "proxy will not take effect on Non-WIFI connection");
            proxy_host = null;
            proxy_port = null;
            proxy_username = null;
            proxy_password = null;
        } else {
            proxy_host = ProxyInformation.getAuProxyHost();
            proxy_port = ProxyInformation.getAuProxyPort();
            proxy_username = ProxyInformation.getAuProxyUsername();
            proxy_password = ProxyInformation.getAuProxyPassword();
            Log.d(LOG_TAG, "host =" + proxy_host + " port =" + proxy_port + " username ="
                    + proxy_username);
        }
    }

    /**
     * Takes the charset parameter of the first Content-Type element. "text/html; charset=UTF-8"
     * gives "UTF-8", while a missing entity, header or parameter gives null.
     */
    private static String getContentCharSet(final HttpEntity entity) {
        String charset = null;
        if (entity == null) {
            Log.e(LOG_TAG, "entity == null, so return charset");
        } else if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Returns null without reading anything for a null response, any status other than 200, or a
     * missing entity or content stream.
     */
    public static String getResponseBody(HttpResponse response) throws IllegalStateException,
            IOException {
        String body = null;

        if (response == null) {
            Log.e(LOG_TAG, "response == null");
            return body;
        }

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            Log.e(LOG_TAG, "statusCode = " + statusCode);
            return body;
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.e(LOG_TAG, "entity == null");
            return body;
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            Log.e(LOG_TAG, "instream == null");
            return body;
        }
        String charset = getContentCharSet(entity);
        // A body with no declared charset is decoded as HTTP.DEFAULT_CONTENT_CHARSET, which is
        // ISO-8859-1.
        if (charset == null) {
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
        }
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        // Reads in 1024-char chunks until read returns -1. The finally block closes the reader,
        // and with it the stream, even when a read throws.
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        body = buffer.toString();
        return body;
    }

    /**
     * Returns -1 if the request throws or the body is null, and otherwise whatever
     * TmmsJni.parseResponse returns. checkUrlFromRatingServer treats only 0 as success.
     */
    public static int sendReq(String host, String pathStr, String postStr, int timeout,
            Context context) {
        int rtnCode = -1;
        HttpClient httpclient = getHttpClient(timeout, context);
        String fullUrl = TmmsJni.getRequestURL(host, pathStr, postStr, getLocaleWrsHost(), WRS_PORT);
        HttpGet httpget = new HttpGet(fullUrl);
        // Asks the server to close the connection after responding, which matches a client that is
        // discarded after one request.
        httpget.setHeader("Connection", "close");
        try {
            HttpResponse response = httpclient.execute(httpget);

            String responseBody = getResponseBody(response);
            if (null != responseBody) {
                rtnCode = TmmsJni.parseResponse(responseBody);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the connection manager built for this
            // one request.
            httpclient.getConnectionManager().shutdown();
        }

        return rtnCode;
    }

    /**
     * A non-empty wrs_rating_server string resource takes precedence, and the step is skipped
     * without a Context. Otherwise the host follows the language, with Chinese split by country:
     * zh-CN gives ZH_CN, zh-TW gives ZH_TW, and zh-HK or any unlisted language gives EN.
     */
    static String getLocaleWrsHost() {
        String ret = null;
        Context context = AppConfig.getContext();
        if (context != null) {
            ret = context.getString(R.string.wrs_rating_server);
            if (ret.length() > 0) {
                return ret;
            }
        }
        final Locale locale = Locale.getDefault();
        String lc = locale.getLanguage();
        String cc = locale.getCountry();

        // Each override applies on its own. Setting only language_code to "zh" on a device whose
        // country is TW gives ZH_TW_WRS_HOST.
        if (language_code != null) {
            lc = getLanguageCode();
        }

        if (country_code != null) {
            cc = getCountryCode();
        }

        if (lc.equals("zh")) {
            if (cc.equals("CN"))
                ret = ZH_CN_WRS_HOST;
            else if (cc.equals("TW"))
                ret = ZH_TW_WRS_HOST;
            else
                ret = EN_WRS_HOST;
        } else if (lc.equals("cs")) {
            ret = CS_WRS_HOST;
        } else if (lc.equals("de")) {
            ret = DE_WRS_HOST;
        } else if (lc.equals("en")) {
            ret = EN_WRS_HOST;
        } else if (lc.equals("es")) {
            ret = ES_WRS_HOST;
        } else if (lc.equals("fr")) {
            ret = FR_WRS_HOST;
        } else if (lc.equals("it")) {
            ret = IT_WRS_HOST;
        } else if (lc.equals("ja")) {
            ret = JA_WRS_HOST;
        } else if (lc.equals("pl")) {
            ret = PL_WRS_HOST;
        } else {
            ret = EN_WRS_HOST;
        }

        return ret;
    }

    /**
     * Returns false without touching result when urlS is null or empty, versionRS is null or
     * result is null. Otherwise it sets result.checked to match the outcome. Being synchronized on
     * the class keeps concurrent checks from interleaving between the native calls, the reads of
     * TmmsJni's static fields and the update of bFirstChecked.
     */
    public static synchronized boolean checkUrlFromRatingServer(String urlS, String versionRS,
            UrlResult result, Context context) {
        boolean result_bool = true;
        if ((urlS == null) || (urlS.length() <= 0) || (versionRS == null) || (result == null)) {
            result_bool = false;
        } else {
            // getURLInfo must return 0 before TmmsJni.host and TmmsJni.path are used for the
            // request; any other value ends the check as failed.
            if ((TmmsJni.getURLInfo(urlS)) == 0) {
                int rtn = -1;
                // The first request in the process waits up to 10 seconds, and later requests up
                // to 5.
                if (bFirstChecked == true) {
                    rtn = sendReq(TmmsJni.host, TmmsJni.path, versionRS, TIMEOUT_FIRST, context);
                    bFirstChecked = false;
                } else {
                    rtn = sendReq(TmmsJni.host, TmmsJni.path, versionRS, TIMEOUT_NORMAL, context);
                }
                // Only type, score and risk are copied; blocked and blockedType are left for the
                // caller's block checker to settle.
                if (rtn == 0) {
                    result.type = TmmsJni.type;
                    result.score = TmmsJni.score;
                    result.risk = TmmsJni.risk;
                    result.checked = true;
                } else {
                    result_bool = false;
                    result.checked = false;
                }
            } else {
                result.checked = false;
                result_bool = false;
            }
        }

        return result_bool;
    }
}
