/*
 * A dialog for editing the proxy host, port, username and password. onCreateDialog inflates the
 * form, prefills it from stored ProxySettings values and builds Save and Cancel buttons. On Save,
 * the fields are read back, stored, applied, and then the engine is stopped and requested again
 * from MarsSdkEngineManager. Both helpers depend on dialogView, so they only work after
 * onCreateDialog has inflated it.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;

public class ProxySettingFragment extends DialogFragment {
    private static String LOG_TAG = LogTagUtil.getLogTag(ProxySettingFragment.class);
    /**
     * Set in onCreateDialog; populateFields and saveProxySettings both look up the form fields
     * through it.
     */
    private View dialogView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = inflater.inflate(R.layout.proxy_setting_dialog, null);

        // Runs after inflation and before the dialog is built, so the fields open showing the
        // saved values.
        populateFields();

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.proxy_setting_title)
            .setView(dialogView).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveProxySettings();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel closes the dialog without touching the stored proxy settings.
                    dialog.cancel();
                }
            }).create();

        return dialog;
    }

    private void populateFields() {
        String host = ProxySettings.getProxyHost(getActivity());
        String port = ProxySettings.getProxyPort(getActivity());
        String username = ProxySettings.getProxyUsername(getActivity());
        String password = ProxySettings.getProxyPassword(getActivity());
        EditText hostText = (EditText) dialogView.findViewById(R.id.proxy_host);
        EditText portText = (EditText) dialogView.findViewById(R.id.proxy_port);
        EditText usernameText = (EditText) dialogView.findViewById(R.id.proxy_username);
        EditText passwordText = (EditText) dialogView.findViewById(R.id.proxy_password);
        // Only non-empty stored values are written, so an unset port, for example, leaves the port
        // field as the layout defines it.
        if (!TextUtils2.isEmpty(host))
            hostText.setText(host);
        if (!TextUtils2.isEmpty(port))
            portText.setText(port);
        if (!TextUtils2.isEmpty(username))
            usernameText.setText(username);
        if (!TextUtils2.isEmpty(password))
            passwordText.setText(password);
    }

    private void saveProxySettings() {
        EditText hostText = (EditText) dialogView.findViewById(R.id.proxy_host);
        EditText portText = (EditText) dialogView.findViewById(R.id.proxy_port);
        EditText usernameText = (EditText) dialogView.findViewById(R.id.proxy_username);
        EditText passwordText = (EditText) dialogView.findViewById(R.id.proxy_password);
        // Values are taken exactly as typed, without trimming, so an empty field is saved as an
        // empty string.
        String host = hostText.getText().toString();
        String port = portText.getText().toString();
        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();
        // The password is left out of this log line; host, port and username are logged.
        Log.d(LOG_TAG, "UI save host=" + host + " port=" + port + " username=" + username);
        // The values are stored first and then applied, so the stored and applied values match.
        ProxySettings.saveProxySettings(getActivity(), host, port, username, password);

        ProxySettings.applyProxyInformation(host, port, username, password);

        // The engine is stopped and then requested again, so it is obtained only after the new
        // proxy values are stored and applied.
        MarsSdkEngineManager.stopEngine();
        MarsSdkEngineManager.getEngine();
    }


}
