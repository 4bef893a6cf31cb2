/*
 * Provides a base list screen backed by a RecyclerView and a LiveData list, with multi-select
 * deletion through a contextual action mode. A long press adds an item to selectedItems and starts
 * the mode. Later taps toggle items, and the mode title shows the count. The mode's delete action
 * and the delete-all confirmation call subclass hooks run on background tasks. The data observer
 * writes to the adapter, so setListAdapter must come before the first data arrives.
 */
package com.pelsavio.tmmssuite.enterprise.uicomponent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.enterprise.R;

import java.util.HashSet;
import java.util.List;

public abstract class ActionModeBaseListActivity<T> extends BaseAppCompatActivity {
	
	private TextView emptyView;
	private View addItemLayout;
	private RecyclerView recyclerView;
	private ListAdapter adapter;
	private LiveData<List<T>> dataSource;

	protected static final String LOG_TAG = "ActionModeBaseListActivity";
	/**
	 * When false, no menu is inflated and long presses start no selection.
	 */
	private boolean selectable = true;
	/**
	 * True from beginSelection until the mode ends; it routes item taps to toggling instead of
	 * onItemClick.
	 */
	private boolean inSelectionMode = false;
    private ActionMode actionMode = null;
    /**
     * Posts row refreshes to run later; onDestroy clears any that are still pending.
     */
    private Handler handler = new Handler();

