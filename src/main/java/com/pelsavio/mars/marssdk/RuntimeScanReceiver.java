/*
 * Appends one line to a status file at the root of external storage for each package install,
 * removal or replacement broadcast, tagged with the event kind and the intent's data string.
 * onReceive picks the tag from the action, and SaveStatus opens the file in append mode for each
 * event, so lines accumulate across broadcasts and app runs.
 */
package com.pelsavio.mars.marssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RuntimeScanReceiver extends BroadcastReceiver {
    private static final String TAG        = "RuntimeScanReceiver";
    /**
     * Resolved once when the class loads, so the path is fixed for the life of the process.
     */
    private static final File statusFile = new File(Environment.getExternalStorageDirectory(),
            "marssdk_status");
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // An action matches at most one of the three checks, so each broadcast writes at most one
        // line, and any other action writes nothing.
        if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_INSTALL)) {
            SaveStatus("Install", intent.getDataString());
        }
        
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            SaveStatus("Uninstall", intent.getDataString());
        }
        
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            SaveStatus("Replace", intent.getDataString());
        }
    }
    
    public void SaveStatus(String mod, String path) {
        try (FileWriter fw = new FileWriter(statusFile, true)) {
            // For a removal whose data string is package:com.x.y, the line is
            // [Uninstall]:package:com.x.y.
            String status = "[" + mod + "]:" + path;
            fw.write(status + "\n");
            fw.flush();
            Log.d(TAG, status);
        } catch (IOException e) {
            Log.e(TAG, "Write marssdk_status file error, " + e.getMessage());
        }
    }
}
