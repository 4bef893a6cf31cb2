/*
 * Looks for a certificate file named test.pfx at the root of external storage and reads it into
 * memory when it is under 1000000 bytes. It then hands the bytes to the platform certificate
 * installer activity. The installer's result comes back in onActivityResult, which records success
 * or failure in PolicySharedPreference and then closes this activity.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;

import java.io.File;
import java.io.FileInputStream;

public class CertFileInstallActivity extends Activity {
    
    private static final String TAG = "CertFileInstallActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installation starts as soon as the activity is created. When the file is missing, too
        // large or unreadable, no installer is launched, so the failure is recorded and the
        // activity finishes.
        installCertFile();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one passed to startActivityForResult in launchCertInstaller.
        // Any other code, or a result other than RESULT_OK, is stored as not installed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            PolicySharedPreference.setCertificateInstalled(getApplicationContext(), true);
        } else {
            Log.w(TAG, "Installed failed! request code: " + requestCode + " resultCode:" + resultCode);
            PolicySharedPreference.setCertificateInstalled(getApplicationContext(), false);
        }
        finish();
    }
    
    protected void installCertFile() {
        File certfile = new File(Environment.getExternalStorageDirectory() + File.separator + "test.pfx");
        
        if (!certfile.exists()) {
            Log.w(TAG, "cert file does not exist");
            recordFailureAndFinish();
            return;
        }
        // Files of 1000000 bytes or more are rejected before reading, so the int cast of the
        // length in readFileBytes stays in range.
        if (certfile.length() < 1000000) {
            byte[] data = readFileBytes(certfile);
            if (data != null) {
                launchCertInstaller(certfile.getName(), data);
                return;
            }
        } else {
            Log.w(TAG, "cert file is too large: " + certfile.length());
        }
        recordFailureAndFinish();
    }

    private void recordFailureAndFinish() {
        PolicySharedPreference.setCertificateInstalled(getApplicationContext(), false);
        finish();
    }

    private void launchCertInstaller(String name, byte[] certdata) {
        Intent intent = new Intent();
        intent.setClassName("com.android.certinstaller", "com.android.certinstaller.CertInstaller");
        intent.putExtra("name", name);
        // The extra key chosen by file extension tells the installer how to parse the bytes. The
        // test.pfx name from installCertFile always takes the PKCS12 branch.
        if (name.endsWith(".pfx") || name.endsWith(".p12")) {  //PKCS#12 format
            intent.putExtra("PKCS12", certdata);
        } else if (name.endsWith(".cer") || name.endsWith(".crt")) { //X.509 format
            intent.putExtra("CERT", certdata);
        } else {
            Log.e(TAG, "Invalid certificate name");
        }
        startActivityForResult(intent, 1);
    }

    private byte[] readFileBytes(File file) {
        byte[] data;
        try {
            // Any exception here yields null, which makes installCertFile skip the launch.
            data = new byte[(int) file.length()];
            FileInputStream stream = new FileInputStream(file);
            stream.read(data);
            stream.close();
        } catch (Exception e) {
            Log.w(TAG, "cert file read error: "+ e);
            data = null;
        }
        return data;
    }

}
