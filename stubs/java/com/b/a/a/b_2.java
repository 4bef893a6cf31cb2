/*
 * Stand-in for the Samsung Knox 1 SDK's container password policy (obfuscated; named b_2 so that
 * the class does not clash with the package com.b.a.a.b). It keeps the settings made by the
 * administrator.
 */
package com.b.a.a;

import android.content.ComponentName;

public class b_2 {
    private boolean visible = true;
    private int quality;
    private int maxFailedForDisable;
    private int minCharacterChange;
    private int maxTimeToLockSeconds;
    private int historyLength;
    private int expirationFlags;
    private int minSpecialCharacters;
    private int maxFailedForWipe;
    private boolean changeEnforced = false;
    private int resetCount = 0;

    /** Sets whether the password is shown while typed. */
    public boolean a(boolean visibilityEnabled) {
        visible = visibilityEnabled;
        return true;
    }

    public void g(ComponentName admin, int passwordQuality) {
        quality = passwordQuality;
    }

    public boolean e(ComponentName admin, int attempts) {
        maxFailedForDisable = attempts;
        return attempts >= 0;
    }

    public boolean a(int length) {
        minCharacterChange = length;
        return length >= 0;
    }

    public boolean d(ComponentName admin, int seconds) {
        maxTimeToLockSeconds = seconds;
        return seconds >= 0;
    }

    public void b(ComponentName admin, int length) {
        historyLength = length;
    }

    public void f(ComponentName admin, int flags) {
        expirationFlags = flags;
    }

    public void c(ComponentName admin, int count) {
        minSpecialCharacters = count;
    }

    public void a(ComponentName admin, int attempts) {
        maxFailedForWipe = attempts;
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
        resetCount++;
        changeEnforced = true;
        return true;
    }

    public int getQuality() {
        return quality;
    }

    public int getMaxTimeToLockSeconds() {
        return maxTimeToLockSeconds;
    }

    public int getResetCount() {
        return resetCount;
    }
}
