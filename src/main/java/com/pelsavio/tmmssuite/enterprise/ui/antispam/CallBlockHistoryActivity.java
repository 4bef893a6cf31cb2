/*
 * Shows a list of call records read through DBOperImpl, and lets the user mark a row by tapping it
 * or delete chosen rows or every row. HistoryAdapter binds each cursor row through a ViewHolder
 * and also acts as the list's click listener. A tap or long press toggles the row's record id in
 * selectedIds, which drives an ActionMode whose delete button starts DeleteSelectedTask. Both
 * delete tasks run the database work in the background, then dismiss the shared progress dialog,
 * toast the count and call refreshList, which swaps in a fresh cursor on the UI thread.
 * isSelectionMode and actionMode are kept in step by startSelectionMode, endSelectionMode and the
 * ActionMode callback.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.model.ContactRecord;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashSet;
import java.util.Iterator;

public class CallBlockHistoryActivity extends SherlockListActivity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(CallBlockHistoryActivity.class);

    /**
     * Whether in selection mode or view mode.
     */
    private boolean isSelectionMode = false;
    /**
     * Created in onCreate; its cursor is replaced on every refreshList and closed in onDestroy.
     */
    private HistoryAdapter adapter = null;

    /**
     * Record ids taken from each bound row's detail.id. Being a set, toggling the same row twice
     * removes it again, and its size is the count shown in the action mode title.
     */
    private HashSet<Integer> selectedIds = new HashSet<Integer>();
    /**
     * Non-null only while the contextual bar is showing; startSelectionMode relies on this to
     * start the bar just once.
     */
    private ActionMode actionMode = null;
    /**
     * Shared by both delete tasks. It is created lazily in showProgress and set back to null after
     * a successful dismissal, so the next delete builds a new one.
     */
    private ProgressDialog progressDialog;

    /**
     * Created on the thread that builds the activity, so runnables posted by refreshList run on
     * the UI thread even when refreshList is called from a task callback.
     */
    private Handler handler = new Handler();

    /**
     * Set in onDestroy, so a refresh posted afterwards installs no new cursor.
     */
    private boolean destroyed = false;

    /**
     * Set as the tag of every row view in newView, so bindView, getView and the click handlers
     * reach the child views without repeated lookups; itemId holds the record id last bound into
     * the row.
     */
    class ViewHolder {
        TextView titleView;
        TextView summaryView;
        TextView timeView;
        ImageView checkView;

        int itemId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.blockloglist);
        // The list switches to the empty view whenever the adapter has no rows.
        getListView().setEmptyView(findViewById(R.id.empty));
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.call_records_title);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);

        // The adapter starts with an initial cursor of its own and also receives item taps and
        // long presses.
        adapter = new HistoryAdapter(this, R.layout.history_item);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(adapter);
        getListView().setOnItemLongClickListener(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requery on every resume so records added while the screen was paused show up.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Close the adapter's last cursor, checking isClosed so an already closed cursor is not
        // closed again.
        if (null != adapter && null != adapter.getCursor() && !adapter.getCursor().isClosed()) {
            adapter.getCursor().close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.history_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.setting:
            // Opening the settings submenu enables both delete entries only when the list has
            // rows; a count of 0 greys out both.
            ListView listView = getListView();
            MenuItem deleteMenuItem = item.getSubMenu().findItem(R.id.item_delete);
            MenuItem deleteAllMenuItem = item.getSubMenu().findItem(R.id.item_deleteall);
            if (listView.getCount() == 0) {
                deleteMenuItem.setEnabled(false);
                deleteAllMenuItem.setEnabled(false);
            } else {
                deleteMenuItem.setEnabled(true);
                deleteAllMenuItem.setEnabled(true);
            }
            break;

        case R.id.item_deleteall:
            // 265 is the id that onCreateDialog matches to build the delete-all confirmation;
            // showDialog creates it on first use and reuses it afterwards.
            CallBlockHistoryActivity.this.showDialog(265);
            break;

        case R.id.item_delete:
            startSelectionMode();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case 265:
            dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.delete_all)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before the task starts, and the task's
                            // onPostExecute dismisses it.
                            showProgress();
                            new DeleteAllTask().execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            break;

        default:
            break;
        }

        return dlg;
    }

    /**
     * Deletes every call record off the UI thread, then reports how many rows were removed.
     */
    private class DeleteAllTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return deleteAll(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showDeleteAllResult(result);
        }

        protected Integer deleteAll(Void... params) {
            // The count comes from the adapter before deleting, so it is the number of rows on
            // screen, not a value returned by the delete.
            int count = adapter.getCount();
            adapter.clearAll();

            Log.d(LOG_TAG, "All call block history items was deleted, totally:" + count);
            return Integer.valueOf(count);
        }

        protected void showDeleteAllResult(Integer result) {
            CallBlockHistoryActivity.this.dismissProgress();
            // A result above 1 uses the plural string and 1 or 0 the singular; the number is
            // formatted in as text, so deleting 3 rows formats "3" into toast_items.
            String toastStr = String.format(getString(result.intValue() > 1 ? R.string.toast_items : R.string.toast_item), String.valueOf(result));
            Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
            refreshList();
        }
    }

    private class DeleteSelectedTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return deleteSelected(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showDeleteSelectedResult(result);
        }

        protected Integer deleteSelected(Void... params) {
            // Each selected id is deleted one by one through DBOperImpl. The size is read after
            // the loop but before clear, so three checked rows report 3.
            for (Iterator<Integer> iterator = selectedIds.iterator();iterator.hasNext();) {
                DBOperImpl.getInstance().delCallRecordById(iterator.next().intValue());
            }

            int count = selectedIds.size();
            selectedIds.clear();

            Log.d(LOG_TAG, "Selected history items was deleted, totally:" + count);
            return Integer.valueOf(count);
        }

        protected void showDeleteSelectedResult(Integer result) {
            CallBlockHistoryActivity.this.dismissProgress();
            String toastStr = String.format(getString(result.intValue() > 1 ? R.string.toast_items : R.string.toast_item), String.valueOf(result));
            Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
            // Selection mode ends before the refresh so rows are redrawn without check boxes.
            endSelectionMode();
            refreshList();
        }
    }

    private void showProgress() {
        // The existing dialog is reused if one is still held; otherwise a new one is built.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        // A failure to show is printed instead of propagating out of the click or task callback.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                // Set to null only if dismiss succeeds; if dismiss throws, the old dialog is kept.
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drives the contextual bar shown while rows are selected; its only item starts
     * DeleteSelectedTask.
     */
    protected class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Reuses the options menu's R.id.item_delete id, but taps on it arrive in
            // onActionItemClicked, not onOptionsItemSelected.
            menu.add(0, R.id.item_delete, 0, R.string.delete)
            .setIcon(R.drawable.btn_delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.item_delete:
                showProgress();
                new DeleteSelectedTask().execute();
                break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes, whether by the user or by actionMode.finish in
            // endSelectionMode, so it resets all selection state and redraws rows without check
            // boxes.
            selectedIds.clear();
            actionMode = null;
            isSelectionMode = false;
            refreshList();
        }
    }

    /**
     * Lets start the selection mode
     */
    private void startSelectionMode() {
        // The flag is set first so the refresh below draws check boxes.
        isSelectionMode = true;

        /* See that the action mode is initiated only once */
        if (actionMode == null) {
            actionMode = startActionMode(new ActionModeCallback());
            refreshList();
        }
        // The title is reset on every call so the count follows each toggle; after a second row is
        // checked, "2" is formatted into R.string.selected.
        String title = String.format(getString(R.string.selected), String.valueOf(selectedIds.size()));
        actionMode.setTitle(title);
    }

    /**
     * Lets end the selection mode
     */
    private void endSelectionMode() {
        if (actionMode != null) {
            // finish() triggers onDestroyActionMode, which also clears selectedIds and refreshes
            // the list.
            actionMode.finish();
            actionMode = null;
        }
        isSelectionMode = false;
    }

    private void refreshList() {
        // Posted to the handler so the cursor swap and notify run on the UI thread. changeCursor
        // closes the cursor it replaces.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                adapter.changeCursor(DBOperImpl.getInstance().queryCallRecords());
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds call records to rows and handles taps: a plain tap marks a row, and taps while
     * selecting or a long press toggle selection.
     */
    private class HistoryAdapter extends SimpleCursorAdapter
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
        /**
         * Deletes all call records through the DAO, and does nothing if getInstance returns null.
         */
        public void clearAll() {
            ContactDao dao = DBOperImpl.getInstance();
            if (dao != null) {
                dao.delAllCallRecords();
            }
        }

        public HistoryAdapter(Context context, int layout) {
            // The from and to arrays are empty, so SimpleCursorAdapter maps no columns itself and
            // bindView fills every row. The flag registers a content observer on the cursor.
            super(context, layout, DBOperImpl.getInstance().queryCallRecords(), new String[]{}, new int[]{}, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            // super builds or recycles the row and calls bindView, so itemId is already current
            // when the check icon is chosen from selectedIds.
            View v = super.getView(position, convertView, parent);
            ViewHolder viewHolder = (ViewHolder)v.getTag();

            if (null != v) {
                if (isSelectionMode) {
                    viewHolder.checkView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkView.setVisibility(View.GONE);
                }
                if (selectedIds.contains(viewHolder.itemId)) {
                    viewHolder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
                } else {
                    viewHolder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
                }
            }

            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor,
                ViewGroup parent) {
            // A ViewHolder is built once per new row view; recycled views keep theirs.
            View v = super.newView(context, cursor, parent);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)v.findViewById(R.id.itemTitle);
            viewHolder.summaryView = (TextView)v.findViewById(R.id.itemSummary);
            viewHolder.timeView = (TextView)v.findViewById(R.id.itemTime);
            viewHolder.checkView = (ImageView)v.findViewById(R.id.itemCheck);

            v.setTag(viewHolder);
            return v;
        }

        @Override
        public void bindView(View view, Context paramContext, Cursor paramCursor) {
            // The DAO turns the cursor's current row into a ContactRecord: the name becomes the
            // title, the number the summary, and the time is shown through DateFormatter.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            ContactDao dao = DBOperImpl.getInstance();
            if (dao == null) {
                return;
            }
            ContactRecord callRecord = dao.readCallRecord(paramCursor);
            String desc = callRecord.contact.name;
            viewHolder.titleView.setText(desc);

            String message = callRecord.contact.number;
            viewHolder.summaryView.setText(message);

            viewHolder.timeView.setText(DateFormatter.formatSmartDate(CallBlockHistoryActivity.this, callRecord.detail.blockTime));
            // The record id, not the list position, is stored, so selection and deletion keep
            // pointing at the same record after the list changes.
            viewHolder.itemId = callRecord.detail.id;
            // Records with blocked true get the normal item background; the rest get the unread
            // background colour.
            if (callRecord.blocked) {
                view.setBackgroundResource(R.drawable.tmms_list_item_bg);
            } else {
                view.setBackgroundColor(paramContext.getResources().getColor(R.color.unread_bg_color));
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder vh = (ViewHolder)view.getTag();
            if (vh == null)
                return;

            // Outside selection mode a tap marks the row; inside it the tap toggles the row's
            // check.
            if (!isSelectionMode) {
                markItemRead(view, position);
            } else {
                toggleItemSelection(vh);
            }
        }

        /**
         * Reads a record from the adapter's cursor. If its blocked flag is false, it sets the flag
         * in the database through setFlag, mirrors it on the object and paints the row white.
         * Records already flagged are left untouched.
         */
        private void markItemRead (View view, int position) {
            ContactDao dao = DBOperImpl.getInstance();

            if (null != dao) {
                ContactRecord callRecord = dao.readCallRecord(getCursor());
                if (null != callRecord && !callRecord.blocked) {
                    dao.setCallReadFlag(true, callRecord.detail.id);
                    callRecord.blocked = true;
                    view.setBackgroundColor(Color.WHITE);
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
            ViewHolder vh = (ViewHolder)view.getTag();
            // A long press only toggles when not already selecting. Returning true consumes the
            // press, so no tap is delivered for it.
            if (!isSelectionMode) {
                toggleItemSelection(vh);
            }
            return true;
        }

        /**
         * The first checked row starts selection mode and unchecking the last ends it, so checking
         * one row and then unchecking it opens and closes the bar.
         */
        private void toggleItemSelection(ViewHolder vh) {
            /* Implementing the selection on click listener */
            if (selectedIds.contains(vh.itemId)) {
                selectedIds.remove(vh.itemId);
                vh.checkView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
            } else {
                selectedIds.add(vh.itemId);
                vh.checkView.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
            }

            if (selectedIds.size() > 0) {
                startSelectionMode();
            } else {
                endSelectionMode();
            }
        }
    }
}
