/*
 * Shows the list of device features that the policy currently locks. Each time the screen resumes,
 * refreshFeatures empties the shared items list. If the feature-lock switch is on, it then adds
 * one FeatureItem for each lock flag that PolicySharedPreference reports as set, and tells the
 * adapter to redraw. The adapter holds the same list instance the activity fills, so rows change
 * only by mutating items in place. onCreate must build the adapter before onResume calls
 * refreshFeatures.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FeatureLockDetailActivity extends SherlockListActivity {
	FeatureListAdapter adapter;
	/**
	 * Created once and never reassigned, because the adapter keeps a reference to this exact list;
	 * replacing it would leave the adapter drawing the old contents.
	 */
	List<FeatureItem> items = new ArrayList<FeatureItem>();
    
    /**
     * Row model holding a label and a lock flag; only the label is read back when a row is drawn.
     */
    public class FeatureItem {
    	private boolean enabled;
    	private String text;
    			
		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
    	
    }
    
    public class FeatureListAdapter extends BaseAdapter{    
        private LayoutInflater inflater;
        List<FeatureItem> items;
        /**
         * Keeps the caller's list by reference, so rows added by the activity appear once
         * notifyDataSetChanged is called.
         */
        public FeatureListAdapter(Context context, List<FeatureItem> items){
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.items = items;
        }
   
        @Override
        public int getCount() {
            return items.size();
        }    
        @Override
        public Object getItem(int position){
            // Returns the position itself rather than the FeatureItem; code needing the item
            // indexes into items.
            return position;
        }    
        @Override
        public long getItemId(int position){
            return position;
        }
        
        public class ViewHolder
        {
        	TextView   nameView;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // A new row is inflated on every call and convertView is not reused, so no state from
            // a previous row carries over.
            View curView = inflater.inflate(R.layout.feature_item, parent, false);
            if (curView != null){
	            ViewHolder holder = new ViewHolder();
	            holder.nameView = (TextView)curView.findViewById(R.id.featureName);
	            FeatureItem item = items.get(position);
	            holder.nameView.setText(item.getText());
            }
            return curView;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_lock_detail);
        
        
        // The adapter must exist before onResume runs, since refreshFeatures calls
        // notifyDataSetChanged on it.
        adapter = new FeatureListAdapter(this, items );
        setListAdapter(adapter);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_logo_mobilesecurity);
        actionBar.setTitle(R.string.feature_lock_detail);
        
        View summary = findViewById(R.id.summary);
        // Must follow setContentView, or findViewById finds no summary view.
        Utils.fixTileMode(summary);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up lock changes made while this screen was in the
        // background.
        refreshFeatures();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the activity, returning to the screen that opened it.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void refreshFeatures(){
    	// Clearing first keeps rows from being added again on each resume.
    	items.clear();
    	
    	// feature lock switched off: leave the list empty
    	if (!PolicySharedPreference.getFeatureLockerSwitch(this)){
    		// The adapter is still notified here, so rows left from an earlier refresh disappear
    		// when the switch is off.
    		adapter.notifyDataSetChanged();
    		return;
    	}
    	    	
    	// The order of these checks is the order of the rows. For example, with only camera and
    	// Wi-Fi locked, the list has two rows with camera first.
    	if( PolicySharedPreference.getBluetoothLock(this)){
    		FeatureItem item =new FeatureItem();
    		item.setEnabled(PolicySharedPreference.getBluetoothLock(this));
    		item.setText(getString(R.string.bt_lcok));
    		items.add(item );
    	}
    	if( PolicySharedPreference.getCameraLock(this)){
    		FeatureItem item =new FeatureItem();
    		item.setEnabled(PolicySharedPreference.getCameraLock(this));
    		item.setText(getString(R.string.camera_lock));
    		items.add(item );
    	}
    	
    	
		if( PolicySharedPreference.getDebugModeLock(this)){
			FeatureItem item =new FeatureItem();
			item.setText(getString(R.string.debug_mode_lock));
			items.add(item );
		}
		
		if( PolicySharedPreference.isSdcardLock(this)){
			FeatureItem item =new FeatureItem();
			item.setEnabled(PolicySharedPreference.isSdcardLock(this));
			item.setText(getString(R.string.sdcard_lock));
			items.add(item );
		}
		if( PolicySharedPreference.getMobileDataLock(this)){
			FeatureItem item =new FeatureItem();
			item.setText(getString(R.string.mobile_data_lock));
			items.add(item );
		}
		if( PolicySharedPreference.getTetheringLock(this)){
			FeatureItem item =new FeatureItem();
			item.setText(getString(R.string.tethering_lock));
			items.add(item );
		}

		if( PolicySharedPreference.getWifiLock(this)){
			FeatureItem item =new FeatureItem();
			item.setText(getString(R.string.wifi_lock));
			items.add(item );
		}

    	
    	
    	// A single notification after all additions redraws the whole list once.
    	adapter.notifyDataSetChanged();
    }
}
