/*
 * Lists URLs from two sources, WRS and PC, passed in the launching Intent together with parallel
 * lists of history IDs, and offers two bulk actions. Delete all removes each ID from the URI given
 * by TmmsSuiteService.getHistoryUri, and approve all adds every URL to the matching exception
 * list, after a password screen when any PC URL is present. Each action sends one code to the
 * service through MsgToService, and messageSent stops onStop from sending its own code afterwards.
 * onCreate wires the buttons and the lock receiver only when the extras pass validation.
 */
package com.pelsavio.tmmssuite.wtp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.password.ui.PasswordCheckActivity;
import com.pelsavio.tmmssuite.service.MsgToService;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.db.PcExceptionList;
import com.pelsavio.tmmssuite.wtp.db.WrsExceptionList;

import java.util.ArrayList;

public class BookmarkResultActivity extends Activity {
    private static final String LOG_TAG = LogTagUtil
            .getLogTag(BookmarkResultActivity.class);
    /**
     * URL lists and ID lists are parallel: onCreate requires equal sizes for each pair, and the
     * IDs are what deleteAllEntries removes.
     */
    private ArrayList<String> wrsUrls = null;
    private ArrayList<String> pcUrls = null;
    private ArrayList<Integer> wrsIds = null;
    private ArrayList<Integer> pcIds = null;
    MsgToService msgService = null;

    /**
     * This is set once code 5 or 6 has been sent, so onStop's fallback code 4 goes out only when
     * neither action was taken.
     */
    private boolean messageSent = false;

    private class DeleteAllListener implements Button.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // The service gets code 5 before the deletion runs, and the screen finishes whether or
            // not every row was removed.
            if (msgService != null) {
                msgService.sendMessage(5, 0, 0);
                messageSent = true;
            }
            if (deleteAllEntries()) {
                Toast.makeText(getApplicationContext(),
                        R.string.bookmark_delete_all_success,
                        Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    private class ApproveAllListener implements Button.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Only PC URLs need the password screen, whose answer comes back through
            // onActivityResult; with no PC URLs, the WRS URLs are approved at once.
            if (pcUrls.size() > 0) {
                Intent intent = new Intent(BookmarkResultActivity.this,
                        PasswordCheckActivity.class);
                startActivityForResult(intent, passwordRequestCode);
                startedForResult = true;
            } else {
                onApproveDone();
            }
        }
    }

