/*
 * Stand-in for the Samsung Knox 1 SDK's container object (obfuscated as com.b.a.a.e): creating,
 * removing, locking a container and reaching its policies. The device's containers are kept by
 * com.b.a.a.f.
 */
package com.b.a.a;

public class e {
    private final int id;
    private boolean locked = false;
    private final c restrictionPolicy = new c();
    private final android.app.enterprise.b browserPolicy = new android.app.enterprise.b();
    private final b_2 passwordPolicy = new b_2();
    private final android.app.enterprise.c accountPolicy = new android.app.enterprise.c();
    private final a_2 applicationPolicy = new a_2();

    e(int id) {
        this.id = id;
    }

    /** Creates a container and reports its id through the callback. */
    public static boolean a(d callback) {
        e container = new e(f.newContainerId());
        synchronized (f.class) {
            f.knox1Containers.put(container.id, container);
        }
        if (callback != null) {
            callback.a(container.id);
        }
        return true;
    }

    /** Removes a container and reports the outcome through the callback; false when unknown. */
    public static boolean a(int containerId, d callback) {
        boolean removed = f.removeContainer(containerId);
        if (removed && callback != null) {
            callback.a(true);
        }
        return removed;
    }

    /** Whether a container with this id is on the device. */
    public static boolean a(int containerId) {
        return f.exists(containerId);
    }

    public boolean isLocked() {
        return locked;
    }

    public android.app.enterprise.b a() {
        return browserPolicy;
    }

    public android.app.enterprise.c b() {
        return accountPolicy;
    }

    public b_2 c() {
        return passwordPolicy;
    }

    public a_2 d() {
        return applicationPolicy;
    }

    public c e() {
        return restrictionPolicy;
    }

    /** Locks the container. */
    public boolean f() {
        locked = true;
        return true;
    }

    /** Unlocks the container. */
    public boolean g() {
        locked = false;
        return true;
    }
}
