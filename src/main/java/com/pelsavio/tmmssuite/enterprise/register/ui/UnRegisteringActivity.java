/*
 * Unregisters the device from its server, first asking for the uninstall-protection password when
 * that protection is enabled on FROYO or later. UnRegisterTask tries the stored HTTPS address and
 * falls back to the HTTP address, calling unregisterWith for each. unregisterWith sends the
 * request and carries out the follow-up for the returned code: local cleanup for 2007, a
 * background wipe for 2008, and only a log entry for 2009. A progress dialog covers the work.
 * showResult dismisses it and, for any code other than 2007 or 2008, shows an error dialog whose
 * text comes from ErrorMessages.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.WipeWorker;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.UnRegister;
import com.pelsavio.tmmssuite.enterprise.register.UnRegisterRequest;
import com.pelsavio.tmmssuite.enterprise.registererrorhandler.ErrorMessages;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.PasswordCheckActivity;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.license.LicenseStatus;

public class UnRegisteringActivity extends SherlockFragmentActivity {
    private static final String LOG_TAG = "tmmssuite.UnRegisteringActivity";
    
    /**
     * The only request code passed to startActivityForResult; onActivityResult branches on the
     * result code alone.
     */
    private static int passwordRequestCode = 1;
    private ProgressDialog progressDialog;
    /**
     * Application context captured in onCreate and used for the unregister calls and for the
     * progress dialog's text.
     */
    private Context context;    
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getApplicationContext();
        setContentView(R.layout.enterprise_unregister_doing);
        Utils.fixTileMode(findViewById(R.id.rootLayout));
        
        // Both extras are set to 1 for PasswordCheckActivity, and in this branch unregistering
        // starts only from onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && PolicySharedPreference.isUninstallProtectionEnabled(getApplicationContext()))
        {
            Intent intent = new Intent(UnRegisteringActivity.this, PasswordCheckActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("uninstall", 1);
            extras.putInt("unregister", 1);
            intent.putExtras(extras);
            startActivityForResult(intent, passwordRequestCode);

        } else 
        {
            showProgressDialog();
            new UnRegisterTask(context, 0).execute(new String[] {});
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.d("onActivityResult", "check resultCode" + String.valueOf(resultCode));
        // Result code 100 from the password check starts the same progress dialog and task as the
        // unprotected path. Any other result, including backing out, closes the screen without
        // unregistering.
        switch (resultCode){
                case 100:
                    
                    showProgressDialog();
                    new UnRegisterTask(context, 0).execute(new String[] {});
                    break;
    
                default:
                    finish();
            }
    }    
    
    /**
     * Runs on the task's background thread and handles the code's local follow-up before
     * showResult sees it. 2007 clears the registration state. 2008 starts a wipe on a new thread,
     * returns without waiting for it and skips the 2007 cleanup. 2009 leaves everything as it is.
     */
    private int unregisterWith(String httpUri){
        UnRegisterRequest unregisterRequest = null;
        UnRegister unRegister = null;
        int unregisterErrorNumber = 0;
                
        unregisterRequest = new UnRegisterRequest(context);
        unRegister = new UnRegister();        
        unregisterErrorNumber = unRegister.unregisterWithTimeout(unregisterRequest, httpUri, context);
        
        // The number itself is not printed; logErrorCode then logs a name for the codes it knows.
        Log.d(LOG_TAG, "UnRegister errorNumber is : ");
        logErrorCode(unregisterErrorNumber);
        
        if(2007 == unregisterErrorNumber) {
            cleanupAfterUnregister();
        } else if (2008 == unregisterErrorNumber) {
            FeatureLocker featureLocker = AppConfig.getFeatureLocker();
            // A FeatureLocker is created and stored in AppConfig only when none is cached there,
            // so later users share that instance.
            if( featureLocker == null ) {
                Log.d(LOG_TAG, "FeatureLocker is null");
                featureLocker = FeatureLockerFactory.create(context.getApplicationContext());
                AppConfig.setFeatureLocker(featureLocker);
            }
            Log.d(LOG_TAG, "After Unregister got UNREGISTER_WIPED response, do wipe.");
            Runnable wipeWorker = new WipeWorker( featureLocker );
            Thread wipeThread = new Thread(wipeWorker);
            wipeThread.start();
        } else if (2009 == unregisterErrorNumber) {
            Log.d(LOG_TAG, "Keep device register status.");
            
        }
        
        return unregisterErrorNumber;
    }
    
    /**
     * The broadcast goes out only after the Knox container, trial license, register flags and
     * proxy setting have all been updated, so anything reacting to it reads the unregistered
     * state.
     */
    private void cleanupAfterUnregister() {
        
        if (KnoxManager.isEnabled()) {
            KnoxService.removeContainer(context);
        }
        LicenseStatus.enableTrial(context);
        RegisterSharedPreferencesHandler.setRegisterState(context, false);
        RegisterSharedPreferencesHandler.setUnregisterState(context, true);
        ProxyInformation.setProxyEnabled(false);
        
        UnRegister.sendUnregisterBroadcast(context);
    }
    
    /**
     * Reads both server addresses once in its constructor, on the thread that creates it, and
     * sends the unregister requests in doInBackground.
     */
    private class UnRegisterTask extends AsyncTask<String, Integer, Integer> {        
        
        private final static String TAG = "UnRegisterTask";
                
        private Context context;        
        private String httpsUri = null;
        private String httpUri = null;
        private int mode = 0;       
        
        public UnRegisterTask(Context context, int mode) {
            
            this.context = context;
            
            // get https internet address
            httpsUri = PolicySharedPreference.getInternetAddress(context, true);
            httpUri = PolicySharedPreference.getInternetAddress(context, false);
            
            this.mode = mode;
        }
        
        @Override
        protected Integer doInBackground(String... params) {
            int unregisterErrorNumber = 0;
            
            // HTTPS is tried first, and HTTP only when HTTPS did not return 2007 or 2008, so a
            // 2009 reply also leads to the HTTP attempt. Example: HTTPS returns 2001 and HTTP
            // returns 2007, so the cleanup runs during the second call and 2007 is returned. When
            // both fail, the HTTP code is the one reported.
            unregisterErrorNumber = unregisterWith(httpsUri);
            
            // 2007: unregistered, 2008: unregistered and wiped
            if(unregisterErrorNumber  == 2007 || 
                    unregisterErrorNumber == 2008) {
                Log.d(TAG, "unregister succeeded through internetHttpsUri : " + httpsUri);
            } else {
                
                unregisterErrorNumber = unregisterWith(httpUri);
                
                if( unregisterErrorNumber == 2007 || 
                        unregisterErrorNumber == 2008) {
                    Log.d(TAG, "unregister succeeded through internetHttpUri : " + httpUri);
                } else {
                    Log.d(TAG, "unregister failed");
                }
            }
            
            return Integer.valueOf(unregisterErrorNumber);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }
        
        /**
         * Codes 2007 and 2008 only dismiss the progress dialog. Every other code, 2009 included,
         * shows an error dialog whose message id is looked up in ErrorMessages using the code.
         */
        private void showResult(Integer result) {
            dismissProgressDialog();
            
            switch(result.intValue()){
            
                case 2007:                
                    break;
                    
                case 2008:                
                    break;
                               
                default:
                    // unregister fail
                    Bundle messageBundle = new Bundle();
                    messageBundle.putInt("title", R.string.unreg_error_title);
                    messageBundle.putInt("message", 
                            ((Integer)ErrorMessages.getMessageIds().get(result)).intValue());
                    
                    messageBundle.putInt("dialogType", 1);
                    showErrorDialog(messageBundle);
                    break;                
            }
        }        
    }
    
    private void showProgressDialog() {
        // Reuses an existing instance; dismissProgressDialog clears the field, so the next call
        // after a dismissal builds a new one. The dialog is cancelable but has no listener, so
        // back hides it while the task keeps running.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(UnRegisteringActivity.this);      
        }   
        progressDialog.setMessage(context.getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void dismissProgressDialog() {
        if((progressDialog != null)&&(progressDialog.isShowing())) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }                                    
        }
    }
    
    private void showErrorDialog(Bundle messageBundle) {
        // Any exception from creating or showing the fragment is printed and ignored, so a failed
        // unregister can end with no visible message.
        try {
    
            TmmsDialogFragment dialog = TmmsDialogFragment.newInstance(messageBundle);
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Logs the matching constant name for the codes listed; codes without a case, such as 2008 and
     * 2009, log nothing.
     */
    private void logErrorCode(int errorCode){
        
        switch(errorCode){
        case 3001:
            Log.d(LOG_TAG,"RegisterError.HTTP_RESPONSE_ERROR");
            break;
        case 2002:
            Log.d(LOG_TAG,"RegisterError.REPEATED_REGISTER");
            break;
        case 2003:
            Log.d(LOG_TAG,"RegisterError.REGISTER_FAIL");
            break;
        case 2004:
            Log.d(LOG_TAG,"RegisterError.REGISTER_OK");
            break;
        case 2006:
            Log.d(LOG_TAG,"RegisterError.UNREGISTER_FAIL");
            break;
        case 2007:
            Log.d(LOG_TAG,"RegisterError.UNREGISTER_OK");
            break;
        case 0:
            Log.d(LOG_TAG,"RegisterError.INIT_VALUE");
            break;
        case 2001:
            Log.d(LOG_TAG,"RegisterError.NETWORK_CANNOT_ACCESS");
            break;
        case 2005:
            Log.d(LOG_TAG,"RegisterError.NO_NETWORK");
            break;
        default:
            break;
        }
    }
}
