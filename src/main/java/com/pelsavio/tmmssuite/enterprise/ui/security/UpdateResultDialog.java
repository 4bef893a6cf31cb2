/*
 * Shows the result of a pattern update in a dialog, reading the result text from the "logresult"
 * intent extra. When that text equals the success string and the "auto_scan" preference is on
 * (default true), it may start a scan through ScanThread after clearing DetectedVirusDateHelper
 * records. The dialog fragment reads the same extra and "network status", asks the activity for a
 * support link and whether to hide it, and finishes the activity when detached. Pressing OK calls
 * relaunchIfBackground, which finishes and may reopen the app's launch activity.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.ikb.IKBConst;
import com.pelsavio.tmmssuite.setting.ScanSettings;

import java.util.List;

public class UpdateResultDialog extends SherlockFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String logResultStr = getIntent().getStringExtra("logresult");
        // Success is detected by exact comparison with the localized success string.
        boolean updateSuccess = logResultStr.compareTo(getText(R.string.update_success).toString())==0;
        if (updateSuccess){
        	SharedPreferences preference=getApplicationContext().getSharedPreferences("share_preference", Context.MODE_PRIVATE);
            boolean autoScan = preference.getBoolean("auto_scan", true);
            if (autoScan){
            	boolean scaning=true;
            	ScanThread thread = ScanThread.getInstance(getApplicationContext());
            	// scaning ends up true when there is no ScanThread instance or it is alive, so a
            	// scan starts only from an existing thread that is not running.
            	if (thread==null || thread.isAlive()){
            		scaning=true;
            	}else{
            		scaning=false;
            	}                	
                	
                if (!scaning){
                	DetectedVirusDateHelper.getInstance(getApplicationContext()).deleteAll();

                    ScanSettings scanSetting = new ScanSettings(getApplicationContext());
                    // The scan type is built from flags: 2, or 3 with cloud scan, then OR 4 when
                    // "sdcard_switch" (default true) is on; cloud scan with the switch on gives 3
                    // | 4 = 7.
                    int scanType = 2;
                    if (scanSetting.isCloudScan())
                        scanType = 3;

                    boolean exSD = preference.getBoolean("sdcard_switch", true);
                    if (exSD) {
                        scanType |= 4;
                    }
                    ScanThread.getInstance(getApplicationContext()).setScanType(scanType, 1);
                    
                    
                	thread.setScanType(scanType, 1);
                    thread.start();
                }
            }
        }

        // An exception while showing the fragment is only printed.
        try{
        	DialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.update);
            
            newFragment.show(getSupportFragmentManager(), "dialog");
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }

    /**
     * Finishes, then relaunches the app if this activity is the base of a recent task.
     */
    private void relaunchIfBackground() {
        Context context = this;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks through up to 20 recent tasks, including excluded ones, for one whose base intent
        // names this class; entries without a component end in the empty catch and are skipped.
        List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(20, ActivityManager.RECENT_WITH_EXCLUDED);
        boolean top = false;
        String className = this.getClass().getName();
        for (ActivityManager.RecentTaskInfo info : tasks) {
            try {
                String className1 = info.baseIntent.getComponent().getClassName();
                if (className.equals(className1)) {
                    top = true;
                    break;
                }
            } catch (Exception ex) {
            }
        }

        // The activity finishes before any launch, so it is never left under the relaunched app.
        finish();

        if (top) {
            final Intent mainIntent = getPackageManager().getLaunchIntentForPackage(
                    getPackageName());
            startActivity(mainIntent);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps known failure texts to a key and builds a link under "PatternUpdate"; the network-error
     * text gives key "PaU5", any other text an empty key, and null an empty link.
     */
    public String getIkbLink(String updateLog) {
        String link;

        if(updateLog == null) {
            link = "";
        } else {
            String key = "";
            if(updateLog.equals(getString(R.string.update_cancel))) {
                key = "PaU4";
            } else if(updateLog.equals(getString(R.string.update_network_error))) {
                key = "PaU5";
            } else if(updateLog.equals(getString(R.string.update_limited_storage))) {
                key = "PaU6";
            } else if(updateLog.equals(getString(R.string.update_failed))) {
                key = "PaU3";
            }

            link = IKBConst.buildIkbUrl(this, "PatternUpdate", key);
        }

        return link;
    }

    /**
     * Hides the link for null, success, no-need and cancel results, and for network error only
     * when networkStatus is false; failure, limited storage and any other text show it.
     */
    public boolean shouldHideSupportLink(String updateLog, boolean networkStatus) {
        if(updateLog == null) {
            return true;

        } else if(updateLog.equals(getString(R.string.update_success))) {
            return true;

        } else if(updateLog.equals(getString(R.string.update_no_need))) {
            return true;

        } else if (updateLog.equals(getString(R.string.update_cancel))) {
            return true;

        } else if (updateLog.equals(getString(R.string.update_network_error))) {
            if(!networkStatus) {
                return true;
            }
        }

        return false;
    }

    public static class MyAlertDialogFragment extends SherlockDialogFragment {

        /**
         * Stores the title resource id in the fragment arguments under "title".
         */
        public static MyAlertDialogFragment newInstance(int title) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override public void onDetach() {
            // Finishing the host whenever the fragment detaches means dismissing the dialog also
            // closes the activity.
            super.onDetach();
            getActivity().finish();
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.update_result_dialog, null);

            String updateLog = getActivity().getIntent().getStringExtra("logresult");
            // The extra key contains a space; when it is absent the default false hides the link
            // for a network error.
            boolean networkStatus = getActivity().getIntent().getBooleanExtra("network status", false);
            String link = ((UpdateResultDialog)getActivity()).getIkbLink(updateLog);
            boolean hideSupportLink = ((UpdateResultDialog)getActivity()).shouldHideSupportLink(updateLog, networkStatus);
            String linkTitle = getString(R.string.privacyscan_more_info);

            TextView supportLink = (TextView) view.findViewById(R.id.ikb_support_link);
            // The link goes into an HTML anchor, and LinkMovementMethod makes it clickable.
            supportLink.setText(Html.fromHtml("<a href='" + link + "'>" + linkTitle + "</a>"));
            supportLink.setVisibility(hideSupportLink ? View.GONE : View.VISIBLE);
            supportLink.setMovementMethod(LinkMovementMethod.getInstance());

            TextView tvResult = (TextView) view.findViewById(R.id.tv_update_result);
            tvResult.setText(updateLog);

            // The casts here require the host activity to be UpdateResultDialog.
            return new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(
                    R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((UpdateResultDialog)getActivity()).relaunchIfBackground();
                        }
                    }).create();
        }
    }
}
