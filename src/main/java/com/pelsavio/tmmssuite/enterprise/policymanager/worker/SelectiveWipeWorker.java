package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Removes work-mail (Exchange-type) accounts from the device; other account types are left alone.
 */
public class SelectiveWipeWorker {
    private static final String LOG_TAG = "SelectiveWipeWorker";

    public boolean wipeAccounts(Context context) {
        boolean result = removeSyncAccounts(context);

        return result;
    }

    private boolean removeSyncAccounts(Context context) {
        boolean result = false;
        Account[] accounts = null;

        if (context == null) {
            Log.d(LOG_TAG, "Context is null, return false.");
            return result;
        }

        AccountManager am = AccountManager.get(context);
        // Returns every account on the device; the loop below filters them by type.
        accounts = am.getAccounts();
        // Removal runs asynchronously; this callback only logs the outcome, so it cannot change
        // the returned result.
        AccountManagerCallback<Boolean> cb = new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                boolean failed = true;
                try {
                    failed = !future.getResult().booleanValue();
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                }
                if (failed) {
                    Log.d(LOG_TAG, "remove account failed.");
                } else {
                    Log.d(LOG_TAG, "remove account successed.");
                }
            }
        };

        // true means no known unsupported account type was met; it does not mean the removals
        // succeeded.
        result = true;
        for (Account account : accounts) {
            
            Log.d(LOG_TAG, "account is " + account.name + " type: " + account.type);
            // Remove exchange sync accounts depending on account type and API level.
            int apiLevel = Build.VERSION.SDK_INT;
            if ( account.type.equals("com.android.exchange") ||
                 account.type.equals("com.google.android.exchange")) {
                am.removeAccount(account, cb, null);
                Log.d(LOG_TAG, "Delete account " + account.name);
            } else if (account.type.equals("com.google.android.gm.exchange")) {
                // From API 23 on, this account type is skipped, and the skip still counts as
                // success.
                if (apiLevel < 23) {
                    am.removeAccount(account, cb, null);
                    Log.d(LOG_TAG, "Delete account " + account.name);
                } else {
                    Log.d(LOG_TAG, "Selective wipe fail at 6.0 device.");
                    result = true;
                }
            } else if (account.type.equals("com.htc.android.mail.eas")) {
                // The removal is attempted even on API 9–13, where the call still reports failure.
                am.removeAccount(account, cb, null);
                if (apiLevel >= 9 && apiLevel < 14) {
                    Log.d(LOG_TAG, "Selective wipe fail at the htc device.");
                    result = false;
                } else {
                    Log.d(LOG_TAG, "Delete htc account " + account.name);
                }
            } else if (account.type.equals("com.motorola.blur.provider.activesync") ||
                    account.type.equals("com.motorola.blur.provider.email")) {
                // These account types are never removed and always make the method return false.
                Log.d(LOG_TAG, "Selective wipe fail at the moto device.");
                result = false;
            } else if (account.type.equals("com.moxier.mail")) {
                Log.d(LOG_TAG, "Selective wipe fail at the samsung device.");
                result = false;
            }
        }
        
        return result;
    }
}
