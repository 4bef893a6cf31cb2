/*
 * Builds a list of apps the device is expected to install, from two database queries: native
 * entries become file items and external entries become database items. Tapping an item opens the
 * package installer for a local APK, or else opens a market URI. Rows whose extra field is set
 * start an asynchronous icon load. The icon callback reads its tag back as an index into the
 * shared items list, stores the drawable and refreshes the adapter.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelsavio.tmmssuite.appcontrol.AppInstaller;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.AppUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;
import java.util.List;

public final class RequiredAppsActivity extends BaseAppsListActivity {
    public RequiredAppsActivity() {
        layoutResId = R.layout.download_req_app_list;
        TAG = LogTagUtil.getLogTag(RequiredAppsActivity.class);
        // A local file path takes precedence over a market URI. An item with neither does nothing
        // when tapped.
        itemActionListener = new ItemActionListener() {
            @Override
            public void onAction(Context ctx, AppItem i) {
                if (i.filePath != null) {
                    File f = new File(i.filePath);
                    AppUtils.openApkInstaller(ctx, f);
                } else if (i.url != null && i.url.startsWith("market://")) {
                    // If no installed activity can handle the view intent, startActivity throws;
                    // the catch logs it and shows a toast instead of crashing the screen.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(i.url)));
                    } catch (Exception e) {
                        Log.e(TAG, "no activity for viewing market intent");
                        Toast.makeText(getApplicationContext(), getString(R.string.app_store_external_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new adapter is made on every start over the same items list; the icon callback
        // notifies whichever adapter is current.
        adapter = new RequiredAppsAdapter(this, items);
        getListView().setAdapter(adapter);
    }

    @Override
    public void reloadItems() {
        super.reloadItems();
        AppPushDatabase msnd = AppPushDatabase.getInstance(this);
        List<AppPushDatabase.PushEntry> entries = msnd.getNativeApps();
        AppItem item;
        // Native entries are added before external ones, so they come first in the list. A null
        // result from either factory method means that entry is skipped.
        for (AppPushDatabase.PushEntry entry : entries) {
            item = createFileItem(entry);
            if (item != null)
                items.add(item);
        }

        entries = msnd.getExternalApps();
        for (AppPushDatabase.PushEntry entry : entries) {
            item = createDatabaseItem(entry);
            if (item != null)
                items.add(item);
        }
        // The database is closed only after both queries have been read.
        msnd.close();
    }

    private class RequiredAppsAdapter extends AppListAdapter {
        public RequiredAppsAdapter(Context context, List<AppItem> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);

            AppItem item = items.get(position);
            // A non-null extra marks an icon that has not loaded yet.
            if (item.iconUrl != null) {
                AppInstaller.ImageInstaller installer = new AppInstaller.ImageInstaller(context, position, item.iconUrl, installCallback);
                installer.start();
            }

            return row;
        }
    }

    private final AppInstaller.ImageInstaller.ImageCallback installCallback = new AppInstaller.ImageInstaller.ImageCallback() {
        @Override
        public synchronized boolean onImageLoaded(Drawable drawable, String tag) {
            // The tag must be a decimal index that is still valid in items; a non-numeric tag
            // makes parseInt throw.
            int pos = Integer.parseInt(tag);
            AppItem item = items.get(pos);
            item.icon = drawable;
            // Clearing extra stops later getView calls for this row from starting another loader.
            item.iconUrl = null;
            adapter.notifyDataSetChanged();
            return true;
        }
    };
}
