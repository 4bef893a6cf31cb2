package com.pelsavio.tmmssuite.scanner.utils;

import android.content.Context;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.scan.UpdateResult2;

/** The update log text of each update result. */
public class ScanResultMessages {
    public static String getMessage(Context context, UpdateResult2 result) {
        int id;
        switch (result) {
            case SUCCESS:
                id = R.string.update_success;
                break;
            case NO_UPDATE_NEEDED:
                id = R.string.update_no_need;
                break;
            case CANCELED:
                id = R.string.update_cancel;
                break;
            case NETWORK_ERROR:
            case NETWORK_NOT_SUITABLE:
                id = R.string.update_network_error;
                break;
            case INSUFFICIENT_MEMORY:
                id = R.string.update_limited_storage;
                break;
            default:
                id = R.string.update_failed;
                break;
        }
        return context.getString(id);
    }
}
