/*
 * Lists privacy scan log records from PrivacyScanDb and lets the user open one record's details or
 * delete records. Every load goes through reloadHistory, which swaps a fresh queryAll cursor into
 * HistoryAdapter; onResume, the end of selection mode and each deletion call it. A long press or
 * the delete menu item starts selection mode, in which selectedPositions holds the tapped list
 * positions and actionMode's title shows their count. The back key or the end of action mode
 * clears both. Deletions run in AsyncTasks behind a progress dialog and report the removed count
 * in a toast before reloading.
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
import com.pelsavio.tmmssuite.antimalware.db.PrivacyScanDb;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.sql.Date;
import java.util.HashSet;

public class PrivacyHistoryActivity extends SherlockListActivity
{
    private static final String LOG_TAG = LogTagUtil.getLogTag(PrivacyHistoryActivity.class);
    private ProgressDialog progressDialog;
    /**
     * True while rows are being picked for deletion; it changes what a tap does and whether
     * getView shows the check icon.
     */
    private boolean selectionMode = false;
    private HistoryAdapter adapter = null;
    /**
     * Zero-based list positions of the checked rows, shared by the adapter, the action mode
     * callback and DeleteSelectedTask; emptied when action mode ends and after a selected delete.
     */
    private HashSet<Integer> selectedPositions = new HashSet<Integer>();
    
    /**
     * Non-null while the contextual delete bar is open, which lets enterSelectionMode start the
     * bar only once.
     */
    private ActionMode actionMode = null;
    
    /**
     * Created with the activity, so the work that reloadHistory posts runs on the thread that
     * created the activity.
     */
    private Handler handler = new Handler();
    
    /**
     * Set in onDestroy, so a reload posted afterwards installs no new cursor.
     */
    private boolean destroyed = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.privacy_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.privacy_scan_history);
        
        // The R.id.empty view replaces the list whenever the cursor has no rows.
        getListView().setEmptyView(findViewById(R.id.empty));
        adapter = new HistoryAdapter(this, R.layout.scan_log_item);
        
        setListAdapter(adapter);
        // The adapter also handles taps and long presses, because it knows the selection state of
        // each row.
        getListView().setOnItemClickListener(adapter);
        getListView().setOnItemLongClickListener(adapter);
    }
    
    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume()");
        super.onResume();
        // Requeries on every return, so records that were added or removed while the activity was
        // hidden appear.
        reloadHistory();
    }
    
    @Override
    protected void onDestroy() {
        destroyed = true;
        if (adapter != null) {
            // changeCursor closes each cursor it replaces, so only the current one can still be
            // open here.
            if (adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
                adapter.getCursor().close();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // While rows are being selected, back ends selection mode instead of leaving the activity,
        // and the event is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && selectionMode) {
            exitSelectionMode();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }
    
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.history_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // The settings entry opens a submenu; both delete items are enabled only when the list
            // has at least one row, so an empty history offers nothing to delete.
            case R.id.setting:                
                ListView lv = getListView();
                MenuItem mi1 = item.getSubMenu().findItem(R.id.item_delete);
                MenuItem mi2 = item.getSubMenu().findItem(R.id.item_deleteall);
                if (lv.getCount() == 0) {
                    mi1.setEnabled(false);
                    mi2.setEnabled(false);
                } else {
                    mi1.setEnabled(true);
                    mi2.setEnabled(true);
                }
                break;
            case R.id.item_delete:
                enterSelectionMode();
                break;
            case R.id.item_deleteall:
                // Returns at once, so the superclass never sees this item; the dialog is built by
                // onCreateDialog on first use and then reused.
                showDialog(DIALOG_CONFIRM_DELETE_ALL);
                return ret;
            default:
                break;
        }
        ret = super.onOptionsItemSelected(item);
        return ret;
    }
    
    private void showProgress() {
        // An existing dialog is reused, but hideProgress drops it after dismissing, so a new one
        // is usually built.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // show can throw once the activity window is gone; the failure is only printed.
        try {
            progressDialog.show();    
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;  
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    
    private void enterSelectionMode() {
        selectionMode = true;
        // Only the first call starts action mode and reloads, so every row redraws with its check
        // icon. Later calls just update the title, e.g. three checked rows give the selected
        // string formatted with "3".
        if (actionMode == null) {
            actionMode = startActionMode(new ActionModeCallback());
            reloadHistory();
        }
        String selectString = String.format(getString(R.string.selected), String.valueOf(selectedPositions.size()));
        actionMode.setTitle(selectString);    
    }
    
    private void exitSelectionMode() {
        if (actionMode != null) {
            // Finishing leads to ActionModeCallback.onDestroyActionMode, which also clears
            // selectedPositions and reloads the list.
            actionMode.finish();
            actionMode = null;
        }
        selectionMode = false;
    }
    
    private void reloadHistory() {
        // Posted rather than run directly, so the cursor swap happens after the current callback
        // returns.
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                adapter.changeCursor(PrivacyScanDb.getInstance(getApplicationContext()).queryAll());
                adapter.notifyDataSetChanged();   
            }
        });
    }
    
    /**
     * Dialog id shared by showDialog and onCreateDialog; any other id makes onCreateDialog return
     * null.
     */
    private static final int DIALOG_CONFIRM_DELETE_ALL = 265;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case DIALOG_CONFIRM_DELETE_ALL :
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.delete_all)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog stays up until DeleteAllTask.showResult hides
                            // it.
                            showProgress();
                            new DeleteAllTask().execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();                
                break;
        }
        
        return dialog;
    }
    

    /**
     * Caches a row's two text views. newView creates it and stores it as the view's tag, and
     * bindView reads it back; onItemClick ignores a row without one.
     */
    class ViewHolder {
        public TextView timeView;

        public TextView typeView;
    }    
    
    /**
     * Binds PrivacyScanDb rows itself (the column and view arrays passed up are empty) and also
     * serves as the list's tap and long-press listener.
     */
    private class HistoryAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        
        /**
         * Cursor from the constructor's first query; reloadCursor reinstalls only this one, while
         * later loads go through the activity's reloadHistory.
         */
        private Cursor cursor;
        private Context context;
        
        public void reloadCursor() {
            changeCursor(cursor);            
        }   
        
        public void deleteAllLogs() {
            Log.d(LOG_TAG, "delete all privacy log from database");
            PrivacyScanDb.getInstance(getApplicationContext()).clearAll();
        }
        
        public HistoryAdapter(Context context, int layout) {
            // Starts with a null cursor, then queries and installs the first cursor itself.
            super(context, layout, null,
                    new String[] {}, new int[] {});
            
            cursor = PrivacyScanDb.getInstance(getApplicationContext()).queryAll();
            this.context = context;               
            reloadCursor();
        }
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass reuses or creates the row and calls newView and bindView, so only the
            // selection icon is set here. It is set on every call because a recycled row keeps the
            // previous row's icon.
            View v = super.getView(position, convertView, parent);
            if (v != null) {
                ImageView selectView = (ImageView)v.findViewById(R.id.itemCheck);
                if (selectionMode) {
                    selectView.setVisibility(View.VISIBLE);
                } else {
                    selectView.setVisibility(View.GONE);
                }
                // Matched by position, so a checked state belongs to the list position and not to
                // the record.
                if (selectedPositions.contains(position)) {
                    selectView.setImageDrawable(context.getResources().getDrawable(R.drawable.check_n));
                } else {
                    selectView.setImageDrawable(context.getResources().getDrawable(R.drawable.uncheck_n));
                }
            }
            return v; 
        }
        
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            
            ViewHolder holder = new ViewHolder();
            holder.timeView = (TextView) v.findViewById(R.id.time);
            holder.typeView = (TextView) v.findViewById(R.id.scan_type);
        
            v.setTag(holder);
            return v;
        }
        

        
        @Override
        public void bindView(View view, Context context, Cursor cur) {
            ViewHolder holder = (ViewHolder) view.getTag();     
            // Columns are looked up by name on each bind. Type chooses the source kind, scanTime
            // is the millisecond value given to java.sql.Date, and ScanType chooses the log label.
            String type = cur.getString(cur.getColumnIndex("Type"));
            Long time = cur.getLong(cur.getColumnIndex("scanTime"));
            String scanType = cur.getString(cur.getColumnIndex("ScanType"));
            
            PrivacyEntity.PrivacySourceType t;
            try {
                // valueOf throws on a null or unknown name, and either case falls back to NONE
                // instead of failing the bind.
                t = PrivacyEntity.PrivacySourceType.valueOf(type);
            } catch (Exception e) {
                t = PrivacyEntity.PrivacySourceType.NONE;
            }
            
            // Only APP and PACKAGE records get a name, the app name or the file location; every
            // other kind shows an empty suffix.
            String m = "";
            if(t == PrivacyEntity.PrivacySourceType.APP){
                m = cur.getString(cur.getColumnIndex("AppName"));
            }
            else if (t == PrivacyEntity.PrivacySourceType.PACKAGE) {
                m = cur.getString(cur.getColumnIndex("fileLocate"));
            }
           
            Log.d(LOG_TAG,"scan type is:" + scanType + "  appname is:" + m);
            
            PrivacyEntity.PrivacyScanMode scanM;
            try {
                scanM = PrivacyEntity.PrivacyScanMode.valueOf(scanType);
            } catch (Exception e) {
                scanM = PrivacyEntity.PrivacyScanMode.NONE;
            }
            
            String typeStr = null;
            // Only REALTIME gets the real-time label. Every other mode, including unknown ones
            // mapped to NONE, shows as manual, e.g. REALTIME with AppName X gives realtime label +
            // separator + X.
            if (scanM == PrivacyEntity.PrivacyScanMode.REALTIME) {
                typeStr = getString(R.string.realtimescanlog)+ context.getString(R.string.log_sep) + m; 
            } else {
                typeStr = getString(R.string.manualscanlog) + context.getString(R.string.log_sep) + m;
            }
            holder.typeView.setText(typeStr);            
            holder.timeView.setText(DateFormatter.formatSmartDate(context, new Date(time.longValue())));    
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
            // In normal mode a long press checks the row, and toggleSelection then starts
            // selection mode; in selection mode it does nothing. Returning true consumes the
            // press.
            if (!selectionMode) {
                toggleSelection(view, position);
            }
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                return;
            }
            
            if (!selectionMode) {
                showDetail(position);
            } else {
                toggleSelection(view, position);
            }
        }
        
        
        private void showDetail(int position) {
            Log.d(LOG_TAG, "start privacy detail info activity");            
            // Moves the adapter's shared cursor to the tapped row and copies its fields into
            // extras for the detail activity; the risk level goes as an int and the rest as
            // strings.
            Cursor c = getCursor();  
            c.moveToPosition(position);
            
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), PrivacyAppDetailActivity.class);
            intent.putExtra("KEY_APP_NAME", c.getString(c.getColumnIndex("AppName")));
            intent.putExtra("KEY_PACKAGE_NAME", c.getString(c.getColumnIndex("PackageName")));
            intent.putExtra("KEY_FILE_PATH", c.getString(c.getColumnIndex("fileLocate")));
            Log.d(LOG_TAG,"put into intent, leakBits: " + c.getString(c.getColumnIndex("MarsLeak")));
            intent.putExtra("KEY_LEAK_BITS", c.getString(c.getColumnIndex("MarsLeak")));
            intent.putExtra("KEY_TYPE", c.getString(c.getColumnIndex("Type")));
            intent.putExtra("KEY_RATING", c.getInt(c.getColumnIndex("MarsPrivacyRiskLevel")));
            startActivity(intent);
        }
        
        private void toggleSelection(View view, int position) {
            ImageView selectView = (ImageView)view.findViewById(R.id.itemCheck);
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position);
                selectView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
            } else {
                selectedPositions.add(position);
                selectView.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
            }

            // Checking the first row starts selection mode, and unchecking the last one ends it,
            // which also reloads the list.
            if (selectedPositions.size() > 0) {
                enterSelectionMode();
            } else {
                exitSelectionMode();
            }
        }
    }
    
    /**
     * Deletes every record off the main thread and reports how many rows the list showed.
     */
    private class DeleteAllTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // The count is read from the adapter before clearAll, so it is the number of rows
            // shown, not a value returned by the database.
            int total = adapter.getCount();
            adapter.deleteAllLogs();
            return total;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        protected void showResult(Integer total) {
            hideProgress();
            // Uses the plural string only when total > 1, so 0 and 1 both use toast_item; e.g. 5
            // rows give toast_items formatted with "5".
            String msg = String.format(getString(total > 1 ? R.string.toast_items : R.string.toast_item), String.valueOf(total));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            reloadHistory();
        }

    }
    
    private class DeleteSelectedTask extends AsyncTask<Void, Integer, Integer> {

        private Integer[] ids;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread and copies the checked positions for deleteByIds.
            ids = selectedPositions.toArray(new Integer[selectedPositions.size()]);
        }

        protected Integer deleteSelected(Void... params) {
            // Passes the positions copied in onPreExecute to deleteByIds as the ids to remove.
            PrivacyScanDb.getInstance(getApplicationContext()).deleteByIds(ids);
            
            // The count is taken from that copy, so the toast reports how many were removed;
            // onDestroyActionMode clears the selection on the UI thread.
            return ids.length;
        }
        
        protected void showResult(Integer total) {
            hideProgress();
            
            String msg = String.format(getString(total > 1 ? R.string.toast_items : R.string.toast_item), String.valueOf(total));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            
            exitSelectionMode();
            reloadHistory();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return deleteSelected(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }
    }
    
    /**
     * Drives the contextual bar that enterSelectionMode opens.
     */
    protected class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {            
            
            // One always-visible delete button that reuses the item_delete id, which
            // onActionItemClicked switches on.
            menu.add(Menu.NONE, R.id.item_delete, Menu.NONE, R.string.delete)
                .setIcon(R.drawable.btn_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_delete:      
                    // The progress dialog is hidden in DeleteSelectedTask.showResult.
                    showProgress();
                    new DeleteSelectedTask().execute();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes (after a delete, on the back key or from its own close
            // control), so the selection state is always reset in one place.
            selectedPositions.clear();
            actionMode = null;            
            selectionMode = false;
            reloadHistory();    
        }
    }
}
