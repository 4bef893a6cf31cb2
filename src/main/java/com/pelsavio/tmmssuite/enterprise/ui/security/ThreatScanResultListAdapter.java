/*
 * Shows malware scan results as list rows, each with an icon, a threat title, an app name and a
 * delete button. newView inflates each row once and caches its child views in a holder stored as
 * the view's tag. bindView reads scanResultType, malwarePackageName and scanResultDetail from the
 * cursor and chooses the icon by that location type. Each delete button gets a RemoveClickListener
 * carrying the row's first-column id. While a scan thread is alive that listener refuses to act;
 * otherwise it loads the record through DetectedVirusDateHelper and either opens the uninstall
 * screen or deletes the archive file and its record, then requeries the cursor.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.antimalware.info.ProxyConfig;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.tracker.Tracker;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;

public class ThreatScanResultListAdapter extends CursorAdapter {

	private static final String LOG_TAG = LogTagUtil.getLogTag(ThreatScanResultListAdapter.class);

	private LayoutInflater inflater;

	private Context context = null;

	/**
	 * Holds the holder built by the most recent newView call; onClick compares the clicked view's
	 * id against this holder's delete button.
	 */
	private ScanResultViewHolder viewHolder;

	public ThreatScanResultListAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ScanResultViewHolder viewHolder = (ScanResultViewHolder) view.getTag();

		int scanResultType = cursor.getInt(cursor.getColumnIndex("scanResultType"));

		String malwarePackageName = cursor.getString(cursor.getColumnIndex("malwarePackageName"));
		String detailInfo = cursor.getString(cursor.getColumnIndex("scanResultDetail"));

		PackageManager pm = this.context.getPackageManager();
		viewHolder.icon.setImageDrawable(null);
		// Type 1 is an installed package, so its icon is looked up by package name; if that
		// package is no longer installed, the risk icon is used instead.
		if (scanResultType == 1) {
			try {
				Drawable icon = pm.getApplicationIcon(malwarePackageName);
				viewHolder.icon.setImageDrawable(icon);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				viewHolder.icon.setBackgroundResource(R.drawable.icon_risk);
			}
		} else if (scanResultType == 2) {
			// For type 2, malwarePackageName holds the path of an archive file, which
			// getPackageArchiveInfo parses directly; a null result falls back to the SD-card icon.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(malwarePackageName, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				// Pointing sourceDir and publicSourceDir at the archive path makes
				// getApplicationIcon load the icon from that file rather than from an installed
				// location.
				if (Build.VERSION.SDK_INT >= 8) {
					appInfo.sourceDir     = malwarePackageName;
					appInfo.publicSourceDir = malwarePackageName;
				}

				Drawable icon = pm.getApplicationIcon(appInfo);
				if (icon != null) {
					viewHolder.icon.setImageDrawable(icon);
				} else{
					viewHolder.icon.setBackgroundResource(R.drawable.icon_sd_card);
				}
			} else {
				viewHolder.icon.setBackgroundResource(R.drawable.icon_sd_card);
			}
		} else {
			viewHolder.icon.setBackgroundResource(R.drawable.icon_risk);
		}
		// Only a two-line detail is reformatted: the known prefix word on the first line is
		// swapped for a localized label by cutting off that word's length. For example, "pua:Foo"
		// becomes the pua string followed by ":Foo", with 3, 11 or 7 characters cut for pua,
		// ransomeware or malware.
		String[] detailInfoSplit = detailInfo.split("\\n");// VirusName, Appname
		if (detailInfoSplit.length > 1) {
			if(detailInfoSplit[0].startsWith("pua")){
				detailInfoSplit[0] = context.getText(R.string.pua)+ detailInfoSplit[0].substring(3);
			} else	if(detailInfoSplit[0].startsWith("ransomeware")){
				detailInfoSplit[0] = context.getText(R.string.ransomeware)+ detailInfoSplit[0].substring(11);
			} else if (detailInfoSplit[0].startsWith("malware")) {
				detailInfoSplit[0] = context.getText(R.string.malware)+ detailInfoSplit[0].substring(7);
			}
			viewHolder.title.setText(detailInfoSplit[0]);
			viewHolder.subtitle.setText(context.getText(R.string.application_name) + detailInfoSplit[1]);
		} else {
			viewHolder.title.setText(detailInfo);
			viewHolder.subtitle.setText(malwarePackageName);
		}

		// Column 0 is the record id; the listener stores it as "position" and passes it to getInfo
		// and deleteRecord.
		int id = cursor.getInt(0);
		viewHolder.deleteButton.setOnClickListener(new RemoveClickListener(this, id));
		viewHolder.deleteButton.setClickable(true);
		viewHolder.deleteButton.setEnabled(true);
	}

	class RemoveClickListener implements View.OnClickListener {

		private ThreatScanResultListAdapter adapter = null;
		private int position;

		RemoveClickListener(ThreatScanResultListAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Tracker.trackEvent2(context.getApplicationContext(), Tracker.TYPE_BUTTON,
					"ManualScanActivity", "RemoveMalware",
					1);

			int vid = v.getId();
			Log.d(LOG_TAG, "onClick vid = " + vid);
			// While the current scan thread is alive, removal is refused with a toast and nothing
			// is changed.
			if(ScanThread.getCurrentInstance() != null && ScanThread.getCurrentInstance().isAlive()) {
				Toast toast = Toast.makeText(context,R.string.scanning_disable_delete, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				if (vid == viewHolder.deleteButton.getId()) {
					removeItem(position);

					Log.d(LOG_TAG, "onClick vid = " + vid);
				}
			}
		}

		private void deleteRecord2() {
			//delete database item

			DetectedVirusDateHelper virusDateHelper;
			virusDateHelper = DetectedVirusDateHelper.getInstance(context);

			// 从数据库中删除这条数据
			virusDateHelper.deleteRecord(this.position);
		}

		private void deleteFile(String filePath, int itemPosition) {

			// Strips at most one leading space from the stored path before building the File.
			String path = filePath;
			if(path.charAt(0) == ' ') {
				path = path.substring(1);
			}
			File fileRemove = new File(path);
			// Only regular files are removed. The record is deleted and the list refreshed only
			// after File.delete succeeds or when the file no longer exists; on failure the record
			// and row stay.
			if (fileRemove.isFile() == true) {
				Log.d(LOG_TAG, fileRemove.getAbsolutePath());
				boolean deleteResult = fileRemove.delete();
				if (deleteResult == true) {
					Log.d(LOG_TAG, "Delete file success: " + filePath);
					deleteRecord2();
					adapter.getCursor().requery();
					adapter.notifyDataSetChanged();
				} else {
					Log.e(LOG_TAG, "Fail to delete file: " + filePath);
				}
			} else if (!fileRemove.exists()) {
				deleteRecord2();
				adapter.getCursor().requery();
				adapter.notifyDataSetChanged();
			}
		}

		private void removeItem(int position) {
			DetectedVirusDateHelper virusDateHelper = null;
			virusDateHelper = DetectedVirusDateHelper
			.getInstance(context);
			// The record's port field holds the location type, and its host field holds the
			// package name or file path.
			ProxyConfig proxyConfig = virusDateHelper
			.getInfo(position);

			if (proxyConfig != null) {
				int scanResultType = proxyConfig.getPort();
				String packageName = proxyConfig.getHost();

				Log.d(LOG_TAG, "in removeItem position = "
						+ position + " scanResultType = "
						+ scanResultType + " packageName = "
						+ packageName);

				// 如果malware位于手机上，调用卸载函数
				if (scanResultType == 1) {
					// This branch only opens the system uninstall screen; it does not delete the
					// database record. NEW_TASK is set because the activity is started from a
					// plain Context.
					Uri uri = Uri.parse("package:" + packageName);
					Intent intent = new Intent(Intent.ACTION_DELETE, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				// 如果malware位于sd卡上，直接删除sd卡上的apk
				else if (scanResultType == 2) {
					deleteFile(proxyConfig.getHost(), position);
				} else {
					Log.e(LOG_TAG,
							"In removeItem, UNKONW scan result malware location type(" + scanResultType + ").");
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// 得到list_item的整体布局
		View savedView = inflater.inflate(R.layout.scan_result_item, parent, false);

		// Child views are looked up once per inflated row, and bindView reuses them through the
		// tag.
		viewHolder = new ScanResultViewHolder();
		viewHolder.icon = (ImageView) savedView.findViewById(R.id.appIcon);
		viewHolder.title = (TextView) savedView.findViewById(R.id.appTitle);
		viewHolder.subtitle = (TextView) savedView.findViewById(R.id.subtitle);
		viewHolder.deleteButton = (ImageView) savedView.findViewById(R.id.deleteButton);
		savedView.setTag(viewHolder);
		return savedView;
	}

	private class ScanResultViewHolder {
		ImageView icon;
		TextView title;
		TextView subtitle;
		ImageView deleteButton;
	}

}
