/*
 * Stand-in for the Samsung Knox license manager (obfuscated as com.b.a.a.b.a), which asks the
 * vendor's license server to activate or deactivate a Knox license key. No license server can be
 * reached here, so every request is refused: the answer comes as the broadcast
 * edm.intent.action.knox_license.status with a non-zero error code.
 */
package com.b.a.a.b;

import android.content.Context;
import android.content.Intent;

public class a {
    /** The license server's answer for an invalid or unverifiable license. */
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private a(Context context) {
        this.context = context.getApplicationContext();
    }

    public static a a(Context context) {
        return new a(context);
    }

    /** Requests activation of a license key. */
    public void a(String licenseKey) {
        answer("activation", licenseKey);
    }

    /** Requests deactivation of a license key. */
    public void b(String licenseKey) {
        answer("deactivation", licenseKey);
    }

    private void answer(String request, String licenseKey) {
        Intent status = new Intent("edm.intent.action.knox_license.status");
        status.putExtra("edm.intent.extra.knox_license.status", "fail");
        status.putExtra("edm.intent.extra.knox_license.errorcode", ERROR_INVALID_LICENSE);
        status.putExtra("edm.intent.extra.knox_license.result_type", "activation".equals(request) ? 800 : 802);
        context.sendBroadcast(status);
    }
}
