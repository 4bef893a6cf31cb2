/*
 * Draws the rows of the trusted-app list (PrivacyApprovedDb.getApprovedList): icon, name and
 * version of each approved app or package file. In selection mode every row shows a check icon,
 * ticked when its list position is in the checked positions that TrustedAppListActivity keeps.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity.PrivacySourceType;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;

import java.util.HashSet;
import java.util.Set;

public class TrustedAppAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final Set<Integer> checkedPositions = new HashSet<Integer>();
    private boolean checkable;

    public TrustedAppAdapter(Context context, Cursor c, int flags, boolean checkable) {
        super(context, c, flags);
        this.context = context;
        this.checkable = checkable;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** The list positions of the ticked rows; the activity adds and removes them. */
    public Set<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.trusted_app_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView icon = (ImageView) view.findViewById(R.id.appIcon);
        TextView name = (TextView) view.findViewById(R.id.appName);
        TextView version = (TextView) view.findViewById(R.id.appVersion);
        ImageView check = (ImageView) view.findViewById(R.id.appCheck);

        String type = cursor.getString(cursor.getColumnIndex("Type"));
        String packageName = cursor.getString(cursor.getColumnIndex("PackageName"));
        String fileLocate = cursor.getString(cursor.getColumnIndex("FileLocate"));
        // Apps are named by their label, package files by their path.
        String appName = PrivacySourceType.APP.name().equals(type)
                ? cursor.getString(cursor.getColumnIndex("AppName")) : fileLocate;
        PrivacyEntity entity = PrivacyEntity.create(this.context, packageName, appName, fileLocate,
                cursor.getString(cursor.getColumnIndex("MarsLeak")), type);

        name.setText(appName);
        if (entity.icon != null) {
            icon.setImageDrawable(entity.icon);
        } else {
            icon.setImageResource(R.drawable.icon_sd_card);
        }
        String versionName = cursor.getString(cursor.getColumnIndex("VersionName"));
        if (TextUtils2.isEmpty(versionName)) {
            versionName = entity.version;
        }
        if (!TextUtils2.isEmpty(versionName)) {
            version.setVisibility(View.VISIBLE);
            version.setText(this.context.getString(R.string.scansversion) + versionName);
        } else {
            version.setVisibility(View.GONE);
        }

        check.setVisibility(checkable ? View.VISIBLE : View.GONE);
        check.setImageResource(checkedPositions.contains(cursor.getPosition())
                ? R.drawable.check_n : R.drawable.uncheck_n);
    }
}
