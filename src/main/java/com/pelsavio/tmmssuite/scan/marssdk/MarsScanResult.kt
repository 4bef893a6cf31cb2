package com.pelsavio.tmmssuite.scan.marssdk

/**
 * What the engine reported for one target: the detection result, the privacy (leak) finding and
 * the pattern and engine that made it.
 */
class MarsScanResult {
    /** Not 0 when the engine flagged the target. */
    @JvmField var result = 0
    @JvmField var queryState = 0
    @JvmField var listStatus = 0
    /** The leak bitmap. */
    @JvmField var privacyInfo: String? = null
    /** Privacy risk level: 0 none, 1 low, 2 medium, 3 high. */
    @JvmField var marsPrivacyRiskLevel = 0
    @JvmField var privacyDescription: String? = null
    @JvmField var patternVersion: String? = null
    @JvmField var patternDate: String? = null
    @JvmField var engineVersion: String? = null
    @JvmField var scanTime = 0L
    @JvmField var fileHash: String? = null
    /** Risk level of the detection, 3 for a high risk. */
    @JvmField var riskLevel = 0
    @JvmField var riskName: String? = null

    var privacyLevel: Int
        get() = marsPrivacyRiskLevel
        set(value) {
            marsPrivacyRiskLevel = value
        }
}

/** A finding of the local pattern with a risk score above 100. */
class LocalScanRequest(
    val riskScore: Int,
    val ruleName: String?,
    val ruleVersion: String?,
    val category: String?,
    val detail: String?,
    val marsResult: Int,
    val privacyInfo: String?,
    val privacyLevel: Int,
    val time: Long
)

/** A target the cloud answered for (error code -1 or 0). */
class CloudScanRequest(
    val errorCode: Int,
    val minVersion: String?,
    val maxVersion: String?,
    val product: String?,
    val version: String?,
    val md5: String?,
    val sha256: String?,
    val marsResult: Int,
    val privacyInfo: String?,
    val privacyLevel: Int,
    val time: Long
)
