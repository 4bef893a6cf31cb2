/*
 * Shows a password prompt and reports the outcome to the caller through setResult: 100 when the
 * password matches, 101 when it does not, and 102 on cancel, finishing itself in each case.
 * onCreate reads the integer extra "uninstall" into uninstallMode before initViews runs, because
 * initViews picks the notes text from it and onUserLeaveHint later uses it to decide whether
 * leaving the screen closes it. checkPassword compares salted SHA-256 hashes against values held
 * by the NetworkJobManager. A password sync is requested whenever no Google account is present or
 * the manager's token is empty.
 */
package com.pelsavio.tmmssuite.password.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.uninstallprotection.UninstallCheckWrapper;
import com.pelsavio.tmmssuite.util.HashUtil;
import com.pelsavio.tmmssuite.util.GoogleAccountChecker;
import com.pelsavio.tmmssuite.util.LocaleMapper;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class PasswordCheckActivity extends Activity
{
	private static final String LOG_TAG=LogTagUtil.getLogTag(PasswordCheckActivity.class);
	
	private EditText passwordEdit;
	private Button okButton;
	private Button cancelButton;
	private TextView notesText;
	private TextView accountText;
	private TextView forgetPasswordLink;
	/**
	 * Both managers come from NetworkJobManager.getInstance with the application context;
	 * primaryJobManager supplies the stored hashes in checkPassword and secondaryJobManager
	 * receives the sync and super key requests.
	 */
	private NetworkJobManager primaryJobManager = null;
	private NetworkJobManager secondaryJobManager = null;
	/**
	 * Read from the "uninstall" extra, defaulting to 0; 1 and 2 show the uninstall note, 3 the
	 * unlink note, anything else the plain prompt, and only 2 makes onUserLeaveHint close the
	 * screen.
	 */
	private int uninstallMode;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		primaryJobManager = NetworkJobManager.getInstance(this.getApplicationContext());
		// Must run before setContentView in initViews, since window features cannot be requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = new Intent();
		intent = this.getIntent();
		uninstallMode = intent.getIntExtra("uninstall", 0);
		initViews();
		secondaryJobManager = NetworkJobManager.getInstance(this.getApplicationContext());
		// Requested once on open, under the same condition the OK handler uses after a wrong
		// password.
		if( ( !GoogleAccountChecker.hasGoogleAccount(this.getApplicationContext()) ) || secondaryJobManager.isTokenEmpty()){
			secondaryJobManager.requestPasswordSync(true);
		}
	}
	
	private void initViews(){
		setContentView(R.layout.password_check);
		accountText = (TextView) findViewById(R.id.signin_account);
		passwordEdit = (EditText)findViewById(R.id.password_chk_edit);
		okButton = (Button)findViewById(R.id.password_chk_ok);
		cancelButton = (Button)findViewById(R.id.password_chk_cancel);
		notesText = (TextView)findViewById(R.id.password_chk_notes);
		forgetPasswordLink = (TextView)findViewById(R.id.forget_password_link);
		
		if(uninstallMode == 1
				||uninstallMode == 2){
			notesText.setText(this.getString(R.string.password_uninstall));
		}else if(uninstallMode == 3){
			notesText.setText(this.getString(R.string.password_enter_password_unlink));		
		}else{
			notesText.setText(this.getString(R.string.password_enter_password));
		}
		okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String password=passwordEdit.getText().toString();
				Intent intent = PasswordCheckActivity.this.getIntent();
				if(checkPassword(password)){
					// On success the super key change is requested after the result is set; the
					// result reaches the caller only when finish runs below.
					PasswordCheckActivity.this.setResult(100, intent);
					secondaryJobManager.requestSuperKeyChange(true);
				}else{
					PasswordCheckActivity.this.setResult(101, intent);
					if( ( !GoogleAccountChecker.hasGoogleAccount(PasswordCheckActivity.this.getApplicationContext()) ) || secondaryJobManager.isTokenEmpty()){
						secondaryJobManager.requestPasswordSync(true);
					}
				}
				PasswordCheckActivity.this.finish();
			}
		});
		
		SharedFileControl.init(this.getApplicationContext());
		String originalAccount = NetworkJobManager.getInstance(getApplicationContext()).getOriginalAccount();
		// The account label is hidden when there is no stored original account, so a null or empty
		// value leaves no blank row.
		if(originalAccount != null && !originalAccount.isEmpty()){
			accountText.setVisibility(View.VISIBLE);
			accountText.setText(originalAccount);
		}else{
			accountText.setVisibility(View.GONE);
		}
			
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = PasswordCheckActivity.this.getIntent();
				PasswordCheckActivity.this.setResult(102, intent);
				PasswordCheckActivity.this.finish();
			}
		});
		
		String locale_str = LocaleMapper.mapLocale(getResources().getConfiguration().locale.toString());
		// The forget-password URL is built by formatting a resource string with the mapped locale
		// and the original account, then embedded in the forgot_password HTML resource;
		// LinkMovementMethod makes the resulting link tappable.
		String controller_url = String.format(this.getResources().getString(R.string.forget_password_url), locale_str, originalAccount);
		forgetPasswordLink.setText(Html.fromHtml(String.format(this.getResources().getString(R.string.forgot_password), controller_url)));
		forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
				
	}
	
	/**
	 * Returns the MD5 hash, via HashUtil, of the IMEI from LicenseStatus, or null when no IMEI is
	 * available; checkPassword uses it as the salt for the super key hash.
	 */
	public String computeLicenseHash(Context context) {
        String sn = LicenseStatus.getImei(context);
        if (sn != null) {
            return HashUtil.hashString(sn, "MD5");
        }

        return null;
    }

	/**
	 * Returns true when no hashed password is stored, so an unset password lets any input through.
	 * Otherwise the input passes if SHA-256 of input plus hashed account id equals the stored
	 * hash, or SHA-256 of input plus license hash equals the super key; a correct password passes
	 * the first test even when the super key is empty. A null first hash fails outright, and a
	 * mismatch on both also shows the wrong-password toast.
	 */
	private boolean checkPassword(String password){
		boolean success =true;
		String hashedPassword = primaryJobManager.getHashedPassword();
		String superKey = primaryJobManager.getSuperKey();
		
		// An empty super key is only logged; the check continues and can still pass through the
		// account-id hash.
		if (superKey == null || superKey.length() == 0) {
			Log.e(LOG_TAG, "get null superKey after encryption");
		}
		
		String hash;
		if(!TextUtils.isEmpty(hashedPassword)) {
			hash = HashUtil.hashString(password + primaryJobManager.getHashedAccountId(), "SHA-256");
			String superKeyHash = HashUtil.hashString(password + computeLicenseHash(this
	                .getApplicationContext()), "SHA-256");	
			if (hash != null) {
				if(!hash.equals(hashedPassword) && !(superKeyHash != null && superKeyHash.equals(superKey))) {
					Log.w(LOG_TAG, "password wrong");
					Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_LONG).show();
					success =false; 
				}
			} else {
				success =false;
			}
		}
		
		return success;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(uninstallMode==2){
			UninstallCheckWrapper.finishInstance();
			this.finish();
		}
	}
	
}
