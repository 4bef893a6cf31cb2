/*
 * Serves as the entry screen for a device that is not yet enrolled. When registration is already
 * saved it jumps to the main tab. Otherwise it offers a QR scan or manual entry, and it also takes
 * a server URL from the query of the launching intent's data URI. parseBarcodeResult turns such a
 * URL into a fresh RegisterForm and then either checks the connection directly or starts
 * GetCertVerifyLevelThread. The callbacks from that thread and from InstallRootCertThread,
 * together with the system certificate-install result, end in proceedToRegister. registerForm is
 * shared by all these steps, so a successful parse must come before any of the callbacks.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.InstallRootCertThread;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.SSLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class EnrolmentActivity extends SherlockFragmentActivity implements GetCertVerifyLevelThread.VerifyLevelListener,
		InstallRootCertThread.InstallResultListener {
	public static final String TAG = EnrolmentActivity.class.getSimpleName();

	// Layout
	RelativeLayout qrCodeLayout;
	RelativeLayout manualLayout;

	/**
	 * Request codes that onActivityResult uses to tell a barcode scan apart from a system
	 * certificate install.
	 */
	static final int SCAN_BARCODE_REQUEST = 101;
	static final int INSTALL_ROOT_CERT_REQUEST = 104;

	RegisterForm registerForm;

	/**
	 * Receives the outcome of SSLUtil.checkServerConnection. A what value of 1 shows the hostname
	 * failure toast, and any other value continues to launchEula with the current form.
	 */
	Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Log.d(TAG, "hostname verify fail!");
				Toast.makeText(EnrolmentActivity.this, getString(R.string.hostname_verify_fail), Toast.LENGTH_LONG).show();
			} else {
					launchEula(registerForm);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "EnrolmentActivity onCreate.");
		super.onCreate(savedInstanceState);
        getSupportActionBar().setCustomView(R.layout.main_actionbar_title);
		// When "exitMainFlag" is set the activity closes at once and skips both the registration
		// check and the layout setup.
		boolean isExit = getIntent().getBooleanExtra("exitMainFlag", false);
		if(isExit){
			finish();
		}
        else if (RegisterSharedPreferencesHandler.getRegisterState(this)) {
			// If had enrolled already, then launch main tab
			launchMainTab();
        } else {
            setContentView(R.layout.activity_enrolment);
            bindViews();
            if (getIntent() != null) {
                handleUri(getIntent().getData());
            }
            Utils.fixTileMode(findViewById(R.id.rootLayout));
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SCAN_BARCODE_REQUEST:
			// The scan result is judged only by the extras in data, and resultCode is not checked.
			// The toast echoes the scanned text, with an invalid-URL prefix when parsing fails.
			if (data != null) {
				boolean parseResult = false;
				boolean scanResult = data.getBooleanExtra("ExtractBarcodeSuccess", false);
				if (scanResult) {
					String barcodeString = data.getStringExtra("BarcodeString");
					parseResult = parseBarcodeResult(barcodeString);
					if (parseResult) {
						Toast.makeText(EnrolmentActivity.this, barcodeString, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(EnrolmentActivity.this, getString(R.string.invalid_url) + barcodeString, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case INSTALL_ROOT_CERT_REQUEST:
			// Only RESULT_OK continues. A cancelled install leaves the user on this screen.
			if (resultCode == RESULT_OK) {
				Log.d(TAG,"user install root certificate to system success.");
				proceedToRegister();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A relaunch with FLAG_ACTIVITY_CLEAR_TOP closes this screen instead of reusing it.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemProxy:
			try {
				ProxySettingFragment dialogFrag = new ProxySettingFragment();
				dialogFrag.show(getSupportFragmentManager(), "dialog");
			} catch (Exception e) {
				e.printStackTrace();;
			}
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
		menu.findItem(R.id.itemCollectLog).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	private void bindViews() {
		qrCodeLayout = (RelativeLayout) findViewById(R.id.qrCodeEnrollLayout);
		qrCodeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EnrolmentActivity.this, BarcodeScanActivity.class);
				startActivityForResult(intent, SCAN_BARCODE_REQUEST);
			}
		});

		manualLayout = (RelativeLayout) findViewById(R.id.manualEnrollLayout);
		manualLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EnrolmentActivity.this, ManualEnrolActivity.class);
				startActivity(intent);
			}
		});
	}

	private void launchMainTab() {
		Intent intent = new Intent();
		intent.setClass(this, TmmsEnterpriseMainTab.class);
		startActivity(intent);
		finish();
	}

	private void handleUri(Uri uri) {
		if (uri != null) {
			// Only the query part of the incoming URI is parsed, so that query must itself be a
			// full server URL.
			parseBarcodeResult(uri.getQuery());
		}
	}

	private boolean parseBarcodeResult(String url) {
		boolean ret = false;
		Log.d(TAG,"enter parseBarcodeResult.");
		try {
            URI uri = new URI(url);
            String serverUrl = uri.getHost();
            String serverPort = uri.getPort() == -1 ? "" : String.valueOf(uri.getPort());
			String query = uri.getQuery();
			String schema = uri.getScheme();
			if (!TextUtils2.isEmpty(serverUrl)) {
				String server = serverUrl;
				if (!TextUtils2.isEmpty(serverPort))
					server = server + ":" + serverPort;
				registerForm = new RegisterForm("Android Device", serverUrl, serverPort, server, "", "", "", "");
				if (!TextUtils2.isEmpty(query)) {
					String[] params = query.split("=");
					if (params != null && params.length > 1)
						registerForm.setEnrollKey(params[1]);
				}
				if ((schema != null) && (schema.length() != 0)) {
					// "https" is tested first because it also starts with "http". Any other scheme
					// sets no prefix and saves nothing.
					if (schema.toLowerCase().startsWith("https")) {
						registerForm.setUrlPrefix("https://");
						Log.d(TAG, "set register schema in scan QR code case, schema is https.");
						Register.saveSchema(EnrolmentActivity.this, 2);
					} else if (schema.toLowerCase().startsWith("http")) {
						registerForm.setUrlPrefix("http://");
						Log.d(TAG, "set register schema in scan QR code case, schema is http.");
						Register.saveSchema(EnrolmentActivity.this, 1);
					}
				}
				if (server.contains("ccs.pelsavio.com")) {
					Log.d(TAG,"barcode parsed as ccs server, don't need to download root certificate.");
					// loadSchema returns the saved value. When this URL's scheme was neither http
					// nor https, that value can come from an earlier parse.
					if (2 == Register.loadSchema(this)) {
						// Check whether server can be connected with correct URL.
						SSLUtil.checkServerConnection(server,handler );
					} else {
						launchEula(registerForm);
					}

				} else {
					new GetCertVerifyLevelThread(EnrolmentActivity.this,server,this).start();
				}
				// true only means the host parsed. The steps that follow finish asynchronously
				// through the handler or the listener callbacks.
				ret = true;
			}
		} catch (URISyntaxException e) {
            e.printStackTrace();
        }
		return ret;
	}

	/**
	 * A form with an enrollment key goes to the EULA. Without a key it goes to EnrollByAdActivity.
	 */
	private void launchEula(RegisterForm registerForm) {
		Intent intent = new Intent();
		intent.putExtra("registerForm", registerForm);
		if(!TextUtils2.isEmpty(registerForm.getEnrollKey())){
			intent.setClass(this, TmmsEulaWebView.class);
		} else {
			intent.setClass(this, EnrollByAdActivity.class);
		}
		startActivity(intent);
	}

	@Override
	public void onResult(final int level) {
		// The callback may arrive off the UI thread, and installRootCert starts an activity or
		// shows a toast, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				installRootCert(level);
			}
		});
	}

	public void installRootCert(int verifyLevel) {
		// Level 0 on API 14 or later asks the system KeyChain installer to add the encoded root
		// certificate, and the answer comes back through INSTALL_ROOT_CERT_REQUEST. Below API 14
		// it proceeds without installing. A non-zero level shows the install-failure toast. When
		// no root certificate is available or encoding fails, nothing further happens.
		if (verifyLevel == 0) {
			if (Build.VERSION.SDK_INT >= 14) {
			final Intent intent = KeyChain.createInstallIntent();
			Certificate cert = SSLUtil.getRootCert(this);
			if (cert != null) {
				Log.d(TAG,"send intent to install certificate.");
				try {
					intent.putExtra("CERT", cert.getEncoded());

					intent.putExtra("name", "tmmsmdm-ca");
					this.startActivityForResult(intent, INSTALL_ROOT_CERT_REQUEST);
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
				proceedToRegister();
			}
		} else {
			Toast.makeText(EnrolmentActivity.this, getString(R.string.install_cert_fail),
					Toast.LENGTH_LONG).show();
		}
	}

	public void proceedToRegister() {
		launchEula(registerForm);
	}

	@Override
	public void onVerifyResult(int verifyLevel, final String ccsServerUrl) {
		// A hostname verification failure stops the flow before the level is even looked at.
		if (SSLUtil.isHostnameVerifyFailed(this)) {
			Log.d(TAG, "hostname verify fail!");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(EnrolmentActivity.this, getString(R.string.hostname_verify_fail),
							Toast.LENGTH_LONG).show();

				}
			});
		} else {
			// The certificate is installed only when verifyLevel is 1 and the download flag is 1.
			// InstallRootCertThread then reports back through onResult.
			if ((verifyLevel == 1) && (SSLUtil.getNeedDownloadCa(this) == 1)) {
				Log.d(TAG,"need to install and verify cert.");
				new InstallRootCertThread(EnrolmentActivity.this, ccsServerUrl,this)
						.start();
			} else {
				Log.d(TAG,"do not need to install cert.");
				proceedToRegister();
			}
		}
	}
}
