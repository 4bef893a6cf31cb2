/*
 * Adapts the two optional callback interfaces to the d base class. a(int) forwards to
 * ContainerCallback.onCreated and a(boolean) forwards to RemoveCallback.onResult, and each forward
 * is skipped when its target is null, so either slot may be left empty.
 */
package com.pelsavio.tmmssuite.knox;

import com.b.a.a.d;

class KnoxCallback extends d {
    private final String TAG = "KnoxCallback";

    private ContainerCallback containerCallback;
    private RemoveCallback removeCallback;

    public KnoxCallback(ContainerCallback containerCallback, RemoveCallback removeCallback) {
        this.containerCallback = containerCallback;
        this.removeCallback = removeCallback;
    }

    @Override
    public void a(int containerId) {
        if (containerCallback != null) {
            containerCallback.onCreated(containerId);
        }
    }

    @Override
    public void a(boolean removed) {
        if (removeCallback != null) {
            removeCallback.onResult(removed);
        }
    }
}
