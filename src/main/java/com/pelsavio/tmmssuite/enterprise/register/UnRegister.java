/*
 * Sends an unregister request to the server and turns the reply into a numeric return code, where
 * 0 means success. Both unregister paths work the same way. They check the network, build a
 * query-string URI with buildUnRegisterUri and send it with an HttpReqSender. When a response
 * arrives, its status code goes into the shared HttpStatusCodeHandler and its body into the shared
 * UnRegisterResult. A non-zero status-handler code wins; otherwise RCHandler maps the parsed RC.
 * unregister sends on the calling thread, while unregisterWithTimeout runs an UnRegisterTask on an
 * executor with a ten-second limit.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.registererrorhandler.HttpStatusCodeHandler;
import com.pelsavio.tmmssuite.enterprise.registererrorhandler.RCHandler;
import com.pelsavio.tmmssuite.enterprise.util.ConnectivityChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Unregister, cancel the registration to the server.
 * 
 */
public class UnRegister {
    private static final String TAG = "UnRegister";

    /**
     * Reused by every call on this instance. When a reply body is null, parse gives the RC "1".
     */
    private UnRegisterResult result = null;
    /**
     * Stateful: getErrorCode reads the code stored by setStatusCode, so both calls must come in
     * that order within the same request.
     */
    private HttpStatusCodeHandler statusHandler = null;

    public UnRegister() {
        result = new UnRegisterResult();
        statusHandler = new HttpStatusCodeHandler();
    }

    /**
     * Sends the unregister-success action; only receivers that hold the named permission get it.
     */
    public static void sendUnregisterBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.tmmssuite.UNREGSUCCESS");
        context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    /**
     * After an unregister that the server accepted: drops the stored registration and tells the
     * receivers, which reset the policies, certificates and screens.
     */
    public static void clearRegisterData(Context context) {
        RegisterSharedPreferencesHandler.clearRegisterData(context);
        sendUnregisterBroadcast(context);
    }

