package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

public class ResetPwdWorker implements Runnable {
    private static final String LOG_TAG = "ResetPwdWorker";
    private String password = null;
    private FeatureLocker locker = null;
    private Context context = null;

    public ResetPwdWorker(String password, FeatureLocker fl, Context context) {
        this.password = password;
        this.locker = fl;
        this.context = context;
    }

    public boolean resetPassword(String pwd, FeatureLocker locker) {
        boolean ret = false;

        // Null inputs fail without touching the locker.
        if (locker == null || pwd == null) {
            Log.d(LOG_TAG, "Invalid param.");
            return false;
        }

        try {
            // Quality and minimum length are set to 0 before the reset, so a new password of any
            // form is accepted.
            clearPasswordRequirements();

            ret = locker.resetPassword(pwd);

        } catch (FeatureLockerException e) {
            Log.d(LOG_TAG, e.toString());
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void run() {
        // 1. Reset the password.
        if (resetPassword(password, locker)) {
            // 2. Launch the reset activity.
            launchResetActivity();
            // 3. Update the policy.
            reportPasswordReset();
        }
    }

    private void launchResetActivity() {
        Intent intent = new Intent();
        intent.setClass(context, ForResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_REQ", 105);

        context.startActivity(intent);
    }

    private void clearPasswordRequirements() throws FeatureLockerException {
        locker.setPasswordQuality(0);
        locker.setMinimumPasswordLength(0);
    }

    private void reportPasswordReset() {
        // Sets the stored password-policy sequence back to "0", so the next on-update report
        // asks the server for the password policy again.
        context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit()
                .putString("PASSWORD_SYNC_FLAG", "0").commit();
    }
}
