/*
 * Runs one long-held HTTP GET against a command address and turns its outcome into an integer
 * result code. The constructor builds an Apache HTTP client with HTTP/1.1, a 20 second connect
 * timeout, a one hour read timeout, plain and TLS schemes, and a proxy read from settings when the
 * active network type is positive. execute stores the request in currentGet and sets requesting,
 * which abort reads to cancel the call in progress. On status 200 the body is read line by line
 * and parseLine fills a CommandResult from key=value lines, whose RC value then picks the final
 * code.
 */
package com.pelsavio.tmmssuite.enterprise.httppush;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.scanner.info.ProxyInformation;
import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;
import com.pelsavio.tmmssuite.util.SSLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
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

public class LongHTTPRequest
{
    /**
     * Filled by parseLine from one response; execute resets it first, so any key missing from the
     * body keeps zero or null.
     */
    public static class CommandResult
    {
        public int returnCode;
        public int serialNumber;
        public int type;
        public int isAsync;
        public String content;
        public String dst;

        public void reset()
        {
            returnCode = 0;
            serialNumber = 0;
            type = 0;
            isAsync = 0;
            content = null;
            dst = null;
        }
    }

    private static final String LOG_TAG = "tmmssuite.LongHTTPRequest";

    /**
     * Shared by the client and setSocketTimeout, which edits it and applies it to the client
     * again.
     */
    private HttpParams params = new BasicHttpParams();
    private DefaultHttpClient httpClient = null;
    private Context context = null;

    private String proxyHost = null;
    private String proxyPort = null;
    private String proxyUsername = null;
    private String proxyPassword = null;

    /**
     * Both fields are volatile so a call to abort from another thread sees the values execute last
     * wrote.
     */
    private volatile boolean requesting = false;

    private volatile HttpGet currentGet = null;

    /**
     * The context must be stored before initClient, since the TLS factory and the proxy lookup
     * both read it.
     */
    public LongHTTPRequest(Context context)
    {
        this.context = context;
        this.initClient();
    }

