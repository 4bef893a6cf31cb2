/*
 * Shows a read-only list of Knox policy settings for the one policy type passed in the
 * "knoxPolicyType" intent extra. loadPolicies reads the stored values from PolicySharedPreference,
 * and for required apps from AppPushDatabase. It turns them into PolicyItem entries, which are
 * either category headers or setting rows. PolicyAdapter renders headers and rows with two
 * different layouts. Types 1 to 5 are password, restriction, browser, account and application
 * policy; any other value logs an error and closes the screen. The list is built and attached each
 * time the activity is created, with or without saved state.
 */
package com.pelsavio.tmmssuite.enterprise.ui.knox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.knox.KnoxManager;

import java.util.ArrayList;
import java.util.List;

public class KnoxPolicyDetailsActivity extends SherlockListActivity {

	public static final String LOG_TAG = "KnoxPolicyDetailsActivity";
	
	/**
	 * A header when isCategory is true, otherwise a row. A positive titleResId wins over title.
	 * value is displayed only for rows.
	 */
	public class PolicyItem {
		public int titleResId = 0;
		public String title = null;
		public String value = null;
		public boolean isCategory = false;
		
		/**
		 * The argument order is isCategory, title, value, titleResId. Account and app entries pass
		 * 0 as the resource id so their plain title is shown.
		 */
		public PolicyItem(boolean isCategory, String title, String value, int titleResId){
			this.isCategory = isCategory;
			this.title = title;
			this.value = value;
			this.titleResId = titleResId;
		}
	}
	
	/**
	 * Holds the list it is given; onCreate fills policyItems through loadPolicies before building
	 * the adapter.
	 */
	public class PolicyAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		
		List<PolicyItem> items = null;
		
