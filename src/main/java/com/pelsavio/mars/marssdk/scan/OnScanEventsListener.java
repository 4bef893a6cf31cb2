package com.pelsavio.mars.marssdk.scan;

/**
 * Callbacks the engine delivers for pattern updates and scan results.
 */
public interface OnScanEventsListener {

    /**
     * The event listener of MARS engine pattern updated.
     */
    public void onPatternUpdated(String patternVersion);

    /**
     * The event listener of MARS engine scan result.
     */
    public void onReportResult(ScanResult scanResult);

    /**
     * The event listener of an engine task that yields no scan result; listeners that do not care
     * leave it as it is.
     */
    default void onPTaskDone(PTaskResult result) {
    }

}
