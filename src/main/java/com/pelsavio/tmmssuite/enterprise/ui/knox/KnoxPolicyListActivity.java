package com.pelsavio.tmmssuite.enterprise.ui.knox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;

/**
 * The Knox workspace policies by category; a row opens KnoxPolicyDetailsActivity with its
 * "knoxPolicyType": 1 password, 2 restrictions, 3 browser, 4 accounts, 5 applications.
 */
public class KnoxPolicyListActivity extends SherlockListActivity {
    private static final int[] CATEGORIES = { R.string.knox_password_policy,
            R.string.knox_restriction_policy, R.string.knox_browser_policy,
            R.string.knox_account_policy, R.string.knox_app_policy };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.knox_samsung_knox);

        String[] titles = new String[CATEGORIES.length];
        for (int i = 0; i < CATEGORIES.length; i++) {
            titles[i] = getString(CATEGORIES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, KnoxPolicyDetailsActivity.class);
        intent.putExtra("knoxPolicyType", position + 1);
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
