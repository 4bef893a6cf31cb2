/*
 * Shows the saved history of modified-app scans from RepackScanDb, opens a detail screen for a
 * tapped record, and deletes either chosen records or all of them. HistoryCursorAdapter serves as
 * both the row source and the click handler. It shares selectionMode, selectedIds and actionMode
 * with the activity and with ActionModeCallback. Entering selection mode starts an action mode
 * whose delete button runs DeleteSelectedTask, while the menu's delete-all goes through a
 * confirmation dialog to DeleteAllTask. Both tasks show a progress dialog first, then hide it,
 * toast the count and call refreshList, which posts a fresh queryAll cursor to the adapter.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.RepackScanDb;
import com.pelsavio.tmmssuite.antimalware.ui.RepackEntity.RepackScanMode;
import com.pelsavio.tmmssuite.antimalware.ui.RepackEntity.RepackSourceType;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.sql.Date;
import java.util.HashSet;

public class RepackHistoryActivity extends SherlockListActivity {

	private static final String LOG_TAG = LogTagUtil
			.getLogTag(PrivacyHistoryActivity.class);

	/**
	 * Caches a row's two text views; newView stores it as the view tag, bindView reads it back,
	 * and onItemClick treats a missing tag as a row to ignore.
	 */
	class ItemViewHolder {
		TextView timeView;
		TextView typeView;
	}

	/**
	 * When true, rows show a check icon and taps toggle selection instead of opening details; set
	 * by startSelectionMode and cleared by endSelectionMode or onDestroyActionMode.
	 */
	private boolean selectionMode = false;

	private HistoryCursorAdapter historyAdapter = null;
	/**
	 * Holds list positions of checked rows, as added by toggleItemCheck; cleared when the action
	 * mode is destroyed and after a selected delete.
	 */
	private HashSet<Integer> selectedIds = new HashSet<Integer>();

	// Action mode
	private ActionMode actionMode = null;

	// for refresh list view
	private Handler handler = new Handler();

	// Set in onDestroy so a reload posted afterwards installs no new cursor.
	private boolean destroyed = false;

	/**
	 * Created lazily by showProgress and set back to null by hideProgress after dismissal, so each
	 * delete gets a freshly built dialog.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.repack_history);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.modified_app_scan_history);
		getListView().setEmptyView(findViewById(R.id.empty));

		historyAdapter = new HistoryCursorAdapter(this, R.layout.scan_log_item);
		setListAdapter(historyAdapter);

		// The adapter handles both kinds of click because it owns the cursor that openDetail reads
		// columns from.
		getListView().setOnItemClickListener(historyAdapter);
		getListView().setOnItemLongClickListener(historyAdapter);
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume()");
		super.onResume();

		// Reloading on every resume makes records added or removed while the screen was hidden
		// show up.
		refreshList();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		// Only the adapter's current cursor is closed here, because every earlier cursor was
		// already given up through changeCursor.
		if (historyAdapter != null && historyAdapter.getCursor() != null
				&& !historyAdapter.getCursor().isClosed()) {
			historyAdapter.getCursor().close();
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// In selection mode Back only leaves selection, and the activity stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && selectionMode) {
			endSelectionMode();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_delete:
			// Enters selection mode with nothing checked, so the action mode title shows a count
			// of 0.
			startSelectionMode();
			break;

		case R.id.item_deleteall:
			// Returns without calling super; the dialog's OK button starts DeleteAllTask.
			showDialog(DIALOG_DELETEALL_ID);
			return true;

		case android.R.id.home:
			finish();
			break;

		// When the settings submenu opens, both delete entries are enabled only if the list has
		// rows, e.g. with 0 rows both stay disabled.
		case R.id.setting: 
			ListView list = this.getListView();
			int numItem = list.getCount();
			MenuItem deleteItem = item.getSubMenu().findItem(R.id.item_delete);
			MenuItem deleteAllItem = item.getSubMenu().findItem(R.id.item_deleteall);
			if (numItem == 0){
				deleteItem.setEnabled(false);
				deleteAllItem.setEnabled(false);

			} else {
				deleteItem.setEnabled(true);
				deleteAllItem.setEnabled(true);
			}
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}

		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// Any exception from show() is printed and otherwise ignored, so a failed dialog does not
		// stop the delete task.
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				// Set to null only after a successful dismiss, so the next showProgress builds a
				// new dialog.
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startSelectionMode() {
		selectionMode = true;

		// The action mode is started only once; later calls from each toggle only retitle it. The
		// refresh redraws rows so their check icons become visible.
		if (actionMode == null) {
			actionMode = startActionMode(new ActionModeCallback());
			refreshList();
		}

		// The selection count fills the format string, e.g. three checked rows give "3".
		String message = String.format(getString(R.string.selected),
				String.valueOf(selectedIds.size()));
		actionMode.setTitle(message);
	}

	private void endSelectionMode() {
		if (actionMode != null) {
			// Finishing the action mode also runs onDestroyActionMode, which clears selectedIds
			// and refreshes the list.
			actionMode.finish();
			actionMode = null;
		}

		selectionMode = false;
	}

	private void refreshList() {
		// The handler was created with the activity, so the reload runs later on the UI thread,
		// after the current callback or task step returns.
		handler.post(new Runnable() {
			public void run() {
				if (destroyed) {
					return;
				}
				// Each refresh runs a new query; changeCursor swaps in the new cursor and closes
				// the previous one.
				historyAdapter.changeCursor(RepackScanDb.getInstance(
						getApplicationContext()).queryAll());
				historyAdapter.notifyDataSetChanged();
			}
		});
	}


	/**
	 * Passed to showDialog; onCreateDialog builds this confirmation only for this id and returns
	 * null for any other id.
	 */
	private static final int DIALOG_DELETEALL_ID = 0x109;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case DIALOG_DELETEALL_ID:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm).setMessage(R.string.delete_all)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// The progress dialog is shown before the task starts;
									// DeleteAllTask hides it when it finishes.
									showProgress();
									new DeleteAllTask().execute();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									
								}
							});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Constructed with empty column-to-view mappings, so every row is filled by hand in bindView.
	 */
	private class HistoryCursorAdapter extends SimpleCursorAdapter implements
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


		/**
		 * The cursor queried at construction, installed through requeryCursor; refreshList later
		 * replaces it with newer queries.
		 */
		private Cursor defaultCursor;

		private Context context;

		/**
		 * Reinstalls the construction-time cursor and does not query again.
		 */
		public void requeryCursor() {
			changeCursor(defaultCursor);
		}

		public void deleteAllLogs() {
			Log.d(LOG_TAG, "delete all privacy log from database");
			// Runs on DeleteAllTask's background thread and removes every record in RepackScanDb.
			RepackScanDb.getInstance(getApplicationContext()).clearAll();
		}

				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				ImageView itemCheck = (ImageView) view
						.findViewById(R.id.itemCheck);
				// Recycled rows get both their visibility and their check image reset here, so a
				// reused view never keeps another position's state.
				if (selectionMode) {
					itemCheck.setVisibility(View.VISIBLE);
				} else {
					itemCheck.setVisibility(View.GONE);
				}
				if (selectedIds.contains(position)) {
					itemCheck.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.check_n));
				} else {
					itemCheck.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.uncheck_n));
				}
		
			}
			return view;
		}

		public HistoryCursorAdapter(Context context, int layout) {
			// Starts with no cursor; the constructor installs one right after through
			// requeryCursor.
			super(context, layout, null, new String[0], new int[0]);
			this.context = context;
			defaultCursor = RepackScanDb.getInstance(getApplicationContext())
					.queryAll();
			requeryCursor();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ItemViewHolder holder = new ItemViewHolder();
			holder.timeView = (TextView) view.findViewById(R.id.time);
			holder.typeView = (TextView) view.findViewById(R.id.scan_type);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ItemViewHolder holder = (ItemViewHolder) view.getTag();

			// Reads the raw Type, scanTime and ScanType columns before turning the strings into
			// enums.
			String type = cursor.getString(cursor
					.getColumnIndex("Type"));
			Long scanTime = cursor.getLong(cursor
					.getColumnIndex("scanTime"));
			String scanType= cursor.getString(cursor
					.getColumnIndex("ScanType"));
			RepackSourceType repackType;
			String appName;
			// A null or unknown Type string makes valueOf throw, so the record falls back to NONE
			// and shows an empty name.
			try {
				repackType = RepackSourceType.valueOf(type);
			}catch (Exception e){
				repackType = RepackSourceType.NONE;
			}
			// APP records are named by the AppName column and PACKAGE records by the fileLocate
			// path.
			if (repackType == RepackSourceType.APP) {
				appName = cursor.getString(cursor
						.getColumnIndex("AppName"));
			} else if (repackType == RepackSourceType.PACKAGE) {
				appName = cursor.getString(cursor
						.getColumnIndex("fileLocate"));
			} else {
				appName = "";
			}

			Log.d(LOG_TAG,"scan type is:"+scanType+"  appname is:"+appName);
			RepackScanMode scanMode;

			// Any mode other than REALTIME, including an unparsable one mapped to NONE, is
			// labelled as a manual scan.
			try {
				scanMode = RepackScanMode.valueOf(scanType);
			}catch (Exception e){
				scanMode = RepackScanMode.NONE;
			}
			String typeString = "";
			if (scanMode == RepackScanMode.REALTIME){
				typeString = getString(R.string.realtimescanlog)
						+ context.getString(R.string.log_sep) + appName;
			} else {
				typeString = getString(R.string.manualscanlog)
						+ context.getString(R.string.log_sep) + appName;
			}

			String desc = typeString;
			holder.typeView.setText(desc);

			// scanTime is used as milliseconds for the Date passed to the smart date formatter.
			holder.timeView.setText(DateFormatter.formatSmartDate(context,
					new Date(scanTime)));

		}

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Outside selection mode a long press checks the row, which starts selection mode.
			// Inside it the press does nothing. Returning true marks the long press as handled.
			if (!selectionMode) {
				toggleItemCheck(view, position);
			}

			return true;
		}

	

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();

			if (holder != null) {
				if (!selectionMode) {
					openDetail(position);
				} else {
					toggleItemCheck(view, position);
				}
			}
		}

		private void openDetail(int position) {
			Log.d(LOG_TAG,"start repack detail info activity");
			// Moves the shared cursor to the tapped position, then copies that record's columns
			// into extras for RepackAppDetailActivity.
			Cursor c = getCursor();
			c.moveToPosition(position);
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(),RepackAppDetailActivity.class);
			intent.putExtra("KEY_APP_NAME",
					c.getString(c.getColumnIndex("AppName")));
			intent.putExtra("KEY_PACKAGE_NAME",
					c.getString(c.getColumnIndex("PackageName")));
			intent.putExtra("KEY_FILE_PATH",
					c.getString(c.getColumnIndex("fileLocate")));
			intent.putExtra("KEY_ORIGINAL_APP_SHA1",
					c.getString(c.getColumnIndex("MarsOriginalAppSha1")));
			intent.putExtra("KEY_ORIGINAL_APP_LABEL",
					c.getString(c.getColumnIndex("MarsOriginalAppLabel")));
			intent.putExtra("KEY_ORIGINAL_APP_URL",
					c.getString(c.getColumnIndex("MarsOriginalAppUrl")));
			intent.putExtra("KEY_ORIGINAL_APP_WEBSITE",
					c.getString(c.getColumnIndex("MarsOriginalAppWebsite")));
			intent.putExtra("KEY_ORIGINAL_APP_PKGNAME",
					c.getString(c.getColumnIndex("MarsOriginalAppPkgname")));
			intent.putExtra("KEY_TYPE",
					c.getString(c.getColumnIndex("Type")));
			startActivity(intent);
		}

		/**
		 * Checking the first row starts selection mode, and unchecking the last one ends it;
		 * otherwise only the title count changes.
		 */
		private void toggleItemCheck(View view, int position) {
			ImageView itemCheck = (ImageView) view.findViewById(R.id.itemCheck);
			if (selectedIds.contains(position)) {
				selectedIds.remove(position);
				itemCheck.setImageDrawable(getResources().getDrawable(
						R.drawable.uncheck_n));
			} else {
				selectedIds.add(position);
				itemCheck.setImageDrawable(getResources().getDrawable(
						R.drawable.check_n));
			}

			if (selectedIds.size() > 0) {
				startSelectionMode();
			} else {
				endSelectionMode();
			}
		}

	}

	/**
	 * Gives the action bar, during selection, a single delete button that is always shown.
	 */
	protected class ActionModeCallback implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem itemDelete = menu
					.add(0, R.id.item_delete, 0, R.string.delete);

			itemDelete.setIcon(R.drawable.btn_delete).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.item_delete:
				// The progress dialog is shown first; DeleteSelectedTask hides it when it
				// completes.
				showProgress();
				new DeleteSelectedTask().execute();
				break;
			}

			return true;
		}

		/**
		 * Runs however the action mode ends. It resets all selection state and redraws the rows
		 * without check icons.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			selectedIds.clear();
			actionMode = null;
			selectionMode = false;
			refreshList();
		}

	}

	private class DeleteAllTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The count is taken from the adapter before clearing the database, so the toast can
			// report how many records were removed.
			int count = historyAdapter.getCount();
			historyAdapter.deleteAllLogs();
			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDeleteAllDone(result);
		}

		protected void onDeleteAllDone(Integer result) {
			hideProgress();
			// Uses the singular string for 0 or 1 and the plural for more, e.g. a result of 5
			// selects toast_items with "5".
			String message = String.format(
					getString(result > 1 ? R.string.toast_items
							: R.string.toast_item), String.valueOf(result));
			Toast.makeText(RepackHistoryActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
			refreshList();
		}

	}

	private class DeleteSelectedTask extends AsyncTask<Void, Void, Integer> {

		private Integer[] allSelections;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread and copies the selected list positions for deleteByIds.
			allSelections = selectedIds.toArray(new Integer[selectedIds.size()]);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return deleteSelectedInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDeleteSelectedDone(result);
		}

		protected Integer deleteSelectedInBackground(Void... params) {
			// The positions copied in onPreExecute are passed to deleteByIds, and the count is
			// taken from that copy.
			RepackScanDb.getInstance(getApplicationContext()).deleteByIds(
							allSelections);
			int count = allSelections.length;

			return count;
		}

		protected void onDeleteSelectedDone(Integer result) {
			selectedIds.clear();
			hideProgress();
			String message = String.format(
					getString(result > 1 ? R.string.toast_items
							: R.string.toast_item), String.valueOf(result));
			Toast.makeText(RepackHistoryActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
			// Ends selection mode and then posts a reload so the deleted rows disappear.
			endSelectionMode();
			refreshList();
		}

	}


}
