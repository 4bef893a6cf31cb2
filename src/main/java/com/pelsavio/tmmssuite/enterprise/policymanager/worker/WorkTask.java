/*
 * A Runnable that can also be told to stop through cancel while it runs.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

public interface WorkTask extends Runnable {
    public void cancel();
}
