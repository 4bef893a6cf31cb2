/*
 * Activity with no layout of its own that only shows a dialog saying a cloud scan cannot run, then
 * finishes. The intent extra "alert_type" picks the text: 2 selects the privacy-scan strings, and
 * any other value, defaulting to 1, selects the malware-scan ones. AlertDialogFragment reads the
 * title and message ids from its arguments. Continue sets a preference to run the malware scan
 * when the network returns and returns RESULT_FIRST_USER with the starting intent, while Cancel
 * returns RESULT_CANCELED. The activity finishes on either button or when the fragment detaches.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.antimalware.scan.ScanSharePreference;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class NetworkAlert4Cloud extends SherlockFragmentActivity {

	private final String LOG_TAG = LogTagUtil.getLogTag(NetworkAlert4Cloud.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// Removes the title bar so only the dialog is seen.
		this.requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		
		int iTitle = R.string.unable_do_cloud_scan;
		int iMessage = R.string.unable_do_cloud_scan_desc;
		
		
		Intent intent = getIntent();
		int alertType = intent.getIntExtra("alert_type", 1); // default: is cloud malware scan
		
		Bundle bundle = new Bundle();
		if(2 == alertType) {
			iTitle = R.string.unable_do_cloud_privacy_scan_title;
			iMessage = R.string.unable_do_cloud_privacy_scan_content;
		}
		bundle.putInt("title", iTitle);
		bundle.putInt("message", iMessage);
		
		// If showing fails, the error is only printed and the activity stays open with no dialog.
		try {
			if (savedInstanceState == null) {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(bundle);
				dialog.show(getSupportFragmentManager(), "dialog");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume()");
		super.onResume();
	}
	
	public static class AlertDialogFragment extends SherlockDialogFragment {
		
		/**
		 * The arguments must hold string resource ids under "title" and "message"; onCreateDialog
		 * reads them with getInt, which gives 0 for a missing key.
		 */
		public static AlertDialogFragment newInstance(Bundle arguments) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			
			fragment.setArguments(arguments);
			return fragment;
		}

		/**
		 * Finishes the activity whenever the fragment is removed, e.g. when the dialog is
		 * cancelled with the back key, so the activity never outlives its dialog.
		 */
		@Override
		public void onDetach() {
			super.onDetach();
			getActivity().finish();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			int message = getArguments().getInt("message");
			
			return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.continue_scan, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ScanSharePreference.set_Key_NEED_MALSCAN_WHEN_NETWORK_RESTORE(getActivity(), true);
						
						// RESULT_FIRST_USER lets a caller that started this activity for a result
						// tell Continue apart from Cancel.
						getActivity().setResult(Activity.RESULT_FIRST_USER, getActivity().getIntent());
						getActivity().finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().setResult(Activity.RESULT_CANCELED, getActivity().getIntent());
						getActivity().finish();
					}
				})
				.create();
		}
	}
}
