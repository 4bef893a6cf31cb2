package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyHistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.RepackHistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.UpdateLog;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WtpBlockHistoryActivity;

/**
 * The logs of the security features, one row each: scan history, repackaged apps, blocked web
 * threats and pattern updates. A row opens that log.
 */
public class HistoryActivity extends SherlockListActivity {
    private static final int[] TITLES = { R.string.history_scan, R.string.history_repack,
            R.string.wtp_log, R.string.history_update };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.history);

        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        switch (position) {
        case 0:
            intent.setClass(this, PrivacyHistoryActivity.class);
            break;
        case 1:
            intent.setClass(this, RepackHistoryActivity.class);
            break;
        case 2:
            intent.setClass(this, WtpBlockHistoryActivity.class);
            intent.putExtra("LogType", "WTPLOG");
            break;
        default:
            intent.setClass(this, UpdateLog.class);
            break;
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
