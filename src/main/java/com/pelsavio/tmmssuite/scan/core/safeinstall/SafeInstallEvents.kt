package com.pelsavio.tmmssuite.scan.core.safeinstall

import com.pelsavio.tmmssuite.scan.core.AppInfo
import java.io.File

/** A package file to scan before it is installed; [sessionId] -1 belongs to no install check. */
open class SafeInstallEvent(val path: String?, val size: Long, val sessionId: Long = -1L)

/** The scan request of a [SafeInstaller] session. */
class BusSubscriptionJob(path: String?, sessionId: Long) :
    SafeInstallEvent(path, if (path == null) 0L else File(path).length(), sessionId)

/** The scan result of a safe-install session, posted back to [SafeInstaller]. */
class SafeInstallRequest(val id: Long, appInfo: AppInfo) {
    val result = SafeInstallResult(appInfo)
}

/** What the safe-install screen shows and records of a scanned package file. */
class SafeInstallResult(val appInfo: AppInfo) {
    /** The detection name, or the privacy level for a privacy finding. */
    val name: String = appInfo.virusName ?: "privacy level ${appInfo.privacy.privacyLevel}"

    /** The detection name, kept as the virus name of the history record. */
    val extra: String? = appInfo.virusName

    val isSafe: Boolean = appInfo.virusName.isNullOrEmpty() && appInfo.privacy.privacyLevel == 0

    /** Only findings go to the scan history. */
    val shouldRecord: Boolean = !isSafe

    /** The history values: [type] the leak bitmap, [state] the privacy risk level. */
    val record = Record(appInfo.privacy.privacyInfo, appInfo.privacy.privacyLevel)

    class Record(val type: String?, var state: Int)
}
