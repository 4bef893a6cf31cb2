package com.pelsavio.tmmssuite.scan.threat

import com.pelsavio.tmmssuite.scan.PrivacyClassifier
import com.pelsavio.tmmssuite.scan.core.AppInfo

/** Sorts a detection by its name: malware, privacy threat or potentially unwanted app. */
object ThreatTypeHelper {
    const val TYPE_MALWARE = 1
    const val TYPE_PRIVACY = 2
    const val TYPE_POTENTIAL = 3

    @JvmStatic
    fun isMalware(virusName: String?): Boolean =
        !virusName.isNullOrEmpty() && getThreatType(virusName) == TYPE_MALWARE

    @JvmStatic
    fun getThreatType(appInfo: AppInfo): Int = getThreatType(appInfo.virusName)

    @JvmStatic
    fun getThreatType(virusName: String?): Int = when {
        PrivacyClassifier.isPrivacyThreat(virusName) -> TYPE_PRIVACY
        PrivacyClassifier.isPotentialThreat(virusName) -> TYPE_POTENTIAL
        else -> TYPE_MALWARE
    }
}