    private void initClient()
    {
        // params
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        // 3600000 ms is one hour, long enough for the server to hold the request open;
        // setSocketTimeout can replace it.
        HttpConnectionParams.setSoTimeout(params, 3600000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Disable Nagle's algorithm.
        HttpConnectionParams.setTcpNoDelay(params, true);

        // scheme
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If any of these exceptions is thrown, the https scheme is not registered and only plain
        // http has a scheme.
        try
        {
            SSLSocketFactory sslSocketFactory = SSLUtil.createSslSocketFactory(this.context);
            sslSocketFactory.setHostnameVerifier(SSLUtil.getHostnameVerifier(this.context));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        }
        catch (KeyManagementException e)
        {
            e.printStackTrace();
            Log.d(LOG_TAG, e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.d(LOG_TAG, e.toString());
            e.printStackTrace();
        }
        catch (KeyStoreException e)
        {
            Log.d(LOG_TAG, e.toString());
            e.printStackTrace();
        }
        catch (UnrecoverableKeyException e)
        {
            Log.d(LOG_TAG, e.toString());
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            Log.d(LOG_TAG, e.toString());
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.d(LOG_TAG, e.toString());
            e.printStackTrace();
        }

        // connection manager
        ConnPerRouteBean cr = new ConnPerRouteBean(10);
        ConnManagerParams.setMaxConnectionsPerRoute(params, cr);
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // Create client
        this.httpClient = new DefaultHttpClient(cm, params);

        //loadProxyInfo and setup
        loadProxyInfo();

        // A proxy is used only when loadProxyInfo filled both host and port.
        if (this.proxyHost != null && this.proxyPort != null)
        {
            // The stored port must be numeric, since parseInt throws NumberFormatException for any
            // other text.
            int realNum = Integer.parseInt(this.proxyPort);
            // An out-of-range port, e.g. "0" or "70000", falls back to 80.
            if (realNum <= 0 || realNum > 65535)
            {
                realNum = 80;
            }

            HttpHost proxy = new HttpHost(proxyHost, realNum);
            // Credentials are scoped to the proxy host and the corrected port, and are set only
            // when both user name and password exist.
            if (proxyUsername != null && proxyPassword != null)
            {
                UsernamePasswordCredentials upcredentials =
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                this.httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(this.proxyHost, realNum), upcredentials);
            }
            this.httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
    }

    /**
     * Leaves all four proxy fields null when the context is null or the active network type is
     * zero or less, so no proxy is set up.
     */
    private void loadProxyInfo()
    {
        if (context == null)
        {
            Log.e(LOG_TAG,"getProxyInfo fail as context are empty.");
            return;
        }
        if( ProxyInformation.getActiveNetworkType(context) <= 0 )
        {
            Log.d(LOG_TAG, "proxy will not take effect on Non-WIFI network connection");
            return;
        }

        proxyHost = ProxySettings.getProxyHost(context);
        proxyPort = ProxySettings.getProxyPort(context);
        proxyUsername = ProxySettings.getProxyUsername(context);
        proxyPassword = ProxySettings.getProxyPassword(context);

        Log.d(LOG_TAG,"getProxyInfo host =" + proxyHost + " port =" + proxyPort +
                " username =" + proxyUsername);
    }

    /**
     * Converts seconds to milliseconds, e.g. 1800 becomes 1800000, and applies the shared params
     * to the client again.
     */
    public void setSocketTimeout(int timeInSec)
    {
        HttpConnectionParams.setSoTimeout(this.params, timeInSec * 1000);
        this.httpClient.setParams(this.params);
    }

    /**
     * Aborting the stored request makes a blocked execute throw, and its catch blocks map that
     * exception to a result code.
     */
    public void abort()
    {
        Log.i(LOG_TAG,"abort: mRequesting: " + this.requesting + " mCurGet: " + this.currentGet);
        if (this.currentGet != null)
        {
            this.currentGet.abort();
        }
        this.requesting = false;
    }

    /**
     * Codes: 1 empty address, 2 connect, host, protocol or socket failure, 3 TLS failure, 4 read
     * timeout, 12 other interrupted I/O, 5 other I/O, 6 other errors, 7 no body, 8 status other
     * than 200, and 0, 10 or 11 from the RC value.
     */
    public int execute(CommandResult cmdResult, String urlString)
    {
        if(urlString == null || urlString.length() == 0)
        {
            return 1;
        }

        // Stored before the call so that abort can reach it while execute blocks.
        this.currentGet = new HttpGet(urlString);
        HttpResponse response = null;
        // Stays 6 when the response is null or reading the body throws.
        int resultCode = 6;
        try
        {
            // The hostname check runs before requesting is set. An abort during this check still
            // marks the request aborted, so the execute below fails at once.
            SSLUtil.throwIfHostnameVerifyFailed(this.context);
            this.requesting = true;
            response = this.httpClient.execute(this.currentGet);
            this.requesting = false;
        }
        catch (ConnectTimeoutException e)
        {
            resultCode = 2;
            e.printStackTrace();
            return resultCode;
        }
        catch (UnknownHostException e)
        {
            resultCode = 2;
            e.printStackTrace();
            return resultCode;
        }
        catch (ClientProtocolException cpe)
        {
            resultCode = 2;
            cpe.printStackTrace();
            return resultCode;
        }
        catch (SocketException se)
        {
            resultCode = 2;
            se.printStackTrace();
            return resultCode;
        }
        catch (SSLException sse)
        {
            resultCode = 3;
            sse.printStackTrace();
            return resultCode;
        }
        catch (SocketTimeoutException ste)
        {
            resultCode = 4;
            ste.printStackTrace();
            return resultCode;
        }
        catch (InterruptedIOException iie)
        {
            resultCode = 12;
            iie.printStackTrace();
            return resultCode;
        }
        catch (IOException ioe)
        {
            resultCode = 5;
            ioe.printStackTrace();
            String msg = ioe.getMessage();
            // An I/O message containing "SSL " or "ssl ", e.g. "SSL handshake aborted", is counted
            // as a TLS failure (3) instead of 5.
            if (msg!=null && (msg.contains("SSL ") || msg.contains("ssl ")))
            {
                resultCode = 3;
            }
            return resultCode;
        }
        catch (Exception e)
        {
            resultCode = 6;
            e.printStackTrace();
            return resultCode;
        }

        if (response == null)
        {
            Log.i(LOG_TAG,"No exception but got a null from DefaultHttpClient.execute(). Unknown error.");
            return resultCode;
        }
        HttpEntity entity = response.getEntity();

        if (entity == null)
        {
            return 7;
        }

        int statusCode = response.getStatusLine().getStatusCode();
        Log.i(LOG_TAG, "statusCode: " + statusCode);
        // The body of a non-200 response is consumed so the pooled connection can be released; 8
        // is returned even if consuming fails.
        if (statusCode != HttpStatus.SC_OK)
        {
            try
            {
                entity.consumeContent();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return 8;
        }

        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(entity.getContent()));
            String line;
            // Clears values from an earlier call before new lines are parsed into the same object.
            cmdResult.reset();

            // The return value of parseLine is ignored, so bad or unknown lines are skipped and
            // their fields keep defaults.
            while (null != (line = in.readLine()))
            {
                parseLine(line, cmdResult);
            }

            // RC=1 maps to 0, RC=2 to 10, and any other value, including a missing RC that stays 0
            // after reset, maps to 11.
            if(cmdResult.returnCode == 1)
            {
                resultCode = 0;
            }
            else if(cmdResult.returnCode == 2)
            {
                resultCode = 10;
            }
            else
            {
                resultCode = 11;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return resultCode;
    }

    /**
     * Returns true when the line has a known key and a valid value; returns false for an empty
     * line, an unknown key, an empty value or a value that is not an int. E.g. "RC=1" sets
     * returnCode to 1, while "RC=x" returns false and leaves returnCode as it was.
     */
    private boolean parseLine(String line, CommandResult cmdResult)
    {
        Log.i(LOG_TAG, "line data: " + line);

        if(line.length() <= 0)
        {
            Log.e(LOG_TAG, "parseCmd get empty line");
            return false;
        }

        if (line.startsWith("RC="))
        {
            String sRc = line.substring("RC=".length());
            if(sRc.length() <= 0)
            {
                Log.e(LOG_TAG, "parseCmd get empty sRc");
                return false;
            }

            try
            {
                // A number outside the int range also throws NumberFormatException and is caught
                // below.
                cmdResult.returnCode = Integer.valueOf(sRc);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "parseCmd Integer.valueOf(sRc) exception");
                e.printStackTrace();
                return false;
            }
        }
        else if (line.startsWith("SN="))
        {
            String sSN = line.substring("SN=".length());
            if(sSN.length() <= 0)
            {
                Log.e(LOG_TAG, "parseCmd get empty sSN");
                return false;
            }

            try
            {
                cmdResult.serialNumber = Integer.valueOf(sSN);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "parseCmd Integer.valueOf(sSN) exception");
                e.printStackTrace();
                return false;
            }
        }
        else if (line.startsWith("Type="))
        {
            String sType = line.substring("Type=".length());
            if(sType.length() <= 0)
            {
                Log.e(LOG_TAG, "parseCmd get empty sType");
                return false;
            }

            try
            {
                cmdResult.type = Integer.valueOf(sType);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "parseCmd Integer.valueOf(sType) exception");
                e.printStackTrace();
                return false;
            }
        }
        else if (line.startsWith("Content="))
        {
            String sContent = line.substring("Content=".length());
            if(sContent.length() <= 0)
            {
                Log.e(LOG_TAG, "parseCmd get empty sContent");
                return false;
            }

            cmdResult.content = sContent;
        }
         else if (line.startsWith("Dst="))
        {
            // Unlike the other keys, an empty Dst value is accepted and stored as an empty string.
            cmdResult.dst = line.substring("Dst=".length());
        }
        else if(line.startsWith("IsAsync="))
        {
            String sIsSync = line.substring("IsAsync=".length());
            if(sIsSync.length() <= 0)
            {
                Log.e(LOG_TAG, "parseCmd get empty sIsSync");
                return false;
            }

            try
            {
                cmdResult.isAsync = Integer.valueOf(sIsSync);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "parseCmd Integer.valueOf(sIsSync) exception");
                e.printStackTrace();
                // A bad IsAsync value sets the field back to 0 before returning false.
                cmdResult.isAsync = 0;
                return false;
            }
        }
        else if(line.startsWith("[Return]")
                || line.startsWith("[SMS")
                || line.startsWith("[SMSCount]")
                || line.startsWith("SMSCount="))
        {
            //Skip those unnessary lines
        }
        else
        {
            // Any line with an unrecognized key returns false without changing cmdResult.
            return false;
        }
        return true;
    }
}
