/*
 * Base list screen for pushed apps that are not yet installed at their pushed version. A subclass
 * must set layoutResId before calling super.onCreate, set itemActionListener, and override
 * reloadItems to refill items after calling the base version. onStart reloads the items and builds
 * a fresh adapter each time the screen starts. createFileItem and createDatabaseItem turn a push
 * entry into a row, or into null when it should not be listed.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.AppUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseAppsListActivity extends SherlockListActivity {
	protected static String TAG = LogTagUtil.getLogTag(BaseAppsListActivity.class);
	
	protected class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView appendView;
		TextView contentView;
		Button triggerButton;
	}
	
	protected interface ItemActionListener {
		void onAction(Context context, AppItem item);
	}
	
	/**
	 * File rows fill filePath, while database rows fill url and iconUrl instead. Neither sets
	 * both.
	 */
	protected class AppItem {
		Drawable icon;
		String label;
		String date;
		String versionName;
		String url;
		String filePath;
		String iconUrl;
	}
	
	protected class AppListAdapter extends BaseAdapter {
		/**
		 * This field is overwritten on every getView call, so it only ever refers to the most
		 * recently built row.
		 */
		protected ViewHolder viewHolder = null;
		
		protected LayoutInflater inflater;
		protected List<AppItem> items;
		protected Context context;

		public AppListAdapter(Context context, List<AppItem> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position, so callers must read rows from items directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row and ignores convertView; the tag is set but never read
			// in this class.
			View view = inflater.inflate(R.layout.download_app_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.appendView = (TextView) view.findViewById(R.id.append);
			viewHolder.contentView = (TextView) view.findViewById(R.id.content);
			viewHolder.triggerButton = (Button) view.findViewById(R.id.trigger);
			view.setTag(viewHolder);
			
			final AppItem item = items.get(position);
			viewHolder.iconView.setImageDrawable(item.icon);
			viewHolder.nameView.setText(item.label);
			viewHolder.appendView.setText(item.versionName);
			viewHolder.contentView.setText(item.date);
			viewHolder.triggerButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener is read from the activity when the button is clicked, so it
					// must be set before any row is tapped.
					itemActionListener.onAction(context, item);
				}
			});
			return view;
		}
	}
	
    /**
     * onCreate passes this value to setContentView, so it has to be assigned before super.onCreate
     * runs.
     */
    protected int layoutResId;
    protected BaseAdapter adapter;
    protected ItemActionListener itemActionListener;
    protected List<AppItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.downloaded_apps_title);
		setContentView(layoutResId);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		// The list must be refilled before the adapter is created, since the adapter keeps a
		// reference to this list.
		reloadItems();
		adapter = new AppListAdapter(this, items);
		getListView().setAdapter(adapter);
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void reloadItems() {
		// The same list object is reused after the first start, so it is cleared rather than
		// replaced.
		if (items == null) {
			items = new ArrayList<AppItem>();
		} else {
			items.clear();
		}
	}
	
	protected AppItem createFileItem(AppPushDatabase.PushEntry push) {
		PackageManager pm = getPackageManager();
		// A row is produced only when the app is not installed at the pushed version, a path is
		// recorded, and the file still exists. Otherwise the method returns null.
		if (!AppUtils.isAppInstalledWithVersion(getPackageManager(), push.packageName, push.version) &&
			push.locate != null && push.locate.length() > 0) {
			File f = new File(push.locate);
			if (f.exists()) {
				AppItem item = new AppItem();
				// Label, version name and icon are read from the APK file itself, not from the
				// push entry.
				item.label = AppUtils.getApkLabel(pm, f.toString());
				item.versionName = AppUtils.getApkVersionName(pm, f.toString());
				item.icon = AppUtils.loadApkIcon(pm, f.toString());
				// The row's date is the file's last-modified time, not the push time.
				item.date = formatTime(f.lastModified());
				item.filePath = f.toString();
				return item;
			}
		}
		return null;
	}
	
	protected AppItem createDatabaseItem(AppPushDatabase.PushEntry push) {
		if (!AppUtils.isAppInstalledWithVersion(getPackageManager(), push.packageName, push.version)) {
			AppItem item = new AppItem();
			item.label = push.name;
			item.versionName = push.version;
			item.url = push.url;
	    	item.icon = getResources().getDrawable(R.drawable.ic_external_app);
	    	// modifiedTime must be a decimal string of epoch milliseconds; anything else throws
	    	// NumberFormatException.
	    	item.date = formatTime(Long.parseLong(push.modifiedTime));
	    	item.iconUrl = push.icon;
	    	return item;
		}
		return null;
	}
	
	protected String formatTime(long time) {
		// Uses the default locale and time zone and builds a new formatter on each call. For
		// example, 0 becomes 1970-01-01 00:00:00 in UTC.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return f.format(new Date(time));
	}
}
