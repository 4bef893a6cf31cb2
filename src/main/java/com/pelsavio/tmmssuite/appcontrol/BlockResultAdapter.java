package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.R;

/**
 * Lists blocked apps from the block-result cursor. Each row shows the app icon, an alert text with
 * the app name and an uninstall button.
 */
public class BlockResultAdapter extends SimpleCursorAdapter {
	private static final String LOG_TAG = "BlockResultAdapter";
	private PackageManager packageManager;
	private Context context;

	public BlockResultAdapter(Context context, Cursor cursor, int options) {
		// Empty from/to mappings. All binding happens by hand in bindView, with views cached in a
		// ViewHolder by newView.
		super(context, options, cursor, new String[0], new int[0],
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.packageManager = context.getPackageManager();
		this.context = context;
	}

	/* 
	 * Bind block result data for specific Appinfo.
	 *
	 * @param view the display view
	 * @param context the context of the current application
	 * @param cursor the cursor of the block result database
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is set in newView, so every recycled view already carries its holder.
		ViewHolder holder = (ViewHolder) view.getTag();

		String packageName = cursor.getString(cursor
				.getColumnIndex("PackageName"));
		String appName = cursor.getString(cursor.getColumnIndex("AppName"));

		try {
			Drawable drawable = packageManager.getApplicationIcon(packageName);
			holder.icon.setImageDrawable(drawable);
			holder.icon.setVisibility(View.VISIBLE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package hides the icon; rows that do have an icon make it visible again
			// on a recycled view.
			holder.icon.setVisibility(View.GONE);
		}
	
		String alert = (String) this.context.getText(R.string.blocked_app_alert);
		holder.detail.setText(alert + " " + appName);

		// A fresh listener per bind, so the button always refers to the package of the row
		// currently shown.
		UninstallClickListener onClickListener = new UninstallClickListener(packageName);
		holder.actionButton.setOnClickListener(onClickListener);
	}

	/*
	 * Create the new view of the App info.
	 *
	 * @param context the package context of the application
	 * @param cursor the cursor to point query
	 * @parm parent the view
 	 * @return view the new view of the AppInfo
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView)view.findViewById(R.id.appIcon);
		holder.detail = (TextView) view.findViewById(R.id.block_app_detail);
		holder.actionButton = (Button) view.findViewById(R.id.btn_block_app_item);
		view.setTag(holder);
		return view;
	}

	class UninstallClickListener implements View.OnClickListener {
		private String packageName= null;

		UninstallClickListener(String packageName) {
			this.packageName = packageName;	
		}

		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "Click to uninstall: " + this.packageName);
			uninstallPackage(this.packageName);
		}
		
		private void uninstallPackage(String packageName) {
			// Uses the field, not the parameter, although both hold the same value. The "package:"
			// URI with ACTION_DELETE asks the system uninstaller to remove that package.
			Uri packageURI = Uri.parse("package:" + this.packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
			BlockResultAdapter.this.context.startActivity(uninstallIntent);
		}
	}
	
	static class ViewHolder {
		ImageView icon;
		TextView detail;
		Button actionButton;
	}
}