    /**
     * Deletes every WRS and PC ID one at a time; a count other than 1 marks failure but the loops
     * carry on, so one missing row does not stop the rest. Empty lists give true, and a null
     * resolver gives false without deleting anything.
     */
    private boolean deleteAllEntries() {
        boolean result = true;
        boolean failed = false;
        ContentResolver resolver = this.getContentResolver();
        if (resolver == null) {
            Log.e(LOG_TAG, "getContentResolver return null");
            result = false;
        } else {
            for (Integer id : wrsIds) {
                int count = resolver.delete(
                        ContentUris.withAppendedId(
                                TmmsSuiteService
                                        .getHistoryUri(getApplicationContext()),
                                id), null, null);
                if (count != 1)
                    failed = true;
            }
            for (Integer id : pcIds) {
                int count = resolver.delete(
                        ContentUris.withAppendedId(
                                TmmsSuiteService
                                        .getHistoryUri(getApplicationContext()),
                                id), null, null);
                if (count != 1)
                    failed = true;
            }
            if (failed) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Adds every URL under one label string, continues past failed adds and closes each list's
     * database after its loop; the result is true only when every add succeeded.
     */
    private boolean addAllExceptions() {
        boolean result = true;
        boolean failed = false;
        String name = getResources().getString(
                R.string.bookmark_exception_name);

        WrsExceptionList wrsEx = new WrsExceptionList(this.getApplicationContext());
        for (String url : wrsUrls) {
            if (!wrsEx.addUrl(url, name)) {
                failed = true;
            }
        }
        wrsEx.closeDatabase();

        PcExceptionList pcEx = new PcExceptionList(getApplicationContext());
        for (String url : pcUrls) {
            if (!pcEx.addUrl(url, name)) {
                failed = true;
            }
        }
        pcEx.closeDatabase();

        if (failed)
            result = false;
        return result;
    }

    private void onApproveDone() {
        // The success toast shows only when every add succeeded.
        boolean added = addAllExceptions();
        if (msgService != null) {
            // Code 6 is sent even when some adds failed.
            msgService.sendMessage(6, 0, 0);
            messageSent = true;
        }
        if (added) {
            Toast.makeText(getApplicationContext(),
                    R.string.bookmark_add_exception_success,
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Hides a section whose list is empty and inflates one row per URL; calling it twice on the
     * same views would append duplicate rows, because addView appends.
     */
    private void showResults() {
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());

        if (wrsUrls.size() <= 0) {
            findViewById(R.id.bookmark_wrs).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bookmark_wrs).setVisibility(View.VISIBLE);
        }
        ViewGroup resultViewGroup = (ViewGroup) findViewById(R.id.bookmark_wrs_result_list);
        if (resultViewGroup != null) {
            for (String url : wrsUrls) {
                View itemLayout = factory.inflate(
                        R.layout.bookmark_result_item, null);
                ((TextView) itemLayout.findViewById(R.id.bookmark_item_url))
                        .setText(url);
                resultViewGroup.addView(itemLayout);
            }
        }

        if (pcUrls.size() <= 0) {
            findViewById(R.id.bookmark_pc).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bookmark_pc).setVisibility(View.VISIBLE);
        }
        resultViewGroup = (ViewGroup) findViewById(R.id.bookmark_pc_result_list);
        if (resultViewGroup != null) {
            for (String url : pcUrls) {
                View itemLayout = factory.inflate(
                        R.layout.bookmark_result_item, null);
                ((TextView) itemLayout.findViewById(R.id.bookmark_item_url))
                        .setText(url);
                resultViewGroup.addView(itemLayout);
            }
        }
    }

    /**
     * This is the request code for the password screen; onStop also uses it to close that screen.
     */
    private static int passwordRequestCode = 100;
    private boolean startedForResult = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        msgService = new MsgToService(getApplicationContext());
        msgService.bindService();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bookmark_result);

        // initSuccess requires that extras are present, that each URL list is the same size as its
        // ID list, and that there is at least one URL to show; on failure the screen stays up with
        // no button listeners and no receiver.
        boolean initSuccess = false;
        Bundle extraData = getIntent().getExtras();
        if (extraData == null) {
            Log.e(LOG_TAG, "get Bundle from intent fail");
        } else {
            wrsUrls = extraData.getStringArrayList("WRSURL");
            wrsIds = extraData.getIntegerArrayList("WRSID");
            if (wrsUrls.size() != wrsIds.size()) {
                Log.e(LOG_TAG, "WRS URL count and ID count dismatch");
            } else {
                pcUrls = extraData.getStringArrayList("PCURL");
                pcIds = extraData.getIntegerArrayList("PCID");
                if (pcUrls.size() != pcIds.size()) {
                    Log.e(LOG_TAG, "PC URL count and ID count dismatch");
                } else {
                    if ((wrsUrls.size() <= 0) && (pcUrls.size() <= 0)) {
                        Log.e(LOG_TAG, "no WRS or PC url to display");
                    } else {
                        showResults();
                        initSuccess = true;
                    }
                }
            }
        }

        if (initSuccess) {
            View btn = findViewById(R.id.btn_delete_all);
            btn.setOnClickListener(new DeleteAllListener());
            updateApproveButton();

            // The broadcast makes the screen recompute whether the approve button may show.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelsavio.tmmssuite.enterprise.UILock");
            registerReceiver(unlockReceiver, intentFilter);
        }
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateApproveButton();
            return;
        }
    };

    /**
     * Shows the approve button only when LockOption.isLockOptionEnabled returns true after
     * initialize; this runs at start-up and on each UILock broadcast.
     */
    private void updateApproveButton() {
        Button btn = (Button) findViewById(R.id.btn_add_all_to_approved_list);
        btn.setOnClickListener(new ApproveAllListener());
        LockOption.initialize(getApplicationContext());
        Log.d(LOG_TAG,
                "isOptionUIUnlocked: " + LockOption.isLockOptionEnabled());
        if (LockOption.isLockOptionEnabled()) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        msgService.unbindService();
        // The receiver is registered only after a successful onCreate, so a screen whose
        // initialization failed reaches unregister without ever having registered.
        try {
            unregisterReceiver(unlockReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore "Receiver not registered" exception
            if (e.getMessage().contains("Receiver not registered") == false) {
                throw e;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On stop, code 4 is reported when no action was taken, a password screen this activity
        // started is closed, and the activity ends.
        if (msgService != null && !messageSent) {
            msgService.sendMessage(4, 0, 0);
            messageSent = true;
        }
        
        if(startedForResult) {
        	finishActivity(passwordRequestCode);
        	startedForResult = false;
        }
        
        finish();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		 // setContentView replaces the old views, so the rows and both click listeners are rebuilt
		 // on the new ones; if initialization failed early, the lists may be null and nothing is
		 // rebuilt.
		 setContentView(R.layout.bookmark_result);
	        if (wrsUrls == null || pcUrls == null) {
	            return;
	        }
	        showResults();
	        View btn = findViewById(R.id.btn_delete_all);
	        btn.setOnClickListener(new DeleteAllListener());
	        btn = findViewById(R.id.btn_add_all_to_approved_list);
	        btn.setOnClickListener(new ApproveAllListener());
	}

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("onActivityResult", "check resultCode:" + resultCode);
        // The switch is on the result code, not the request code: only a result code of 100
        // approves, and any other result leaves the lists untouched.
        switch (resultCode) {
        case 100:
            onApproveDone();
            break;
        default:
            break;
        }

    }
}
