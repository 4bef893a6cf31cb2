/*
 * Shows one entry of the message log in full; MessageLog passes its texts in the "msgtype",
 * "msgresult" and "msgtime" extras.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Intent;

import com.pelsavio.tmmssuite.enterprise.R;

public class MessageDetail extends MalwareLogDetail {

    @Override
    protected String extraPrefix() {
        return "msg";
    }

    @Override
    protected int titleOf(Intent intent) {
        return R.string.message_history;
    }
}
