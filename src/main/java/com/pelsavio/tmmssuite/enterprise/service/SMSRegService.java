/*
 * Enrollment starts on the IntentService worker thread, which reads the serialized RegisterForm.
 * It then either calls startRegister at once or hands off to GetCertVerifyLevelThread with this
 * service as listener. onVerifyResult then either stops with a toast, starts InstallRootCertThread
 * (whose outcome arrives in onResult), or calls startRegister. The registerForm field is the state
 * these steps share: it is set before any thread starts and read later by startRegister. Toasts
 * and the registration that follows a certificate install are posted to the main looper.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.InstallRootCertThread;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.util.StringUtil;
import com.pelsavio.tmmssuite.util.AppContextProvider;
import com.pelsavio.tmmssuite.util.SSLUtil;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * Handles SMS-triggered enrollment. For hosts other than ccs.pelsavio.com it checks certificates
 * first, possibly installing a root certificate, before choosing the enrollment screen.
 */
public class SMSRegService extends IntentService
    implements InstallRootCertThread.InstallResultListener, GetCertVerifyLevelThread.VerifyLevelListener{
    private final static String TAG = "SMSRegService";
    /**
     * Written in onHandleIntent and read by startRegister, which may run from a listener callback
     * after onHandleIntent has returned.
     */
    RegisterForm  registerForm;
    public SMSRegService() {
        super("SMSRegService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            registerForm = (RegisterForm)intent.getSerializableExtra("registerForm");
            if (registerForm != null) {
                String serverUrl = registerForm.getServerUrl();
                // This test looks for the fixed host anywhere in the URL text, case-sensitively.
                // startRegister separately compares the parsed host, ignoring case.
                if (!serverUrl.contains("ccs.pelsavio.com")) {
                    GetCertVerifyLevelThread getCertVerifyLevelThread = new GetCertVerifyLevelThread(this, serverUrl, this);
                    getCertVerifyLevelThread.start();
                } else {
                    startRegister();
                }            
            } else {
                Log.e(TAG, "registerForm is null!");
            }
        }
    }
    
    /**
     * Maps the enroll method to a screen. Method 0 opens the enrollment-key input when the form
     * has no key, and otherwise the SMS enrollment screen with RegisterFromSmsSender set. Method 1
     * opens the enrollment screen. Method -1 is logged, and any other value does nothing.
     */
    private void startRegister() {
        Log.d(TAG, "startRegister enter.");
        
        Intent intent = new Intent();
        // Needed because the activity is started from a service, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int method;
        // The ccs.pelsavio.com address always uses method 0, the enrollment-key flow, without
        // asking the server.
        if ("ccs.pelsavio.com".equalsIgnoreCase(registerForm.getServerHost())) {
            method = 0;
        } else {
            method = Register.getEnrollMethod(this, registerForm.getServerUrl());
        }
        
        Log.d(TAG, "method is " + method);
        
        switch(method) {
        case 0 :
            if(StringUtil.isEmpty(registerForm.getEnrollKey())) {
                intent.setClassName(this, AppContextProvider.enrollKeyInputActivity);
                intent.putExtra("registerForm", registerForm);
                startActivity(intent);
            } else {
                intent.putExtra("registerForm", registerForm);
                intent.putExtra("RegisterFromSmsSender", true);
                intent.setClassName(this, AppContextProvider.smsEnrollActivity);
                startActivity(intent);
            }
            break;
        case 1 :
            intent.setClassName(this, AppContextProvider.enrollActivity);
            intent.putExtra("registerForm", registerForm);
            startActivity(intent);
            break;
        case -1 :
            Log.e(TAG, "Register failed because unknown enroll method.");
            break;
        default:
            break;
        }    
    }

    @Override
    public void onResult(final int result) {
        Handler mainHandler = new Handler(Looper.getMainLooper()); 
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result == 0 ) {
                    startRegister();
                } else {
                    Toast.makeText(SMSRegService.this, getString(R.string.install_cert_fail), Toast.LENGTH_LONG).show();
                }
            }
        });       
    }

    @Override
    public void onVerifyResult(int result, String serverUrl) {
        if (SSLUtil.isHostnameVerifyFailed(this)) {
            Log.e(TAG, "hostname verify fail!");
            Handler mainHandler = new Handler(Looper.getMainLooper()); 
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SMSRegService.this, getString(R.string.hostname_verify_fail), Toast.LENGTH_LONG).show();
                }
            });
        } else if ((1 == result) && (1 == SSLUtil.getNeedDownloadCa(this))){
            Log.e(TAG, "need to install and verify cert.");
            InstallRootCertThread installRootCertThread = new InstallRootCertThread(this, serverUrl, this);
            installRootCertThread.start();
        } else {
            Log.e(TAG, "do not need to install cert.");
            startRegister();
        }
    }  
}
