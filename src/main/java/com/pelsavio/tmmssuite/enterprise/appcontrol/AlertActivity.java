/*
 * Shows a blocking alert for the app named in the launch intent and offers to uninstall it.
 * onCreate reads PACKAGE_NAME and APP_NAME and closes the page if either is missing. Each onResume
 * checks whether the package is still installed as a non-system app: if it is gone the page
 * finishes, and otherwise the dialog fragment is shown unless one tagged "dialog" already exists.
 * The fragment's remove button calls back into the activity to open the system uninstaller.
 * Detaching the fragment finishes the activity, so dismissing the dialog also closes the page.
 */
package com.pelsavio.tmmssuite.enterprise.appcontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pelsavio.tmmssuite.enterprise.R;

import java.util.List;

public class AlertActivity extends AppCompatActivity {
    private static final String LOG_TAG = "AlertActivity";

    private String packageName = null;
    private String appName = null;

    private void readExtras() {
        Intent intent = getIntent();
        packageName = intent.getStringExtra("PACKAGE_NAME");
        appName = intent.getStringExtra("APP_NAME");
    }

    private void uninstallApp() {
        // A package: URI with ACTION_DELETE opens the system uninstall prompt for that package.
        Uri pkg = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, pkg);
        startActivity(intent);
    }

    private void showBlockedDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.blocked_app_title));
        // The app name is appended directly after the alert text, with no separator added.
        bundle.putString("message", getString(R.string.blocked_app_alert) + appName);

        // Exceptions from show(), such as showing after state was saved, are printed and no dialog
        // appears.
        try {
            AlertDialogFragment
                    .newInstance(bundle).show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        readExtras();

        // Both extras are needed, one for the message and one for the install check and the
        // uninstall.
        if ((appName == null) || (packageName == null)) {
            Log.w(LOG_TAG, "No application info, finish the alert page.");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        if(isAppRemoved()) {
            finish();
        } else if (getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            showBlockedDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is only saved up to Honeycomb
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

        } else {
            super.onSaveInstanceState(outState);
        }

    }

    /**
     * Starts as deleted and turns false only if a non-system installed package has the same name;
     * a package flagged FLAG_SYSTEM therefore always counts as removed.
     */
    private boolean isAppRemoved() {
        boolean isDeletedFlg = true;
        PackageManager pManager = getPackageManager();
        List<PackageInfo> packages =  pManager.getInstalledPackages(0);

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // A zero FLAG_SYSTEM bit means the package is not part of the system image.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String packageName = packageInfo.packageName;
                Log.d(LOG_TAG, "packageName = " + packageName + " NeedDelPackageName = " + this.packageName);
                if (packageName.equals(this.packageName)) {
                    isDeletedFlg = false;
                }
            }
        }
        Log.d(LOG_TAG, "isDeletedFlg = " + isDeletedFlg);
        return isDeletedFlg;
    }

    /**
     * Receives its title and message through the arguments bundle, so a recreated fragment shows
     * the same text.
     */
    public static class AlertDialogFragment extends AppCompatDialogFragment {

        public static AlertDialogFragment newInstance(Bundle bundle) {
            AlertDialogFragment frag = new AlertDialogFragment();
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            // The only button is the positive one, and it casts the host to AlertActivity, so this
            // fragment works only inside that activity.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.app_remove,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    ((AlertActivity) getActivity())
                                            .uninstallApp();
                                }
                            })
                    .create();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Whenever the dialog detaches, whether through dismissal, back or teardown, the host
            // activity is finished with it.
            getActivity().finish();
        }

    }

}
