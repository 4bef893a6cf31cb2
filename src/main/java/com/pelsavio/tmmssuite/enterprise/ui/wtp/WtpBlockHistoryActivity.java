/*
 * Shows the stored block log for one log type as a list, lets the user open an entry's details,
 * and deletes either checked entries or every entry of that type. The type comes from the
 * launching intent's LogType extra and decides which rows WtpLog.queryLog returns. The list
 * adapter also handles clicks: a long press, or a tap while selecting, toggles a record id in
 * selectedIds, and while that set is not empty an action mode stays open whose delete button runs
 * DeleteSelectedTask. Deletions run as AsyncTasks behind a progress dialog. Each path ends by
 * posting reloadData, which swaps a fresh cursor into the adapter.
 */
package com.pelsavio.tmmssuite.enterprise.ui.wtp;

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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.data.BlockRecord;
import com.pelsavio.tmmssuite.wtp.db.WtpLog;

import java.util.HashSet;

public class WtpBlockHistoryActivity extends SherlockListActivity {
	private static final String LOG_TAG = LogTagUtil.getLogTag(WtpBlockHistoryActivity.class);
	private Context context;
    // 0 = web threat log, 1 = parental control log
    private int logType = 0;
    /**
     * Created lazily by showProgress and set back to null after a successful dismiss, so a later
     * delete may build a new dialog.
     */
    private ProgressDialog progressDialog;
    
    /**
     * True while the user is picking rows; getView shows the check images only then, and
     * onItemClick toggles a row instead of opening its details.
     */
    private boolean selectionMode = false;
    private HistoryAdapter adapter = null;
    /**
     * Record ids (BlockRecord.id) the user has checked; getView reads it to draw check marks, and
     * it is emptied by DeleteSelectedTask and when the action mode closes.
     */
    private HashSet<Integer> selectedIds = new HashSet<Integer>();
    /**
     * Non-null only while the selection action mode is open; startSelection uses it to avoid
     * starting a second one.
     */
    private ActionMode actionMode = null;
    
    /**
     * Created along with the activity on the UI thread, so runnables posted by reloadData run
     * there even when it is called after a background task.
     */
    private Handler handler = new Handler();

