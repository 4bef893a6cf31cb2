/*
 * Decides whether the device is rooted by looking for an su binary whose listing shows the setuid
 * bit and root as both owner and group. detectRootStatus wraps hasSuBinary and maps its result or
 * failure to a RootStatus. hasSuBinary runs "ls -l" on su in each PATH folder through the shared
 * ShellExecutor and tests the output with a regular expression.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.util.Log;

import java.io.IOException;
import java.util.regex.Pattern;

public class RootDetector {
    public static enum RootStatus {
        rooted,
        unrooted,
        undetermined
    }

    private static final String TAG = "RootDetector";

    private static ShellExecutor commandRunner = new ShellExecutor();

    public static RootStatus detectRootStatus() {
        // The status stays undetermined only when hasSuBinary throws; otherwise it becomes rooted
        // or unrooted.
        RootStatus status = RootStatus.undetermined;
        try {
            if (hasSuBinary()) {
                status = RootStatus.rooted;
            } else {
                status = RootStatus.unrooted;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Root Status is : " + status.name());
        return status;
    }

    public static boolean hasSuBinary() throws InterruptedException, IOException {
        String path = System.getenv("PATH");
        if (path == null) {
            // use the default Android binary folders when PATH is not set
            path = "/sbin:/system/sbin:/system/bin:/system/xbin";
        }
        Log.d(TAG, "PATH is : " + path);

        String suPath = "";
        // search in all PATH folders
        String[] paths = path.split(":");
        for (String dir : paths) {
            // Folders are tried in PATH order, and the search stops at the first match.
            suPath = "ls -l " + dir + "/su";
            ShellExecutor.CommandResult output = commandRunner.execute("sh", suPath);
            Log.d(TAG, "exec command[" + suPath + "] : " + output.toString());
            if (!output.isSuNotFound() && output.stdout != null) {
                // The pattern must match the whole output. For "-rwsr-xr-x root root 104 ... su",
                // the type is "-", the owner bits are "rws", six more permission characters
                // follow, then an optional link count and root twice.
                if (Pattern.matches(
                        // setuid bit set, owner and group are root
                        "^[-lps][-r][-w]s[-rwxs]{6}\\s+(\\d+\\s+){0,1}root\\s+root.+$",
                        output.stdout)) {
                    Log.d(TAG, "find available su in : " + dir);
                    return true;
                }
            }
        }
        
        return false;
    }
}
