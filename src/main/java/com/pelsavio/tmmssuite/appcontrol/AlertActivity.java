/*
 * Shows a blocking notice for the app named in the PACKAGE_NAME and APP_NAME extras and offers to
 * uninstall it. Each time the screen resumes, it checks the installed package list: if the app is
 * gone the screen closes, otherwise a dialog fragment is shown again. The dialog's remove button
 * calls the activity's uninstallPackage, which opens the system uninstall screen. When the
 * fragment detaches it finishes the activity, so dismissing the dialog also closes the screen.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.R;

import java.util.List;

public class AlertActivity extends SherlockFragmentActivity {
    private static final String LOG_TAG = "AlertActivity";

    private String packageName = null;
    private String appName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        readIntentExtras();
        // Both extras are required, since the dialog message and the installed-package check
        // depend on them.
        if (appName == null || packageName == null) {
            Log.w(LOG_TAG, "No application info, finish the alert page.");
            this.finish();
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        packageName = intent.getStringExtra("PACKAGE_NAME");
        appName = intent.getStringExtra("APP_NAME");
    }

    /**
     * Starts from true and clears the flag only when a non-system installed package has the target
     * name. A target that is a system app is therefore reported as uninstalled.
     */
    private boolean isPackageUninstalled() {
        boolean isDeletedFlg = true;
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // Skip system apps
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;

            String pkgName = packageInfo.packageName;
            Log.d(LOG_TAG, "packageName = " + pkgName + " NeedDelPackageName = " + packageName);
            if (pkgName.equals(packageName)) {
                isDeletedFlg = false;
            }
        }
        Log.d(LOG_TAG, "isDeletedFlg = " + isDeletedFlg);
        return isDeletedFlg;
    }

    private void uninstallPackage() {
        Uri uri = Uri.parse("package:" + packageName);
        Intent intentUninstall = new Intent(Intent.ACTION_DELETE, uri);
        startActivity(intentUninstall);
    }

    /**
     * Runs on first show and again after returning from the uninstall screen. A completed
     * uninstall closes this screen, and a cancelled one brings the dialog back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        if (isPackageUninstalled()) {
            // finish current activity if package is uninstalled.
            this.finish();
        } else {
            // application return
            if (getSupportFragmentManager().findFragmentByTag("dialog") == null)
                showBlockedDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
       // Above SDK 11 the super call is skipped, so no instance state, including fragment state,
       // is saved.
       if (Build.VERSION.SDK_INT <= 11)
            super.onSaveInstanceState(outState);
    }

    private void showBlockedDialog() {
        Bundle dialogArg = new Bundle();
        dialogArg.putString("title", getString(R.string.blocked_app_title));
        dialogArg.putString("message", getString(R.string.blocked_app_alert) + appName);
        // A failure to create or show the fragment is only printed, which leaves the screen open
        // with no dialog.
        try {
            AlertDialogFragment dialogFrag = AlertDialogFragment.newInstance(dialogArg);
            dialogFrag.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class AlertDialogFragment extends SherlockDialogFragment {
        public static AlertDialogFragment newInstance(Bundle extras) {
            AlertDialogFragment frag = new AlertDialogFragment();
            frag.setArguments(extras);
            return frag;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            getActivity().finish();
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            // Builds a dialog with one positive button that calls uninstallPackage on the host,
            // which must be an AlertActivity.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.app_remove,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((AlertActivity)getActivity()).uninstallPackage();
                        }
                    }
                    )
                    .create();
        }
    }
}
