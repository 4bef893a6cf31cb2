/*
 * Collects an enrollment key typed by the user, checks it against the server held in the
 * RegisterForm passed in by the caller, and on success forwards that form to the EULA screen. The
 * button handler rejects blank input with an error dialog, writes the key into the form, shows a
 * progress dialog and starts EnrollTask. The task calls Register.checkEnrollmentKey off the UI
 * thread, and onPostExecute hides the progress dialog and picks a branch from the returned code.
 * The form must arrive in the launching intent under "registerForm" because the handler and the
 * task both read it directly.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.registererrorhandler.ErrorMessages;
import com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class EnrollByEkActivity extends SherlockFragmentActivity {
	private static String LOG_TAG = LogTagUtil.getLogTag(EnrollByEkActivity.class);

	/**
	 * Read once from the intent in bindViews. The key is written into this instance before the
	 * check, and the same instance is passed on to the EULA screen.
	 */
	RegisterForm registerForm;
	private EditText keyInput;
	private Button enrollButton;

	/**
	 * Created lazily by showProgress and set back to null by hideProgress after a dismiss, so a
	 * show after a hide builds a new dialog.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.enroll_key);
        setContentView(R.layout.fragment_cloud_enrol);
		bindViews();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every branch, including unlisted ids, ends in returning true, so the menu event is
    	// always reported as handled.
    	switch (item.getItemId()) {
		case R.id.itemProxy:
        	try {
        		ProxySettingFragment dialogFrag = new ProxySettingFragment();
        		dialogFrag.show(getSupportFragmentManager(), "dialog");
        	} catch (Exception e) {
        		e.printStackTrace();;
        	}
			break;
		case android.R.id.home:
			finish();
			break;
		case R.id.itemAbout:
			Intent about = new Intent();
			about.setClass(this, TmmsAboutActivity.class);
			startActivity(about);
			break;
		case R.id.itemCollectLog:
			startActivity(new Intent(this, CollectLogActivity.class));
			break;
		case R.id.uninstall:
			startActivity(new Intent(this, Uninstall.class));
		default:
			break;
		}
		return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.tmms_initial_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Hides the log-collection entry of the shared initial menu on this screen only.
    	menu.findItem(R.id.itemCollectLog).setVisible(false);
    	return super.onPrepareOptionsMenu(menu);
    }

	private void bindViews() {
		registerForm = (RegisterForm) getIntent().getSerializableExtra("registerForm");
		keyInput = (EditText) findViewById(R.id.enrollKey);
		enrollButton = (Button) findViewById(R.id.ekEnrolButton);
		enrollButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = keyInput.getText().toString();
				// The blank check runs before the form is touched or any network work starts.
				// Focus goes back to the input so the user can retype.
				if (TextUtils2.isBlank(key)) {
					Bundle bundle = new Bundle();
					bundle.putInt("title", R.string.dns_error_title);
					bundle.putInt("message", R.string.enroll_key_empty);
					showErrorDialog(bundle);
					keyInput.requestFocus();
					return;
				}
				// The key must be stored on the form first, because enrollWithKey reads it from
				// registerForm and not from the argument passed to execute.
				registerForm.setEnrollKey(key);
				showProgress();
				new EnrollTask().execute(key);
			}
		});
	}

	private void launchEula(RegisterForm registerForm) {
		Intent intent = new Intent();
		intent.putExtra("registerForm", registerForm);
		intent.setClass(this, TmmsEulaWebView.class);
		startActivity(intent);
	}

	private class EnrollTask extends AsyncTask<String, Object, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Runs on the AsyncTask worker thread, so the server check stays off the UI thread.
			return enrollWithKey(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result);
		}

		protected Integer enrollWithKey(String... params) {
			final Integer ret = Register.checkEnrollmentKey(EnrollByEkActivity.this.getApplicationContext(),
					registerForm.getServerUrl(), registerForm.getEnrollKey());
			Log.d(LOG_TAG, "Enrollment key checked.");
			return ret;
		}

		protected void handleResult(Integer res) {
			hideProgress();

			// Code 2004 means the key was accepted and leads to the EULA. Code 2003 shows the
			// invalid-key message. Any other code is looked up in the ErrorMessages table to find
			// its message resource.
			if (res.intValue() == 2004) {
				launchEula(registerForm);
			} else if (res.intValue() == 2003) {
				Bundle bundle = new Bundle();
				bundle.putInt("title", R.string.dns_error_title);
				bundle.putInt("message", R.string.enroll_key_invalid);
				showErrorDialog(bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("title", R.string.dns_error_title);
				bundle.putInt("message", (Integer) ErrorMessages.getMessageIds().get(res));
				showErrorDialog(bundle);
			}
		}
	}

	private void showProgress() {
		// Reuses an existing dialog and only resets its text and flags.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(EnrollByEkActivity.this);
		}
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();;
		}
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				// The field is cleared only after a successful dismiss, which lets the next
				// showProgress create a fresh dialog.
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();;
			}
		}
	}
	private void showErrorDialog(Bundle arg) {
		try {
			TmmsDialogFragment dialog = TmmsDialogFragment.newInstance(arg);
			// Uses the same "dialog" tag as the proxy settings dialog.
			dialog.show(getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();;
		}
	}
}
