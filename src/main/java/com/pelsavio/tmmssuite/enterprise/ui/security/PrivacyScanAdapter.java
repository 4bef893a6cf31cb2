/*
 * Draws the privacy risks found by the last scan (MarsResultDataHelper.queryPrivacyRisks) for
 * ScanResultActivity: icon, name and risk rating of each app or package file. Tapping a row opens
 * PrivacyAppDetailActivity for that finding, where it can be trusted or uninstalled.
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

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.enterprise.R;

public class PrivacyScanAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private final Context context;

    public PrivacyScanAdapter(Context context, Cursor c, int flags) {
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

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String packageName = cursor.getString(cursor.getColumnIndex("PackageName"));
        final String appName = cursor.getString(cursor.getColumnIndex("AppName"));
        final String filePath = cursor.getString(cursor.getColumnIndex("fileLocate"));
        final String leakBits = cursor.getString(cursor.getColumnIndex("MarsLeak"));
        final String type = cursor.getString(cursor.getColumnIndex("Type"));
        final int rating = cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel"));

        PrivacyEntity entity = PrivacyEntity.create(this.context, packageName, appName, filePath, leakBits, type);
        ImageView icon = (ImageView) view.findViewById(R.id.appIcon);
        if (entity.icon != null) {
            icon.setImageDrawable(entity.icon);
        } else {
            icon.setImageResource(R.drawable.icon_sd_card);
        }
        ((TextView) view.findViewById(R.id.appTitle)).setText(entity.label != null ? entity.label : packageName);
        // The ratings 200, 250 and 300 are the low, medium and high levels of the detail screen.
        int ratingText = rating >= 300 ? R.string.privacy_rating_high
                : rating >= 250 ? R.string.privacy_rating_medium : R.string.privacy_rating_low;
        ((TextView) view.findViewById(R.id.subtitle)).setText(ratingText);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PrivacyAppDetailActivity.class);
                intent.putExtra("KEY_PACKAGE_NAME", packageName);
                intent.putExtra("KEY_APP_NAME", appName);
                intent.putExtra("KEY_FILE_PATH", filePath);
                intent.putExtra("KEY_LEAK_BITS", leakBits);
                intent.putExtra("KEY_TYPE", type);
                intent.putExtra("KEY_RATING", rating);
                // The adapter holds the application context, so the screen opens in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
