/*
 * Shows the details of one privacy-risk item, either an app or a package file, from intent extras,
 * and lets the user approve it, take it off the approved list, or uninstall or delete it. onCreate
 * reads the extras, builds a PrivacyEntity from them, fills the header views, picks how the rating
 * looks, and lists the entity's leak entries through RiskItemAdapter. The button listeners are
 * registered before the extras are read, but they only read those fields when clicked, after
 * onCreate has returned. fromApproveList turns the approve button into a remove button and hides
 * uninstall.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antispam.ui.HelpActivity;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;

public class PrivacyAppDetailActivity extends SherlockListActivity{
	private static final String LOG_TAG = LogTagUtil.getLogTag(PrivacyAppDetailActivity.class);
	private TextView moreInfoView;
	
	private TextView appNameText;
	private TextView versionText;
	private TextView leakChannelText;
	private ImageView ratingImage;
	private TextView ratingText;
	private ImageView appIcon;
	
	private String packageName;
	private String appName;
	private String filePath;
	private String leakBits;
	/**
	 * Holds the KEY_TYPE extra; onCreate and the approve listener call compareTo on it, so callers
	 * must always supply this extra.
	 */
	private String type;
	private int rating;
	private boolean fromApproveList;
	private boolean fromAddApprove;
	/**
	 * Built once in onCreate; the uninstall listener branches on its sourceType, not on the type
	 * string.
	 */
	private PrivacyEntity privacyEntity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_item_detail);
		
		appIcon = (ImageView) findViewById(R.id.privacy_app_icon);
		appNameText = (TextView)findViewById(R.id.privacy_app_name);
		versionText = (TextView)findViewById(R.id.privacy_app_version);
		leakChannelText = (TextView)findViewById(R.id.privacy_leak_channel);
		
		moreInfoView = (TextView)findViewById(R.id.privacy_detail_more_info);
		moreInfoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openHelp();
			}
		});
		// The listeners capture nothing at this point; they read packageName, type and the other
		// fields at click time.
		setupActionListeners();
		Utils.fixTileMode(findViewById(R.id.rootLayout));
		
		Intent intent = getIntent();
		packageName = intent.getStringExtra("KEY_PACKAGE_NAME");
		appName = intent.getStringExtra("KEY_APP_NAME");
		leakBits = intent.getStringExtra("KEY_LEAK_BITS");
		// A missing extra becomes an empty string, so everything after this point receives ""
		// instead of null.
		if(leakBits == null) {
			leakBits = "";
		}
		filePath = intent.getStringExtra("KEY_FILE_PATH");
		type = intent.getStringExtra("KEY_TYPE");
		// With no extra the rating is 0, which matches no case in the switch below and leaves the
		// rating views as the layout defines them.
		rating = intent.getIntExtra("KEY_RATING", 0);
		fromApproveList = intent.getBooleanExtra("KEY_FROM_APPROVE_LIST", false);
		fromAddApprove = intent.getBooleanExtra("KEY_FROM_ADD_APPROVE", false);
		

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		
		if(fromApproveList) {
			getSupportActionBar().setTitle(R.string.privacy_approve_app);
		} else {
			getSupportActionBar().setTitle(R.string.details);
		}
		
		
		Button uninstallBtn = (Button) findViewById(R.id.privacy_action_uninstall);
		// Only the APP type gets the uninstall label; other types keep the text set in the layout.
		if(type.compareTo(PrivacyEntity.PrivacySourceType.APP.name()) == 0) {
			uninstallBtn.setText(R.string.privacy_button_uninstall);
		} 
		
		// In the add-approve flow only approving makes sense, so uninstall is hidden.
		if(fromAddApprove) {
			uninstallBtn.setVisibility(View.GONE);
		}

		privacyEntity = PrivacyEntity.create(this, packageName, appName, filePath, leakBits, type);
		
		if(privacyEntity.label != null) {
			appNameText.setText(privacyEntity.label);
		} else {
			appNameText.setText(packageName);
		}
		
		if(privacyEntity.icon != null) {
			appIcon.setImageDrawable(privacyEntity.icon);
		} else {
			appIcon.setVisibility(View.GONE);
		}
		
		if(privacyEntity.version != null) {
			versionText.setText(privacyEntity.version);
		} else {
			versionText.setVisibility(View.GONE);
		}
		
		
		
		
		// This hides uninstall whenever the entity reports not installed, whatever its type.
		if(!privacyEntity.installed) {
			findViewById(R.id.privacy_action_uninstall).setVisibility(View.GONE);
		}
		
		if(fromApproveList) {
			findViewById(R.id.privacy_action_uninstall).setVisibility(View.GONE);
			
			Button approveBtn = (Button) findViewById(R.id.privacy_action_approve);
			approveBtn.setText(R.string.privacy_approve_remove);
			
			// The new layout params reset the approve button to wrap its content, so it no longer
			// keeps any size the layout gave it.
			approveBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// When there are no leak entries the list gets no adapter and shows nothing.
		if(privacyEntity.leakEntries != null) {
			setListAdapter(new RiskItemAdapter(privacyEntity.leakEntries, this));
		} else {
			setListAdapter(null);
		}
		
    	ratingImage = (ImageView) findViewById(R.id.privacy_rating_detail_img);
		ratingText = (TextView) findViewById(R.id.privacy_rating_detail);
		// Only 200, 250 and 300 are mapped, to low, medium and high risk, each with its own icon
		// and text colour; any other value changes nothing.
		switch (rating) {
		case 200:
			ratingImage.setImageResource(R.drawable.icon_status_low_risk);
			ratingText.setText(R.string.privacy_rating_low);
			ratingText.setTextColor(Color.rgb(234, 149, 0));
			break;
		case 250:
			ratingImage.setImageResource(R.drawable.icon_status_medium_risk);
			ratingText.setText(R.string.privacy_rating_medium);
			ratingText.setTextColor(Color.rgb(235, 98, 0));
			break;
		case 300:
			ratingImage.setImageResource(R.drawable.icon_status_high_risk);
			ratingText.setText(R.string.privacy_rating_high);
			ratingText.setTextColor(Color.rgb(220, 15, 15));
			break;
		default:
			break;
	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
   
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The home (up) button closes this screen instead of navigating to a parent; other items
		// go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    
    private void setupActionListeners() {
    	findViewById(R.id.privacy_action_approve).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When not opened from the approved list, this click adds the item to the approved
				// store. From the list, it removes the item instead.
				if(!fromApproveList) {
					if(type.compareTo(PrivacyEntity.PrivacySourceType.APP.name()) == 0) {
						// For apps, the installed package is looked up so its versionCode and
						// versionName can be stored. If the package is gone, a toast is shown and
						// the method returns without saving or finishing.
						PackageManager pm = getPackageManager();
						PackageInfo pInfo = null;
						try {
							pInfo = pm.getPackageInfo(packageName, 0);
						} catch (PackageManager.NameNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.privacy_unable_to_add_approve, Toast.LENGTH_SHORT).show();
							return;
						}
						
						PrivacyApprovedDb.getInstance(PrivacyAppDetailActivity.this).addApprovedApp(packageName, pInfo.versionCode, pInfo.versionName, privacyEntity.label, filePath, leakBits, rating);
					} else {
						// Non-app items are stored without version data, keyed by their file path
						// and label.
						PrivacyApprovedDb.getInstance(PrivacyAppDetailActivity.this).addApprovedFile(packageName, privacyEntity.label, filePath, leakBits, rating);
					}
					Toast.makeText(getApplicationContext(), R.string.privacy_approve_added, Toast.LENGTH_SHORT).show();
					PrivacyAppDetailActivity.this.finish();
				} else {
					// Removal uses the package name for apps but the file path for everything
					// else, matching how each kind was added.
					if(type.compareTo(PrivacyEntity.PrivacySourceType.APP.name()) == 0) {
						PrivacyApprovedDb.getInstance(PrivacyAppDetailActivity.this).removeApprovedApp(packageName);
					} else {
						PrivacyApprovedDb.getInstance(PrivacyAppDetailActivity.this).removeApprovedFile(filePath);
					}
					
					Toast.makeText(getApplicationContext(), R.string.privacy_approve_removed, Toast.LENGTH_SHORT).show();
					PrivacyAppDetailActivity.this.finish();
				}
				

			}
		});
    	
    	findViewById(R.id.privacy_action_uninstall).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For APP the system uninstall screen is opened with a package: URI. For PACKAGE
				// the file itself is deleted, and the result is only logged. Any other source type
				// does nothing.
				if(privacyEntity.sourceType == PrivacyEntity.PrivacySourceType.APP) {
					Uri packageUri = Uri.parse("package:"+packageName);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
					startActivity(uninstallIntent);
				} else if(privacyEntity.sourceType == PrivacyEntity.PrivacySourceType.PACKAGE) {
					File file = new File(filePath);
					if(file.exists()) {
						boolean result = file.delete();
						Log.d(LOG_TAG, "Privacy risk file delete return:"+result);
					}
				}
				// The screen closes at once, before the uninstall dialog reports any outcome.
				PrivacyAppDetailActivity.this.finish();

			}
		});
    }
    /**
     * Adapts the entity's leak entries into title/content rows, one row per LeakEntry, in array
     * order.
     */
    private class RiskItemAdapter extends BaseAdapter {
		private PrivacyEntity.LeakEntry[] items;
		private LayoutInflater inflater;
		public RiskItemAdapter(PrivacyEntity.LeakEntry[] items, Context context) {
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		/**
		 * Returns the position rather than the entry; getView reads the array directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PrivacyEntity.LeakEntry entry = items[position];
			// Recycled rows are reused, and only newly needed rows are inflated. Both text views
			// are reset every time, so a reused row shows no stale text.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.simple_title_content_list_item, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.list_item_title);
			TextView content = (TextView) convertView.findViewById(R.id.list_item_content);
			title.setText(entry.key);
			content.setText(entry.value);
			return convertView;
		}

	}
    
    private void openHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		Log.v(LOG_TAG, "privacy scanner");
		// The anchor extra tells HelpActivity which help section to open for privacy scanner
		// results.
		intent.putExtra("anchor","#Privacy Scanner Results");
		startActivity(intent);
	}
}
