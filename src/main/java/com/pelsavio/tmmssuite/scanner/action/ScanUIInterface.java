/*
 * Callback contract for listeners of a scan: progress with the current item and stage, and status
 * changes with the scanned count.
 */
package com.pelsavio.tmmssuite.scanner.action;

import com.pelsavio.tmmssuite.scan.ScanStatus;

public interface ScanUIInterface {
    void refreshProgress(int percentage, String scanningFileName,
                         int scannedNum, String scanningType); //percentage is a integer between 0 to 100.

    void refreshUI(ScanStatus status, int scanNum);
}
