package com.pelsavio.tmmssuite.enterprise.ui.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyAppDetailActivity;
import com.pelsavio.tmmssuite.scan.database.scandb.history.ScanHistoryEntity;
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories;

/**
 * Alert shown when the real-time scan finds an app that may leak private data. The scan history
 * line named by the "history_id" extra is read off the main thread; Details opens that app's
 * privacy details, and either button closes the alert. Without such a line the alert just closes.
 */
public class RealTimeAlert4Privacy extends Activity {
    /** ScanHistoryEntity.appType of a package file; 1 is an installed app. */
    private static final int APP_TYPE_PACKAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String historyId = getIntent().getStringExtra("history_id");
        if (historyId == null) {
            finish();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ScanHistoryEntity entry = TrustRepositories.historyRepository().getLogById(historyId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (entry == null || isFinishing()) {
                            finish();
                        } else {
                            showAlert(entry);
                        }
                    }
                });
            }
        }).start();
    }

    private void showAlert(final ScanHistoryEntity entry) {
        String name = entry.getAppName() != null ? entry.getAppName() : entry.getPackageName();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_notification_warning)
                .setTitle(R.string.realtime_alert_privacy_title)
                .setMessage(getString(R.string.realtime_alert_privacy_message, name))
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.details, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RealTimeAlert4Privacy.this, PrivacyAppDetailActivity.class);
                        intent.putExtra("KEY_PACKAGE_NAME", entry.getPackageName());
                        intent.putExtra("KEY_APP_NAME", entry.getAppName());
                        intent.putExtra("KEY_LEAK_BITS", entry.getMarsLeak());
                        intent.putExtra("KEY_FILE_PATH", entry.getFileLocate());
                        intent.putExtra("KEY_TYPE", entry.getAppType() == APP_TYPE_PACKAGE
                                ? PrivacyEntity.PrivacySourceType.PACKAGE.name()
                                : PrivacyEntity.PrivacySourceType.APP.name());
                        intent.putExtra("KEY_RATING", entry.getPrivacyLevel());
                        startActivity(intent);
                    }
                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
