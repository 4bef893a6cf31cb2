/*
 * Shows the result of a product update as a dialog over an otherwise empty activity. The
 * Update_Product_Result_Type intent extra picks the message. The message reaches the dialog
 * fragment through its arguments bundle, so it survives fragment recreation. When the fragment
 * detaches, it finishes the hosting activity.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.enterprise.R;

public class UpdateProductResult extends SherlockFragmentActivity {

    private static final String LOG_TAG = "tmmssuite.UpdateProductResult";
    private int resultType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The long cast selects the ActionBarSherlock overload; the call must come before any
        // content is added to the window.
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        showResultMessage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void showResultMessage() {
        // A missing extra gives 0, which falls to the default case.
        resultType = getIntent().getIntExtra("Update_Product_Result_Type", 0);

        // download_failed is the fallback, so an unknown code such as 0 shows it after logging an
        // error. Of the mapped codes, 300 gives download_failed, 100 gives network_problem and 200
        // gives limited_space.
        String resultMsgString = getString(R.string.download_failed);

        switch (resultType) {
            case 300:
                resultMsgString = getString(R.string.download_failed);
                break;
            case 100:
                resultMsgString = getString(R.string.network_problem);
                break;
            case 200:
                resultMsgString = getString(R.string.limited_space);
                break;
            default:
                Log.e(LOG_TAG, "Unknow result type!!!");
        }

        Bundle args = new Bundle();
        args.putString("message", resultMsgString);
        showResultDialog(args);
    }

    private void showResultDialog(Bundle args) {
        // Any exception from creating or showing the dialog is only printed, which leaves the
        // activity open with no dialog.
        try {
            SherlockDialogFragment df = MyAlertDialogFragment.newInstance(args);
            df.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static nested class with a default constructor, so the framework can recreate it;
     * newInstance supplies the message through the arguments.
     */
    public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance(Bundle args) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Finishing the host here means that dismissing the dialog also closes the activity.
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity()).setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        // OK has no action of its own: the dialog dismisses itself, and onDetach
                        // then finishes the activity.
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            // nothing todo
                        }
                    }).create();
        }
    }
}
