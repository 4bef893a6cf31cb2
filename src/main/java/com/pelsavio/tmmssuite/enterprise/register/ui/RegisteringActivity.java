/*
 * Runs server registration for a RegisterForm passed in the intent, while a waiting layout is
 * shown and back is ignored. onCreate copies the device name and access token into a RegisterParam
 * and starts RegisterTask. performRegister calls Register off the UI thread, keeps errorNumber and
 * registerResult in fields, and unregisters from the earlier server when the returned public key
 * differs. onRegisterFinished then either redirects to AD enrolment, or sets the activity result
 * and lets handleRegisterResult save the registration or show an error dialog.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.RegisterParam;
import com.pelsavio.tmmssuite.enterprise.register.RegisterResult;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.UnRegister;
import com.pelsavio.tmmssuite.enterprise.register.UnRegisterRequest;
import com.pelsavio.tmmssuite.enterprise.registererrorhandler.ErrorMessages;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.license.LicenseStatus;

public class RegisteringActivity extends SherlockFragmentActivity {
    private static final String LOG_TAG = "tmmssuite.RegisteringActivity";

    private RegisterForm registerForm;
    private RegisterResult registerResult = null;
    private RegisterParam registerParam = null;
    private Context context = null;
    /**
     * Holds the latest Register code; 0 means no result yet, and handleRegisterResult does nothing
     * for it.
     */
    private int errorNumber = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The application context is kept because the background task uses it, and it outlives
        // this activity.
        context = getApplicationContext();

        // The caller must supply the registerForm extra; a null device name or access token leaves
        // RegisterParam's own value.
        registerForm = (RegisterForm) intent.getSerializableExtra("registerForm");
        registerParam = new RegisterParam(context);

        if (registerForm.getDeviceName() != null) {
            registerParam.setProductName(registerForm.getDeviceName());
        }
        if (registerForm.getAccessToken() != null) {
            registerParam.setAccessToken(registerForm.getAccessToken());
        }

        setContentView(R.layout.enterprise_register_doing);
        Utils.fixTileMode(findViewById(R.id.rootLayout));
        
        new RegisterTask().execute(new Void[0]);
    }

    /**
     * Returns true only for 2007, which logErrorNumber labels UNREGISTER_OK. In that case the
     * trial license is re-enabled, the register state is cleared, the unregister state is set and
     * the proxy is turned off. Any other code leaves stored state alone, so the caller can try
     * another address.
     */
    private boolean tryUnregister(String url) {
        // try to unregister from the previously registered server
        UnRegisterRequest unRegisteRequest = new UnRegisterRequest(context);
        int unregisterErrorNumber;
        UnRegister unRegister = new UnRegister();
        unregisterErrorNumber = unRegister.unregister(unRegisteRequest, url, context);

        Log.d(LOG_TAG, "UnRegister errorNumber is : ");
        logErrorNumber(unregisterErrorNumber);

        if (2007 == unregisterErrorNumber) {
            LicenseStatus.enableTrial(context);
            RegisterSharedPreferencesHandler.setRegisterState(context, false);
            RegisterSharedPreferencesHandler.setUnregisterState(context, true);
            ProxyInformation.setProxyEnabled(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used only for the debug log: known codes print their name on the line after the caller's
     * header, and unknown codes print nothing.
     */
    private void logErrorNumber(int errorNum) {
        switch (errorNum) {
        case 0:
            Log.d(LOG_TAG, "RegisterError.INIT_VALUE");
            break;
        case 3001:
            Log.d(LOG_TAG, "RegisterError.HTTP_RESPONSE_ERROR");
            break;
        case 2001:
            Log.d(LOG_TAG, "RegisterError.NETWORK_CANNOT_ACCESS");
            break;
        case 2002:
            Log.d(LOG_TAG, "RegisterError.REPEATED_REGISTER");
            break;
        case 2003:
            Log.d(LOG_TAG, "RegisterError.REGISTER_FAIL");
            break;
        case 2004:
            Log.d(LOG_TAG, "RegisterError.REGISTER_OK");
            break;
        case 2005:
            Log.d(LOG_TAG, "RegisterError.NO_NETWORK");
            break;
        case 2006:
            Log.d(LOG_TAG, "RegisterError.UNREGISTER_FAIL");
            break;
        case 2007:
            Log.d(LOG_TAG, "RegisterError.UNREGISTER_OK");
            break;
        default:
            break;
        }
    }

    /**
     * If the dialog cannot be shown, the activity relaunches itself with the same form, which runs
     * registration again from onCreate.
     */
    private void showDialog(Bundle b) {
        try {
            TmmsDialogFragment.newInstance(b).show(this.getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.putExtra("registerForm", registerForm);
            intent.setClass(context, RegisteringActivity.class);
            startActivity(intent);
            e.printStackTrace();
        }
    }

    /**
     * Not calling super means back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // back is ignored while registering
    }

    /**
     * Reads the fields set by performRegister rather than its argument. 2004 and 2002, labelled
     * REGISTER_OK and REPEATED_REGISTER, both count as success. On success the result, server
     * details and credentials are saved, the enroll key is stored, the license is activated and a
     * success broadcast is sent. The main tab then replaces this task.
     */
    private void handleRegisterResult(RegisterResult respondRegister) {
        if (2004 == errorNumber || 2002 == errorNumber) {
           // register success
            Register.saveRegisterResult(context, registerForm.getDeviceName(), registerForm.getServerUrl(),
                            registerResult, registerForm.getServerHost(), registerForm.getServerPort(),registerForm.getUserName(),registerForm.getPassword());
            RegisterSharedPreferencesHandler.setEk(context, registerForm.getEnrollKey());
            
            //Auto activate license after register succeeds.
            Register.activateLicense(context);
            Register.sendRegSuccessBroadcast(context);

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(this, TmmsEnterpriseMainTab.class);
            startActivity(intent);
            finish();

        } else if (errorNumber != 0) { // fail
            int msgResId = (Integer) ErrorMessages.getMessageIds().get(errorNumber);
            Bundle b = new Bundle();
            b.putInt("title", R.string.dns_error_title);
            b.putInt("message", msgResId);
            b.putInt("dialogType", 1);
            showDialog(b);
        }
    }
    
    /**
     * AsyncTask makes field writes in doInBackground visible in onPostExecute, which is how
     * errorNumber and registerResult reach the UI thread.
     */
    private class RegisterTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return performRegister((Void[]) params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            onRegisterFinished((Integer) result);
        }
        
        protected Integer performRegister(Void... params) {
            Log.d(LOG_TAG, "doInBackground");
            // register
            Register register = new Register();
            // The code is stored in the field as well as returned, because handleRegisterResult
            // and onRegisterFinished read the field.
            errorNumber = register.register(registerParam, registerForm, context);

            Log.d(LOG_TAG, "Register errorNumber is : ");
            logErrorNumber(errorNumber);
            
            if (2004 == errorNumber
                    || 2002 == errorNumber) {
                // The token derived from the response's public key is compared with the stored
                // one. A null key leaves the token empty, so it matches only an empty stored
                // token.
                registerResult = register.getResult();
                // compare public key to determine whether to unregister or not
                String respondPublicKey = registerResult.getPublicRsaKey();
                String tokenString = "";

                if (respondPublicKey != null) {
                    // generate a token string from the public key
                    tokenString = RegisterSharedPreferencesHandler.toTokenString(respondPublicKey);
                }

                // The old server is contacted only when this device was already registered and the
                // token changed. Its stored https internet address is tried first, and the http
                // one only if the first attempt does not return 2007.
                if (RegisterSharedPreferencesHandler.getRegisterState(context)) {
                    if (!RegisterSharedPreferencesHandler.getTokenString(context).equals(
                            tokenString)) {
                        // first try to unregister from https uri
                        String internetUri = PolicySharedPreference.getInternetAddress(context, true);
                        // then try to unregister from http uri
                        String internetHttpUri = PolicySharedPreference.getInternetAddress(context, false);
                        if(tryUnregister(internetUri)) {
                            Log.d(LOG_TAG, "unregister succeeded through internetHttpsUri : " + internetUri);
                        } else if(tryUnregister(internetHttpUri)) {
                            Log.d(LOG_TAG, "unregister succeeded through internetHttpUri : " + internetHttpUri);
                        } else {
                            Log.d(LOG_TAG, "unregister failed");
                        }
                    }
                }
            } else {
                // On any code other than the two success codes, the stored host name is reset to
                // N/A.
                RegisterSharedPreferencesHandler.setHostName(context, "N/A");
            }
            return errorNumber;
        }

        protected void onRegisterFinished(Integer result) {
            Log.d(LOG_TAG, "onPostExecute");
            // A 601 result with a non-empty enroll key switches to AD enrolment with the same form
            // and closes this screen without setting a result.
            if(result.intValue() == 601 && !TextUtils2.isEmpty(registerForm.getEnrollKey())) {
                Intent intent = new Intent();
                intent.setClass(context, EnrollByAdActivity.class);
                intent.putExtra("registerForm", registerForm);
                startActivity(intent);
                finish();
                
            } else {
                
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("registerForm", registerForm);
                Log.d(LOG_TAG, "errorNumber " + errorNumber);
                intent.putExtras(bundle);
                // The result code is the raw register code and the intent carries the form; both
                // are set before handleRegisterResult may finish the activity.
                setResult(errorNumber, intent);
                
                handleRegisterResult(registerResult);
                
            }
        }
    }
}
