/*
 * Asks the user whether to update the product. Yes closes this screen and opens
 * UpdatingProcessActivity with the patch URL taken from the launching intent; No just closes it.
 * The URL is read at the end of onCreate, and clicks are handled only after onCreate returns, so
 * the field is set before either listener runs.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.tmmssuite.enterprise.R;

public class UpdateProductActivity extends Activity {
	private static final String LOG_TAG = "tmmssuite.UpdateProductActivity";
	private Button yesButton = null;
	private Button noButton = null;

	/**
	 * Null when the launching intent has no Patch_Download_Url extra; it is passed on to the next
	 * activity unchanged.
	 */
	String patchDownloadUrl = null;

	private OnClickListener yesClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// finish() only schedules the close, so starting the next activity afterwards still
			// works.
			finish();
			Log.d(LOG_TAG, "User click update product, begin downloading");
			Intent intent = new Intent(UpdateProductActivity.this, UpdatingProcessActivity.class);
			// Keeps the download progress screen out of the recent-apps list.
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("Patch_Download_Url", patchDownloadUrl);
			startActivity(intent);
		}
	};

	private OnClickListener noClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "User click not update, quit.");
			finish();
		}
	};

	private void loadPatchUrl() {
		// load patch_download_url
		patchDownloadUrl = getIntent().getStringExtra("Patch_Download_Url");
	}

	/**
	 * Only called if the manifest declares configChanges for this activity; it adds nothing beyond
	 * the default.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_product);

		yesButton = (Button) this.findViewById(R.id.btn_update_yes);
		noButton = (Button) this.findViewById(R.id.btn_update_no);

		yesButton.setOnClickListener(yesClickListener);
		noButton.setOnClickListener(noClickListener);

		loadPatchUrl();
	}
}
