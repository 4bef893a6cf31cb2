/*
 * Lists privacy scan history records, lets the user tick several of them, and copies the chosen
 * ones into the approved list. The adapter is bound to PrivacyScanDb.queryAll, and each tap
 * toggles the record's _id in selectedIds. Both the click handler and bindView read that set to
 * draw the check marks. The first selection starts an action mode with an Add item, and emptying
 * the selection finishes it; however the mode ends, the selection is cleared. Add shows a progress
 * dialog and runs LoadAppsTask, which saves each selected record through saveRecord into
 * PrivacyApprovedDb, toasts the count and closes the activity.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyScanDb;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity.PrivacySourceType;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;

import java.util.HashSet;

public class TrustedAppAddFromHistoryActivity extends SherlockListActivity
		implements OnItemClickListener{
	private ProgressDialog progressDialog;
	private TrustedAppAdapter adapter;
	/**
	 * Stores database _id values, not list positions, so a selection still points at the same
	 * records after the cursor is replaced.
	 */
	private HashSet<Integer> selectedIds = new HashSet<Integer>();
	/**
	 * Null whenever no action mode is showing; showActionMode, hideActionMode and
	 * onDestroyActionMode keep it in step.
	 */
	private ActionMode actionMode = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.privacy_approval_scan_history);
		adapter = new TrustedAppAdapter(getApplicationContext(),
				PrivacyScanDb.getInstance(getApplicationContext()).queryAll(),
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(adapter);
		getListView().setEmptyView(this.findViewById(R.id.empty));
		getListView().setOnItemClickListener(this);
	}
	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Every menu item is reported as handled, including ones that match no case.
		return true;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor cursor = adapter.getCursor();
		ImageView check = (ImageView) view.findViewById(R.id.appCheck);
		// Moving to the tapped position makes the _id read belong to that row. The check icon is
		// set directly for immediate feedback, and bindView draws the same state when the row is
		// rebound.
		cursor.moveToPosition(position);
		int recordId = cursor.getInt(cursor
				.getColumnIndex("_id"));
		if (this.selectedIds.contains(recordId)) {
			this.selectedIds.remove(recordId);
			check.setImageDrawable(getResources().getDrawable(
					R.drawable.uncheck_n));
		} else {
			this.selectedIds.add(recordId);
			check.setImageDrawable(getResources().getDrawable(
					R.drawable.check_n));
		}

		// The mode's title tracks the count. For example, ticking two rows and then unticking one
		// shows a count of 1, and unticking the last one finishes the mode.
		if (selectedIds.size() > 0) {
			showActionMode();
		} else {
			hideActionMode();
		}
	}

	private class ActionCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {// 初始化菜单
			MenuItem item = menu.add(Menu.NONE, R.id.item_add, Menu.NONE,
					R.string.add);
			item.setIcon(R.drawable.icon_add).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu built in onCreateActionMode is never changed
			// afterwards.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.item_add:
				showProgress();
				new LoadAppsTask().execute();
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the selection whenever the mode ends, whether by Back, by its done control or
			// through hideActionMode, then rebinds every row so all checks show unticked.
			selectedIds.clear();
			refreshCursor();
			actionMode = null;
		}
	};

	private void showActionMode() {// 显示ActionMode
		if (actionMode == null) {
			actionMode = startActionMode(new ActionCallback());
			refreshCursor();
		}
		// Fills the selected format string with the count passed in as a string.
		String str = String.format(getString(R.string.selected),
				String.valueOf(selectedIds.size()));
		actionMode.setTitle(str);
	}

	private void hideActionMode() {// 隐藏ActionMode
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	private class LoadAppsTask extends
			AsyncTask<Void, Integer, Integer> {
		private HashSet<Integer> ids;

		@Override
		protected void onPreExecute() {
			ids = new HashSet<Integer>(selectedIds);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return addSelectedApps(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		/**
		 * Runs on the background thread. Each selected id is queried again, and a saved row counts
		 * only when saveRecord returns more than -1, so already approved or no longer installed
		 * apps add nothing. An exception on one record is logged and the loop goes on to the next
		 * id.
		 */
		protected Integer addSelectedApps(Void... params) {
			int total = 0;
			for (Integer recordId : ids) {
				Cursor cursor = null;
				try {
					cursor = PrivacyScanDb.getInstance(getApplicationContext()).queryById(recordId);
					while (cursor != null && cursor.moveToNext()) {
						long result = saveRecord(cursor);
						if(result > -1){
							total ++;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();;
					}
				}
			}
			return total;
		}

		protected void showResult(Integer result) {
			// The selection is emptied here, before the activity is finished.
			selectedIds.clear();
			hideProgress();
			// The plural string is used only when more than one record was added. For example, 3
			// gives toast_add_apps with "3", while 0 or 1 gives toast_add_app.
			String msg = String.format(
					getString(result > 1 ? R.string.toast_add_apps
							: R.string.toast_add_app), String.valueOf(result));
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
					.show();
			// The activity closes after every run, even when nothing was added.
			finish();
		}

	}

	private class TrustedAppAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		private Context context = null;

		public TrustedAppAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		private AppViewHolder holder;

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String appName = "";
			String packageName = "";
			String fileLocate="";
			String marsLeak = "";
			PrivacySourceType type = PrivacySourceType.NONE;

			String type2= cursor.getString(cursor
					.getColumnIndex("Type"));
			holder = (AppViewHolder) view.getTag();
			try {
				// A null or unknown Type string makes valueOf throw, and the catch maps it to
				// NONE; for NONE the name stays empty.
				type = PrivacySourceType.valueOf(type2);
			} catch (Exception ex) {
				type = PrivacySourceType.NONE;
			}

			if(type == PrivacySourceType.APP){
				appName = cursor.getString(cursor
						.getColumnIndex("AppName"));
			}else if(type == PrivacySourceType.PACKAGE){
				// PACKAGE rows have no app name column in use, so their file location is shown as
				// the name.
				appName = cursor.getString(cursor
						.getColumnIndex("fileLocate"));
			}

			packageName = cursor.getString(cursor
					.getColumnIndex("PackageName"));
			fileLocate = cursor.getString(cursor
					.getColumnIndex("fileLocate"));
			marsLeak = cursor.getString(cursor
					.getColumnIndex("MarsLeak"));
			String typeStr = cursor.getString(cursor
					.getColumnIndex("Type"));

			// PrivacyEntity supplies the icon and version. A missing icon falls back to the
			// SD-card drawable, and an empty version hides the version line.
			PrivacyEntity entity = PrivacyEntity.create(this.context, packageName,
					appName, fileLocate, marsLeak,typeStr);
			if(entity!=null){
				if(entity.icon!=null){
					holder.icon.setImageDrawable(entity.icon);
				}else{
					holder.icon.setImageDrawable(this.context.getResources().
							getDrawable(R.drawable.icon_sd_card));
				}

				if(!TextUtils2.isEmpty(entity.version)){
					holder.version.setVisibility(View.VISIBLE);
					holder.version.setText(this.context.getString(R.string.scansversion) + entity.version);
				}else{
					holder.version.setVisibility(View.GONE);
				}
			}
			holder.name.setText(appName);
			int recordId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			// The check mark is drawn from selectedIds on every bind, so a recycled row never
			// keeps another record's mark.
			if (selectedIds.contains(recordId)) {
				holder.check.setImageDrawable(getResources().getDrawable(
						R.drawable.check_n));
			}else{
				holder.check.setImageDrawable(getResources().getDrawable(
						R.drawable.uncheck_n));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View savedView = inflater.inflate(R.layout.trusted_app_item, parent,
					false);
			this.holder = new AppViewHolder();
			holder.icon = (ImageView) savedView.findViewById(R.id.appIcon);
			holder.name = (TextView) savedView.findViewById(R.id.appName);
			holder.version = (TextView) savedView.findViewById(R.id.appVersion);
			holder.check=(ImageView)savedView.findViewById(R.id.appCheck);
			// The check icon is shown on every row, since this screen is for multiple selection.
			holder.check.setVisibility(View.VISIBLE);
			savedView.setTag(holder);
			return savedView;
		}
	}

	private void showProgress() {
		// An existing dialog is reused. It is cancelable, so Back hides it, but the running task
		// still finishes and closes the activity.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);//用户按[返回]键,进度对话框消失
		// Any exception thrown by show is logged and ignored, so the task still runs without the
		// dialog.
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideProgress() {
		// The dialog is dismissed only while it is showing, and is then released so the next
		// showProgress builds a new one.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class AppViewHolder {
		ImageView icon;
		TextView name;
		TextView version;
		ImageView check;
	}

	private void refreshCursor() {
		// changeCursor closes the previous cursor and swaps in a fresh query, so rows rebind
		// against current data and selectedIds.
		adapter.changeCursor(PrivacyScanDb.getInstance(
				getApplicationContext()).queryAll());
		adapter.notifyDataSetChanged();
	}
	/**
	 * Returns the insert result, or -1 when nothing was added. APP rows are matched by package
	 * name and installed versionCode; every other type is matched by fileLocate. An app that is no
	 * longer installed, or a record already approved, gives -1.
	 */
	private long saveRecord(Cursor cursor){
		String packageName = cursor.getString(cursor
				.getColumnIndex("PackageName"));
		String appName = cursor.getString(cursor
				.getColumnIndex("AppName"));
		String marsLeak = cursor.getString(cursor
				.getColumnIndex("MarsLeak"));
		int riskLevel=cursor.getInt(cursor
				.getColumnIndex("MarsPrivacyRiskLevel"));
		String fileLocate=cursor.getString(cursor
				.getColumnIndex("fileLocate"));
		String typeStr = cursor.getString(cursor
				.getColumnIndex("Type"));
		PrivacySourceType type = PrivacySourceType.NONE;

		try {
			type = PrivacySourceType.valueOf(typeStr);
		} catch (Exception ex) {
			type = PrivacySourceType.NONE;
		}
		long result=-1;
		if(type == PrivacySourceType.APP){
			PackageManager pm = getPackageManager();
			PackageInfo pi = null;
			try {
				// Version code and name come from the installed package, not from the scan record,
				// so approval tracks the version now on the device.
				pi = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return result;
			}
			boolean approved=PrivacyApprovedDb.getInstance(
					getApplicationContext()).isAppApproved(packageName, pi.versionCode);
			if(!approved){
				result=PrivacyApprovedDb.getInstance(
						getApplicationContext()).addApprovedApp(
								packageName, pi.versionCode, pi.versionName,
								appName,fileLocate,marsLeak,riskLevel);
			}
		}else{
			boolean approved = PrivacyApprovedDb.getInstance(getApplicationContext())
					.isFileApproved(fileLocate);
			if(!approved){
				result=PrivacyApprovedDb.getInstance(
						getApplicationContext()).addApprovedPackage(
								packageName,appName,fileLocate,marsLeak,riskLevel);
			}
		}
		return result;
	}

}
