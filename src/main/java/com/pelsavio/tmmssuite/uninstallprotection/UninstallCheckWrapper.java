/*
 * Guards uninstall by sending the user to a password check activity, but only when the SDK level
 * is above 7 and this app is an active device admin; otherwise the activity finishes at once. The
 * check activity's result code decides what happens next: 100 removes device admin and finishes,
 * 101 relaunches the check, and any other code just finishes. The static instance lets
 * finishInstance close the screen from elsewhere while the check is running, and onDestroy clears
 * it.
 */
package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.pelsavio.tmmssuite.featurelocker.DeviceAdmin;

public class UninstallCheckWrapper extends Activity {	
	private static UninstallCheckWrapper instance = null;
	
	public static void finishInstance() {
		if (instance != null) {
			instance.finish();
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy(); 
        instance = null;
    }
   
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// SDK levels 7 and below finish immediately without any check.
		if (Build.VERSION.SDK_INT <= 7) {
			finish();
		} else {
			if (!DeviceAdmin.isAdminActive(this)) {
	        	finish();
	        } 
	        else {	        	
	        	launchPasswordCheck();
	            instance = this;
	        }			
		}
	}
	
	private final int state = Activity.RESULT_FIRST_USER ;  
	
	private void launchPasswordCheck() {
		Intent i = new Intent();
		i.setClassName(this,
                "com.pelsavio.tmmssuite.enterprise.uninstallprotection.PasswordCheckActivity");
		// uninstall	
		Bundle bd = new Bundle();
		bd.putInt("uninstall", 1);
		i.putExtras(bd);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivityForResult(i, 1);
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
    	super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "check resultCode" + resultCode);  
       
    	switch (resultCode) {  
          // There is no break here, so after removeAdmin control falls through into default and
          // the activity also finishes.
          case 100: {    
              // remove admin, then finish
        	  DeviceAdmin.removeAdmin(this);
          }
          default: {  
              finish();  
              break;  
          }  
          case 101: {  
              launchPasswordCheck();  
              break;  
          } 
       }  
    }    
}
