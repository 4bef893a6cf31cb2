/*
 * Password screen shown over protected settings screens. The typed password is passed through
 * encrypt of a class loaded by reflection and compared with the value stored in
 * SystemSettingPolicy. A match unlocks MonitorSystemSettingApp and closes the screen. A mismatch
 * shows an error dialog and keeps the settings locked.
 */
package com.pelsavio.tmmssuite.systemsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.pelsavio.tmmssuite.R;

import java.lang.reflect.Method;

public class SysSettingBlockActivity extends Activity {
	private Button confirmButton = null;
	private EditText passwordEdit = null;
	/**
	 * Read once in onCreate, so a password changed while this screen is open is not seen.
	 */
	private String savedPassword = null;

	
	static protected final int PASSWORD_ERROR = 1;
	
	@Override
	protected Dialog onCreateDialog(int id) {
            Dialog dialog = null;
        
	    switch(id) {
	        case PASSWORD_ERROR:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.password_error_alert_title)
					.setMessage(R.string.password_error_alert_message)
					.setPositiveButton(R.string.password_error_alert_ok_btn, null);
				dialog = builder.create();
	        	break;
	         default:
	            break;
	    }
	    return dialog;
    }
    
    protected void showErrorDialog(int id) {
        // Builds a new dialog on each call instead of using the managed dialog, and the id
        // argument is not used.
        onCreateDialog(PASSWORD_ERROR).show();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		SystemSettingPolicy policy = SystemSettingPolicy.getInstance(this);
		savedPassword = policy.getPassword();
		
		setContentView(R.layout.system_setting_password_protect);
		
		bindViews();
		
		confirmButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				String inputPassword = passwordEdit.getText().toString();
				// If either value is null or the reflection call fails, encryptPassword returns
				// null, the check fails and the error path runs.
				if(inputPassword != null && savedPassword != null && savedPassword.equals(encryptPassword(inputPassword))) {
					MonitorSystemSettingApp.setUnlocked(true);
					SysSettingBlockActivity.this.finish();
				} else {
					showErrorDialog(PASSWORD_ERROR);
					MonitorSystemSettingApp.setUnlocked(false);
				}
			}
		});
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	private String encryptPassword(String inputPassword) {
		String encryptPassword = null;
		try {
			Class tmOsshMd5 = Class.forName("com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni.TmOsshMd5");
			Method encrypt =  tmOsshMd5.getMethod("encrypt", String.class);
			// encrypt is called on a new instance made with the class's no-argument constructor.
			Object osshMd5 = tmOsshMd5.newInstance();
			encryptPassword = (String) encrypt.invoke(osshMd5,inputPassword);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return encryptPassword;

	}
	
	private void bindViews() {
		passwordEdit = (EditText) findViewById(R.id.password_confirm_edit);
		confirmButton = (Button) findViewById(R.id.btn_password_confirm);
	}
}
