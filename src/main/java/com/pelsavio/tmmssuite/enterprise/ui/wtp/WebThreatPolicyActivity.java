package com.pelsavio.tmmssuite.enterprise.ui.wtp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.antispam.ExceptionListFactory;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.wtp.db.ExceptionList;

import java.util.ArrayList;
import java.util.List;

/**
 * The web threat protection policy: protection on or off and its level (PcSettings, the same
 * switch as the policy list row), the approved and blocked web sites the policy holds (type 0 and
 * 2 of ExceptionListFactory, shown as a list of addresses), and the log of blocked pages. Like the
 * call filtering screen it reloads on a UI-lock broadcast and lets the switch change only while
 * LockOption allows it.
 */
public class WebThreatPolicyActivity extends SherlockPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;
    private CheckBoxPreference enablePref;
    private ListPreference levelPref;
    private Preference approvedListPref;
    private Preference blockedListPref;
    private PcSettings settings;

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
        getSupportActionBar().setTitle(R.string.wtp_policy);

        getPreferenceManager().setSharedPreferencesName("enterprise_policy");
        addPreferencesFromResource(R.xml.web_threat_policy_preference);
        prefs = getPreferenceScreen().getSharedPreferences();

        enablePref = (CheckBoxPreference) findPreference("wtpEnable");
        levelPref = (ListPreference) findPreference("wtpLevel");
        approvedListPref = findPreference("wtpApprovedList");
        blockedListPref = findPreference("wtpBlockedList");
        approvedListPref.setOnPreferenceClickListener(new ListClick(0, R.string.wtp_aplist));
        blockedListPref.setOnPreferenceClickListener(new ListClick(2, R.string.wtp_bklist));
        Intent logIntent = new Intent(this, WtpBlockHistoryActivity.class);
        logIntent.putExtra("LogType", "WTPLOG");
        findPreference("wtpLog").setIntent(logIntent);

        UIRefreshBroadcaster.registerUILockReceiver(this, refreshReceiver);
    }

    @Override
    protected void onResume() {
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
        if ("wtpEnable".equals(key)) {
            settings.setWrsEnabled(enablePref.isChecked());
        } else if ("wtpLevel".equals(key)) {
            settings.setWrsLevel(Integer.valueOf(levelPref.getValue()));
            levelPref.setSummary(levelPref.getEntry());
        }
    }

    private void refreshPreferences() {
        settings = new PcSettings(this);
        enablePref.setChecked(settings.isWrsEnabled());
        enablePref.setEnabled(LockOption.isLockOptionEnabled());
        levelPref.setValue(String.valueOf(settings.getWrsLevel()));
        levelPref.setSummary(levelPref.getEntry());
        approvedListPref.setSummary(getString(R.string.wtp_list_count, readUrls(0).size()));
        blockedListPref.setSummary(getString(R.string.wtp_list_count, readUrls(2).size()));
    }

    /** The addresses of one exception list, in stored order. */
    private List<String> readUrls(int listType) {
        List<String> urls = new ArrayList<String>();
        ExceptionList list = new ExceptionListFactory(listType, this).createExceptionList();
        Cursor cursor = list.queryAll();
        if (cursor != null) {
            int column = cursor.getColumnIndex("url");
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(column));
            }
            cursor.close();
        }
        list.closeDatabase();
        return urls;
    }

    private class ListClick implements Preference.OnPreferenceClickListener {
        private final int listType;
        private final int title;

        ListClick(int listType, int title) {
            this.listType = listType;
            this.title = title;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            List<String> urls = readUrls(listType);
            AlertDialog.Builder builder = new AlertDialog.Builder(WebThreatPolicyActivity.this)
                    .setTitle(title).setPositiveButton(R.string.ok, null);
            if (urls.isEmpty()) {
                builder.setMessage(R.string.wtp_list_empty);
            } else {
                builder.setItems(urls.toArray(new String[urls.size()]), null);
            }
            builder.show();
            return true;
        }
    }
}
