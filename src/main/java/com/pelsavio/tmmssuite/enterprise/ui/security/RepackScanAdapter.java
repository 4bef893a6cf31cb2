/*
 * Draws the repacked apps found by the last scan (MarsResultDataHelper.queryRepackedApps) for
 * RepackScanResultListActivity: icon, name and the original app each one was made from. Tapping a
 * row opens RepackAppDetailActivity with the original app's data.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.antimalware.ui.RepackEntity;
import com.pelsavio.tmmssuite.antimalware.ui.RepackEntity.RepackSourceType;
import com.pelsavio.tmmssuite.enterprise.R;

public class RepackScanAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private final Context context;

    public RepackScanAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.scan_result_item, parent, false);
        view.findViewById(R.id.deleteButton).setVisibility(View.GONE);
        return view;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String packageName = text(cursor, "pkg_name");
        final String appName = text(cursor, "app_name");
        final String filePath = text(cursor, "file_path");
        final String originalLabel = text(cursor, "ori_label");
        final String originalSha1 = text(cursor, "ori_sha1");
        final String originalUrl = text(cursor, "ori_url");
        final String originalWebsite = text(cursor, "ori_website");
        final String originalPkgName = text(cursor, "ori_pkg_name");
        // File type 1 is an installed app, any other a package file on the storage.
        final String type = (cursor.getInt(cursor.getColumnIndex("app_file_type")) == 1
                ? RepackSourceType.APP : RepackSourceType.PACKAGE).name();

        RepackEntity entity = RepackEntity.create(this.context, packageName, appName, filePath, type);
        ImageView icon = (ImageView) view.findViewById(R.id.appIcon);
        if (entity.icon != null) {
            icon.setImageDrawable(entity.icon);
        } else {
            icon.setImageResource(R.drawable.icon_sd_card);
        }
        ((TextView) view.findViewById(R.id.appTitle)).setText(entity.label != null ? entity.label : filePath);
        ((TextView) view.findViewById(R.id.subtitle)).setText(
                this.context.getString(R.string.repack_original_label) + " " + originalLabel);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RepackAppDetailActivity.class);
                intent.putExtra("KEY_PACKAGE_NAME", packageName);
                intent.putExtra("KEY_APP_NAME", appName);
                intent.putExtra("KEY_FILE_PATH", filePath);
                intent.putExtra("KEY_TYPE", type);
                intent.putExtra("KEY_ORIGINAL_APP_SHA1", originalSha1);
                intent.putExtra("KEY_ORIGINAL_APP_LABEL", originalLabel);
                intent.putExtra("KEY_ORIGINAL_APP_URL", originalUrl);
                intent.putExtra("KEY_ORIGINAL_APP_WEBSITE", originalWebsite);
                intent.putExtra("KEY_ORIGINAL_APP_PKGNAME", originalPkgName);
                // The adapter holds the application context, so the screen opens in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
