package com.pelsavio.mars.marssdk.scan;

/**
 * Reported through OnScanEventsListener.onPTaskDone when the engine finishes a task that yields no
 * scan result. The app reads nothing from it.
 */
public class PTaskResult {
}