    // Set in onDestroy, so a reload posted afterwards installs no new cursor.
    private boolean destroyed = false;
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blockloglist);
        getListView().setEmptyView(findViewById(R.id.empty));

        context = getApplicationContext();
        
        Bundle data = getIntent().getExtras();
        // The adapter and listeners are set up only when the intent has extras; otherwise adapter
        // stays null, which onDestroy checks for.
        if(data != null) {
        	String title = data.getString("LogType");
        			
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        	// Any LogType other than WTPLOG (case ignored) is treated as log type 1.
        	if (title.equalsIgnoreCase("WTPLOG")) {
        		logType = 0;
        		getSupportActionBar().setTitle(R.string.wtp_log);
            } else {
            	logType = 1;
            	getSupportActionBar().setTitle(R.string.pc_log);
            }
        	
        	adapter = new HistoryAdapter(this, R.layout.history_item, logType);
            setListAdapter(adapter);
            // The adapter doubles as click and long-click listener so it can read the ViewHolder
            // tags it set on each row.
            getListView().setOnItemClickListener(adapter);
            getListView().setOnItemLongClickListener(adapter);
        } 
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Requery each time the screen comes back, so entries logged or deleted while it was
		// hidden show up.
		reloadData();
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		// Only the adapter's current cursor needs closing here; earlier ones were closed by
		// changeCursor in reloadData.
		if(adapter != null && adapter.getCursor() != null) {
			if(!adapter.getCursor().isClosed()) {
				adapter.getCursor().close();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
			finish();
			break;
        // Opening the settings submenu enables Delete and Delete all only when the list has rows;
        // with a count of zero both are disabled.
        case R.id.setting:
        	ListView list = getListView();
        	MenuItem delete = item.getSubMenu().findItem(R.id.item_delete);
        	MenuItem deleteall = item.getSubMenu().findItem(R.id.item_deleteall);
        	
        	if(list.getCount() == 0) {
        		delete.setEnabled(false);
        		deleteall.setEnabled(false);
        		break;
        	} else {
        		delete.setEnabled(true);
        		deleteall.setEnabled(true);
        	}
        	
        	break;
        case R.id.item_delete:
        	startSelection();
        	break;
        case R.id.item_deleteall:
        	// 265 is the dialog id that onCreateDialog matches to build the delete-all
        	// confirmation.
        	showDialog(265);
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch(id) {
        case 265:
        	// OK shows the progress dialog and starts DeleteAllTask; Cancel only closes the
        	// dialog.
        	dialog = new AlertDialog.Builder(this).setTitle(R.string.confirm)
            .setMessage(R.string.delete_all)
            .setPositiveButton(R.string.ok,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	showProgress();
                    	
                    	DeleteAllTask task = new DeleteAllTask();
        		    	task.execute();
                    }
                })
            .setNegativeButton(R.string.cancel,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
        	break;
        }
        
        return dialog;
    } 
    
    private void showProgress() {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}

		progressDialog.setMessage(getResources()
				.getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// Any exception from show() is printed and ignored, so the delete that follows still runs.
		try {
			progressDialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void dismissProgress() {
		if(progressDialog != null && 
				progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				// Reset only after a successful dismiss; if dismiss throws, the old dialog is kept
				// and reused by the next showProgress.
				progressDialog = null;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}
    
    /**
     * Action mode callbacks for multi-select: the mode gets an always-shown delete button, and
     * closing it clears the selection and reloads so the check images disappear.
     */
    protected class SelectionCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
			case R.id.item_delete:
				showProgress();
				
				DeleteSelectedTask task = new DeleteSelectedTask();
		    	task.execute();
		    	
				break;
			}
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs both when the user closes the mode and after endSelection calls finish, so both
			// paths clear the set and the selection flags.
			selectedIds.clear();
			actionMode = null;
			selectionMode = false;
			
			reloadData();
		}
    }
    
    /**
     * Called on every selection change: it opens the action mode only once, then refreshes the
     * title with the count, e.g. three checked ids give the selected string formatted with "3".
     * From the Delete menu item it opens with a count of "0".
     */
    private void startSelection() {
    	selectionMode = true;
    	
    	if(actionMode == null) {
    		actionMode = startActionMode(new SelectionCallback());
    		// Reload so every row is redrawn with its check image now that selectionMode is true.
    		reloadData();
    	}
    	
		String title = String.format(getString(R.string.selected), 
				String.valueOf(selectedIds.size()));
		actionMode.setTitle(title);
    }
    
    private void endSelection() {
    	if(actionMode != null) {
    		// finish leads to onDestroyActionMode, which also nulls actionMode and reloads the
    		// list.
    		actionMode.finish();
    		actionMode = null;
    	}
    	
    	selectionMode = false;
    }
    
    private void reloadData() {
    	// Posted through the UI handler so callers on any thread update the adapter there;
    	// changeCursor closes the cursor it replaces.
    	handler.post(new Runnable() {

			@Override
			public void run() {
				if(adapter == null || destroyed) {
					return;
				}
				adapter.changeCursor(WtpLog.queryLog(context, logType));
				adapter.notifyDataSetChanged();
			}
        	
        });
    }
	
	  /**
	   * Binds each log row through a ViewHolder kept as the row's tag, and stores the row's record
	   * id, time, type and level in it so the click handlers work without the cursor.
	   */
	  private class HistoryAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	        public void clearHistory() {
	        	WtpLog.deleteLogByType(mContext, logType);
	        }
	        
	        public HistoryAdapter(Context context, int layout, int logType) {
	            // The from and to arrays are empty because bindView fills the row views itself.
	            super(context, layout, WtpLog.queryLog(context, logType), new String[]{}, new int[]{}, 2);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	// super.getView runs newView and bindView first, so the tag is present and
	        	// holder.id belongs to this position even for a reused view.
	        	View view = super.getView(position, convertView, parent);
	        	ViewHolder holder = (ViewHolder)view.getTag();
	        	
	        	if(view != null) {	        		
		        	if(selectionMode) {
		        		holder.checkView.setVisibility(View.VISIBLE);
		        	} else {
		        		holder.checkView.setVisibility(View.GONE);
		        	}
		        	
		        	// Check state is looked up by record id, not position, so it stays right when
		        	// rows scroll and views are reused.
		        	if(selectedIds.contains(holder.id)) {
		        		holder.checkView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_n));
		        	} else {
		        		holder.checkView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.uncheck_n));
		        	}
	        	}
	        	
	        	return view;
	        }
	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        	View v = super.newView(context, cursor, parent);
				ViewHolder holder = new ViewHolder();
				holder.titleView = (TextView) v.findViewById(R.id.itemTitle);
				holder.summaryView = (TextView) v.findViewById(R.id.itemSummary);
				holder.timeView = (TextView) v.findViewById(R.id.itemTime);
				holder.checkView = (ImageView) v.findViewById(R.id.itemCheck);
				v.setTag(holder);
				
	        	return v;
	        }
	        
	        @Override
	        public void bindView(View view, Context context, Cursor cursor) {
	        	ViewHolder holder = (ViewHolder) view.getTag();
	        	
	        BlockRecord record = new BlockRecord(cursor);
				holder.titleView.setText(record.category);		
				holder.summaryView.setText(record.url);
				holder.timeView.setText(DateFormatter.formatSmartDate(mContext, record.dateCreated));
				
				// Stored formatted, so the detail screen shows the same time text as the list.
				holder.blockTime = DateFormatter.formatSmartDate(mContext, record.dateCreated);
				holder.detailType = record.type;
				holder.riskLevel = record.level;
				holder.id = record.id;
	           
		}

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	ViewHolder holder = (ViewHolder)view.getTag();
	    	
	    	if(holder != null) {
	    		if(!selectionMode) {
	    			openDetail(holder);
	    		} else {
	    			toggleSelection(holder);
	    		}
	    	}
	    }

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    	ViewHolder holder = (ViewHolder)view.getTag();
	    	
	    	// A long press only toggles when not already selecting; returning true consumes it, so
	    	// no ordinary click follows.
	    	if(!selectionMode) {
    			toggleSelection(holder);
    		}
	    	
	    	return true;
		}
		
		/**
		 * Sends the shown category and url text plus the stored time, type and level; the extra
		 * keys must match the ones WtpBlockHistoryDetailActivity reads.
		 */
		private void openDetail(ViewHolder holder) {
    	    Intent intent = new Intent();
    	    intent.putExtra("blocktime", holder.blockTime); 
    	    intent.putExtra("blockurl", holder.summaryView.getText());
    	    intent.putExtra("type", holder.titleView.getText());
    	    intent.putExtra("detailType", holder.detailType);
    	    intent.putExtra("risklevel", holder.riskLevel);
    	    
    	    intent.setClass(getApplicationContext(), WtpBlockHistoryDetailActivity.class);
    	    startActivity(intent);
		}
		
		private void toggleSelection(ViewHolder holder) {
			if(selectedIds.contains(holder.id)) {
				selectedIds.remove(holder.id);
				holder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
			} else {
				selectedIds.add(holder.id);
				holder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
			}
			
			// The first check opens the action mode and later ones update its count; unchecking
			// the last id ends selection.
			if(selectedIds.size() > 0) {
				startSelection();
			} else {
				endSelection();
			}
		}
	  }
	  
	  /**
	   * Deletes every row of the current log type off the UI thread, then reports the count in a
	   * toast and reloads.
	   */
	  private class DeleteAllTask extends AsyncTask<Void, Void, Integer> {

			@Override
			protected void onPostExecute(Integer result) {				
				showDeleteAllResult(result);
			}

			@Override
			protected Integer doInBackground(Void... params) {				
				return deleteAll(params);
			}
			
			protected Integer deleteAll(Void... params) {
				// The reported count is the adapter's row count taken before the delete, not a
				// value returned by the delete.
				int count = adapter.getCount();
				adapter.clearHistory();
				
				Log.d(LOG_TAG, "All wtp history items was deleted, totally:" + count);				
				return count;
			}
			
			protected void showDeleteAllResult(Integer result) {
				dismissProgress();
				
				String numStr = String.valueOf(result);
				// The plural string is used only above one, so both 0 and 1 use the singular
				// message.
				String message = getString(result > 1 ? R.string.toast_items
						: R.string.toast_item);
				message = String.format(message, numStr);
				Toast.makeText(getApplicationContext(),
						message, Toast.LENGTH_SHORT).show();
				
				reloadData();
			}
			
		}
	  
	  private class DeleteSelectedTask extends AsyncTask<Void, Void, Integer> {
			private HashSet<Integer> ids;
			
			@Override
			protected void onPreExecute() {
				ids = new HashSet<Integer>(selectedIds);
			}
			
			@Override
			protected void onPostExecute(Integer result) {				
				showDeleteSelectedResult(result);
			}
			
			@Override
			protected Integer doInBackground(Void... params) {				
				return deleteSelected(params);
			}
			
			protected Integer deleteSelected(Void... params) {
				// Deletes a copy of the checked ids one at a time, then takes its count; the set
				// itself is emptied on the UI thread afterwards.
				for(Integer id : ids) {
					WtpLog.deleteLogById(context, id);
				}
				
				int count = ids.size();
				
				Log.d(LOG_TAG, "Selected history items was deleted, totally:" + count);				
				return count;
			}

			protected void showDeleteSelectedResult(Integer result) {
				dismissProgress();
				
				String numStr = String.valueOf(result);
				String message = getString(result > 1 ? R.string.toast_items
						: R.string.toast_item);
				message = String.format(message, numStr);
				Toast.makeText(getApplicationContext(),
						message, Toast.LENGTH_SHORT).show();
				
				selectedIds.clear();
				// Ends selection mode first; its callback also reloads the list.
				endSelection();
				reloadData();				
			}
			
		}


	    /**
	     * Per-row cache of the item views plus the bound record's fields; detailType holds 2 until
	     * bindView sets the record's type.
	     */
	    class ViewHolder {
	    	TextView titleView;
			TextView summaryView;
			TextView timeView;
			ImageView checkView;
			
	    	String blockTime;
	    	int detailType = 2;
	    	String riskLevel;
	    	
	    	int id;
	    }
	}
