package com.pelsavio.tmmssuite.antitheft.logic;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the app's command receiver to lock the device, as a remote lock command does.
 */
public class LockPhone {

    private LockPhone() {
    }

    /**
     * Sends the LOCK action with the app's package as category, to receivers that hold the
     * enterprise receiver permission.
     */
    public static void lock(Context context) {
        Intent lockIntent = new Intent("com.pelsavio.tmmssuite.LOCK");
        lockIntent.addCategory(context.getPackageName());
        context.sendBroadcast(lockIntent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }
}
