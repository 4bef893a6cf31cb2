/*
 * Blocks access behind a password prompt. The entered text goes through TmOsshMd5.encrypt and is
 * compared with the stored policy password. On a match, the package named by the launching intent
 * is unlocked and the screen closes. A mismatch shows an error dialog and leaves the prompt open.
 */
package com.pelsavio.tmmssuite.enterprise.ui.systemsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.pelsavio.tmmssuite.applock.AppLockManager;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.TmOsshMd5;
import com.pelsavio.tmmssuite.systemsetting.SystemSettingPolicy;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class SysSettingBlockActivity extends Activity {
	private static final String LOG_TAG = LogTagUtil.getTag(SysSettingBlockActivity.class);

	private String savedPassword;
	private EditText passwordEdit;
	private Button confirmButton;
	private String pkgName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d(LOG_TAG, "onCreate");
		// Read once at creation, so a password changed in the policy while this screen is open is
		// not seen until the screen is recreated.
		savedPassword = SystemSettingPolicy.getInstance(SysSettingBlockActivity.this).getPassword();
        setContentView(R.layout.system_setting_password_protect);
        
        bindViews();
        
        final Intent it = getIntent();
        pkgName = it.getStringExtra("extra_pkg_name");
        
        confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String inputPwd = passwordEdit.getText().toString();
				String encryptPwd = encryptPassword(inputPwd);
				// Fails when no password is stored or encryption threw, since either value is then
				// null; without a stored password no input can match.
				if (savedPassword != null && encryptPwd != null && encryptPwd.equals(savedPassword)) {
					Log.d(LOG_TAG, "password verify success.");
					AppLockManager.unlockApp(pkgName, "none", true, false, "");
					finish();
				} else {
					Log.d(LOG_TAG, "password verify failed.");
					showPasswordErrorDialog(1);
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case 1:
				d = new AlertDialog.Builder(this)
				.setTitle(R.string.password_error_alert_title)
				.setMessage(R.string.password_error_alert_message)
				.setPositiveButton(R.string.password_error_alert_ok_btn, null)
				.create();
				break;
			default:
				break;
		}
		return d;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	protected void showPasswordErrorDialog(int which) {
		// Calls onCreateDialog directly instead of showDialog, so each failure builds a new dialog
		// with id 1, whatever which is passed.
		onCreateDialog(1).show();
	}

	private String encryptPassword(String password) {
		// Stays null if encryption throws; the exception is only printed.
		String encrptPassword = null;
		try {
			encrptPassword = TmOsshMd5.encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrptPassword;
	}

	private void bindViews() {
		passwordEdit = (EditText) findViewById(R.id.password_confirm_edit);
        confirmButton = (Button) findViewById(R.id.btn_password_confirm);
	}
}
