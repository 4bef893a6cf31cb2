package module.scanner.core.event.scan

/**
 * A stage of the manual security scan. With [notify] set, the scan notification shows [status]
 * (0 scanning, 1 finished, 2 stopped) for [scannedFileNum] items of scan type [scanType]; without,
 * a new scan is starting.
 */
class ScanEvent(val notify: Boolean, val scannedFileNum: Int, val status: Int, val scanType: Int)

/** The app and file stage of the manual scan ended after [scannedFileNum] targets. */
class AppScanCompletedEvent(val scannedFileNum: Int)

/** One network check of the security scan ended: [scanningType] names the stage, [scanningFileName] the check. */
class ScanResultEvent(val scanningType: String, val scanningFileName: String)
