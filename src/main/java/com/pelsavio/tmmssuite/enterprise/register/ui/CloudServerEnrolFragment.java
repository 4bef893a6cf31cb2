/*
 * Collects an enrollment key for the fixed cloud server and checks it on a background AsyncTask.
 * The check either leads to the EULA screen or to an error dialog. The click handler rejects blank
 * input, stores the key in the form, records the host name and then starts the task. handleResult
 * runs on the UI thread: it hides the progress dialog, opens the EULA for 2004, and on any other
 * code resets the stored host name to "N/A" and shows a message.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.registererrorhandler.ErrorMessages;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class CloudServerEnrolFragment extends SherlockFragment {
	private static String LOG_TAG = LogTagUtil.getLogTag(CloudServerEnrolFragment.class);
	
	private EditText enrollKeyInput;
	private Button enrollButton;
	private ProgressDialog progressDialog;

	/**
	 * Built in initViews with the fixed cloud host and port. Its server URL is used for the key
	 * check, and the whole form is passed to the EULA screen.
	 */
	RegisterForm registerForm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cloud_enrol, container, false);
		this.initViews(view);
		Utils.fixTileMode(view.findViewById(R.id.rootLayout));
		return view;
	}

	private void initViews(View view) {
		Intent intent = getActivity().getIntent();
		String deviceName;
		// Falls back to a default name only when the intent itself is null; a present intent
		// without the extra gives a null name.
		if (intent != null) {
			deviceName = intent.getStringExtra("deviceName");
		} else {
			deviceName = "Android Device";
		}

		// Host, port and host:port URL are fixed; user name, password, license key and region
		// start empty.
		registerForm = new RegisterForm(deviceName, "ccs.pelsavio.com", "443", 
                "ccs.pelsavio.com:443", "", "", "", "");

		enrollKeyInput = (EditText) view.findViewById(R.id.enrollKey);

		enrollButton = (Button) view.findViewById(R.id.ekEnrolButton);
		enrollButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ek = enrollKeyInput.getText().toString();
				// Blank input never reaches the server; an error dialog is shown instead.
				if (TextUtils2.isBlank(ek)) {
					Bundle bundle = new Bundle();
					bundle.putInt("title", R.string.dns_error_title);
					bundle.putInt("message", R.string.enroll_key_empty);
					showErrorDialog(bundle);
				} else {
					registerForm.setEnrollKey(ek);
					showProgress();
					// Recorded before the check so it is in place if the key is accepted;
					// handleResult overwrites it with "N/A" on failure.
					RegisterSharedPreferencesHandler.setHostName(getActivity(), "ccs.pelsavio.com");
					new EnrollTask().execute(new String[]{ek});
				}
			}
		});
	}

    private void showErrorDialog(Bundle bundle) {
    	// Any exception from creating or showing the dialog is logged and swallowed, so an error
    	// path cannot itself end the screen.
    	try{
    		TmmsDialogFragment dialog = TmmsDialogFragment.newInstance(bundle);
    		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Raw AsyncTask. execute receives the String[] as its Object[] varargs array, so
	 * doInBackground can cast it back; onPostExecute unboxes the Integer result.
	 */
	private class EnrollTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return checkEnrollKey((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Integer) o);
        }

        /**
         * params is not read; the key comes from registerForm, which the click handler filled
         * before starting the task.
         */
        protected Integer checkEnrollKey(String... params) {
            int ret = Register.checkEnrollmentKey(getActivity(),
                    registerForm.getServerUrl(), registerForm.getEnrollKey());

            Log.d(LOG_TAG, "CheckEnrollKey:" + ret);

            return ret;
        }

        protected void handleResult(Integer ret) {
            hideProgress();
            if (ret == 2004) {
            	startEula(registerForm);
            }
            else if (ret == 2003) {
                RegisterSharedPreferencesHandler.setHostName(getActivity(), "N/A");
            	Bundle bundle = new Bundle();
            	bundle.putInt("title", R.string.dns_error_title);
            	bundle.putInt("message", R.string.enroll_key_invalid);
            	showErrorDialog(bundle);
            }
            else {
                RegisterSharedPreferencesHandler.setHostName(getActivity(), "N/A");
            	Bundle bundle = new Bundle();
            	bundle.putInt("title", R.string.dns_error_title);
            	// Any code other than 2004 and 2003 is turned into a string resource id through
            	// the map from ErrorMessages.getMessageIds().
            	bundle.putInt("message", ErrorMessages.getMessageIds().get(ret));
                showErrorDialog(bundle);
            }
        }
    }

    private void showProgress() {
        // One dialog is reused while it exists. hideProgress drops it after dismissing, so the
        // next call creates a new one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        // Cancelable by the user. Cancelling does not stop the task, and handleResult still calls
        // hideProgress.
        progressDialog.setCancelable(true);
        try{
        	progressDialog.show();
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try{
        	  progressDialog.dismiss();
        	  progressDialog = null;
            }catch(Exception e){
        	e.printStackTrace();
            }
        }
    }

    private void startEula(RegisterForm registerForm) {
        Intent intent = new Intent();
        intent.putExtra("registerForm", registerForm);
        intent.setClass(getActivity(), TmmsEulaWebView.class);
        startActivity(intent);
    }
}
