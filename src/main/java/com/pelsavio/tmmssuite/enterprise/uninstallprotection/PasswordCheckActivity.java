/*
 * Asks for a password in a dialog and returns the outcome to the caller as result code 100 for
 * accepted, or 101 for rejected or cancelled; it returns 100 at once when uninstall protection is
 * off. Which check runs depends on AppConfig.getDefaultMode() and the "uninstall" extra. In mode
 * 2, an uninstall request compares hashes against the stored uninstall password, and other
 * requests compare plaintext with the password in EncryptedIni. Any other mode checks the hashed
 * password or super key kept in the NETWORK_PREF preferences. The dialog fragment reads the
 * activity's request flags to choose its text, and closing the dialog finishes the activity.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.defaults.ConfigStore;
import com.pelsavio.tmmssuite.defaults.EncryptedIni;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni.TmOsshMd5;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni.TmSHA256;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.Encryption;
import com.pelsavio.tmmssuite.util.HashUtil;
import com.pelsavio.tmmssuite.util.LocaleMapper;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class PasswordCheckActivity extends SherlockFragmentActivity {

    private static final String LOG_TAG = LogTagUtil.getLogTag(PasswordCheckActivity.class);
    /**
     * Static so that a prompt left by an earlier instance can be cancelled before a new one is
     * shown.
     */
    private static Toast passwordToast = null;
    private SharedPreferences networkPrefs = null;
    /**
     * 1 when the caller passes "uninstall"=1, as Uninstall does, and 0 when the extra is absent;
     * the "unregister" flag below follows the same rule.
     */
    private int uninstallRequested;
    private int unregisterRequested;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!PolicySharedPreference.isUninstallProtectionEnabled(getApplicationContext())) {
        	// 100 means accepted, so with protection disabled the caller proceeds without any
        	// prompt.
        	this.setResult(100);
            finish();
        	return;
        }
        networkPrefs = getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);

        // Must come before any content is added, since Android rejects window feature requests
        // after that.
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);

        Intent rawIntent = getIntent();
        uninstallRequested = rawIntent.getIntExtra("uninstall", 0);
        unregisterRequested = rawIntent.getIntExtra("unregister", 0);
        // The check for a stored password is skipped only for an uninstall request in mode 2,
        // where the stored uninstall password is checked instead.
        if (!((AppConfig.getDefaultMode() == 2) && (uninstallRequested == 1))) 
        	ensurePasswordSet();
		
        showAlertDialog();
    }

    private void showAlertDialog(){
    	// Any exception while showing the dialog is only printed, which leaves the activity open
    	// with no dialog.
    	try{
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(R.string.input_password);
            alertDialogFragment.show(getSupportFragmentManager(), "dialog");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public static class AlertDialogFragment extends SherlockDialogFragment {

        /**
         * The title resource travels in the arguments bundle, so the framework can rebuild the
         * fragment with it.
         */
        public static AlertDialogFragment newInstance(int title) {
        	AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onDetach() {
            // closing the dialog also closes the hosting activity
            super.onDetach();
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password_check, null);

            setupViews(view);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setView(view)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The typed text is read only when OK is pressed, and the host
                                    // is cast to PasswordCheckActivity, so this fragment works
                                    // only inside that activity.
                                    String password = ((EditText) view.findViewById(R.id.password_chk_edit)).getText().toString();
                                    ((PasswordCheckActivity)getActivity()).finishWithPasswordResult(password);
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel always reports 101, the same code as a wrong
                                    // password.
                                    getActivity().setResult(101);
                                    getActivity().finish();
                                }
                            }
                    )
                    .create();
        }

        private void setupViews(View view) {

            EditText editText = (EditText) view.findViewById(R.id.password_chk_edit);
            TextView notesView = (TextView) view.findViewById(R.id.password_chk_notes);
            TextView forgotPasswordLink = (TextView) view.findViewById(R.id.forget_password_link);

            // For an uninstall request the forgot-password link is hidden, and the notes end up
            // showing the unregister or the plain get-password text, depending on the unregister
            // flag.
            if (((PasswordCheckActivity)getActivity()).uninstallRequested == 1) {
                notesView.setText(getString(R.string.password_uninstall));
                forgotPasswordLink.setVisibility(View.GONE);
                
                if (((PasswordCheckActivity)getActivity()).unregisterRequested == 1)
                	notesView.setText(getString(R.string.get_password_unreg));
                else
                	notesView.setText(getString(R.string.get_password));
                	
            } else {
                notesView.setText(getString(R.string.password_enter_password));
            }

            editText.setHint(((PasswordCheckActivity)getActivity()).getPasswordHint());

            Configuration conf = getResources().getConfiguration();
            // The mapped locale is substituted into the forgot_password format string; its HTML is
            // rendered with clickable links through LinkMovementMethod.
            String locale = LocaleMapper.mapLocale(conf.locale.toString());
            String content = String.format(getResources().getString(R.string.forgot_password), locale);
            forgotPasswordLink.setText(Html.fromHtml(content));
            forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Chooses the check from the mode and the uninstall flag, then returns 100 or 101 and
     * finishes. In Uninstall.onActivityResult only 100 lets the uninstall continue.
     */
    private void finishWithPasswordResult(String password) {
        boolean result = false;
        if ((AppConfig.getDefaultMode() == 2)) {
        	if (uninstallRequested == 1) 
        		result = checkPasswordHash(password);
        	else 
        		result = checkWtpPassword(password);
        } else {
        	result = checkSuperKey(password);
        }

        if (result) {
            setResult(100);
        } else {
            setResult(101);
        }

        finish();
    }

    /**
     * Returns an empty string, never null, when the configuration cannot be read or has no hint,
     * so setHint always receives text.
     */
    private String getPasswordHint(){
    	ConfigStore ini = EncryptedIni.getInstance();
        if (ini == null) {
            Log.e(LOG_TAG, "Read wtpsetting failed when getPasswordHint");
            return "";
        }
        
        String hint = ini.getString2("hint");
        if(hint == null)
            hint = "";
        
        return hint;
    }

    /**
     * Compares the typed text in plain form with the decrypted stored value. A missing
     * configuration or stored password rejects without a toast; only a real mismatch shows the
     * wrong-password toast.
     */
    private boolean checkWtpPassword(String password) {
        EncryptedIni ini = (EncryptedIni) EncryptedIni.getInstance();
        if (ini == null) {
            return false;
        }

        String saved = ini.getDecryptedValue("password");
        if (saved == null) {
            Log.w(LOG_TAG, "no password setting");
            return false;
        }

        if (password.equals(saved)) {
            return true;
        }

        Log.w(LOG_TAG,"password wrong");
        Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * A missing or empty stored uninstall password accepts any input. Otherwise the input is
     * hashed with the algorithm implied by the stored value's length, the same rule the lock
     * screen uses, and must equal it exactly.
     */
    private boolean checkPasswordHash(String password) {

        String dbPWD = PolicySharedPreference.getUninstallPassword(getApplicationContext());

        //if uninstall password exists, hash the input the same way
        if (dbPWD == null || dbPWD.length() == 0) {
            Log.e(LOG_TAG, "get null password:");
            return true;
        }else{
        	
        	String dbPWDHash = "";
			if (dbPWD.length() <= 24) {
				dbPWDHash = TmOsshMd5.encrypt(password);
			} else {
				dbPWDHash = TmSHA256.sha256(password);
			}
        	
            //check if the password is the same
            if (dbPWD.equals(dbPWDHash)) {
                return true;
            } else {
                Log.w(LOG_TAG, "password wrong");
                Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_LONG).show();
                return false;
            }
        }

    }

    /**
     * MD5 hash, through HashUtil, of the IMEI that LicenseStatus reports; null when no IMEI is
     * returned.
     */
    public String getLicenseHash(Context context) {
		String contraCode = LicenseStatus.getImei(context);
		// hash these string
		if (contraCode != null) {
			return HashUtil.hashString(contraCode, "MD5");
		} else {
			return null;
		}
	}

	/**
	 * An empty stored HASHED_PASSWORD accepts any input. Otherwise the input is accepted if
	 * SHA-256 of password plus HASHED_ACCOUNT_ID equals the stored hash, or if SHA-256 of password
	 * plus the license hash equals the decrypted SUPERKEY. The super key is decrypted first,
	 * whatever the outcome, and problems with it are only logged. When the account hash comes back
	 * null, the method rejects without a toast.
	 */
	private boolean checkSuperKey(String password) {
        String storedHashedPassword = networkPrefs.getString("HASHED_PASSWORD", "");
        String encryptedSuperKey = networkPrefs.getString("SUPERKEY", "");

        if (encryptedSuperKey.length() == 0)
            Log.e(LOG_TAG, "get null superKey");

        String savedSuperKey = Encryption.decryptString("com.trend.tmms", encryptedSuperKey);
        if ((savedSuperKey == null) || (savedSuperKey.length() == 0))
            Log.e(LOG_TAG, "get null superKey after encryption");
        // Logs only whether the key is null and masks its value.
        Log.e(LOG_TAG, "savedSuperKey = " + ((savedSuperKey == null)?"null":"***"));

        if (storedHashedPassword.length() == 0) {
            return true;
        }

        String accountId = networkPrefs.getString("HASHED_ACCOUNT_ID", "");
        String hashed = HashUtil.hashString(password + accountId, "SHA-256");
        String hashSuperKey = HashUtil.hashString(password + getLicenseHash(getApplicationContext()), "SHA-256");

        if (hashed != null) {
            Log.e(LOG_TAG, "hashSuperKey = " + ((hashSuperKey == null)?"null":"***"));
            if (hashed.equals(storedHashedPassword) || ( hashSuperKey != null && hashSuperKey.equals(savedSuperKey))) {
                return true;
            }
            Log.w(LOG_TAG, "password wrong");
            Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_LONG).show();
        }
        return false;
    }
    
    /**
     * In mode 1 this only logs when no hashed password is stored. In other modes it finishes the
     * activity when EncryptedIni cannot be loaded or holds no password. In the no-password case it
     * first replaces any earlier prompt toast with one that points to password management.
     */
    private void ensurePasswordSet(){
    	if(AppConfig.getDefaultMode() == 1){
    		String superPwdHash = networkPrefs.getString("HASHED_PASSWORD", "");
    		if (superPwdHash.length() == 0) {
    			Log.e(LOG_TAG, "no password setting");
    		}
    	}else{
            EncryptedIni ini = (EncryptedIni) EncryptedIni.getInstance();
            if (ini == null) {
                Log.e(LOG_TAG, "Read wtpsetting failed when startPasswordManagementIfNoPassword");
                finish();
            } else {
                String password = ini.getDecryptedValue("password");
                if (password == null) {
                    Log.w(LOG_TAG, "no password setting");
                    if (passwordToast != null) {
                        passwordToast.cancel();
                    }

                    passwordToast = Toast.makeText(this, R.string.password_prompt_to_management, Toast.LENGTH_LONG);
                    passwordToast.show();

                    finish();
                }
            }
    	}
    	
    }
}
