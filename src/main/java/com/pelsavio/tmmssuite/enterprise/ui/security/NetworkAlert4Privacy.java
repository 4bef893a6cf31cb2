/*
 * Activity with no layout of its own that only shows a dialog saying a security scan cannot run,
 * then finishes. The title and message are fixed string ids passed to AlertDialogFragment as
 * arguments. Unlike the cloud alert, it sets no result and no preference, and its single OK button
 * just closes the activity. The activity also finishes when the fragment detaches.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class NetworkAlert4Privacy extends SherlockFragmentActivity {

	private final String LOG_TAG = LogTagUtil.getLogTag(NetworkAlert4Privacy.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// Removes the title bar so only the dialog is seen.
		this.requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		
		int iTitle = R.string.unable_do_security_scan;
		int iMessage = R.string.unable_do_security_scan_desc;
		
		Bundle bundle = new Bundle();
		bundle.putInt("title", iTitle);
		bundle.putInt("message", iMessage);
		
		try {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(bundle);
			dialog.show(getSupportFragmentManager(), "dialog");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static class AlertDialogFragment extends SherlockDialogFragment {
		
		/**
		 * The arguments must hold string resource ids under "title" and "message", which
		 * onCreateDialog reads back.
		 */
		public static AlertDialogFragment newInstance(Bundle arguments) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			
			fragment.setArguments(arguments);
			return fragment;
		}

		/**
		 * Finishes the activity once the fragment is removed, e.g. after the back key cancels the
		 * dialog.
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
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No result is set, so a caller waiting for one gets the default.
						getActivity().finish();
					}
				})
				.create();
		}
	}
}
