/*
 * Presents the security policies as list rows, each with a title, a summary and either a toggle or
 * an arrow to a detail screen. onActivityCreated reads the phone type, creates the settings
 * objects and builds the PolicyItem list in a fixed order. It records each item's position in
 * static index fields. refreshStates uses those indexes to re-read every enabled flag, both on
 * resume and whenever the registered refresh broadcast arrives. Toggle listeners stored in each
 * item write directly to the backing settings. Tapping a row opens its target activity when it has
 * one.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockListFragment;
import com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.FeatureLockNotifier;
import com.pelsavio.tmmssuite.enterprise.ui.antispam.CallFilteringPolicyActivity;
import com.pelsavio.tmmssuite.enterprise.ui.antispam.SMSFilteringPolicyActivity;
import com.pelsavio.tmmssuite.enterprise.ui.knox.KnoxCreateWorkspaceActivity;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WebThreatPolicyActivity;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.status.LockOption;

import java.util.ArrayList;
import java.util.List;

public class PolicyFragment extends SherlockListFragment{

	/**
	 * The adapter shares this list instance, so buildPolicies clears and refills it instead of
	 * replacing it.
	 */
	private List<PolicyItem> policies = new ArrayList<PolicyFragment.PolicyItem>();
	private PolicyAdapter adapter;
	/**
	 * Read from TelephonyManager; PHONE_TYPE_NONE leaves the call and SMS filter rows out of the
	 * list.
	 */
	private int phoneType;
	
	private ScanSettings generalSettings;
	private PcSettings webThreatSettings;
	private CallSmsSettings filterSettings;
	private SharedPreferences prefs;
	
	/**
	 * Kept as fields because their own toggle listeners update them from inside the anonymous
	 * classes.
	 */
	private PolicyItem passwordPolicy;
	private PolicyItem appControlPolicy;
	
	// positions of the policies in the list
	private static int defaultIndex = 0;
	/**
	 * These are static, so all instances share them. Each buildPolicies call overwrites them with
	 * the current list positions, and until then every one is 0.
	 */
	private static int wtpIndex = defaultIndex;
	private static int callFilterIndex = defaultIndex;
	private static int smsFilterIndex = defaultIndex;
	private static int passwordIndex = defaultIndex;
	private static int featureLockIndex = defaultIndex;
	private static int appControlIndex = defaultIndex;
	private static int knoxIndex = defaultIndex;

	/**
	 * Re-reads every row's state whenever the UI-lock refresh broadcast arrives while the view
	 * exists.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("PolicyFragment", "---enter onReceive---");
			refreshStates(context);
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		Log.d("PolicyFragment", "---enter onActivityCreated---");
		super.onActivityCreated(savedInstanceState);
		setEmptyText("No Items");
		setHasOptionsMenu(true);
		// The phone type must be known before buildPolicies, which uses it to decide whether to
		// add the filter rows.
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(getActivity().TELEPHONY_SERVICE);
    	phoneType = tm.getPhoneType();
		
    	// loadSettings must come first, because buildPolicies reads webThreatSettings,
    	// filterSettings and prefs.
    	loadSettings(getActivity());
    	buildPolicies(getActivity());
    	
		
		adapter = new PolicyAdapter(getActivity(), policies );
		setListAdapter(adapter);
		getListView().setBackgroundColor(getResources().getColor(R.color.white));
		getListView().setSelector(R.color.white);
		getListView().setDivider( getActivity().getResources().getDrawable(R.color.tmms_list_divider));
		getListView().setDividerHeight(1);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("PolicyFragment", "---enter onCreateView---");
		// Registered here and unregistered in onDestroyView, so the receiver lives as long as the
		// fragment's view.
		if (refreshReceiver == null) {
			refreshReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d("PolicyFragment", "---enter onReceive---");
					refreshStates(context);
				}
			};
		}
		UIRefreshBroadcaster.registerUILockReceiver(getActivity(), refreshReceiver);	
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		Log.d("PolicyFragment", "---enter onDestroyView---");
		if (refreshReceiver != null) {
			UIRefreshBroadcaster.unregisterUILockReceiver(getActivity(), refreshReceiver);
			// Cleared after unregistering, so a repeated onDestroyView skips the unregister call.
			refreshReceiver = null;
		}
		super.onDestroyView();
		
	}
	
	@Override
	public void onResume() {
		Log.d("PolicyFragment", "---enter onResume---");
		// Refreshes before the list is shown again, so settings changed on other screens are
		// reflected.
		refreshStates(getActivity());
		super.onResume();
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("PolicyFragment", "---enter onListItemClick---");
		PolicyItem policy = policies.get(position);
		// Rows without a target activity, such as password and app control, ignore taps; their
		// toggle is their only control.
		if(policy.getTargetActivity() != null) {
			Intent intent= new Intent();
			intent.setClass(getActivity(), policy.getTargetActivity());
			startActivity(intent);
		}
	}
	
	/**
	 * Creates the settings objects and opens the app policy preferences.
	 */
	private void loadSettings(Context context) {
		// The same "AppPolicy" preferences whose ENABLE_APP_CONTROL key decides the app-control
		// row's state.
		prefs = context.getSharedPreferences("AppPolicy", Context.MODE_PRIVATE);
		generalSettings = new ScanSettings(context);
		webThreatSettings = new PcSettings(context);
		filterSettings =  new CallSmsSettings(context);
	}
	
	private void buildPolicies(final Context context){
		policies.clear();
		
		final PolicyItem wtpItem = new PolicyItem(this.getResources().getString(R.string.wtp_policy),
								this.getResources().getString(R.string.wtp_policy_summary),
								webThreatSettings.isWrsEnabled(),
								WebThreatPolicyActivity.class,
								new OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										// wtp switch stuff
										webThreatSettings.setWrsEnabled(isChecked);
										
									}
								});
		// Each index is the list size just before its add, so every item is appended and its index
		// equals its position. With telephony the positions are wtp 0, call 1, SMS 2, password 3,
		// feature lock 4 and app control 5. Without telephony they are wtp 0, password 1, feature
		// lock 2 and app control 3.
		wtpIndex = policies.size();
		policies.add(wtpIndex, wtpItem);
		
		
		if ( phoneType != TelephonyManager.PHONE_TYPE_NONE )
		{
			// Call filtering counts as on when the block-phone type is 1; the toggle writes 1 or 0
			// back.
			final PolicyItem callFilterItem = new PolicyItem(this.getResources().getString(R.string.call_filtering_policy),
								this.getResources().getString(R.string.call_filtering_policy_summary),
								(filterSettings.getBlockPhoneType() == 1),
								CallFilteringPolicyActivity.class,
								new OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										// call filter switch stuff
										filterSettings.setBlockPhoneType(isChecked?1:0);
									}
								});
			callFilterIndex = policies.size();
			policies.add(callFilterIndex,callFilterItem );
			
			// SMS filtering follows the same rule: on when the block-SMS type is 1, and the toggle
			// writes 1 or 0.
			final PolicyItem smsFilterItem = new PolicyItem(this.getResources().getString(R.string.sms_antispam_policy),
					this.getResources().getString(R.string.sms_antispam_policy_summary),
					(filterSettings.getBlockSmsType() == 1),
					SMSFilteringPolicyActivity.class,
					new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked) {
							// sms filter switch stuff
							filterSettings.setBlockSmsType(isChecked?1:0);
						}
					});
			smsFilterIndex = policies.size();
			policies.add(smsFilterIndex,smsFilterItem );
			
		}		
		
		// setting password policy
		passwordPolicy = new PolicyItem(this.getResources().getString(R.string.password_policy),
				this.getResources().getString(R.string.password_policy_summary),
				PolicySharedPreference.isPasswordSetting(context),
				null,
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// Updates the item as well as the preference, so a redraw before the next
						// refresh shows the new state.
						passwordPolicy.setEnabled(isChecked);
						PolicySharedPreference.setPasswordSetting(PolicyFragment.this.getActivity(), isChecked);
					}
				});
		
		passwordIndex = policies.size();
		policies.add(passwordIndex,passwordPolicy );
		
		final PolicyItem featureLockItem = new PolicyItem(this.getResources().getString(R.string.feature_lock_policy),
				this.getResources().getString(R.string.feature_lock_policy_summary),
				PolicySharedPreference.getFeatureLockerSwitch(context),
				FeatureLockDetailActivity.class,
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// Writes no preference here; it sends a broadcast carrying the new state.
						// The row later takes its state from getFeatureLockerSwitch on refresh.
						FeatureLockNotifier.sendFeatureLockBroadcast(PolicyFragment.this.getActivity(),
								isChecked
								);
					}
				});

		featureLockIndex = policies.size();
		policies.add(featureLockIndex,featureLockItem );

		 appControlPolicy = new PolicyItem(this.getResources().getString(R.string.app_control_policy),
				this.getResources().getString(R.string.app_control_policy_summary),
				prefs.getBoolean("ENABLE_APP_CONTROL", false),
				null,
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						appControlPolicy.setEnabled(isChecked);
						SharedPreferences.Editor mEditor = prefs.edit();
						mEditor.putBoolean("ENABLE_APP_CONTROL", isChecked);
						// commit writes synchronously, so the new flag is stored before the
						// block-app service is updated.
						mEditor.commit();
						MonitorBlockAppService.updateService(PolicyFragment.this.getActivity());
					}
				});
		appControlIndex = policies.size();
		policies.add(appControlIndex,appControlPolicy );
		
		// Added only when KnoxManager reports Knox enabled and the policy enables a container. Its
		// state is fixed at true and its listener does nothing.
		if (KnoxManager.isEnabled() && PolicySharedPreference.isKnoxEnableContainer(context)) {
			PolicyItem knoxItem = new PolicyItem(this.getResources().getString(R.string.knox_samsung_knox),
					this.getResources().getString(R.string.knox_policy_summary),
					true,
					KnoxCreateWorkspaceActivity.class,
					new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked) {
							
						}
					});
			knoxIndex = policies.size();
			policies.add(knoxIndex,knoxItem );
			
		}
	}
	
	/**
	 * Row model: a null targetActivity marks a toggle row, and a non-null one marks a row that
	 * opens a detail screen.
	 */
	public class PolicyItem{
		private boolean enabled = false;
		private String title;
		private String summary;
		private Class<?> targetActivity;
		private OnCheckedChangeListener listener;
		
		public PolicyItem(String title,String summary, boolean enabled,
				Class<?> targetActivity, OnCheckedChangeListener listener) {
			super();
			this.title = title;
			this.enabled = enabled;
			this.targetActivity = targetActivity;
			this.listener = listener;
			this.summary = summary;
		}

		
		public boolean isEnabled() {
			return enabled;
		}


		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}


		public String getTitle() {
			return title;
		}



		public String getSummary() {
			return summary;
		}

		public Class<?> getTargetActivity() {
			return targetActivity;
		}

		public OnCheckedChangeListener getListener() {
			return listener;
		}

	}
	public class PolicyAdapter extends BaseAdapter{    
        private LayoutInflater inflater;
        List<PolicyItem> items;
        public PolicyAdapter(Context context, List<PolicyItem> items){
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.items = items;
        }
   
        @Override
        public int getCount() {
            return items.size();
        }    
        @Override
        public Object getItem(int position){
            // Returns the position itself, not the PolicyItem; onListItemClick indexes into
            // policies directly.
            return position;
        }    
        @Override
        public long getItemId(int position){
            return position;
        }
        
        public class ViewHolder
        {
        	TextView   titleView;
        	TextView   summaryView;
        	ImageView furtherView;
        	ToggleButton toggleView;
        }
        /**
         * Held as a field but rebuilt on every getView call and attached to the row as its tag.
         */
        private ViewHolder holder;
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // A fresh row is inflated on every call and convertView is not reused, so each row
            // starts from the layout's defaults.
            View curView = inflater.inflate(R.layout.policy_item, parent, false);
            if (curView != null){
	            holder = new ViewHolder();
	            holder.titleView = (TextView)curView.findViewById(R.id.policy_name);
	            holder.summaryView = (TextView)curView.findViewById(R.id.policy_summary);
	            holder.furtherView = (ImageView)curView.findViewById(R.id.iv_policy_further);
	            holder.toggleView = (ToggleButton)curView.findViewById(R.id.cb_policy_enable);
	            
	            PolicyItem item = items.get(position);
	            holder.titleView.setText(item.getTitle());
	            holder.summaryView.setText(item.getSummary());
	            // When isExpertView is false, the toggle stays visible but cannot be changed.
	            if (!isExpertView() ){
	            	holder.toggleView.setEnabled(false);
	            }
	            if (item.getTargetActivity()==null){
	            	// The listener is attached before setChecked. When the stored state is true,
	            	// checking the new, unchecked toggle fires the listener with true, which
	            	// writes that value back to the setting.
	            	holder.toggleView.setOnCheckedChangeListener(item.getListener());
	            	holder.toggleView.setChecked( item.isEnabled() );
	            	// The row itself is made non-clickable, so only the toggle responds.
	            	curView.setClickable(false);
	            	curView.setEnabled(false);
	            	curView.setOnClickListener(null);
	            }else{
	            	// Rows that open a screen show the arrow and hide the toggle entirely.
	            	holder.furtherView.setVisibility(ImageView.VISIBLE);
	            	holder.toggleView.setVisibility(ToggleButton.GONE);
	            }

	            curView.setTag(holder);
            }
            return curView;
        }
    }
	
	/**
	 * Refreshes the enabled state of each policy item.
	 */
	private void refreshStates(Context context) {
		//refresh wtp item
		policies.get(wtpIndex).setEnabled(webThreatSettings.isWrsEnabled());
		
		// The filter rows exist only with telephony; without it their indexes would name other rows.
		if ( phoneType != TelephonyManager.PHONE_TYPE_NONE ) {
		//refresh call filter item
		policies.get(callFilterIndex).setEnabled(filterSettings.getBlockPhoneType() == 1);
		
		//refresh SMS filter item
		policies.get(smsFilterIndex).setEnabled(filterSettings.getBlockSmsType() == 1);
		}
		
		
		// password 
		policies.get(passwordIndex).setEnabled(PolicySharedPreference.isPasswordSetting(context));
		// feature Lock
		policies.get(featureLockIndex).setEnabled(PolicySharedPreference.getFeatureLockerSwitch(context));
		//app control
		policies.get(appControlIndex).setEnabled(prefs.getBoolean("ENABLE_APP_CONTROL", false));
		
		// Redraws all rows so each toggle picks up the re-read enabled flags.
		adapter.notifyDataSetChanged();
	}

	
	/**
	 * Returns LockOption's lock-option flag; getView disables every toggle when it is false.
	 */
	public boolean isExpertView(){
		Log.d("PolicyFragment", "---enter isExpertView---");
		return LockOption.isLockOptionEnabled();
	}

}
