/*
 * Shows two entries, one opening RequiredAppsActivity and one opening AppStoreWebView, plus a
 * summary of how many pushed apps are still waiting to be installed. The count is recomputed in
 * onResume from AppPushDatabase. It therefore reflects installs made in the opened screens once
 * the user returns.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.AppUtils;

import java.io.File;
import java.util.List;

public class EnterpriseAppFragment extends SherlockFragment {

    private RelativeLayout downloadedAppsLayout;
    private RelativeLayout appStoreLayout;
    private TextView downloadedAppsSummary;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.fragment_appstore, container, false);
        bindViews(view);
        
        Utils.fixTileMode(view.findViewById(R.id.rootLayout));
        
        return view;
    }
    
    @Override
    public void onResume() {
        // The views are already bound, because onCreateView runs before onResume.
        updateDownloadedSummary();
        super.onResume();
    }
    
    private void bindViews(View view) {
        downloadedAppsLayout = (RelativeLayout) view.findViewById(R.id.downloadedAppsLayout);
        appStoreLayout = (RelativeLayout) view.findViewById(R.id.appStoreLayout);
        downloadedAppsSummary = (TextView) view.findViewById(R.id.downloadedAppsSummary);
        
        downloadedAppsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), RequiredAppsActivity.class);
                EnterpriseAppFragment.this.startActivity(intent);
            }
        });
        
        appStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AppStoreWebView.class);
                EnterpriseAppFragment.this.startActivity(intent);
            }
        });
    }
    
    /**
     * Native pushed apps count only when they are not installed at the recorded version and their
     * downloaded file at locate exists. External apps count whenever they are not installed at
     * that version. For example, two uninstalled native entries, only one with its file present,
     * plus one uninstalled external entry, give a count of 2.
     */
    private void updateDownloadedSummary() {
        AppPushDatabase database = AppPushDatabase.getInstance(getActivity());
        List<AppPushDatabase.PushEntry> native_list = database.getNativeApps();
        List<AppPushDatabase.PushEntry> external_list = database.getExternalApps();
        int count = 0;
        for (AppPushDatabase.PushEntry entry : native_list) {
            if (AppUtils.isAppInstalledWithVersion(
                    getActivity().getPackageManager(), entry.packageName, entry.version)) {
                // installed app, don't need count it
                continue;
            }
            // A null locate counts the same as a missing file, so native entries without a
            // download path are never counted.
            if (entry.locate != null && new File(entry.locate).exists()) {
                count++;
            }
        }
        for (AppPushDatabase.PushEntry entry : external_list) {
            if (AppUtils.isAppInstalledWithVersion(
                    getActivity().getPackageManager(), entry.packageName, entry.version)) {
                // installed app, don't need count it
                continue;
            }
            count++;
        }
        
        // A count of zero shows the none string; otherwise the count is formatted into
        // downloaded_app_summary.
        downloadedAppsSummary.setText(count < 1? getString(R.string.none) :
            String.format(getActivity().getString(R.string.downloaded_app_summary), count));
    }
}
