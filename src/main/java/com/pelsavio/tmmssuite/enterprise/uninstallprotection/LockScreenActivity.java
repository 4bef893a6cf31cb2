/*
 * Shows a full-screen password prompt that LockPhone keeps relaunching until the user unlocks it
 * or device admin becomes active again. The unlock button hashes the typed password the same way
 * as the stored uninstall password and compares the two. A match, or no stored password, clears
 * the lock flags, sets LockPhone.canLeave and broadcasts an unlock intent. While the screen is
 * locked, a shared static Timer runs DeviceAdminChecker every 2 seconds, and it reopens the system
 * add-device-admin screen until admin is active. An emergency-call path lets the dialer come
 * forward, and a watcher thread restarts the timer once the dialer leaves the top task.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni.TmOsshMd5;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni.TmSHA256;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PhoneCapabilityChecker;
import com.pelsavio.tmmssuite.util.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockScreenActivity extends Activity {

    private static final String LOG_TAG = LogTagUtil.getLogTag(LockScreenActivity.class);

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no lock
     * screen instance is alive.
     */
    private static LockScreenActivity instance = null;
    /**
     * Read by LockPhone's loop so it does not relaunch the lock screen while the emergency dialer
     * is open; set by the emergency link and cleared by EmergencyDialerWatcher.
     */
    public static boolean emergencyCallActive = false;
    /**
     * Static and created lazily, so the static nested DeviceAdminChecker uses the same component
     * as the activity.
     */
    private static ComponentName adminComponent = null;

    EditText passwordEdit;
    Button unlockButton;
    TextView emergencyCallView;
    private static Toast tempToast = null;

    /**
     * Timer and task are static so a new activity instance can cancel the pair started by an
     * earlier instance before scheduling its own.
     */
    private static Timer checkTimer = null;
    private static TimerTask checkTimerTask = null;

    NetworkJobManager jobManager;

    public static LockScreenActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(final Bundle arg0) {
        super.onCreate(arg0);
        instance = this;

        //stop any existing timer
        stopTimer();

        //keep the lock screen out of screenshots
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // canLeave already true means the lock has been lifted, so the activity closes without
        // building the UI or starting the admin timer.
        if (LockPhone.canLeave) {
            Log.d(LOG_TAG, "onCreate, leave " +  (AppConfig.getFallbackMode() == 1 ? "ja" : "global"));
            finish();
        } else {

            setContentView(R.layout.lockscreen);

            // Built once and reused by later instances, because tempToast is static.
            if (tempToast == null) {
                buildTempToast(this);
            }

            jobManager = NetworkJobManager.getInstance(this.getBaseContext());

            passwordEdit = (EditText) this.findViewById(R.id.password);
            emergencyCallView = (TextView) this.findViewById(R.id.emergency_call);
            unlockButton = (Button) this.findViewById(R.id.unlock);

            passwordEdit.clearFocus();
            
            unlockButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Log.d(LOG_TAG,"Unlock key pressed.");
					
					String password = passwordEdit.getText().toString();

					if (password == null || password.length() == 0) {
						showToast(R.string.invalid_password, Toast.LENGTH_SHORT);
					} else {
						
						String dbPWD = PolicySharedPreference.getUninstallPassword(getApplicationContext());
						
						String dbPWDHash = "";
						//if uninstall password exists, hash the input the same way
						if (dbPWD == null || dbPWD.length() == 0) {
							Log.e(LOG_TAG,"get null password:");
						} else {
							
							// The stored value's length selects the hash: 24 characters or fewer
							// is compared with TmOsshMd5 output, anything longer with TmSHA256
							// output, so a 64-character stored value makes the input go through
							// sha256.
							if(dbPWD.length() <= 24){
								dbPWDHash = TmOsshMd5.encrypt(password); 
							}else{
								dbPWDHash = TmSHA256.sha256(password);
							}
						}
						
						//check if the password is the same
						if (dbPWD == null || dbPWD.length() < 1 || dbPWD.equals(dbPWDHash)) {
							unlock();
						} else {
							if(PolicySharedPreference.isUninstallProtectionEnabled(getApplicationContext()))
								showToast(R.string.invalid_password, Toast.LENGTH_SHORT);
							else
								unlock();
						}

					}
				}
			});

            //check if the phone is capable, if not, hide the emergency call button
            if (PhoneCapabilityChecker.isPhoneCapable(getApplicationContext())) {
                emergencyCallView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        emergencyCallActive = true;
                        Intent emergencyDialer = new Intent("com.android.phone.EmergencyDialer.DIAL");
                        emergencyDialer.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(emergencyDialer);
                    }
                });
            } else {
                emergencyCallView.setVisibility(LinearLayout.GONE);
            }
            
            if (adminComponent == null) {
				adminComponent = new ComponentName(this, TMMSDeviceAdminReceiver.class);
			}
            
            // Started only on the locked path and after adminComponent exists, so the first check
            // at 100 ms already has a component to pass.
            startTimer();

        }
    }

	/**
	 * Clears both persisted lock flags before setting canLeave, so LockPhone's next pass exits. It
	 * then broadcasts the unlock intent with this package name as a category, so only receivers
	 * whose filter lists that category match it. The task moves to the back before finish so the
	 * lock screen is not left visible.
	 */
	public void unlock(){

		SharedFileControl.setLocked(false);
		SharedFileControl.setLockSim(false);
		LockPhone.canLeave = true;

		Intent intent = new Intent("com.pelsavio.tmmssuite.UNINSTALL_UNLOCK");
		intent.addCategory(getPackageName());
		this.sendBroadcast(intent);
		moveTaskToBack(true);
		finish();

	}

    private void showToast(int resId, int duration) {
        Context context = getApplicationContext();
        CharSequence text = getString(resId);

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    //force enable device admin
    private void startTimer() {
        // Cancels any earlier timer first so at most one DeviceAdminChecker is scheduled; the
        // first run comes after 100 ms, then every 2000 ms at a fixed rate.
        stopTimer();
        checkTimerTask = new DeviceAdminChecker(this);
        checkTimer = new Timer();
        checkTimer.scheduleAtFixedRate(checkTimerTask, 100, 2000);
    }

    private void stopTimer() {
        // Exceptions are caught and logged so that teardown cannot abort onCreate or onDestroy.
        try {
            if (checkTimerTask != null) {
                checkTimerTask.cancel();
            }
            if (checkTimer != null) {
                checkTimer.cancel();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "stopTask:" + e);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (emergencyCallActive) {
            Thread emergencyDialerWatcher = new Thread(new EmergencyDialerWatcher());
            emergencyDialerWatcher.start();
            finish();
        } else {
            if (Utils.isDeviceAdminActive(this, adminComponent)) {
                LockPhone.canLeave = true;
                //device admin is active, stop the timer task
                stopTimer();

                Intent intent = new Intent("com.pelsavio.tmmssuite.UNINSTALL_UNLOCK");
                intent.putExtra("unlock_extra", VersionInfo.getVersion() + getString(R.string.app_name));
                intent.addCategory(getPackageName());
                this.sendBroadcast(intent,"com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");

                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // When the activity is destroyed while still locked, the timer keeps running, so the admin
        // prompt continues until LockPhone relaunches the screen.
        if (LockPhone.canLeave) {
        	stopTimer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it cannot dismiss the lock screen; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //disable back button
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the Timer's own thread, not the UI thread. Each tick reopens the system
     * ACTION_ADD_DEVICE_ADMIN screen while admin is inactive, and the task cancels itself the
     * first time it finds admin active.
     */
    public static class DeviceAdminChecker extends TimerTask {
        private Context context = null;

        public DeviceAdminChecker(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            if (!Utils.isDeviceAdminActive(context, adminComponent) ) {
                // Creates the shared component if it is still null, so the intent never carries a
                // null admin component.
                if (adminComponent == null) {
                    adminComponent = new ComponentName(context, TMMSDeviceAdminReceiver.class);
                }
                Intent activateIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                activateIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                activateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(activateIntent);
            } else {
                cancel();
            }
        }
    }

    /**
     * Builds a toast laid out as a square whose side is the display's longer edge, for example
     * 1920 on a 1080x1920 screen, so it covers the screen in either orientation. The context must
     * be an Activity because of the casts to reach the window manager and inflater.
     */
    private static void buildTempToast(Context context) {
        LinearLayout layout = new LinearLayout(context);
        Activity currentActivity = (Activity) context;
        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        int size = Math.max(display.getHeight(), display.getWidth());

        int backgroundColor = context.getResources().getColor(R.color.result_minor_text);

        layout.setMinimumHeight(size);
        layout.setMinimumWidth(size);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundColor(backgroundColor);

        LayoutInflater inflater = (((Activity)context).getLayoutInflater());
        View view = inflater.inflate(R.layout.lock_temp, layout);

        Toast out = new Toast(context);
        out.setGravity(Gravity.CENTER, 0, 0);
        out.setDuration(Toast.LENGTH_SHORT);
        out.setView(view);

        tempToast = out;
    }

    /**
     * Reads the top running task about every 100 ms. Once that task's top activity belongs to a
     * package other than com.android.phone, it clears emergencyCallActive, stops looping and
     * restarts the admin timer through the enclosing activity.
     */
    private class EmergencyDialerWatcher implements Runnable {
        public void run() {
            boolean shouldRun = true;
            while (shouldRun) {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List< ActivityManager.RunningTaskInfo > taskInfoList = am.getRunningTasks(1);
                for (ActivityManager.RunningTaskInfo task : taskInfoList) {

                    if (!task.topActivity.getPackageName().equals("com.android.phone")) {
                        emergencyCallActive = false;
                        shouldRun = false;
                        startTimer();
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
