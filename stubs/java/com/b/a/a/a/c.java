/*
 * Stand-in for the Samsung Knox 2 SDK's container configuration type (obfuscated as
 * com.b.a.a.a.c), from which the creation parameters of a named container are made.
 */
package com.b.a.a.a;

public class c {
    c() {
    }

    /** New creation parameters for the container of this name. */
    public a a(String containerName) {
        return new a(containerName);
    }
}
