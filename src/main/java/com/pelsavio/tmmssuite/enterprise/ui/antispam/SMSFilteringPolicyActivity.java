package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.status.LockOption;

/**
 * The text message counterpart of CallFilteringPolicyActivity, on the same "enterprise_policy"
 * preference file: filtering on or off, blocked-list or approved-list mode, the anti-annoy check
 * with its keywords, and the text block and approve lists (BWListActivity with list_type 1). Each
 * change is written to CallSmsSettings and applied to the SMS and MMS observers; a UI-lock
 * broadcast reloads the widgets.
 */
public class SMSFilteringPolicyActivity extends SherlockPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    private CheckBoxPreference enablePref;
    private ListPreference typePref;
    private CheckBoxPreference blockAnnoysPref;
    private EditTextPreference keywordPref;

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
        getSupportActionBar().setTitle(R.string.sms_antispam_policy);

        getPreferenceManager().setSharedPreferencesName("enterprise_policy");
        addPreferencesFromResource(R.xml.sms_filtering_preference);
        prefs = getPreferenceScreen().getSharedPreferences();

        AntiSpamServiceControl.setDefaultSmsControl(this);
        enablePref = (CheckBoxPreference) findPreference("smsFilterEnable");
        typePref = (ListPreference) findPreference("smsFilterType");
        blockAnnoysPref = (CheckBoxPreference) findPreference("smsFilterBlockAnnoys");
        keywordPref = (EditTextPreference) findPreference("smsFilterKeyword");
        findPreference("smsFilterBlockList").setIntent(listIntent(1));
        findPreference("smsFilterApproveList").setIntent(listIntent(2));

        UIRefreshBroadcaster.registerUILockReceiver(this, refreshReceiver);
    }

    private Intent listIntent(int workingList) {
        Intent intent = new Intent(this, BWListActivity.class);
        intent.putExtra("working_list", workingList);
        intent.putExtra("list_type", 1);
        return intent;
    }

    @Override
    protected void onResume() {
        // As on the call screen, the widgets are filled before listening, so filling them writes
        // nothing back.
        refreshPreferences();
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        UIRefreshBroadcaster.unregisterUILockReceiver(this, refreshReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("smsFilterEnable".equals(key)) {
            policy.setBlockSmsType(enablePref.isChecked() ? 1 : 0);
        } else if ("smsFilterType".equals(key)) {
            policy.setBlockSmsList(Integer.valueOf(typePref.getValue()));
            typePref.setSummary(typePref.getEntry());
        } else if ("smsFilterBlockAnnoys".equals(key)) {
            policy.setAntiAnnoySms(blockAnnoysPref.isChecked());
        } else if ("smsFilterKeyword".equals(key)) {
            policy.setKeyword(keywordPref.getText());
            keywordPref.setSummary(keywordPref.getText());
        } else {
            return;
        }
        AntiSpamServiceControl.setDefaultSmsControl(this);
    }

    private void refreshPreferences() {
        policy = new CallSmsSettings(this);
        enablePref.setChecked(policy.getBlockSmsType() == 1);
        typePref.setValue(String.valueOf(policy.getBlockSmsList()));
        typePref.setSummary(typePref.getEntry());
        blockAnnoysPref.setChecked(policy.isAntiAnnoySms());
        keywordPref.setText(policy.getKeyword());
        keywordPref.setSummary(policy.getKeyword());
        enablePref.setEnabled(LockOption.isLockOptionEnabled());
        blockAnnoysPref.setEnabled(LockOption.isLockOptionEnabled());
    }
}
