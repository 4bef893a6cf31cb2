package com.pelsavio.tmmssuite.enterprise.ui.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * Alert shown when the real-time scan finds a threat in an installed app. The launching intent
 * carries the display text ("MalwarePackageInfo"), the package ("MalwarePackageName") and
 * "MalwarePackageIsPua" (0 malware, 1 potentially unwanted app). Uninstall hands the package to
 * the system uninstaller; either button closes the alert.
 */
public class RealtimeAlert extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String info = intent.getStringExtra("MalwarePackageInfo");
        final String packageName = intent.getStringExtra("MalwarePackageName");
        boolean isPua = intent.getIntExtra("MalwarePackageIsPua", 0) == 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_notification_warning)
                .setTitle(isPua ? R.string.realtime_alert_pua_title : R.string.realtime_alert_malware_title)
                .setMessage(getString(R.string.realtime_alert_message, info == null ? "" : info.trim()))
                .setNegativeButton(R.string.ignore, null);
        if (packageName != null && packageName.length() > 0) {
            builder.setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
                    uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(uninstall);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
