/*
 * Runs a long-polling HTTP query loop that pulls commands from a server and hands successful
 * responses to MagicSMSParser. start records the context, loads the keep-connection and timeout
 * settings, and registers receivers for policy sync, connectivity and proxy changes. It then
 * launches a QueryThread when the device is registered and online. Each receiver can restart the
 * loop through startQuery, which stops the current thread and starts a new one while
 * keepConnection is true. The thread repeats queries until it is stopped, unregistered or offline,
 * using CommandUrlBuilder and TimeoutCalculator to choose URLs, timeouts and sleep intervals.
 */
package com.pelsavio.tmmssuite.enterprise.httppush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.magicsms.MagicSMSParser;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.ConnectivityChecker;

public class LongHTTPMgr {   
	private static final String LOG_TAG = "tmmssuite.LongHTTPMgr";
    
    /**
     * Each receiver stays null until registered and is set back to null by stop. The register
     * methods check this to avoid registering twice.
     */
    private PolicySyncedReceiver policySyncedReceiver = null;
    private NetworkStatusReceiver networkReceiver = null;
    private ProxyChangeReceiver proxyChangeReceiver = null;
        
    /**
     * Volatile because receiver callbacks replace it while a QueryThread runs. A replaced thread
     * is told to stop but is not waited for.
     */
    private volatile QueryThread queryThread = null;
    private Context context = null;   
    
    /**
     * Loaded in start and updated by PolicySyncedReceiver. While it is false, startQuery stops the
     * current thread without starting another.
     */
    private boolean keepConnection = true;
    
    /**
     * A null context is treated as having a network, so the caller goes on to query.
     */
    private boolean hasNetwork(Context context) {
        if (context == null) {
            Log.e(LOG_TAG, "checkConnectivity with null context");
            return true;
        }
        
        ConnectivityChecker checker = new ConnectivityChecker(context);
        
        return checker.isNetworkAvailable();
    }
    
    /**
     * Called both from start and from a QueryThread that finds the device unregistered. The null
     * checks make a repeat call do nothing.
     */
    private void registerPolicySyncedReceiver() {
        if (context != null && policySyncedReceiver == null) {
            policySyncedReceiver = new PolicySyncedReceiver();
            
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelsavio.tmmssuite.SYNCED");
            context.registerReceiver(policySyncedReceiver, filter);
            Log.i(LOG_TAG, "start listenPolicySynced");
        }
    }
    
