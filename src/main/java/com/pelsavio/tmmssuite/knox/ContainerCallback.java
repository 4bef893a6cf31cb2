/*
 * Callback that receives a container id; both policy classes pass -1 on failure.
 */
package com.pelsavio.tmmssuite.knox;

public interface ContainerCallback {
    void onCreated(int containerId);
}
