/*
 * Stand-in for the Samsung Enterprise License Manager (obfuscated as android.app.enterprise.a.a),
 * which asks the vendor's license server to activate an ELM license key. No license server can
 * be reached here, so every request is refused: the answer comes as the broadcast
 * edm.intent.action.license.status with a non-zero error code.
 */
package android.app.enterprise.a;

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
        Intent status = new Intent("edm.intent.action.license.status");
        status.putExtra("edm.intent.extra.license.status", "fail");
        status.putExtra("edm.intent.extra.license.errorcode", ERROR_INVALID_LICENSE);
        status.putExtra("edm.intent.extra.license.perm_group", context.getPackageName());
        status.putExtra("edm.intent.extra.license.result_type", 800);
        context.sendBroadcast(status);
    }
}