		public PolicyAdapter(Context context, List<PolicyItem> items){
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}
		
		
		@Override
		public int getCount() {
			// A null list shows as empty rather than throwing.
			return (items != null) ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the PolicyItem; callers needing the item must read items
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh view on every call and ignores convertView, so header and row layouts
		 * are never mixed through reuse.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PolicyItem policyItem = items.get(position);
			
			View view = null;
			
			if(policyItem.isCategory) {
				view = inflater.inflate(R.layout.knox_policy_category_item, parent, false);
				TextView category = (TextView) view.findViewById(android.R.id.title);
				// Header text comes from the resource id first and falls back to title. If both
				// are missing, the layout's own text stays.
				if (policyItem.titleResId > 0) {
					category.setText(getString(policyItem.titleResId));
				} else if (policyItem.title != null) {
					category.setText(policyItem.title);
				}
			} else {
				view = inflater.inflate(R.layout.knox_policy_item, parent, false);
				TextView policyName = (TextView) view.findViewById(R.id.knox_policy_name);  
				// For rows, a resource id is shown through setText(int); otherwise the raw title
				// is shown, such as an account or app name.
				if (policyItem.titleResId > 0) {
					policyName.setText(policyItem.titleResId);
				} else {
					policyName.setText(policyItem.title);
				}
				
				TextView policyValue = (TextView) view.findViewById(R.id.knox_policy_content);
				// List entries carry a null value, which leaves the content field empty.
				policyValue.setText(policyItem.value);
			}
			
			return view;
		}
		
	}

	private PolicyAdapter adapter;
	private List<PolicyItem> policyItems = new ArrayList<PolicyItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knox_policy_details);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.knox_samsung_knox);
		
	  // The empty view appears whenever the adapter has no items. For example, an account policy
	  // with no approved and no blocked accounts shows it.
	  getListView().setEmptyView(findViewById(R.id.empty));
		
		Intent intent = getIntent(); 
		// A missing extra gives 0, which reaches the default case in loadPolicies and closes the
		// screen.
		int type = intent.getIntExtra("knoxPolicyType", 0);
		Log.d(LOG_TAG, "Show knox policy with type:" + type);
		
		// Policies are loaded and the adapter attached on every creation, including when saved
		// state exists.
		if ( savedInstanceState != null ) {
			Log.d(LOG_TAG, "savedInstanceState:" + savedInstanceState);
		}
		// load policy info based on the passed type
		loadPolicies(type);
				
		adapter = new PolicyAdapter(this, policyItems);
		this.setListAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Appends items to policyItems for the given type. Sections whose stored list is null or empty
	 * get no header at all.
	 */
	private void loadPolicies(int type) {
		switch ( type ) {
		// account policy
		case 4:
			
			String approvedAccountList = PolicySharedPreference.getKnoxAccountApproved(this);
			if ( approvedAccountList != null && approvedAccountList.length() > 0) {
				// The English title is never shown here because the resource id is positive.
				policyItems.add(new PolicyItem(true, "Account Approved", null, R.string.knox_account_account_approved));
				
				// Entries are separated by semicolons. For example, "a@x;b@y;" gives one header
				// and two rows, because String.split drops trailing empty strings.
				String [] accounts = approvedAccountList.split(";");
				for (String account : accounts) {
					policyItems.add(new PolicyItem(false, account, null, 0));  
				}
			}
			
			String blockedAccountList = PolicySharedPreference.getKnoxAccountBlocked(this);
			if ( blockedAccountList != null && blockedAccountList.length() > 0) {
				policyItems.add(new PolicyItem(true, "Account Blocked", null, R.string.knox_account_account_blocked));
				
				String [] accounts = blockedAccountList.split(";");
				for (String account : accounts) {
					policyItems.add(new PolicyItem(false, account, null, 0));  
				}
			}
			
			break;
			
		// application policy
		case 5 : 
			
			String disabledApps = PolicySharedPreference.getKnoxAppDisabled(this);
			if ( disabledApps != null && disabledApps.length() > 0) {
				policyItems.add(new PolicyItem(true, "Application Disabled", null, R.string.knox_app_app_disabled));
				
				String [] apps = disabledApps.split(";");
				for (String app : apps) {
					policyItems.add(new PolicyItem(false, app, null, 0));  
				}
			}
			
			// The disabled-apps section is always built. The installation and required sections
			// appear only when app policy is supported.
			if ( KnoxManager.isKnox2OrLater() ) {

				boolean installMode = PolicySharedPreference.isAppUseBlockedList(this);
				
				// Only one installation list is shown. Blacklist mode off shows the approved list;
				// blacklist mode on shows the blocked list.
				if ( installMode == false ) {
				
					String installApprovedApps = PolicySharedPreference.getKnoxAppInstallationApproved(this);
					if ( installApprovedApps != null && installApprovedApps.length() > 0) {
						policyItems.add(new PolicyItem(true, "Application Installation Approved", null, R.string.knox_app_app_installation_approved));
						
						String [] apps = installApprovedApps.split(";");
						for (String app : apps) {
							policyItems.add(new PolicyItem(false, app, null, 0));  
						}
					}
				} else {
					String installBlockedApps = PolicySharedPreference.getKnoxAppInstallationBlocked(this);
					if ( installBlockedApps != null && installBlockedApps.length() > 0) {
						policyItems.add(new PolicyItem(true, "Application Installation Blocked", null, R.string.knox_app_app_installation_blocked));
						
						String [] apps = installBlockedApps.split(";");
						for (String app : apps) {
							policyItems.add(new PolicyItem(false, app, null, 0));  
						}
					}
				}
				
				// The stored required-apps string only decides whether the section appears. The
				// rows themselves are the packages of every Knox app in AppPushDatabase.
				String requiredApps = PolicySharedPreference.getKnoxAppRequired(this);
				if ( requiredApps != null && requiredApps.length() > 0) {
					policyItems.add(new PolicyItem(true, "Application Required", null, R.string.knox_app_app_required));
					AppPushDatabase hd = AppPushDatabase.getInstance(KnoxPolicyDetailsActivity.this);
					List<AppPushDatabase.PushEntry> entries = hd.getKnoxApps();
					// The database is closed once the entries are in memory, before the loop uses
					// them.
					hd.close();
					
					for ( AppPushDatabase.PushEntry entry : entries ) {
						policyItems.add(new PolicyItem(false, entry.packageName, null, 0));
					}
				}
			}
			break;
			
		// browser policy
		case 3 :
			
			// Browser settings are flat rows with no header, and each boolean is shown as the on
			// or off toggle string.
			policyItems.add(new PolicyItem(false, "Enable Automatically Fill", PolicySharedPreference.isKnoxEnableAutoFill(this) ? 
				getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
					R.string.knox_browser_is_enable_autofill));
			
			policyItems.add(new PolicyItem(false, "Enable Cookies", PolicySharedPreference.isKnoxEnableCookies(this) ? 
					getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
						R.string.knox_browser_is_enable_cookies));

			policyItems.add(new PolicyItem(false, "Enable Force Fraud Warning", PolicySharedPreference.isKnoxEnableForceFraudWarning(this) ? 
					getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
						R.string.knox_browser_is_enable_force_fraudwarning));
			
			policyItems.add(new PolicyItem(false, "Enable Javascript", PolicySharedPreference.isKnoxEnableJavascript(this) ? 
					getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
						R.string.knox_browser_is_enable_Javascript));

			policyItems.add(new PolicyItem(false, "Enable Popups", PolicySharedPreference.isKnoxEnablePopups(this) ? 
					getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
						R.string.knox_browser_is_enable_popups));
			
			policyItems.add(new PolicyItem(false, "Enable Proxy", PolicySharedPreference.isHttpProxyEnabled(this) ? 
					getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
						R.string.knox_browser_is_enable_proxy));

			policyItems.add(new PolicyItem(false, "Proxy server address", String.valueOf(PolicySharedPreference.getHttpProxyServer(this)), 
						R.string.knox_browser_proxy_server));
			
			policyItems.add(new PolicyItem(false, "Proxy port", String.valueOf(PolicySharedPreference.getHttpProxyPort(this)), 
						R.string.knox_browser_proxy_port));
			
			break;
			
			// restriction policy
			case 2 :
				
				// Restriction policy shows only two rows, camera and display share, using the
				// on/off strings.
				policyItems.add(new PolicyItem(false, "Allow Camera", PolicySharedPreference.isKnoxAllowCamera(this) ? 
					getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
					R.string.knox_restriction_is_allow_camera));
				
				policyItems.add(new PolicyItem(false, "Allow Display Share", PolicySharedPreference.isKnoxAllowDisplayShare(this) ? 
						getString(R.string.toggle_button_on) : getString(R.string.toggle_button_off), 
						R.string.knox_restriction_is_allow_display_share));
				
				
				break;
			
			// password policy
			case 1 :
				
				// This header has a null title and relies entirely on the resource id.
				policyItems.add(new PolicyItem(true, null, null, R.string.knox_password_policy));
				
				// Unlike the other boolean settings, visibility is shown as yes or no rather than
				// on or off.
				policyItems.add(new PolicyItem(false, "Password visible", PolicySharedPreference.isPwdVisible(this) ? 
						getString(R.string.yes) : getString(R.string.no), 
							R.string.knox_password_is_visible));
				
				// Numeric limits are converted with String.valueOf, so they appear exactly as
				// stored, including 0.
				policyItems.add(new PolicyItem(false, "Maximum failed attemps", String.valueOf(PolicySharedPreference.getPwdMaxFailedAttempts(this)), 
					R.string.knox_password_max_failed_attemps));
				
				policyItems.add(new PolicyItem(false, "Minimum mutations while change", String.valueOf(PolicySharedPreference.getPwdMinMutationOnChange(this)), 
						R.string.knox_password_min_mutation_onchange));
				
				policyItems.add(new PolicyItem(false, "Minimum password length", String.valueOf(PolicySharedPreference.getPwdMinLength(this)), 
						R.string.knox_password_min_length));
				
				policyItems.add(new PolicyItem(false, "Maximum seconds before lock", String.valueOf(PolicySharedPreference.getPwdMaxTimeToLock(this)), 
						R.string.knox_password_max_time_to_lock));

				policyItems.add(new PolicyItem(false, "Saved historical password", String.valueOf(PolicySharedPreference.getPwdHistory(this)), 
						R.string.knox_password_pwd_history));
				
				policyItems.add(new PolicyItem(false, "Maximum passcode age", String.valueOf(PolicySharedPreference.getPwdMaxPasswordAge(this)), 
						R.string.knox_password_max_pwd_age));
				
				policyItems.add(new PolicyItem(false, "Minimum number of complex characters", String.valueOf(PolicySharedPreference.getPwdMinComplexChars(this)), 
						R.string.knox_password_min_complex_chars));
				
				break;
		// For an unknown type the list stays empty and the activity closes after onCreate returns.
		default :
				Log.e(LOG_TAG, "Invalid knox policy type.");
				finish();
		}
	}
}
