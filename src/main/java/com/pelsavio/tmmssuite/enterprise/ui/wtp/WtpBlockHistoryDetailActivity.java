/*
 * Shows one block log entry that the history list passes in as intent extras: time, type or
 * category text, risk level and url. The detailType extra decides the layout: 1 relabels the type
 * row as category and hides the risk level, 2 hides the risk level and shows the black-list text
 * in place of the type, and 3 does both the relabel and the black-list text. Any other value,
 * including 0, leaves every row as filled. The Up button finishes the activity.
 */
package com.pelsavio.tmmssuite.enterprise.ui.wtp;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class WtpBlockHistoryDetailActivity extends SherlockActivity {
	private final String TAG = LogTagUtil.getLogTag(WtpBlockHistoryDetailActivity.class);
	/**
	 * Stays 0 when there are no extras; Bundle.getInt also gives 0 when the key is missing.
	 */
	int detailType = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_detail);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	detailType = bundle.getInt("detailType");
			Log.d(TAG, "DETAILTYPE = " + detailType);
        	String blockTime =  bundle.getString("blocktime");
        	String type =  bundle.getString("type");
        	String lvl =  bundle.getString("risklevel");
        	String blockURL =  bundle.getString("blockurl");
        	
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        	// Every detail type gets the same details title.
        	if (detailType == 0){
        		getSupportActionBar().setTitle(R.string.details);
        	}
        	else
        	{
           		getSupportActionBar().setTitle(R.string.details);
        	}
        	
            TextView blockTimeTextView = (TextView) findViewById(R.id.block_time);
        	blockTimeTextView.setText(blockTime);
        	
        	TextView blockTypeTextView = (TextView) findViewById(R.id.block_type);
        	blockTypeTextView.setText(type);
        	
        	// Risk levels "0" to "3" map to their named strings; any other value leaves the risk
        	// row empty.
        	String rskLevel = "";
        	if (lvl.equals("0")){
        		rskLevel = getString(R.string.risk_type_name_0);
        	}
        	else if (lvl.equals("1")){
        		rskLevel = getString(R.string.risk_type_name_1);
        	}
        	else if (lvl.equals("2")){
        		rskLevel = getString(R.string.risk_type_name_2);
        	}
        	else if (lvl.equals("3")){
        		rskLevel = getString(R.string.risk_type_name_3);
        	}
        	TextView riskLevelTextView = (TextView) findViewById(R.id.risk_lvl);
        	riskLevelTextView.setText(rskLevel);
        	
        	TextView blockUrlTextView = (TextView) findViewById(R.id.block_url);
        	blockUrlTextView.setText(blockURL);
        	
        	// These changes run after the plain fill above, so for types 2 and 3 the black-list
        	// text replaces the type text already set.
        	if (detailType == 1)
        	{	
        		TextView textBlockTypeTextView = (TextView) findViewById(R.id.text_block_type);
        		textBlockTypeTextView.setText(R.string.category);
				findViewById(R.id.risk_lvl).setVisibility(View.GONE);
				findViewById(R.id.text_risk_lvl).setVisibility(View.GONE);
        	}
        	else if (detailType == 2){
            	findViewById(R.id.risk_lvl).setVisibility(View.GONE);
				findViewById(R.id.text_risk_lvl).setVisibility(View.GONE);
            	blockTypeTextView.setText(R.string.on_black_list);
        	}
        	else if (detailType == 3)
        	{
        		TextView textBlockTypeTextView = (TextView) findViewById(R.id.text_block_type);
        		textBlockTypeTextView.setText(R.string.category);
        		blockTypeTextView.setText(R.string.on_black_list);
            	findViewById(R.id.risk_lvl).setVisibility(View.GONE);
				findViewById(R.id.text_risk_lvl).setVisibility(View.GONE);
        	}
        }       
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
			// Returns to the history list, whose onResume reloads its rows.
			finish();
			break;
        }
        return super.onOptionsItemSelected(item);
    }
}
