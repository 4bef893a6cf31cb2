package com.pelsavio.tmmssuite.knox;

import android.content.ComponentName;
import android.content.Context;

/**
 * Operations on one KNOX container, keyed by the id returned from createContainer. Implementations
 * log setting failures instead of throwing.
 */
public interface KnoxPolicy {
    // create a new container
    int createContainer(Context context, ContainerCallback callback, int length, int nSpecial);

    // remove the container
    void removeContainer(Context context, int containerId, RemoveCallback callback);

    // lock the container
    void lockContainer(Context context, int containerId);

    // unlock the container
    void unlockContainer(Context context, int containerId);

    // set up account list (white/black)
    void applyAccountPolicy(ComponentName admin, Context context, int containerId, String whiteListAccounts, String blackListAccounts);

    // set up camera policy within container
    void applyCameraPolicy(Context context, int containerId, boolean cameraDisabled, boolean canCrossProfile);

    // set up application policy (black/white list)
    void applyApplicationPolicy(ComponentName admin, Context context, int containerId,
                                boolean useBlackList, String whiteListApplications,
                                String blackListApplications, String notInstalledApplications);

    // set up inner browser restriction
    void applyBrowserPolicy(Context context, int containerId,
                            boolean autoFill, boolean cookies, boolean fraudWarning,
                            boolean javaScript, boolean popups, boolean enableProxy,
                            String proxyHost, String proxyPort);

    // set up password policy
    void applyPasswordPolicy(ComponentName admin, Context context, int containerId, boolean visibility,
                             int passwordQuality, int maximumFailedAttempts,
                             int minimumCharacterChangeLength, int maximumTimeToLockMinutes,
                             int passwordHistoryCount, int reqType, int specialCharacterCount,
                             int maxPasswordFailAttempts);

    // reset password in container
    void resetPassword(Context context, int containerId);

    // check if the application already installed
    boolean isApplicationInstalled(Context context, int containerId, String packageName, String patternName);

    // install the application
    boolean installApplication(Context context, int containerId, String packageName, String patternName);
}
