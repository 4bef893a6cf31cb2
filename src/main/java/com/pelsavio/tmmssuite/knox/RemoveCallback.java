/*
 * Callback told whether a container removal succeeded.
 */
package com.pelsavio.tmmssuite.knox;

public interface RemoveCallback {
    void onResult(boolean removed);
}