    static String buildUnRegisterUri(UnRegisterRequest request, String urlPrefix) {
        String unRegisterUri = null;

        if ((request == null) || (urlPrefix == null)) {
            // Failed
        }
        else {
            StringBuffer buffer = null;
            String accountToken = request.getAccountToken();
            String vendorVersion = request.getVendorVersion();
            String deviceId = request.getDeviceId();
            String type = request.getRegistrationMode();
            if ((accountToken == null) || (vendorVersion == null) || (deviceId == null)) {
                // Failed
            }
            else {
                try {
                    // Form-encoding keeps characters such as & or = inside a value from splitting
                    // the query; a space becomes +.
                    String encodedAt = URLEncoder.encode(accountToken, "UTF-8");
                    String encodeVendor = URLEncoder.encode(vendorVersion, "UTF-8");
                    String encodeGuid = URLEncoder.encode(deviceId, "UTF-8");
                    String encodeType = URLEncoder.encode(type, "UTF-8");
                    String parm = String.format("AT=%s&VR=%s&ID=%s&TYPE=%s", encodedAt, encodeVendor,
                            encodeGuid, encodeType);

                    buffer = new StringBuffer();
                    buffer.append(urlPrefix).append("/officescan/PLS_TMMS_CGI/cgiOsmaOnUnInst.dll")
                            .append("?").append(parm);

                    unRegisterUri = buffer.toString();
                }
                catch (UnsupportedEncodingException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }

        return unRegisterUri;
    }

    /**
     * Thrown by UnRegisterTask for an unaccepted HTTP status; invokeAny reports it as an
     * ExecutionException.
     */
    public static class UnRegisterException extends RuntimeException {
    }

    /**
     * Callable that returns the sender only when the reply is usable. Any exception makes
     * invokeAny treat the task as failed.
     */
    public static class UnRegisterTask implements Callable<HttpReqSender> {

        public String url;
        public HttpReqSender sender;
        private Context context;

        @Override
        public HttpReqSender call() throws Exception {
            return this.execute();
        }

        /**
         * The protocol is taken from the URL's scheme. A null URL or any other scheme passes null
         * to the HttpReqSender constructor.
         */
        public UnRegisterTask(String url, Context context) {
            String protocol = null;
            if (url != null && url.startsWith("http://"))
                protocol = "http://";
            else if (url != null && url.startsWith("https://"))
                protocol = "https://";
            this.url = url;
            this.sender = new HttpReqSender(protocol);
            this.context = context;
        }

        public HttpReqSender execute() throws Exception {
            int state = sender.sendRequest(url, context);

            // Send states 0 and 1 are raised as Register.RegisterFailure, so no sender comes back
            // from the executor.
            if ((state == 0) || (state == 1)) {
                throw new Register.RegisterFailure();
            }

            // Get status code
            int statusCode = sender.getStatusCode();
            // Accepts any 2xx status and also 401. For example, 404 or 199 throws, while 401
            // returns the sender so the caller can map it through the status handler.
            if ((statusCode < 200) 
                || ((statusCode >= 300) && (statusCode != 401))) {
                throw new UnRegisterException();
            }

            return sender;
        }
    }

    /**
     * Send unregister message to TMMS server.
     * 
     * @param urlPrefix
     *              Server's urlPrefix.
     * @return The RetCode of operation
     */
    public int unregister(UnRegisterRequest request, String urlPrefix, Context context) {
        String errMessage = "Failed to unRegister.";
        int ret = 0; //successful

        // With no network this returns 2005 and sends nothing.
        ConnectivityChecker checker = new ConnectivityChecker(context);
        boolean netState = checker.isNetworkAvailable();
        if (!netState) {
            ret = 2005;
        }
        else {
            // Assemble unRegisterUri
            final String unRegisterUri = UnRegister.buildUnRegisterUri(request, urlPrefix);
            Log.d(TAG, "unRegisterUri is : " + unRegisterUri);

            // UnRegister http send object
            HttpReqSender reqSender = new HttpReqSender();
            // If sendRequest throws, state stays 0 and is handled as a send failure.
            int state = 0;
            try {
                state = reqSender.sendRequest(unRegisterUri, context);
            } catch (Exception e){
                Log.e(TAG, errMessage, e);
            }

            if ((state == 0) || (state == 1)) {
                ret = 2001;
            }
            else if (state == 2) {
                // Get status code
                int statusCode = reqSender.getStatusCode();
                statusHandler.setStatusCode(statusCode);
                Log.d(TAG, "statusCode " + statusCode);

                // Parse the returned properties
                // Parsing happens before the error code is read, so RCHandler sees this reply's RC
                // and not one left from an earlier call.
                result.parse(reqSender.getContent());

                // A non-zero code from the status handler takes precedence; the server's RC
                // decides only when that code is 0.
                ret = statusHandler.getErrorCode();
                if (ret == 0) {
                    ret = RCHandler.toUnRegisterErrorCode(result);
                }
            }
        }

        return ret;
    }

    public int unregisterWithTimeout(UnRegisterRequest request, String urlPrefix, Context context) {
        int ret = 0; //successful

        ConnectivityChecker checker = new ConnectivityChecker(context);
        boolean netState = checker.isNetworkAvailable();
        if (!netState) {
            ret = 2005;
        }
        else {
            // A new pool per call; the finally block shuts it down on every path, so it accepts no
            // further work.
            ExecutorService executor = Executors.newCachedThreadPool();
            // Assemble unRegisterUri
            final String unRegisterUri = UnRegister.buildUnRegisterUri(request, urlPrefix);
            Log.d(TAG, "unRegisterUri is : " + unRegisterUri);
            UnRegisterTask sendTask = new UnRegisterTask(unRegisterUri, context);
            HttpReqSender reqSender = null;
            // State used when no sender came back
            int failState = 0;
            try {
                List<UnRegisterTask> tasks = new ArrayList<UnRegisterTask>();
                tasks.add(sendTask);
                // Waits at most 10 seconds. A sender comes back only if the task finished without
                // throwing; timeout, interruption or a thrown failure each set failState to 1.
                reqSender = executor.invokeAny(tasks, 10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                failState = 1;
            } catch (TimeoutException e) {
                e.printStackTrace();
                failState = 1;
            } catch (ExecutionException e) {
                e.printStackTrace();
                failState = 1;
            } finally {    
                executor.shutdown();
            }

            // With no sender, failState 1 maps to 2001, the same as a send failure. A sender that
            // did come back had a sendRequest state other than 0 or 1.
            int state = reqSender != null ? reqSender.getState() : failState;
            switch (state) {
                case 1:
                    ret = 2001;
                    break;
                case 2:
                    // Get status code
                    int statusCode = reqSender.getStatusCode();
                    statusHandler.setStatusCode(statusCode);
                    Log.d(TAG, "statusCode " + statusCode);

                    result.parse(reqSender.getContent());

                    ret = statusHandler.getErrorCode();
                    
                    if (ret == 0) {
                        ret = RCHandler.toUnRegisterErrorCode(result);
                    }
                    break;
                // Any other state returns 0, the success code.
                default:
                    ret = 0;
                    break;
            }
        }
        return ret;
    }
}