	/**
	 * Relies on T's equals and hashCode, so each item is held once.
	 */
	private HashSet<T> selectedItems = new HashSet<T>();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back in selection mode ends the mode and redraws every row to clear the marks; the key
		// is consumed, so the activity stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && inSelectionMode) {
			endActionMode();
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.main_actionbar_homeasup);

		setContentView(R.layout.base_list_activity);
		
		// Runs after the content view is set but before the views below are looked up.
		setupContent();

		addItemLayout = findViewById(R.id.ly_add_item);
		emptyView = (TextView) findViewById(R.id.empty);
		
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
		recyclerView.addItemDecoration(dividerItemDecoration);
		
		addItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAddItem();
			}
		});

		// The add-item row starts hidden; subclasses show it with setAddItemVisible.
		setAddItemVisible(false);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog d = null;
		switch (id) {
		// "delete all" confirmation
		case 265:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			d = builder
					.setTitle(R.string.confirm)
					.setMessage(R.string.delete_all)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									// onDeleteStarted runs on the main thread before DeleteAllTask
									// calls deleteAllItems in the background; the task posts no
									// result back.
									onDeleteStarted();
									new DeleteAllTask().execute();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
								}
							}).create();
			break;
		default:
			break;
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without this flag the history menu, and with it both delete entries, is not shown.
		if (selectable)
			getMenuInflater().inflate(R.menu.history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.item_deleteall:
			// showDialog builds the dialog through onCreateDialog on first use and reuses it
			// afterwards.
			showDialog(265);
			break;
		case R.id.item_delete:
			beginSelection();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		invalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void endActionMode() {
		if(null != actionMode) {
			// Finishing the mode triggers onDestroyActionMode, which also clears selectedItems.
			actionMode.finish();
			actionMode = null;
		}
		
		inSelectionMode = false;
	}
	
	private void beginSelection() {
		// Reuses a mode that is already active; opening from the menu with nothing selected shows
		// a count of 0.
		if(actionMode == null) {
			actionMode  = startActionMode(new ActionModeCallback());
		}

        int count = selectedItems.size();
        String strMsg = String.format(getString(R.string.selected), String.valueOf(count));
		actionMode.setTitle(strMsg);
		
		inSelectionMode = true;
	}
	
	protected HashSet<T> getSelectedItems() {
		return selectedItems;
	}
	
	protected void updateItemCheckbox(ItemViewHolder holder, T item) {
		if (getSelectedItems().contains(item)) {
			holder.setViewVisibility(R.id.itemCheck, View.VISIBLE);
		} else {
			holder.setViewVisibility(R.id.itemCheck, View.GONE);
		}
		
		// An empty selection closes the mode whenever this runs, so a mode started from the menu
		// with nothing selected ends at the next checkbox update.
		if (selectedItems.size() <= 0) {
        	endActionMode();
        }
	}
	
	public void setAddItemVisible(boolean visible) {
		addItemLayout.setVisibility(visible? View.VISIBLE : View.GONE);
	}
	
	protected void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// A listener already set on the adapter is kept, and it then replaces all of the selection
		// handling below.
		if(!this.adapter.hasItemClickListener()){
			ListAdapter.ItemClickListener listener = new ListAdapter.ItemClickListener() {
				@Override
				@SuppressWarnings("unchecked")
				public void onItemClick(ViewGroup parent, View view,
										Object object, final int position) {

					if (view.getTag() != null) {
						if (inSelectionMode) {
							if (selectedItems.contains(object)) {
								selectedItems.remove(object);
							} else {
								selectedItems.add((T) object);
							}

							// Example: toggling off the only selected item makes count 0, which
							// closes the mode instead of changing the title.
							int count = selectedItems.size();
							if (count > 0) {
								String strMsg = String.format(
										ActionModeBaseListActivity.this
												.getString(R.string.selected),
										String.valueOf(count));
								actionMode.setTitle(strMsg);
							} else {
								endActionMode();
							}

							// The row refresh is posted rather than run at once, so it happens
							// after this click callback returns.
							handler.post(new Runnable() {
								public void run() {
									ActionModeBaseListActivity.this.adapter.notifyItemChanged(position);
								}
							});

						} else {
							ActionModeBaseListActivity.this.onItemClick(object);
						}
					}
				}

				@Override
				@SuppressWarnings("unchecked")
				public boolean onItemLongClick(ViewGroup parent, View view, Object object, final int position) {
	            	if (!selectable)
	            		return false;
	            	
					// already selected
					if (view.getTag() != null && selectedItems.contains(object))
						return true;
					selectedItems.add((T) object);
					// Only the first selected item starts the mode; later ones just join the set
					// and update the title.
					if (selectedItems.size() == 1) {
						beginSelection();
					}
					int count = selectedItems.size();
					String strMsg = String.format(getString(R.string.selected), String.valueOf(count));
					actionMode.setTitle(strMsg);

					handler.post(new Runnable() {
						public void run() {
							ActionModeBaseListActivity.this.adapter.notifyItemChanged(position);
						}
					});

					return true;
				}
			};
			this.adapter.setItemClickListener(listener);
		}

		recyclerView.setAdapter(adapter);
	}
	
	public void setDataSource(LiveData<List<T>> liveData) {
		if(liveData == null) {
			return;
		}
		
		dataSource = liveData;
		dataSource.observe(ActionModeBaseListActivity.this, new Observer<List<T>>() {
		    @Override
		    public void onChanged(@Nullable List<T> items) {
		    	adapter.setItems(items);
		    	
		    	if(items != null && items.size()>0) {
		    		emptyView.setVisibility(View.GONE);
		    	} else {
		    		emptyView.setVisibility(View.VISIBLE);
		    	}
		    }
		});
	}
	
	private class DeleteAllTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... arg0) {
			deleteAllItems();
			return null;
		}
	}
	
	private class DeleteSelectedTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Copies the selection when the task is created on the main thread, so the background
		 * deletions use a fixed snapshot.
		 */
		private final HashSet<T> items = new HashSet<T>(selectedItems);

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(Integer count) {
			// Runs on the main thread after deletion; only the snapshot's items leave the
			// selection before the mode ends.
			selectedItems.removeAll(items);
			onItemsDeleted();
			
			String strMsg = String.format(
					getString(count > 1 ? R.string.toast_items
							: R.string.toast_item), String.valueOf(count));
			Toast toast = Toast.makeText(getApplicationContext(),strMsg, Toast.LENGTH_SHORT);
			toast.show();
			
			endActionMode();
			invalidateOptionsMenu();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Reports the snapshot size, not a count of successful deletions; an empty snapshot
			// reports 0.
			if (items.size() > 0) {
				for (Object object : items) {
					deleteItem(object);
				}
				
				int count = items.size();
				return count;
			}
			return 0;
		}
	}
	
	/*****************************************************************************
	 * 
	 * Protected Interface
	 * 
	 *****************************************************************************/
	protected abstract void setupContent();

    protected abstract void onItemsDeleted();
    protected abstract void onItemClick(Object object);
    protected abstract void onAddItem();
    protected abstract void onDeleteStarted();
    protected abstract void deleteItem(Object object);
    protected abstract void deleteAllItems();

	protected class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.item_delete:
					onDeleteStarted();
					new DeleteSelectedTask().execute();
					break;
			default:
				break;
			}

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Adds a delete action reusing the item_delete id, which onActionItemClicked handles.
			menu.add(Menu.NONE, R.id.item_delete, 0, R.string.delete).setIcon(
					R.drawable.btn_delete).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// However the mode ends (back key, close button or finish), the selection and the mode
			// state are cleared.
			selectedItems.clear();
			inSelectionMode = false;
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	}
}
