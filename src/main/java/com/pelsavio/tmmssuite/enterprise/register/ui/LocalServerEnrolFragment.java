/*
 * Collects a server address and port for on-premises enrolment, checks the server's certificate,
 * and then sends the device to the matching enrolment screen. A button click runs
 * validateAndEnrol, which builds the shared registerForm and starts GetCertVerifyLevelThread. The
 * verification result arrives in onVerifyResult, which either shows a hostname toast, starts
 * InstallRootCertThread, or goes straight to startEnrol. The install path comes back through
 * onResult and handleCertVerifyLevel, which may hand the root certificate to the system installer
 * and resume in onActivityResult. startEnrol runs EnrollTask, which asks Register for the
 * enrolment method off the UI thread and then opens the EK screen, the AD screen or an error
 * dialog.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.InstallRootCertThread;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.SimpleProvisioning;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.SSLUtil;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class LocalServerEnrolFragment extends SherlockFragment implements GetCertVerifyLevelThread.VerifyLevelListener, InstallRootCertThread.InstallResultListener {

    private static final String LOG_TAG = LogTagUtil.getLogTag(LocalServerEnrolFragment.class);

    private EditText serverAddress;

    private EditText serverPort;
    
    private Button enrolButton;
    
    /**
     * Created lazily by showProgressDialog and set back to null when it is dismissed, so each
     * enrolment attempt gets a new dialog bound to the current activity.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Built only by validateAndEnrol and read by startEnrol, so every path into startEnrol,
     * including the return from the certificate installer, relies on a successful validation
     * having run first.
     */
    private RegisterForm registerForm;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_local_enrol, container, false);
		initViews(view);
		Utils.fixTileMode(view.findViewById(R.id.rootLayout));
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2004 is the code that RegisteringActivity's logErrorNumber labels REGISTER_OK; it is
		// checked before the request code, so it wins whatever request produced it.
		if (2004 == resultCode) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setClass(getActivity(), TmmsEnterpriseMainTab.class);
			startActivity(intent);
			
		} else if (requestCode == 1
		        && resultCode == Activity.RESULT_OK) {
		    Log.d(LOG_TAG, "user install root certificate success.");
		    startEnrol();
		}
	}

	private void initViews(View v) {
		// Provisioned values are written only when they are not blank, otherwise the layout's own
		// text stays; the user can still edit either field before tapping enrol.
		String customizedAddress = SimpleProvisioning.getServerAddress(getActivity());
		String customizedPort = SimpleProvisioning.getServerPort(getActivity());
		Log.d(LOG_TAG, "Customized Server:" + customizedAddress + " Customized Port:" + customizedPort);
		serverAddress = (EditText) v.findViewById(R.id.serverAddress);
		serverPort = (EditText) v.findViewById(R.id.serverPort);
		enrolButton = (Button) v.findViewById(R.id.lcsEnrolButton);
		
		if (!TextUtils2.isBlank(customizedAddress)) {
			serverAddress.setText(customizedAddress);
		}
		if (!TextUtils2.isBlank(customizedPort)) {
			serverPort.setText(customizedPort);
		}
		enrolButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateAndEnrol();
			}
		});
	}
	
	/**
	 * Checks run in order, and only the first failing one shows its dialog; true is returned only
	 * after the form is built and the verification thread is started.
	 */
	private boolean validateAndEnrol() {
		boolean isValidate = false;
		String inputServerAddress = serverAddress.getText().toString().trim();
		String inputServerPort = serverPort.getText().toString().trim();
		String inputServerUrl;
        // IPv6 addresses are wrapped in brackets
        if (inputServerAddress.contains(":")) {
             inputServerUrl = "[" + inputServerAddress + "]:" + inputServerPort;
        } else {
             inputServerUrl = inputServerAddress + ":" + inputServerPort;
        }
		
		if (TextUtils2.isBlank(inputServerAddress)) {
			Bundle b = new Bundle();
			b.putInt("title", R.string.dns_error_title);
			b.putInt("message", R.string.host_null_alert);
			showDialog(b);
			
		} else if (TextUtils2.containsIllegalHostChars(inputServerAddress)) {
			Bundle b = new Bundle();
			b.putInt("title", R.string.dns_error_title);
			b.putInt("message", R.string.host_ilegal_alert);
			showDialog(b);
			
		} else if (TextUtils2.isBlank(inputServerPort)) {
			Bundle b = new Bundle();
			b.putInt("title", R.string.dns_error_title);
			b.putInt("message", R.string.port_null_alert);
			showDialog(b);
			
		} else if (TextUtils2.isInvalidPort(inputServerPort)) {
			Bundle b = new Bundle();
			b.putInt("title", R.string.dns_error_title);
			b.putInt("message", R.string.port_ilegal_alert);
			showDialog(b);
			
		} else {
			// The device name comes from the hosting activity's "deviceName" extra, falling back
			// to "Android Device" when the intent is missing or the extra is empty.
			Intent intent = getActivity().getIntent();
			String deviceName;
			if (intent == null || 
				    TextUtils2.isEmpty(intent.getStringExtra("deviceName"))) 
			{
				deviceName = "Android Device";
			} else {
				deviceName = intent.getStringExtra("deviceName");
			}

			registerForm = new RegisterForm(deviceName,
					inputServerAddress, inputServerPort, inputServerUrl, "", "", "", "");
			isValidate = true;
	        // Verification runs on its own thread and reports through the listener methods this
	        // fragment implements; nothing more happens on the UI thread until then.
	        new GetCertVerifyLevelThread(getActivity(), inputServerUrl, this).start();
		}
		
		return isValidate;
	}
	
	/**
	 * The dialog shows the title and message resource ids from the bundle; if showing throws, for
	 * example after the activity has saved its state, the error is printed and no dialog appears.
	 */
	private void showDialog(Bundle bundle) {
		try {
			TmmsDialogFragment.newInstance(bundle).show(getActivity()
					.getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancelable, so the user can dismiss the spinner with back; EnrollTask keeps running and
	 * still delivers its result.
	 */
	private void showProgressDialog() {
	    if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void dismissProgressDialog() {
	    // Only a dialog that is still showing is dismissed and cleared; if dismiss throws, the
	    // field keeps the old dialog.
	    if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

    @Override
    public void onResult(final int level) {
        // Handling a level may start an activity or show a toast, so the work is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                handleCertVerifyLevel(level);
                
            }
        });
    }
    
    /**
     * For level 0 on API 14 and later, the root certificate from SSLUtil is passed DER-encoded to
     * the KeyChain installer under the name tmmsmdm-ca, and enrolment resumes in onActivityResult;
     * older releases skip installation and enrol at once. Any other level shows the
     * install-failure toast and stops.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void handleCertVerifyLevel(int level) {
        if (level == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent intent = KeyChain.createInstallIntent();
                Certificate ca = SSLUtil.getRootCert(getActivity());
                // If SSLUtil gives no certificate or encoding fails, no installer is launched and
                // enrolment does not continue from this path.
                if (ca != null) {
                    Log.d(LOG_TAG, "send intent to install certificate.");
                    try {
                        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, ca.getEncoded());
                        intent.putExtra(KeyChain.EXTRA_NAME, "tmmsmdm-ca");
                        startActivityForResult(intent, 1);
                    } catch (CertificateEncodingException e) {
                        e.printStackTrace();
                    }
                }
                
            } else {
                startEnrol();
            }
        } else {
            Toast.makeText(
                    getActivity(),
                    getActivity().getString(R.string.install_cert_fail),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Must run on the UI thread because it shows a dialog and starts an AsyncTask; the callbacks
     * reach it through runOnUiThread or onActivityResult.
     */
    public void startEnrol() {
        showProgressDialog();
        new EnrollTask().execute(new RegisterForm[]{registerForm});
    }

    @Override
    public void onVerifyResult(int level, String url) {
        if (SSLUtil.isHostnameVerifyFailed(getActivity())) {
            Log.d(LOG_TAG, "hostname verify fail!");
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.hostname_verify_fail), Toast.LENGTH_LONG).show();
                }
            });
        } else if (1 == level 
                && 1 == SSLUtil.getNeedDownloadCa(getActivity()))
        {
            Log.d(LOG_TAG, "need to install and verify cert.");
            new InstallRootCertThread(getActivity(), url, this).start();
            
        } else {
            Log.d(LOG_TAG, "do not need to install cert.");
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    startEnrol();
                }
            });
            
        }
        
    }

	
	/**
	 * A raw AsyncTask: doInBackground casts its params to RegisterForm[] and onPostExecute casts
	 * the result to Bundle, so execute must be given a RegisterForm array.
	 */
	private class EnrollTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return register((RegisterForm[]) params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            showEnrolResult((Bundle) result);
        }
        
        /**
         * Only params[0] is read, and startEnrol always passes a one-element array. The form goes
         * into the bundle so showEnrolResult forwards that same object to the next activity.
         */
        protected Bundle register(RegisterForm... params) {
            Bundle bundle = null;
            if (params == null) {
                return bundle;
            }
            
            String serverUri = params[0].getServerUrl();
            bundle = new Bundle();
            
            int enrollMethod = Register.getEnrollMethod(getActivity(), serverUri);
            
            bundle.putInt("enroll_method", enrollMethod);
            bundle.putSerializable("registerForm", params[0]);
            
            Log.d(LOG_TAG, "Enroll method is:" + enrollMethod);
            
            return bundle;
        }
        
        protected void showEnrolResult(Bundle bundle) {
            dismissProgressDialog();
            
            int enrollMethod = bundle.getInt("enroll_method");
            RegisterForm registerForm = (RegisterForm) bundle.getSerializable("registerForm");
            
            // -1 shows a network-unreachable dialog, 0 opens EnrollByEkActivity and 1 opens
            // EnrollByAdActivity, each with the form as the registerForm extra; any other value
            // leaves the user on this screen with only the progress dialog gone.
            switch (enrollMethod) {
                case -1: {
                    Bundle b = new Bundle();
                    b.putInt("title", R.string.dns_error_title);
                    b.putInt("message", R.string.network_cannot_access);
                    showDialog(b);
                    break;
                }
                case 0: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EnrollByEkActivity.class);
                    intent.putExtra("registerForm", registerForm);
                    getActivity().startActivity(intent);
                    break;
                }
                case 1: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EnrollByAdActivity.class);
                    intent.putExtra("registerForm", registerForm);
                    getActivity().startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }
    }


}
