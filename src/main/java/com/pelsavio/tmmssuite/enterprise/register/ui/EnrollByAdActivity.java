/*
 * Collects a directory user name and password for the RegisterForm received from the previous
 * screen. It then passes the form on to the EULA screen or straight to RegisteringActivity. The
 * fields are prefilled from SimpleProvisioning, and the stored password goes through
 * TmEncrypt.decryptStr before display. On continue, both values go through TmEncrypt.encryptStr
 * before they enter the form. bindViews must run before prefillFields, because prefillFields uses
 * the form and input views that bindViews sets.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.SimpleProvisioning;
import com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.jni.TmEncrypt;

public class EnrollByAdActivity extends SherlockFragmentActivity {
	RegisterForm registerForm;

	private EditText userNameInput;
	private EditText passwordInput;
    private Button continueButton;
    private boolean registerNow = false;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        if (w != null) {
            // Marks the window secure, which keeps screenshots and recent-apps thumbnails from
            // capturing the credential fields.
            w.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.authentication);
		setContentView(R.layout.activity_verify_ad);

        this.bindViews();
        prefillFields();
        Utils.fixTileMode(findViewById(R.id.rootLayout));
    }

    /**
     * Always returns true, so every item, handled or not, is reported as consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
    	
        switch (item.getItemId()) {
	        case android.R.id.home:
                finish();
	            break;
	        case R.id.itemProxy:
	        	// A failure to show the proxy dialog is logged and ignored.
	        	try{
	        		ProxySettingFragment proxyFragment = new ProxySettingFragment();
	        		proxyFragment.show(getSupportFragmentManager(), "dialog");
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
				break;
	        case R.id.itemAbout:// about tmms
				intent = new Intent();
			    intent.setClass(this, TmmsAboutActivity.class);
			    startActivity(intent);
				break;
	        case R.id.itemCollectLog:
	        	intent = new Intent(this,CollectLogActivity.class);
	        	startActivity(intent);
	        	break;
	        case R.id.uninstall:
                intent = new Intent(this, Uninstall.class);
                startActivity(intent);
                break;
        }
        return true;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.tmms_initial_menu, menu);
        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Log collection is hidden on this screen even though the shared menu includes it.
		menu.findItem(R.id.itemCollectLog).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
 
    private void prefillFields() {
    	String domainUsername = SimpleProvisioning.getDomainUsername(this);
    	String domainPassword = SimpleProvisioning.getDomainPassword(this);
    	String DeviceNameType = SimpleProvisioning.getDeviceNameType(this);
    	
    	// Either the caller's register_now extra or an auto-register type of "1" skips manual
    	// entry and starts registering at once.
    	registerNow = getIntent().getBooleanExtra("register_now",false)
    	        || "1".equals(SimpleProvisioning.getAutoRegisterType(getApplicationContext()));
    	
    	userNameInput.setText(TextUtils2.isEmpty(domainUsername) ? "" : domainUsername);
    	// The stored password is kept encrypted and is decrypted only to fill the field.
    	passwordInput.setText(TextUtils2.isEmpty(domainPassword) ? "" : TmEncrypt.decryptStr(domainPassword));
       
    	if("1".equals(DeviceNameType)&&!TextUtils2.isEmpty(LicenseStatus.getImei(this))){
    		registerForm.setDeviceName(LicenseStatus.getImei(this));
    	}
    	
    	// The form sent here carries no user name or password from the fields; only the continue
    	// button copies them in.
    	if(registerNow){
    		Intent intent = new Intent();
            intent.putExtra("registerForm", registerForm);
            intent.setClass(this, RegisteringActivity.class);
            startActivity(intent);
    	}
    }
    
    private void bindViews() {
		userNameInput = (EditText) findViewById(R.id.userName);
		passwordInput = (EditText) findViewById(R.id.password);
		continueButton = (Button) findViewById(R.id.continueButton);
		
		Intent intent = getIntent();
		
		// The calling screen must supply the form under the registerForm key; prefillFields and
		// the button handler both use it.
		registerForm = (RegisterForm) intent.getSerializableExtra("registerForm");

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = userNameInput.getText().toString();
				String password = passwordInput.getText().toString();
				// Blank input is stored as an empty string and is not encrypted. The second
				// argument is twice the character count; for example, a 5-character name passes
				// 10.
				registerForm.setUserName(TextUtils2.isBlank(userName) ? "" : TmEncrypt.encryptStr(userName, userName.length()*2));
				registerForm.setPassword(TextUtils2.isBlank(password) ? "" : TmEncrypt.encryptStr(password, password.length()*2));

				startEula(registerForm);
			}
		});
	}
	
	private void startEula(RegisterForm registerForm) {
        Intent intent = new Intent();
        intent.putExtra("registerForm", registerForm);
        intent.setClass(this, TmmsEulaWebView.class);
        startActivity(intent);
    }
}
