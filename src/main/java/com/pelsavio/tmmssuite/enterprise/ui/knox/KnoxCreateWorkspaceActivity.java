/*
 * Shows a screen for requesting a Knox workspace, or forwards straight to the policy list if one
 * already exists. Tapping the create button registers two one-shot receivers, one for license
 * status and one for container-creation status. It then asks KnoxService to start the request and
 * shows a blocking progress dialog. The license receiver either swaps the dialog to the
 * creation-wait message or shows a failure toast. The creation receiver opens the policy list when
 * it gets a non-negative container id. Each receiver unregisters itself after its first broadcast,
 * so a fresh pair is registered on every tap.
 */
package com.pelsavio.tmmssuite.enterprise.ui.knox;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.knox.KnoxManager;

public class KnoxCreateWorkspaceActivity extends SherlockActivity {

	private final String TAG = "KnoxCreateWorkspaceActivity";
	
	Button createButton;
	
	/**
	 * One dialog at a time; dismissProgress nulls it after a successful dismiss, so the next
	 * showProgress builds a new one.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knox_create_workspace);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.knox_samsung_knox);

		setupCreateButton();
		
		UIRefreshBroadcaster.registerUILockReceiver(this, uiLockReceiver);
	}

	/**
	 * This runs on every resume, including the first one after onCreate. finish() removes this
	 * screen so Back from the policy list does not return to it.
	 */
	@Override
	protected void onResume() {
		// A workspace already exists: go straight to the policy list
		if (KnoxManager.isContainerValid(this)) {
			Intent intent = new Intent();
			intent.setClass(this, KnoxPolicyListActivity.class);
			startActivity(intent);
			finish();
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate.
		UIRefreshBroadcaster.unregisterUILockReceiver(this, uiLockReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver uiLockReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	};	
	

	/**
	 * The home arrow only closes this screen; the item is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setupCreateButton() {
		createButton = (Button) findViewById(R.id.knox_create_workspace_button_id);
		
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both receivers are registered before the request is sent, so a status broadcast
				// that arrives right after the request still finds a listener.
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.pelsavio.knox.container.creation.status");
				registerReceiver(containerCreationReceiver, filter);
				
				IntentFilter filter1 = new IntentFilter();
				filter1.addAction("com.pelsavio.knox.container.update.license.status");
				registerReceiver(licenseUpdateReceiver, filter1);
				
				// The dialog is shown only when the request returns true; on false nothing is
				// displayed.
				boolean request = KnoxService.createContainer(KnoxCreateWorkspaceActivity.this);
				if (request) {
					// The message depends on where the flow starts. With the license already
					// active it shows the creation wait. Otherwise it shows the activation wait,
					// which licenseUpdateReceiver later replaces with the creation wait on
					// success.
					showProgress(KnoxManager.getLicense(KnoxCreateWorkspaceActivity.this) ?
							R.string.knox_create_container_wait :
								R.string.knox_activate_license_wait);
				}
			}
		});
	}
	
	
	
	private BroadcastReceiver licenseUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			KnoxCreateWorkspaceActivity.this.dismissProgress();
			
			// A missing "result" extra defaults to false, so it is treated as a failed activation.
			boolean ret = intent.getBooleanExtra("result", false);
			if(ret){
				showProgress(R.string.knox_create_container_wait);
			} else {
				// The toast is created with empty text and then filled from the resource string.
				Toast toast =  Toast.makeText(KnoxCreateWorkspaceActivity.this, "", Toast.LENGTH_LONG);
	      toast.setText(getResources().getString(R.string.knox_activate_license_failed));
	        toast.show();
			}
			
			// One-shot: the receiver is removed after the first license broadcast.
			unregisterReceiver(licenseUpdateReceiver);
		}
	};
	
	private BroadcastReceiver containerCreationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			KnoxCreateWorkspaceActivity.this.dismissProgress();
			// The default of -1 makes a missing extra count as failure. Any id of 0 or above, for
			// example 0, opens the policy list and closes this screen. A negative id only
			// dismisses the dialog.
			int containerId = intent.getIntExtra("containerId", -1);
			Log.d(TAG, "knoxCreateReceiver containerId " + containerId);
			if (containerId >=0 ) {
				Intent intent1 = new Intent();
				intent1.setClass(KnoxCreateWorkspaceActivity.this, KnoxPolicyListActivity.class);
				context.startActivity(intent1);
				KnoxCreateWorkspaceActivity.this.finish();
			}
			
			unregisterReceiver(containerCreationReceiver);
		}
	};

	/**
	 * Reuses the existing dialog or creates one, then sets its message. It is not cancelable, so
	 * the user cannot close it until a status broadcast calls dismissProgress. An exception from
	 * show() is caught and printed.
	 */
	public void showProgress(int stringId) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(getResources().getString(stringId));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the dialog exists and is showing. A dialog that is not showing is kept and
	 * reused by the next showProgress.
	 */
	public void dismissProgress() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
