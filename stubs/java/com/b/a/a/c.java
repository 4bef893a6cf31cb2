/*
 * Stand-in for the Samsung Knox 1 SDK's container restriction policy (obfuscated as
 * com.b.a.a.c): the camera state inside a container; the share-list setting is taken and not kept.
 */
package com.b.a.a;

public class c {
    private boolean cameraEnabled = true;

    /** Sets whether the camera may be used in the container. */
    public boolean a(boolean enabled) {
        cameraEnabled = enabled;
        return true;
    }

    /** Sets whether the share list may be used in the container. */
    public boolean b(boolean allowed) {
        return true;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }
}
