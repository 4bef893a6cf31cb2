/*
 * Provides a simpler base list screen: a RecyclerView with dividers, an empty-state label and an
 * add-item row, fed by a LiveData list. Taps and long presses on a row both go to the subclass's
 * onItemClick, and the add-item row calls onAddItem. Subclasses build their views in initViews,
 * supply an adapter through setListAdapter, then attach data through setDataSource.
 */
package com.pelsavio.tmmssuite.enterprise.uicomponent;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.enterprise.R;

import java.util.HashSet;
import java.util.List;

public abstract class BaseListActivity<T> extends BaseAppCompatActivity {
	
	private TextView emptyView;
	private View addItemLayout;
	private RecyclerView recyclerView;
	private ListAdapter adapter;
	private LiveData<List<T>> dataSource;

	protected static final String LOG_TAG = "BaseListActivity";
	private boolean selectionActive = false;
	private Handler handler = new Handler();

	public BaseListActivity() {
		new HashSet<T>();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When selectionActive is true, back redraws every row and is consumed, so the activity
		// does not close.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && selectionActive) {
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
		
		// Runs after the content view is set but before the shared views below are looked up.
		initViews();

		// The add-item row keeps the visibility set in the layout until setAddItemVisible changes
		// it.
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
	}
	
	@Override
	protected void onDestroy() {
        // Drops any callbacks still queued on the handler so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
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
	
	public void setAddItemVisible(boolean visible) {
		addItemLayout.setVisibility(visible? View.VISIBLE : View.GONE);
	}
	
	protected void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// A listener already set on the adapter is kept as it is.
		if(!this.adapter.hasItemClickListener()){
			ListAdapter.ItemClickListener listener = new ListAdapter.ItemClickListener() {
				@Override
				public void onItemClick(ViewGroup parent, View view,
										Object object, final int position) {
					BaseListActivity.this.onItemClick(object);
				}

				@Override
				public boolean onItemLongClick(ViewGroup parent, View view, Object object, final int position) {
					// A long press acts like a tap and is reported as handled by returning true.
					BaseListActivity.this.onItemClick(object);
					return true;
				}
			};
			this.adapter.setItemClickListener(listener);
		}

		recyclerView.setAdapter(adapter);
	}

	public void setDataSource(LiveData<List<T>> liveData) {
		// A null source is ignored, and any source set earlier stays observed.
		if(liveData == null)
			return;

		dataSource = liveData;
		dataSource.observe(BaseListActivity.this, new Observer<List<T>>() {
			@Override
			public void onChanged(@Nullable List<T> items) {
				// Each change replaces the adapter's items, so the adapter must already be set;
				// the empty label shows for a null or empty list.
				adapter.setItems(items);

				if (items != null && items.size() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/*****************************************************************************
	 * 
	 * Protected Interface
	 * 
	 *****************************************************************************/
	protected abstract void initViews();
	protected abstract void onItemClick(Object object);
    protected abstract void onAddItem();
}