    private void registerNetworkReceiver() {
        if (context != null && networkReceiver == null) {
            networkReceiver = new NetworkStatusReceiver();
            
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, filter);
            Log.i(LOG_TAG, "start listenNetwork");
        }
    }
    
    private void registerProxyChangeReceiver() {
        if (context != null && proxyChangeReceiver == null) {
            proxyChangeReceiver = new ProxyChangeReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelsavio.tmmssuite.PROXY_CHANGE");
            context.registerReceiver(proxyChangeReceiver, filter);
            Log.d(LOG_TAG, "start listenProxyChange");
        }
    }

    /**
     * Restarts the query loop on a proxy change, but only for a registered device; network state
     * is not checked here.
     */
    private class ProxyChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            Log.d(LOG_TAG, "ProxyChangeReceiver.onReceive " + this);
                        
            if (!RegisterSharedPreferencesHandler.getRegisterState(context)) {
                Log.e(LOG_TAG, "ProxyChangeReceiver.onReceive won't start query if not registered");
                return;
            }
            
            startQuery();
        }
    }

    private class NetworkStatusReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "NetworkStatusReceiver.onReceive " + this);
            if (!RegisterSharedPreferencesHandler.getRegisterState(context)) {
                Log.e(LOG_TAG, "NetworkStatusReceiver won't start query if not registered");
                return;
            }
            
            // The extra is set only when connectivity is lost, so a missing extra means a network
            // is present and a query starts.
            boolean isNoConnectivit = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (isNoConnectivit) {
                Log.i(LOG_TAG, "NetworkStatusReceiver !isAnyNetwork");
                return;
            }
            startQuery();
        }

    }
    
    /**
     * Stops the current thread cooperatively by setting its flag, aborting its request and
     * interrupting it, then returns without joining. The old thread may still run its exit query
     * while the new one starts.
     */
    private void startQuery() {
        Log.i(LOG_TAG, "doStartQuery: " + queryThread);
        
        try {
            if (queryThread != null) {
                // A thread that is already interrupted is taken as already stopping and is left
                // alone.
                if (!queryThread.isInterrupted()) {
                    queryThread.stopped = true;
                    queryThread.cancelRequest();
                    queryThread.interrupt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }     
        
        // When the policy has turned the connection off, the old thread is still stopped above,
        // but none replaces it.
        if (keepConnection) {
            queryThread = new QueryThread();
            queryThread.start();
        }
    }
    
    /**
     * Reconciles keepConnection with the policy after each sync. Turning it on starts a query, and
     * turning it off stops the thread. When it is already on, a restart happens only if the intent
     * says the global policy changed. Example: stored true with current false sets keepConnection
     * to true and starts a new query if online.
     */
    private class PolicySyncedReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "PolicySyncedReceiver.onReceive " + this);
            
            boolean keep_connection = true;
            if (LongHTTPMgr.this.context != null) {
                keep_connection = LongHTTPMgr.this.context.getSharedPreferences("TMMS_ENT_SETTINGS", 
                                                                                Context.MODE_PRIVATE)
                                                          .getBoolean("Keep_Http_Long_Connection", true);
            }

            Log.d(LOG_TAG, "Current keep_connection status: Policy tells " + keep_connection + ", original " + keepConnection); 

            // Switching back on skips the global_policy_changed test and goes straight to the
            // network check.
            if (keep_connection && !keepConnection) {
                keepConnection = true;
            } else if (!keep_connection) {
                if (keepConnection) {
                    keepConnection = false;
                    if (queryThread != null) {
                        try {
                            queryThread.stopped = true;
                            queryThread.cancelRequest();
                            queryThread.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dropping the reference leaves a later startQuery with no old thread to
                        // stop.
                        queryThread = null;
                    }
                }
                
                return;
            } else {
                boolean changed = intent.getBooleanExtra("global_policy_changed", false);
                if (!changed) {
                    Log.i(LOG_TAG, "PolicySyncedReceiver.onReceive won't restart query because global policy not change");
                    return;
                }

            }
            
            // Uses the broadcast's context, not the stored one.
            if (!hasNetwork(context)) {
                return;
            }
            startQuery();
        }
    }
    
    /**
     * One polling session. Its fields are built when startQuery creates it, so its context stays
     * the one stored at that time even after stop clears the outer field.
     */
    private class QueryThread extends Thread {
        public volatile boolean stopped = false;
        private final Context context = LongHTTPMgr.this.context;
                
        private LongHTTPRequest request = new LongHTTPRequest(context);
        private TimeoutCalculator timeoutCalculator = new TimeoutCalculator();
        private CommandUrlBuilder urlSelector = new CommandUrlBuilder();
        private MagicSMSParser smsParser = null;
        private LongHTTPRequest.CommandResult requestResult = new LongHTTPRequest.CommandResult();
        
        public void cancelRequest() {
            request.abort();
        }
        
        /**
         * Returns the request's result code, or 1 when no URL could be built. The first loop tries
         * counters 0 to 2 until buildUrl gives a URL. Codes 2 and 3 retry: each retry builds with
         * the current counter, then increments it, and retrying stops once the counter reaches 2.
         * Example: a URL at counter 0 that returns 2 every time is sent three times, with buildUrl
         * given 0, 0 and 1.
         */
        private int doQuery() {
        	int nRequestRet = 1;
            int nRetryQuery = -1;
            String urlPath = null;
            while (urlPath == null && nRetryQuery < 2) {
                nRetryQuery += 1;
                urlPath = urlSelector.buildUrl(context, nRetryQuery);                
            }
            
        	if(urlPath != null){
        		Log.i(LOG_TAG, "When try " + nRetryQuery + " times ");
                Log.i(LOG_TAG, "URL: " + urlPath);
                
                nRequestRet = request.execute(requestResult, urlPath);
                Log.i(LOG_TAG, "QueryCmd return " + nRequestRet);
                
                // Code 3 tells the builder to force the policy URL on the next build; any other
                // code clears that.
                urlSelector.setForcePolicyUrl(3 == nRequestRet);
                
                while (2 == nRequestRet 
                        || 3 == nRequestRet) {
                    if (nRetryQuery < 2) {
                        urlPath = urlSelector.buildUrl(context, nRetryQuery);
                        nRetryQuery += 1;
                        // A null URL skips the send but keeps the previous code, so the loop moves
                        // on to the next counter.
                        if (urlPath == null) {
                            continue;
                        }
                        Log.i(LOG_TAG, "When try " + nRetryQuery + " times ");
                        Log.i(LOG_TAG, "URL: " + urlPath);
                        
                        nRequestRet = request.execute(requestResult, urlPath);
                        Log.i(LOG_TAG, "QueryCmd return " + nRequestRet);
                        
                        urlSelector.setForcePolicyUrl(3 == nRequestRet);
                    } else {
                        break;
                    }
                }
                
                // Only code 0 delivers content. The parser is created on the first success and
                // reused by this thread.
                if (nRequestRet == 0) {
                    if(smsParser == null){
                        smsParser = new MagicSMSParser(context);
                    }
                    smsParser.parseSmsBody(requestResult.content);
                } else {
                    urlSelector.setForcePolicyUrl(3 == nRequestRet);
                }               
            } else {
                Log.e(LOG_TAG, "cannot get reqeust URL");
            }
            
            return nRequestRet;
        }
        
        /**
         * Each pass writes the last command serial and the wait timeout into the URL builder and
         * sets the socket timeout. It then queries and either sleeps for the interval
         * TimeoutCalculator gives or queries again at once.
         */
        @Override
        public void run() { 
            Log.i(LOG_TAG, "Enter QueryThread.run " + this);
            setName("HTTPPush QueryThread");
                        
            while (!stopped) {
                try { 
                    if (!RegisterSharedPreferencesHandler.getRegisterState(context)) {
                        Log.e(LOG_TAG, "will exit query thread if becomes unregistered");
                        // Makes sure the policy receiver is registered, so a later sync broadcast
                        // can restart the loop.
                        registerPolicySyncedReceiver();
                        break;
                    } 
                    
                    if (!hasNetwork(context)) {
                        Log.e(LOG_TAG, "will exit query thread if no network");
                        break;
                    }
                    
                    urlSelector.setLastCmdId(requestResult.serialNumber);
        			urlSelector.setTimeout(timeoutCalculator.getWaitTime());
        			
        			request.setSocketTimeout(timeoutCalculator.getTotalWaitTime());
        			
        			Log.i(LOG_TAG, "Wait timeout: " + timeoutCalculator.getWaitTime()
        					+", Request timeout: " + timeoutCalculator.getTotalWaitTime());
                    int nRequestRet = doQuery();
                    
            		// TimeoutCalculator decides from the result code and the async flag whether
            		// this pass ends with a sleep.
            		boolean brestart = timeoutCalculator.updateTimeouts(nRequestRet, requestResult.isAsync == 1);
            		
            		if(brestart){
            			Log.i(LOG_TAG, "will sleep before next query");
                        int nSleepTime = timeoutCalculator.getNextInterval();
                        Log.i(LOG_TAG, "Sleep time: " + nSleepTime);
                        
                        // The interval is in seconds, while sleep takes milliseconds.
                        Thread.sleep(nSleepTime * 1000);
            		}else{
            			Log.i(LOG_TAG, "no need to sleep because it is resetted");
            		}
                    
                } catch (InterruptedException e) {
                	// An interrupt from startQuery or stop ends the loop. Other exceptions are
                	// logged and the loop continues with its next pass.
                	stopped = true;
                	Log.e(LOG_TAG, "Get InterruptedException, err message:" + e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Get Exception, err message:" + e.getMessage(), e);
                } 
            }
                                                      
            // If a command serial was received, one last query carries it with fixed timeouts of
            // 190 before the thread ends; otherwise the result is cleared.
            if (requestResult.serialNumber > 0) {
            	urlSelector.setLastCmdId(requestResult.serialNumber);
            	urlSelector.setTimeout(190);
            	request.setSocketTimeout(190);
            	doQuery();
            }else{
            	requestResult.reset();
            }
            
            Log.i(LOG_TAG, "Leave QueryThread.run " + this);
        }
    }
        
    /**
     * Receivers are registered before the registration and network checks, so later broadcasts can
     * still start querying on a device that was offline or unregistered at start.
     */
    public void start(Context context) {
    	if (context == null) {
            Log.e(LOG_TAG, "cannot start query with null context");
            return;
        }
        
        this.context = context;		
		
        SharedPreferences sp = this.context.getSharedPreferences("TMMS_ENT_SETTINGS", 
                Context.MODE_PRIVATE);
		
		keepConnection = sp.getBoolean("Keep_Http_Long_Connection", true);
				
		// Timeout settings are loaded before any query thread is started.
		TimeoutCalculator.loadSettings(context);

        registerPolicySyncedReceiver();
        
        registerNetworkReceiver();
        
        registerProxyChangeReceiver();
        
        if (!RegisterSharedPreferencesHandler.getRegisterState(context)) {
            Log.e(LOG_TAG, "won't start query if not registered");
            return;
        }
        
        if (!hasNetwork(context)) {
            Log.e(LOG_TAG, "won't start query if no network");
            return;
        }
        startQuery();
    }
    
    /**
     * Each step checks for null, so a second call does nothing. Each unregister has its own try,
     * so one failure does not leave the others registered. Clearing the context means start must
     * run again before the receivers can be registered again.
     */
    public void stop() {
        if (queryThread != null) {
            try {
                queryThread.stopped = true;
                queryThread.cancelRequest();
                queryThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            queryThread = null;
        }
        
        if (context != null) {
            if (policySyncedReceiver != null) {
                try {
                    context.unregisterReceiver(policySyncedReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }    
                policySyncedReceiver = null;
            } 
            
            if(networkReceiver != null){
                try{
                    context.unregisterReceiver(networkReceiver);
                }catch(Exception e){
                    e.printStackTrace();
                }
                networkReceiver = null;
            }

            if (proxyChangeReceiver != null) {
                try {
                    context.unregisterReceiver(proxyChangeReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                proxyChangeReceiver = null;
            }
        }
        
        context = null;
    }    
}
