/*
 * Lists the apps recorded as blocked in the app control database and closes once that list is
 * empty or the user confirms. The adapter is built once in bindViews. Each resume purges records
 * of apps no longer installed, gives the adapter a fresh query cursor, and finishes if no rows
 * remain.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;

public class AppBlockActivity extends Activity {
    private final static String LOG_TAG = "AppBlockActivity";
    private BlockResultAdapter adapter = null;
    private ListView listView = null;
    private Button confirmButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_block_list);

        bindViews();
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.apps_blocked_list);
        confirmButton = (Button) findViewById(R.id.confirmButton);

        // just create the object once.
        if (adapter == null) {
            adapter = new BlockResultAdapter(this, 
                    AppControlDatabase.getInstance(getApplicationContext()).queryBlockedApps(),
                     R.layout.app_block_list_item);
        } 

        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppBlockActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //purge the uninstalled records.
        AppControlDatabase.getInstance(getApplicationContext()).purgeUninstalledBlockedApps(this);  
        adapter.changeCursor(AppControlDatabase.getInstance(getApplicationContext()).queryBlockedApps());  
        adapter.notifyDataSetChanged(); //refresh list ui

        // Also covers the first resume, so an empty list is closed rather than shown.
        if (adapter.getCount() <= 0) {
            Log.d(LOG_TAG, "There are no blocked apps. finish the activity");
            finish(); // all apps are uninstalled, so no need to show the block list.
        }
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null); // closes the last query cursor
        super.onDestroy();
    }
}
