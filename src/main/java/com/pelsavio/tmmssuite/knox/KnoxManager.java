/*
 * Holds process-wide KNOX state. A static initializer probes the com.b.a.a SDK once, records
 * whether it is usable and picks Knox1X or Knox2X. The remaining methods store the container id
 * and a license flag in the private KNOX_SHARE preferences, which the policy classes also reset
 * when a container is missing.
 */
package com.pelsavio.tmmssuite.knox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.b.a.a.f;

public class KnoxManager {
    private static final String TAG = "KnoxManager";

    static boolean enabled = false;
    static String sdkVersion = "KNOX_ENTERPRISE_SDK_VERSION_NONE";

    static KnoxPolicy policy = null;

    static {
        Log.d(TAG, "init static variables");
        try {
            // An exception caught below leaves whatever was assigned so far. When the class is
            // absent, enabled stays false, sdkVersion keeps its default and policy stays null.
            Class.forName("com.b.a.a.f");
            int version = f.a().b().ordinal();
            // Ordinal 0 leaves everything disabled, 1 to 5 pick Knox1X and 6 or more pick Knox2X,
            // e.g. 3 gives Knox1X. isKnox2OrLater uses the same threshold but reads the ordinal
            // again on each call.
            if (version > 0) {
                sdkVersion = String.valueOf(f.a().b());
                enabled = true;
                if (version < 6) {
                    policy = new Knox1X();
                } else {
                    policy = new Knox2X();
                }
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Cannot find KNOX class");
        } catch (Exception e) {
            Log.w(TAG, "Other errors");
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isKnox2OrLater() {
        return f.a().b().ordinal() >= 6;
    }

    /**
     * Null unless isEnabled() returns true, so callers check that first.
     */
    public static KnoxPolicy getPolicy() {
        return policy;
    }

    public static void saveContainerId(Context context, int containerId) {
        SharedPreferences settings = context.getSharedPreferences("KNOX_SHARE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("CONTAINER_ID", containerId);
        // commit blocks until the write finishes, unlike apply.
        editor.commit();
    }

    public static int getContainerId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("KNOX_SHARE", Context.MODE_PRIVATE);
        return settings.getInt("CONTAINER_ID", -1);
    }

    /**
     * -1 means no container and skips the lookup. A null lookup for a stored id resets it to -1,
     * so the next call returns false without a lookup.
     */
    public static boolean isContainerValid(Context context) {
        boolean live = false;
        int id = getContainerId(context);

        if (id != -1) {
            Object container = f.a().a(id);
            if (container == null) {
                saveContainerId(context, -1);
                Log.w(TAG, "Knox is gone: " + id);
            } else {
                live = true;
            }
        }
        return live;
    }

    public static void saveLicense(Context context, boolean state) {
        SharedPreferences settings = context.getSharedPreferences("KNOX_SHARE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("LICENSE", state);
        editor.commit();
    }

    public static boolean getLicense(Context context) {
        SharedPreferences settings = context.getSharedPreferences("KNOX_SHARE", Context.MODE_PRIVATE);
        // false until saveLicense has stored a value.
        return settings.getBoolean("LICENSE", false);
    }
}
