/*
 * Stand-in for the Samsung Knox SDK's container callback (obfuscated as com.b.a.a.d), through
 * which the device reports the outcome of container requests.
 */
package com.b.a.a;

public abstract class d {

    /** A container was created with this id, or -1 when the creation failed. */
    public void a(int containerId) {
    }

    /** A container removal finished. */
    public void a(boolean removed) {
    }
}
