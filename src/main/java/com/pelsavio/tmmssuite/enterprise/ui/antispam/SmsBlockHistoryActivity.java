/*
 * Lists blocked-message and blocked-call history rows from one cursor returned by queryBlacklist.
 * HistoryAdapter draws each row, and tapping a row opens SmsContent. A long press, or the delete
 * menu item, switches to a selection mode: taps then toggle rows in selectedItems, and a
 * contextual bar shows the count and a delete action that runs DeleteSelectedTask. "Delete all"
 * goes through a confirm dialog and DeleteAllTask. Both tasks show a progress dialog, toast a
 * count when done and re-query through refreshList. refreshList also runs on every resume, so
 * changes made on the detail screen appear on return.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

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
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseIntArray;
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
import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.model.CallRecord;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class SmsBlockHistoryActivity extends SherlockListActivity {
    private static final String LOG_TAG = LogTagUtil
            .getLogTag(SmsBlockHistoryActivity.class);
    
    /**
     * True while rows show check icons. getView reads it to set check visibility, and onItemClick
     * reads it to choose between opening details and toggling selection. Cleared by
     * exitSelectionMode and onDestroyActionMode.
     */
    private boolean selectionMode = false;
    /**
     * Created lazily by showProgress. hideProgress sets it back to null after a successful
     * dismiss, so the next showProgress builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    private HistoryAdapter historyAdapter = null;
    // record id -> record type
    private SparseIntArray selectedItems = new SparseIntArray();
    /**
     * Non-null only while the contextual selection bar is up. enterSelectionMode starts it only
     * when it is null, so repeated toggles just retitle the bar.
     */
    private ActionMode actionMode = null;

    /**
     * Bound to the thread that constructs the activity, which is the main thread. refreshList uses
     * it to defer re-querying.
     */
    private Handler handler = new Handler();
    
    /**
     * Set in onDestroy, so a refresh posted afterwards installs no new cursor.
     */
    private boolean destroyed = false;
    
    /**
     * Attached to each row view by newView through setTag. bindView fills recordId and recordType
     * from the row, so selection can key on the record id without touching the cursor.
     */
    class ViewHolder
    {
        TextView titleView;
        TextView summaryView;
        TextView timeView;
        ImageView checkView;
        int recordId;
        int recordType;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blockloglist);
        
        // Shows the R.id.empty view instead of the list when the adapter has no rows.
        getListView().setEmptyView(findViewById(R.id.empty));
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sms_records_title);
    	getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);

        historyAdapter = new HistoryAdapter(this, R.layout.history_item);
        setListAdapter(historyAdapter);
        // The adapter also handles clicks and long clicks, so it can reach its ViewHolder tags and
        // the shared selection state.
        getListView().setOnItemClickListener(historyAdapter);
        getListView().setOnItemLongClickListener(historyAdapter);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Re-queries on every resume, since SmsContent may have deleted or changed a record while
        // this screen was hidden.
        refreshList();
    }
    
    @Override
    protected void onDestroy() {
        destroyed = true;
        // Closes only the cursor the adapter currently holds. Earlier cursors were already
        // released when refreshList swapped them in with changeCursor.
        if (historyAdapter != null) {
            Cursor cursor = historyAdapter.getCursor();
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.history_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // The setting item holds the delete submenu. Before the submenu shows, both delete
            // entries are disabled when the list is empty (a getCount() of 0 greys out "delete"
            // and "delete all") and re-enabled otherwise.
            case R.id.setting:
                ListView listView = getListView();
                MenuItem delete = item.getSubMenu().findItem(R.id.item_delete);
                MenuItem deleteAll =  item.getSubMenu().findItem(R.id.item_deleteall);
                if (listView.getCount()==0){
                	
                    delete.setEnabled(false);
                    deleteAll.setEnabled(false);
                }else{
                    delete.setEnabled(true);
                    deleteAll.setEnabled(true);
                }
                break;
            case R.id.item_delete:
                // Enters selection mode with nothing chosen, so the bar title shows a count of 0
                // until rows are tapped.
                enterSelectionMode();
                break;
            case R.id.item_deleteall:
                // confirm "delete all" dialog
                showDialog(265);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
    	AlertDialog dialog = null;
        
        switch (id) {
            case 265:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.delete_all)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The progress dialog shows before the task starts, so it covers the
                            // whole background delete; DeleteAllTask hides it in onPostExecute.
                            showProgress();
                            
                            (new DeleteAllTask()).execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    }).create();
                break;
        }
        
        return dialog;
    }
    
    /**
     * Reuses an existing dialog or makes a new one. Any exception from show() is only printed, so
     * a failed show does not stop the delete that follows.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SmsBlockHistoryActivity.this);
        }
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Dismisses only a dialog that is showing. The reference is cleared only when dismiss
     * succeeds, so a dialog that was never shown is kept for reuse.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the contextual action mode once and refreshes the list so every row redraws with its
     * check icon. Later calls only update the title; with three ids in selectedItems, the
     * R.string.selected format receives "3".
     */
    private void enterSelectionMode()
    {
        selectionMode = true;
        if (actionMode == null) {
            actionMode = startActionMode(new SelectionCallback());
            refreshList();
        }
        
        String title = String.format(getString(R.string.selected), String.valueOf(selectedItems.size()));
        actionMode.setTitle(title);
    }
    
    /**
     * Finishing the action mode also triggers SelectionCallback.onDestroyActionMode, which clears
     * selectedItems and refreshes the list. The flags are reset here as well, so they hold even
     * when no mode is active.
     */
    private void exitSelectionMode()
    {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        selectionMode = false;
    }
    
    /**
     * Posting defers the query until the current message has been handled; then the new cursor
     * replaces the old one. CursorAdapter.changeCursor closes the previous cursor, so cursors do
     * not pile up across refreshes.
     */
    private void refreshList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                Cursor cursor = DBOperImpl.getInstance().queryMessageRecords();
                historyAdapter.changeCursor(cursor);
                historyAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds both record kinds from the one cursor, choosing per row by the "type" column, and
     * routes clicks either to the detail screen or to selection toggling.
     */
    private class HistoryAdapter extends SimpleCursorAdapter implements
            AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

        /**
         * Called from DeleteAllTask on its background thread; it acts only when DBOperImpl returns
         * a non-null instance.
         */
        public void deleteAllRecords() {
            ContactDao contactDao = DBOperImpl.getInstance();
            if (contactDao != null) {
                contactDao.delAllSmsRecords();
                contactDao.delAllMmsRecords();
            }
        }

        /**
         * Starts with a fresh queryBlacklist cursor. The empty from/to arrays give
         * SimpleCursorAdapter no columns to bind, so all row content comes from the bindView
         * override.
         */
        public HistoryAdapter(Context context, int layout) {
            super(context, layout,
                    DBOperImpl.getInstance().queryMessageRecords(), new String[0],
                    new int[0], 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass creates or recycles the row through newView and then calls bindView,
            // so the tag and recordId read below are already set for this position.
            View view = super.getView(position, convertView, parent);
            
            ViewHolder holder = (ViewHolder)view.getTag();
            if (view != null) {
                if (selectionMode) {
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkView.setVisibility(View.GONE);
                }
                
                // A row shows the checked icon whenever its record id is a key in selectedItems.
                // Views are recycled, so the icon must be set in both branches.
                if (selectedItems.indexOfKey(holder.recordId) >= 0) {
                    holder.checkView.setImageDrawable(mContext.getResources().
                            getDrawable(R.drawable.check_n));
                } else {
                    holder.checkView.setImageDrawable(mContext.getResources().
                            getDrawable(R.drawable.uncheck_n));
                }
            }
            
            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            
            // View lookups happen once per created view; recycled views reuse this holder.
            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.itemTitle);
            holder.summaryView = (TextView)view.findViewById(R.id.itemSummary);
            holder.timeView = (TextView)view.findViewById(R.id.itemTime);
            holder.checkView = (ImageView)view.findViewById(R.id.itemCheck);
            view.setTag(holder);
            
            return view;
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();
            
            ContactDao contactDao = DBOperImpl.getInstance();
            if (contactDao != null) {
                // A "type" of 1 marks an SMS block record, read with getBlockRecord; any other
                // value is treated as a call record. DeleteSelectedTask relies on the same
                // 1-or-else split.
                holder.recordType = cursor.getInt(cursor.getColumnIndex("type"));

                if (holder.recordType == 1) {
                    BlockRecord record = contactDao.readSmsRecord(cursor);
                    
                    holder.titleView.setText(record.contact.name);
                    
                    // Falls back to the phone number when the name is empty or equals
                    // AppConfig.getUnknownContactText(). A row whose name is the unknown-contact
                    // text therefore shows its number.
                    if (TextUtils2.isEmpty((CharSequence) record.contact.name)
                            || record.contact.name.compareTo(AppConfig.getUnknownContactText()) == 0) {
                        holder.titleView.setText(record.contact.number);
                    } else {
                        holder.titleView.setText(record.contact.name);
                    }

                    holder.summaryView.setText(record.content);

                    holder.timeView.setText(DateFormatter.formatSmartDate(SmsBlockHistoryActivity.this,
                            record.blockInfo.blockTime));
                    // Stored so getView, toggleSelection and the delete tasks can key selection on
                    // the record id.
                    holder.recordId = record.blockInfo.id;
                    
                    // Read rows get the normal list background and unread rows a solid highlight
                    // colour. Both branches are needed because views are recycled.
                    if (record.isRead) {
                        view.setBackgroundResource(R.drawable.tmms_list_item_bg);
                    }  else {
                        view.setBackgroundColor(context.getResources().
                                getColor(R.color.unread_bg_color));
                    }
                } else {
                    // Uses the same layout as the block branch, filled from the call record's
                    // fields.
                    CallRecord record = contactDao.readMmsRecord(cursor);
                    
                    holder.titleView.setText(record.contact.name);
                    
                    if (TextUtils2.isEmpty((CharSequence) record.contact.name)
                            || record.contact.name.compareTo(AppConfig.getUnknownContactText()) == 0) {
                        holder.titleView.setText(record.contact.number);
                    } else {
                        holder.titleView.setText(record.contact.name);
                    }
                    
                    holder.summaryView.setText(record.content);

                    holder.timeView.setText(DateFormatter.formatSmartDate(SmsBlockHistoryActivity.this,
                            record.blockInfo.blockTime));
                    holder.recordId = record.blockInfo.id;
                    
                    if (record.isRead) {
                        view.setBackgroundResource(R.drawable.tmms_list_item_bg);
                    }  else {
                        view.setBackgroundColor(context.getResources().
                                getColor(R.color.unread_bg_color));
                    }
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            ViewHolder holder = (ViewHolder)view.getTag();
            
            if (holder != null) {
                // Outside selection mode a tap opens details; inside it, the tap adds or removes
                // the row.
                if (!SmsBlockHistoryActivity.this.selectionMode) {
                    openDetail(holder, position);
                } else {
                    toggleSelection(holder);
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            ViewHolder holder = (ViewHolder)view.getTag();
            
            // A long press only starts a selection; while already selecting it does nothing.
            // Returning true consumes the press, so no click is also delivered.
            if (!SmsBlockHistoryActivity.this.selectionMode) {
                toggleSelection(holder);
            }
            
            return true;
        }
        
        /**
         * Moves the adapter's own cursor to the tapped row and re-reads the full record from it.
         */
        private void openDetail(ViewHolder holder, int position)
        {
            Intent intent = new Intent();
            
            ContactDao contactDao = DBOperImpl.getInstance();
            if (holder != null && contactDao != null) {
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                
                if (holder.recordType == 1) {
                    BlockRecord record = contactDao.readSmsRecord(cursor);
                    if (!record.isRead) {
                        // Unread records are passed to setFlagOther with their id before the
                        // detail opens. The list shows the new state on the next refreshList in
                        // onResume.
                        contactDao.setSmsReadFlag(true,record.blockInfo.id);
                    }
                    intent.putExtra("id", record.blockInfo.id);
                    intent.putExtra("blocktype", record.blockInfo.blockType);
                    // SmsContent takes its text from "sdetail" only when detailType is 1, so both
                    // branches send 1 with the content under that key.
                    intent.putExtra("detailType", 1); 
                    intent.putExtra("sdetail", record.content);
                } else {
                    CallRecord record = contactDao.readMmsRecord(cursor);
                    intent.putExtra("id", record.blockInfo.id);
                    if (!record.isRead) {
                        contactDao.setSmsReadFlag(true,record.blockInfo.id);
                    }
                    intent.putExtra("blocktype", record.blockInfo.blockType);
                    intent.putExtra("detailType", 1); 
                    intent.putExtra("sdetail", record.content);
                }
               
                // Name and time come from the row's displayed text, so the detail screen shows the
                // number fallback and the formatted date exactly as listed.
                intent.putExtra("username", holder.titleView.getText());
                intent.putExtra("messagetime", holder.timeView.getText());
                
                intent.setClass(getApplicationContext(), SmsContent.class);
                SmsBlockHistoryActivity.this.startActivity(intent);
            }
        }
        
        /**
         * Adds the id with its record type when absent, or removes it when present, and redraws
         * only this row's icon. Selection mode then follows the count, so deselecting the last row
         * closes the bar.
         */
        private void toggleSelection(ViewHolder holder)
        {
            if (selectedItems.indexOfKey(holder.recordId) >= 0) {
                selectedItems.delete(holder.recordId);
                holder.checkView.setImageDrawable(SmsBlockHistoryActivity.this.getResources().getDrawable(R.drawable.uncheck_n));
            } else {
                selectedItems.put(holder.recordId, holder.recordType);
                holder.checkView.setImageDrawable(SmsBlockHistoryActivity.this.getResources().getDrawable(R.drawable.check_n));
            }
            if (selectedItems.size() > 0) {
                enterSelectionMode();
            } else {
                exitSelectionMode(); 
            }
        }
    }
    
    private class DeleteAllTask extends AsyncTask<Void, Void, Integer>
    {

        @Override
        protected Integer doInBackground(Void... params) {
            // The count is taken from the adapter before deleting, so the toast reports how many
            // rows were listed.
            int itemCount = historyAdapter.getCount();
            
            historyAdapter.deleteAllRecords();

            Log.d(LOG_TAG, "All call block history items was deleted, totally:" + itemCount);
            
            return itemCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgress();
            
            // Counts above 1 use the plural string, and 0 and 1 use the singular; a count of 3
            // formats toast_items with "3".
            int itemCount = result;
            String toast = String.format(
                    getString(itemCount > 1 ? R.string.toast_items : R.string.toast_item), 
                    String.valueOf(itemCount));
            Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            
            refreshList();
        }
    }

    private class DeleteSelectedTask extends AsyncTask<Void, Void, Integer> 
    {
        // Copy of selectedItems taken on the main thread before the background work starts.
        private final SparseIntArray items = new SparseIntArray();

        @Override
        protected void onPreExecute() {
            for (int i = 0; i < selectedItems.size(); i++) {
                items.put(selectedItems.keyAt(i), selectedItems.valueAt(i));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each stored type picks the table: 1 deletes a block record, anything else a call
            // record, mirroring bindView.
            for (int i = 0; i < items.size(); i++) {
                if ( items.valueAt(i) == 1) {
                    DBOperImpl.getInstance().delSmsRecordById(items.keyAt(i));
                } else {
                    DBOperImpl.getInstance().delMmsRecordById(items.keyAt(i));
                }
            }
            
            // The copy is counted after the loop; onDestroyActionMode clears the shared set on the
            // main thread when onPostExecute closes the bar.
            int itemCount = items.size();

            Log.d(LOG_TAG, "Selected history items was deleted, totally:" + itemCount);
            
            return itemCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgress();
            
            int itemCount = result;
            String toast = String.format(
                    getString(itemCount > 1 ? R.string.toast_items : R.string.toast_item), 
                    String.valueOf(itemCount));
            Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            
            // Closes the selection bar before re-querying, so the rebuilt rows have no check
            // icons.
            exitSelectionMode();
            
            refreshList();
        }
    }
    
    /**
     * Supplies the contextual bar for selection mode, with a single always-visible delete action.
     */
    protected class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Reuses the R.id.item_delete id. Here onActionItemClicked matches it to run
            // DeleteSelectedTask rather than to re-enter selection mode.
            MenuItem item = menu.add(0, R.id.item_delete, 0, R.string.delete);
            item.setIcon(R.drawable.btn_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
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
                    (new DeleteSelectedTask()).execute();
                    break;
                default:
                    break;
            }
            
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the bar closes, whether by the back key, its done button or
            // exitSelectionMode, so the selection state is always reset here.
            selectedItems.clear();
            actionMode = null;
            selectionMode = false;
            
            refreshList();
        }
        
    }
}
