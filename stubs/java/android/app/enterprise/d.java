/*
 * Stand-in for the Samsung Knox SDK's enterprise device manager (obfuscated as
 * android.app.enterprise.d): the device's key version and SDK version.
 */
package android.app.enterprise;

import android.content.Context;

import com.b.a.a.f;

public class d {
    public d(Context context) {
    }

    /** The device key version, which follows the SDK generation; 0 on a device without Knox. */
    public int a() {
        return f.a().b().ordinal();
    }

    /** The enterprise SDK version of the device. */
    public String b() {
        return String.valueOf(f.a().b());
    }
}
