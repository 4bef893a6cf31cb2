/*
 * Preference screen for call filtering settings, stored in the "enterprise_policy" shared
 * preferences file. initPreferences finds each preference by key and points the auto-reply, block
 * list and approve list entries at their activities. refreshPreferences loads a fresh
 * CallSmsSettings and copies its values into the widgets. While resumed, each changed preference
 * is written back through that settings object, and a broadcast receiver registered in onCreate
 * reruns refreshPreferences.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class CallFilteringPolicyActivity extends SherlockPreferenceActivity 
        implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String LOG_TAG = LogTagUtil.getLogTag(CallFilteringPolicyActivity.class);
    private SharedPreferences prefs;
    
    private CheckBoxPreference enablePref;
    private ListPreference typePref;
    private ListPreference actionPref;
    private Preference autoReplyPref;
    private CheckBoxPreference blockAnnoysPref;
    private Preference blockListPref;
    private Preference approveListPref;
    
    /**
     * Rebuilt on every refreshPreferences; onSharedPreferenceChanged writes every change through
     * it.
     */
    private CallSmsSettings policy;
    
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPreferences();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.call_filter);

        // This must precede addPreferencesFromResource so the preferences read and write the named
        // file, not the default one.
        getPreferenceManager().setSharedPreferencesName("enterprise_policy");

        addPreferencesFromResource(R.xml.call_filtering_preference);
        
        // Taken from the screen so the listener watches the same named file the widgets persist
        // to.
        prefs = getPreferenceScreen().getSharedPreferences();
        
        initPreferences();
        
        // Stays registered until onDestroy, so refresh broadcasts are also handled while the
        // screen is paused.
        UIRefreshBroadcaster.registerUILockReceiver(this, refreshReceiver);
    }

    
    @Override
    protected void onPause() {

        super.onPause();
        // Paired with the registration in onResume, so changes are only written back while the
        // screen is in front.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        
        // The widgets are refreshed before the listener is registered, so the values
        // refreshPreferences sets and persists do not come back through onSharedPreferenceChanged.
        refreshPreferences();
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
        UIRefreshBroadcaster.unregisterUILockReceiver(this, refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // With no settings object there is nothing to write to, so the change is only logged.
        if(policy==null){
            Log.e(LOG_TAG, "sPhonePolicy is null,it should not happen.");
        } else if("callFilterEnable".equals(key) && enablePref!=null){
            // A checked box stores block type 1 and an unchecked one stores 0, the same mapping
            // refreshPreferences reads back.
            policy.setBlockPhoneType((enablePref.isChecked())?1:0);
        } else{
            if("callFilterType".equals(key)){
                if(typePref!=null){
                    // The list value is stored as a string and parsed with Integer.valueOf; the
                    // summary then shows the chosen entry's label.
                    policy.setBlockPhoneList(Integer.valueOf(typePref.getValue()));
                    typePref.setSummary(typePref.getEntry());
                }
            }
            if("callFilterAction".equals(key)){
                if(actionPref!=null){
                    policy.setBlockPhoneAction(Integer.valueOf(actionPref.getValue()));
                    actionPref.setSummary(actionPref.getEntry());
                    // Action value 1 puts the auto-reply entry on screen; any other value removes
                    // it, matching refreshPreferences.
                    if (policy.getBlockPhoneAction() == 1){
                        getPreferenceScreen().addPreference(autoReplyPref);
                    }else{
                        getPreferenceScreen().removePreference(autoReplyPref);
                    }
                }
            }
            if("callFilterBlockAnnoys".equals(key)){
                if(blockAnnoysPref!=null){
                    policy.setAntiAnnoyPhone(blockAnnoysPref.isChecked());
                }
            }
        }
    }
    
    private void initPreferences(){
       
        // Default phone control is set up before the preferences are looked up and wired.
        AntiSpamServiceControl.setDefaultPhoneControl(this);
       
        enablePref = (CheckBoxPreference)findPreference("callFilterEnable");
        typePref = (ListPreference)findPreference("callFilterType");
        actionPref = (ListPreference)findPreference("callFilterAction");
        autoReplyPref = findPreference("callFilterAutoReply");
        blockAnnoysPref = (CheckBoxPreference)findPreference("callFilterBlockAnnoys");
        blockListPref = findPreference("callFilterBlockList");
        approveListPref = findPreference("callFilterApproveList"); 
        
        Intent intent =new Intent();
        intent.setClass(this, ReplySMS.class);
        // ReplySMS.replyIndex is reset to 0 each time this screen builds its preferences.
        ReplySMS.replyIndex = 0;
        autoReplyPref.setIntent(intent);
        
        Intent blockIntent = new Intent();
        blockIntent.setClass(this, BWListActivity.class);
        // The block list and approve list both open BWListActivity with list_type 0 and differ
        // only in working_list, 1 versus 2.
        blockIntent.putExtra("working_list", 1);
        blockIntent.putExtra("list_type", 0);
        blockListPref.setIntent(blockIntent);
        
        Intent approveIntent = new Intent();
        approveIntent.setClass(this, BWListActivity.class);
        approveIntent.putExtra("list_type", 0);
        approveIntent.putExtra("working_list", 2);
        approveListPref.setIntent(approveIntent);
    }
    
    private void refreshPreferences(){

        policy = new CallSmsSettings(this);
        // The enable box is checked only when the stored block type is exactly 1.
        enablePref.setChecked(policy.getBlockPhoneType()==1);
        typePref.setValue(String.valueOf(policy.getBlockPhoneList()));
        typePref.setSummary(typePref.getEntry());
        actionPref.setValue(String.valueOf(policy.getBlockPhoneAction()));
        actionPref.setSummary(actionPref.getEntry());
        if (policy.getBlockPhoneAction() == 1){
            getPreferenceScreen().addPreference(autoReplyPref);
        }else{
            getPreferenceScreen().removePreference(autoReplyPref);
        }
        blockAnnoysPref.setChecked(policy.isAntiAnnoyPhone());
        // The enable and anti-annoy checkboxes are editable only when
        // LockOption.isLockOptionEnabled returns true; the type and action lists are not gated
        // here.
        enablePref.setEnabled(LockOption.isLockOptionEnabled());
        blockAnnoysPref.setEnabled(LockOption.isLockOptionEnabled());
    }
    
}
