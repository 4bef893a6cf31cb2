package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * The message dialog the screens share. Its arguments hold the string resource ids "title" and
 * "message"; a "dialogType" of 1 marks an error after which the screen cannot go on, so OK then
 * also finishes the activity that shows the dialog. Any other type only closes the dialog.
 */
public class TmmsDialogFragment extends DialogFragment {

    public static TmmsDialogFragment newInstance(Bundle args) {
        TmmsDialogFragment fragment = new TmmsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int dialogType = args.getInt("dialogType", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int title = args.getInt("title", 0);
        if (title != 0) {
            builder.setTitle(title);
        }
        int message = args.getInt("message", 0);
        if (message != 0) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (dialogType == 1 && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        setCancelable(dialogType != 1);
        return builder.create();
    }
}
