package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * Tells the user that an outgoing call was ended because the server's call filtering policy does
 * not allow the number; the call is already blocked and recorded when this opens. OK closes it.
 */
public class ServerCallFilteringAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_notification_warning)
                .setTitle(R.string.call_filter)
                .setMessage(R.string.server_call_blocked_message)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
