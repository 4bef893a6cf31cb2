/*
 * Reacts to the system broadcasts sent when the Android user running this app moves to the
 * background or comes back to the foreground. For each, it passes the new state first to LdpAction
 * and then to the anti-theft logic singleton.
 */
package com.pelsavio.tmmssuite.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.LogTag;
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic;
import com.pelsavio.tmmssuite.antitheft.logic.inter.LdpAction;

public class AndroidUserSwitchReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = LogTag.forClass(AndroidUserSwitchReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast with no context, intent or action is dropped, so the comparisons below never
        // receive a null action.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
            AppLogger.debug(LOG_TAG, "TMMS's User has gone background");
            LdpAction.setForeground(false);
            AntiTheftLogic.instance.handleUserBackground();

        } else if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
            AppLogger.debug(LOG_TAG, "TMMS's User has come back");
            // The foreground flag is set before the logic is told, the same order the background
            // branch uses.
            LdpAction.setForeground(true);
            AntiTheftLogic.instance.handleUserForeground(false, false, false);
        }
    }
}
