/*
 * Shows a screen while a scheduled pattern update runs, and lets the user stop it with the cancel
 * button or the back key, both of which call the native cancelUpdate and then close the screen. If
 * UpdatePatternService reports an update running when the screen is created, a background thread
 * polls a shared-preferences status until it leaves Running. It then opens UpdateResultDialog and
 * closes this screen.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.tmmssuite.antimalware.info.ScanSession;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ScheduleUpdate extends Activity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(ScheduleUpdate.class);
    private SharedPreferences prefs = null;
    private volatile boolean cancelled = false;
    
	private void cancelUpdateTask() {
        cancelled = true;

        // A non-zero result is only logged; the caller closes the screen either way.
        int result = TmmsAntiMalwareJni.cancelUpdate();
        if (result != 0) {
            Log.e(LOG_TAG, "cancelUpdate ERROR!");
        }

    }
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.schedule_update);
		
	    Button btnCancel = (Button) findViewById(R.id.cancelupdating);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	cancelUpdateTask();
            	finish();
            }
        });
        
    // Polling starts only if the flag is set at creation time; otherwise the screen just waits for
    // the user to cancel.
    if (UpdatePatternService.updateRunning) {
            new Thread(new StatusPollRunnable()).start();
        }
	}
    private class StatusPollRunnable implements Runnable {
        
        @Override
        public void run() {
            
            // An absent status reads as N/A, which never equals Running, so the loop is skipped
            // and no result dialog opens.
            prefs = getSharedPreferences("SCAN_AU_SHARED", Activity.MODE_PRIVATE);

            String  updateStatus = prefs.getString("KEY_AU_STATUS", "N/A");
            
            
            // Re-reads the status every 500 ms. For example, three reads of Running followed by
            // any other value open the result dialog after about 1.5 s.
            while (!cancelled && updateStatus.equals("Running")) {
                    
                Log.d(LOG_TAG,"ScheduleUpdateCheckRunnable, updateStatus = " + updateStatus);
            
                updateStatus = prefs.getString("KEY_AU_STATUS", "N/A");
                if (!cancelled && !updateStatus.equals("Running")) {
                    Log.d(LOG_TAG,"ScheduleUpdateCheckRunnable, update successfully , updateStatus = " + updateStatus);
                    //Display Update Result 
                    Intent intent=new Intent(); 
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); 
                    intent.putExtra("logresult", ScanSession.packageName);
                    intent.setClass(getApplicationContext(), UpdateResultDialog.class);
                    startActivity(intent);
                    finish();
                    break;
                } 
                else {
                    try {
                        // An interrupt is only printed, and polling carries on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed because true is returned for all key codes; only back also cancels
		// the update and closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelUpdateTask();
			ScheduleUpdate.this.finish();
		}
		return true;
	}
}
