/*
 * Shows the update history as a list backed by a cursor from UpdateRecordDao and lets the user
 * delete checked records or all of them. onCreate first checks the license: in fallback mode 1 or
 * 3 with an expired license it only shows the expired dialog, and logAdapter and context stay
 * null. Tapping or long-pressing rows toggles record ids in selectedIds, which drives an action
 * mode with a delete action, and the row views read selectionMode and selectedIds to draw check
 * icons. Both delete tasks do the DAO work in the background, then hide the progress dialog, show
 * a toast with a count and refresh the list.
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
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.UpdateRecordDao;
import com.pelsavio.tmmssuite.antimalware.info.ScanRecord;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashSet;

public class UpdateLog extends SherlockListActivity {
	private static final String LOG_TAG = LogTagUtil.getLogTag(UpdateLog.class);

	/**
	 * True while rows show check icons; set by enterSelectionMode and cleared by exitSelectionMode
	 * or when the action mode is destroyed.
	 */
	private boolean selectionMode = false;
	private ActionMode actionMode = null;
	/**
	 * Record ids of checked rows; because it is a set, toggling the same row twice removes it
	 * again, and DeleteSelectedTask reads and then clears it.
	 */
	private HashSet<Integer> selectedIds = new HashSet<Integer>();
	/**
	 * Application context, set only when the license check passes; DeleteAllTask and the row date
	 * formatting use it.
	 */
	private Context context;

	private LogCursorAdapter logAdapter = null;

	private int cursorFlags = 0;

	private ProgressDialog progressDialog;

	/**
	 * Builds the dialogs requested through showDialog: id 100 is the license-expired notice and id
	 * 256 confirms delete-all; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 100:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setMessage(getResources().getString(R.string.license_expired))
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
										int i) {
									// Expiry is handled before the activity finishes, and the
									// dialog cannot be cancelled, so OK is the only way out.
									LicenseStatus.handleLicenseExpired(getApplicationContext());
									dialogInterface.dismiss();
									finish();
								}
							})
					.create();
			break;
		case 256:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			dialog = builder1
					.setTitle(R.string.confirm)
					.setMessage(R.string.delete_all)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
										int i) {
									// The progress dialog is shown before the task starts; the
									// task's post-execute step hides it.
									showProgress();
									new DeleteAllTask().execute();
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
										int i) {

								}
							}).create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// The adapter keeps its cursor for the activity's whole life, so it is closed here if it
		// is still open.
		if (logAdapter != null && logAdapter.getCursor() != null
				&& !logAdapter.getCursor().isClosed()) {
			logAdapter.getCursor().close();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// logAdapter is null when the expired dialog was shown, so the refresh is skipped then;
		// otherwise requerying picks up records written while the activity was paused.
		if (logAdapter != null) {
			logAdapter.refresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.updatelog);
		setContentView(R.layout.blockloglist);

		// The expiry check applies only in fallback mode 1 or 3; in any other mode the list is
		// always built.
		boolean expired = (AppConfig.getFallbackMode() == 1 || AppConfig.getFallbackMode() == 3);
		expired = expired && LicenseStatus.isLicenseExpired(getApplicationContext());
		if (expired) {
			Log.d(LOG_TAG, "License expired!");
			this.showDialog(100);
		} else {
			getListView().setEmptyView(findViewById(R.id.empty));
			logAdapter = new LogCursorAdapter(this, R.layout.scan_log_item, cursorFlags);
			setListAdapter(logAdapter);
			// The adapter is both the click and the long-click listener, so all selection logic
			// lives in it.
			getListView().setOnItemClickListener(logAdapter);
			getListView().setOnItemLongClickListener(logAdapter);

			context = getApplicationContext();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		ListView list = getListView();
		MenuItem deleteItem = menu.findItem(R.id.item_delete);
		MenuItem deleteAllItem = menu.findItem(R.id.item_deleteall);
		// The delete actions are enabled when the list has records, whether or not their rows are
		// laid out yet.
		if (list.getCount() == 0) {
			// No items
			deleteAllItem.setEnabled(false);
			deleteItem.setEnabled(false);
		} else {
			// Has items
			deleteAllItem.setEnabled(true);
			deleteItem.setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.item_delete:
			enterSelectionMode();
			break;

		case R.id.item_deleteall:
			// Consumes the event here instead of passing it to super like the other cases.
			showDialog(256);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the action mode only once and refreshes rows so check icons appear; later calls only
	 * retitle it, for example three checked rows put "3" into the selected string.
	 */
	private void enterSelectionMode() {
		selectionMode = true;
		if (actionMode == null) {
			actionMode = startActionMode(new SelectionCallback());
			logAdapter.refresh();
		}
		String selected = String.format(
				getString(R.string.selected),String.valueOf(selectedIds.size()));
		actionMode.setTitle(selected);
	}

	private void exitSelectionMode() {
		if (actionMode != null) {
			// Finishing the action mode runs onDestroyActionMode, which clears selectedIds and
			// refreshes the rows.
			actionMode.finish();
			actionMode = null;
		}
		selectionMode = false;
	}

	/**
	 * Reuses the existing dialog if there is one; an exception from show is only printed.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog
				.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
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
				// Dropping the reference makes the next showProgress build a new dialog.
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Action mode with a single always-shown delete action that starts DeleteSelectedTask.
	 */
	private class SelectionCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(0, R.id.item_delete, 0, R.string.delete)
		 .setIcon(R.drawable.btn_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu did not change after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.item_delete:
				UpdateLog.this.showProgress();
				new DeleteSelectedTask().execute();
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectedIds.clear();
			actionMode = null;
			selectionMode = false;
			logAdapter.refresh();
		}
	}

	/**
	 * Per-row cache stored as the view's tag: newView fills the view references, bindView the
	 * texts and itemId, and the click handlers read it.
	 */
	class LogHolder {
		TextView typeView;
		String logType;
		String logResult;
		TextView timeView;
		String formattedTime;

		ImageView checkView;
		int itemId;
	}

	private class DeleteAllTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return deleteAllInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showDeleteResult(result);
		}

		protected Integer deleteAllInBackground(Void... unused) {
			// The reported number is the adapter's row count taken before the delete.
			int items = logAdapter.getCount();
			UpdateRecordDao.deleteAllUpdateRecords(context);
			return Integer.valueOf(items);
		}

		protected void showDeleteResult(Integer items) {
			UpdateLog.this.hideProgress();
			// toast_items is used for more than one item and toast_item for 0 or 1; for 5 rows the
			// plural text gets "5".
			String msg = String.format(
					getString(items > 1 ? R.string.toast_items
							: R.string.toast_item),
					String.valueOf(items));
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			logAdapter.refresh();
		}

	}

	private class DeleteSelectedTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return deleteSelectedInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showDeleteResult(result);
		}

		protected Integer deleteSelectedInBackground(Void... unused) {
			// Deletes each checked record one by one; the count is read before clearing so the
			// toast can report it.
			for (Integer itemId : selectedIds) {
				UpdateRecordDao.deleteUpdateRecord(getApplicationContext(), itemId.intValue());
			}
			int items = selectedIds.size();
			selectedIds.clear();
			return Integer.valueOf(items);
		}

		protected void showDeleteResult(Integer items) {
			UpdateLog.this.hideProgress();
			String msg = String.format(
					getString(items > 1 ? R.string.toast_items : R.string.toast_item),
					String.valueOf(items));
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			// Ending the action mode here lets onDestroyActionMode refresh the list.
			exitSelectionMode();
		}

	}

	/**
	 * Maps update records to rows; the column mapping is empty, so all binding happens in
	 * bindView.
	 */
	public class LogCursorAdapter extends SimpleCursorAdapter
			implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		private Cursor cursor;

		public void reloadCursor() {
			changeCursor(cursor);
		}

		/**
		 * Requeries the open cursor in place, then tells the list to redraw.
		 */
		public void refresh() {
			if (cursor != null && !cursor.isClosed()) {
				cursor.requery();
			}
			logAdapter.notifyDataSetChanged();
			supportInvalidateOptionsMenu();
		}

		public LogCursorAdapter(Context context, int layout, int flags) {
			// Starts with a null cursor and empty mappings, then loads records through the DAO and
			// swaps them in.
			super(context, layout, null, new String[]{}, new int[]{}, FLAG_REGISTER_CONTENT_OBSERVER);

			cursor = UpdateRecordDao.queryUpdateRecords(context);

			reloadCursor();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			LogHolder holder = (LogHolder) view.getTag();

			if (view != null) {
				ImageView imageview = (ImageView) view.findViewById(R.id.itemCheck);
				if (selectionMode) {
					imageview.setVisibility(View.VISIBLE);
				} else {
					imageview.setVisibility(View.GONE);
				}
				// Row views are recycled, so the check icon is redrawn from selectedIds on every
				// getView.
				if (selectedIds.contains(holder.itemId)) {
					imageview.setImageDrawable(
							getResources().getDrawable(R.drawable.check_n));
				} else {
					imageview.setImageDrawable(
							getResources().getDrawable(R.drawable.uncheck_n));
				}
			}

			return view;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);

			LogHolder holder = new LogHolder();
			holder.typeView = (TextView) view.findViewById(R.id.scan_type);
			holder.timeView = (TextView) view.findViewById(R.id.time);
			holder.checkView = (ImageView) view.findViewById(R.id.itemCheck);

			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			LogHolder holder = (LogHolder) view.getTag();
			ScanRecord record = new ScanRecord(cursor);
			String scanType;
			// threatType 1 gives the scheduled label, 2 the manual label, and any other value the
			// server-driven label.
			if (record.threatType == 1) {
				scanType = (String) getText(R.string.secheduletimeupdate);
			} else if (record.threatType == 2) {
				scanType = (String) getText(R.string.manualupdate);
			} else {
				scanType = (String) getText(R.string.serverdriveupdate);
			}
			holder.logType = scanType;

			// The row text is the update type, a separator and the stored result text.
			holder.typeView.setText(scanType + getText(R.string.log_sep) + record.result);
			holder.timeView.setText(DateFormatter.formatSmartDate(UpdateLog.this.context,
					record.dateCreated));
			holder.formattedTime = DateFormatter.formatSmartDate(UpdateLog.this.context, record.dateCreated);
			holder.logResult = record.result;
			holder.itemId = record.recordId;

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			LogHolder holder = (LogHolder) v.getTag();
			// Outside selection mode a tap opens MalwareLogDetail with category "updatelog" and
			// the row's type, result and displayed time; inside it the tap toggles the row.
			if (!selectionMode) {
				if (holder != null) {
					Intent i = new Intent();
					i.putExtra("logcategory", "updatelog");
					i.putExtra("logtype", holder.logType);
					i.putExtra("logresult", holder.logResult);
					i.putExtra("logtime", holder.timeView.getText());
					i.setClass(getApplicationContext(), MalwareLogDetail.class);
					UpdateLog.this.startActivity(i);
				}
			} else {
				toggleSelection(holder);
			}

			// Afterwards the action mode is kept or ended depending on whether any id is still
			// checked.
			if (selectedIds.size() > 0) {
				enterSelectionMode();
			} else {
				exitSelectionMode();
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
				long id) {
			LogHolder holder = (LogHolder) v.getTag();
			// A long press only starts selecting when not already selecting; returning true
			// consumes it so no tap is also delivered.
			if (!selectionMode) {
				toggleSelection(holder);
			}

			return true;
		}

		/**
		 * Flips the id's membership and updates the icon on the view directly; checking the first
		 * row starts the action mode, and unchecking the last one ends it.
		 */
		private void toggleSelection(LogHolder holder) {
			if (selectedIds.contains(holder.itemId)) {
				selectedIds.remove(holder.itemId);
				holder.checkView.setImageDrawable(
						getResources().getDrawable(R.drawable.uncheck_n));
			} else {
				selectedIds.add(holder.itemId);
				holder.checkView.setImageDrawable(
						getResources().getDrawable(R.drawable.check_n));
			}

			if (selectedIds.size() > 0) {
				enterSelectionMode();
			} else {
				exitSelectionMode();
			}
		}

	}

}
