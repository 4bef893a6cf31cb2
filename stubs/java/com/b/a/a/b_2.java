/*
 * Stand-in for the Samsung Knox 1 SDK's container password policy (obfuscated; named b_2 so that
 * the class does not clash with the package com.b.a.a.b). It keeps the time to lock and whether a
 * password change is enforced; the other settings are taken and not kept.
 */
package com.b.a.a;

import android.content.ComponentName;

public class b_2 {
    private int maxTimeToLockSeconds;
    private boolean changeEnforced = false;

    /** Sets whether the password is shown while typed. */
    public boolean a(boolean visibilityEnabled) {
        return true;
    }

    public void g(ComponentName admin, int passwordQuality) {
    }

    public boolean e(ComponentName admin, int attempts) {
        return attempts >= 0;
    }

    public boolean a(int length) {
        return length >= 0;
    }

    public boolean d(ComponentName admin, int seconds) {
        maxTimeToLockSeconds = seconds;
        return seconds >= 0;
    }

    public void b(ComponentName admin, int length) {
    }

    public void f(ComponentName admin, int flags) {
    }

    public void c(ComponentName admin, int count) {
    }

    public void a(ComponentName admin, int attempts) {
    }

    /** Asks the user to change the password now. */
    public boolean b() {
        changeEnforced = true;
        return true;
    }

    /** Whether a password change is being enforced. */
    public boolean a() {
        return changeEnforced;
    }

    /** Resets the container password, so the user must set a new one. */
    public boolean c() {
        changeEnforced = true;
        return true;
    }

    public int getMaxTimeToLockSeconds() {
        return maxTimeToLockSeconds;
    }
}
