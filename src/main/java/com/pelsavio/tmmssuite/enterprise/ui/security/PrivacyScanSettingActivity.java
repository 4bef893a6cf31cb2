/*
 * Shows check boxes for real-time and SD card privacy scanning, stored in the "enterprise_policy"
 * shared preferences and mirrored into ScanSettings. Each change is written to ScanSettings by a
 * change listener. refreshState reloads both checked states from ScanSettings and enables the
 * boxes only when LockOption allows it. It runs on every resume and whenever the UI lock broadcast
 * arrives; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.status.LockOption;

public class PrivacyScanSettingActivity extends SherlockPreferenceActivity {
    private ScanSettings settings;
    
    private CheckBoxPreference rtScanPref;
    private CheckBoxPreference sdcardScanPref;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.privacy_scan_setting);
        
        // Must come before addPreferencesFromResource, so that the XML preferences use the
        // enterprise_policy file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("enterprise_policy");
        addPreferencesFromResource(R.xml.privacy_scan_preference);
        UIRefreshBroadcaster.registerUILockReceiver(this, settingsReceiver);
        // Runs after the XML is loaded, because findPreference needs those keys, and refreshState
        // relies on the fields set here.
        initPreferences();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
        UIRefreshBroadcaster.unregisterUILockReceiver(this, settingsReceiver);
        super.onDestroy();
    }
    
    private void initPreferences() {
        settings = new ScanSettings(getApplicationContext());
        
        sdcardScanPref = (CheckBoxPreference) findPreference("privacySdcardScan");
        sdcardScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the check box also save the new value to its own shared
                // preferences.
                settings.setPrivacySdcardScan( ((Boolean)newValue).booleanValue() );
                return true;
            }
        });
        
        rtScanPref = (CheckBoxPreference) findPreference("privacyRtScan");
        rtScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settings.setPrivacyRtScan( ((Boolean)newValue).booleanValue() );
                return true;
            }
        });
    }
    
    private void refreshState() {
        rtScanPref.setChecked( settings.isPrivacyRtScan() );
        
        sdcardScanPref.setChecked( settings.isPrivacySdcardScan() );
        
        // When the lock option is off, the boxes still show their values but cannot be changed.
        rtScanPref.setEnabled( LockOption.isLockOptionEnabled() );        
        sdcardScanPref.setEnabled( LockOption.isLockOptionEnabled() );
    }
    
    /**
     * Field initialisers run before onCreate, so the receiver exists by the time it is registered.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshState();
        }
    };
    
}
