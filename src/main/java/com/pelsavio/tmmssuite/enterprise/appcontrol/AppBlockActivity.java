/*
 * Lists the apps recorded as blocked in the app control database, with a button that closes the
 * list. The adapter is created once in initViews over a cursor of blocked apps. Each onResume
 * registers the activity with the database, swaps in a fresh cursor and finishes the page when the
 * list is empty. onDestroy swaps the cursor to null.
 */
package com.pelsavio.tmmssuite.enterprise.appcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.pelsavio.android.base.util.ActivityInitHelper;
import com.pelsavio.tmmssuite.appcontrol.BlockResultAdapter;
import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.enterprise.R;

public class AppBlockActivity extends Activity {

    private static final String LOG_TAG = "AppBlockActivity";

    private BlockResultAdapter blockAdapter = null;
    private ListView appsList = null;
    private Button doneButton = null;

    private void initViews() {
        appsList = (ListView)findViewById(R.id.apps_blocked_list);
        doneButton = (Button)findViewById(R.id.confirmButton);

        // The adapter is created only on the first call, so later calls reuse it and its cursor.
        if (blockAdapter == null) {
            blockAdapter = new BlockResultAdapter(this,
                    AppControlDatabase.getInstance(getApplicationContext()).getBlockedAppsCursor(),
                    R.layout.app_block_list_item);
        }

        appsList.setAdapter(blockAdapter);
        appsList.setItemsCanFocus(false);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInitHelper.init(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_block_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppControlDatabase.getInstance(getApplicationContext()).registerListener(this);
        // Re-queried on every resume, so the list reflects the database at that moment rather than
        // at creation.
        blockAdapter.changeCursor(AppControlDatabase.getInstance(getApplicationContext())
                .getBlockedAppsCursor());
        blockAdapter.notifyDataSetChanged();

        // With zero rows there is nothing to show, so the page closes itself.
        if (blockAdapter.getCount() <= 0) {
            Log.d(LOG_TAG, "There are no blocked apps. finish the activity");
            finish();
        }
        
    }

    @Override
    protected void onDestroy() {
        // Detaches the cursor from the adapter before the activity is destroyed.
        blockAdapter.changeCursor(null);
        super.onDestroy();
    }
}
