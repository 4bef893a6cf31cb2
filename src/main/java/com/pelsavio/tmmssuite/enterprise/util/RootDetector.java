/*
 * Judges whether the device appears rooted by running shell commands through one ShellExecutor
 * shared by all methods. getStatus wraps foundSU, which lists su in each PATH directory and checks
 * its permissions and owner, and it maps any exception to undetermined. rooted and canSU instead
 * run id under su; they differ only in whether a refused request counts.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import java.io.IOException;
import java.util.regex.Pattern;

public class RootDetector {
    private static final String NORMAL_ENVIRONMENT_PATH = "/sbin:/system/sbin:/system/bin:/system/xbin";
    private static final String TAG = "RootDetector";
    private static ShellExecutor commandExecutor = new ShellExecutor();

    public enum RootStatus {
        rooted, unrooted, undetermined
    };

    public static RootStatus getStatus() {
        RootStatus result = RootStatus.undetermined;
        try {
            if (foundSU()) {
                result = RootStatus.rooted;
            } else {
                result = RootStatus.unrooted;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = RootStatus.undetermined;
        }
        android.util.Log.d(TAG, "Root Status is : " + result.name());
        return result;
    }

    public static boolean foundSU() throws InterruptedException, IOException {
        boolean result = false;
        // search the paths in System.getenv("PATH").split(":") and find the available "su" in them.
        String PATH = System.getenv("PATH");
        if (PATH == null) {
            // Without a PATH variable, the four standard system binary directories are searched
            // instead.
            PATH = NORMAL_ENVIRONMENT_PATH;
        }
        android.util.Log.d(TAG, "PATH is : " + PATH);
        for (String p : PATH.split(":")) {
            // Directories are probed in PATH order, and the loop stops at the first su whose
            // listing matches.
            String command = "ls -l " + p + "/su";
            ShellExecutor.ExecResult execResult = commandExecutor.exec2("sh", command);
            android.util.Log.d(TAG, "exec command[" + command + "] : " + execResult.toString());
            if (!execResult.isNotFound() && execResult.output != null) {
                // The first pattern accepts a set-user-ID file owned by root:root, such as
                // "-rwsr-xr-x root root 91980 ... su", with an optional link-count column. The
                // second accepts an owner-executable root:root file.
                if (Pattern.matches("^[-lps][-r][-w]s[-rwxs]{6}\\s+(\\d+\\s+){0,1}root\\s+root.+$", execResult.output)
                        || Pattern.matches("^[-lps][-r][-w][y]{0,1}x[-rwxs]{6}\\s+(\\d+\\s+){0,1}root\\s+root.+$",
                                execResult.output)) {
                    android.util.Log.d(TAG, "find available su in : " + p);
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean rooted() throws InterruptedException, IOException {
        ShellExecutor.ExecResult execResult = commandExecutor.exec2("su", "id");
        android.util.Log.d(TAG, "exec command[su id] : " + execResult.toString());
        // A permission-denied result also counts as rooted, since su was found and ran far enough
        // to refuse.
        return execResult.isSuccess() || execResult.isPermissionDenied() ? true : false;
    }

    // can't give the super user's permission, return false.
    public static boolean canSU() throws InterruptedException, IOException {
        // Unlike rooted, only a successful run counts here.
        ShellExecutor.ExecResult execResult = commandExecutor.exec2("su", "id");
        android.util.Log.d(TAG, "exec command[su id] : " + execResult.toString());
        return execResult.isSuccess() ? true : false;
    }
}
