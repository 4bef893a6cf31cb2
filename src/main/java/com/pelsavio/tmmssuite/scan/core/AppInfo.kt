package com.pelsavio.tmmssuite.scan.core

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.pelsavio.tmmssuite.scan.marssdk.CloudScanRequest
import com.pelsavio.tmmssuite.scan.marssdk.LocalScanRequest
import com.pelsavio.tmmssuite.scan.marssdk.MarsScanResult
import com.pelsavio.tmmssuite.scan.threat.ThreatTypeHelper

/**
 * The result of one scanned app or file as the post-scan steps hand it on. [pkgName], [label] and
 * [privacy] are the names the scan pipeline uses for [packageName], [appName] and [marsResult].
 */
open class AppInfo {
    @JvmField var packageName: String? = null
    @JvmField var appName: String? = null
    @JvmField var filePath: String? = null
    @JvmField var fileSize = 0L
    @JvmField var versionName: String? = null
    @JvmField var versionCode = 0
    @JvmField var installTime = 0L
    @JvmField var updateTime = 0L
    /** The trigger of the scan ("ManualScan", "RealTimeScan"). */
    @JvmField var source: String? = null
    @JvmField var packageInfo: PackageInfo? = null
    /** A file on the storage rather than an installed app. */
    @JvmField var isExternal = false
    @JvmField var isApkFile = false
    @JvmField var isMalware = false
    @JvmField var isSystemApp = false
    /** Key of the privacy record of a system app. */
    @JvmField var appId: String? = null
    @JvmField var virusName: String? = null
    @JvmField var threatCategory: String? = null
    @JvmField var threatDetail: String? = null
    @JvmField var marsResult = MarsScanResult()
    @JvmField var riskResult: RiskResult? = null
    @JvmField var privacyResult: PrivacyResult? = null
    @JvmField var vulnerabilityResult: VulnerabilityResult? = null
    @JvmField var repackResult: RepackResult? = null
    @JvmField var scanned = false
    @JvmField var quickScan = false
    /** A trusted target: its findings are not queued. */
    @JvmField var skipScan = false
    @JvmField var localRequest: LocalScanRequest? = null
    @JvmField var cloudRequest: CloudScanRequest? = null
    /** Data of an app upgrade recorded in the trust list. */
    @JvmField var marsInfo = MarsInfo()
    @JvmField var version = "0"

    var pkgName: String?
        get() = packageName
        set(value) {
            packageName = value
        }

    var label: String?
        get() = appName
        set(value) {
            appName = value
        }

    var privacy: MarsScanResult
        get() = marsResult
        set(value) {
            marsResult = value
        }

    /**
     * Fills the derived fields from the scan values: app or file, version, system app, whether a
     * threat was found and the threat and privacy results.
     */
    fun completeResults() {
        isApkFile = isExternal
        packageInfo?.let { info ->
            versionCode = info.versionCode
            versionName = info.versionName
            installTime = info.firstInstallTime
            updateTime = info.lastUpdateTime
            version = info.versionCode.toString()
            isSystemApp = (info.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
            if (isSystemApp) appId = "system:" + info.packageName
        }
        val name = virusName
        isMalware = !name.isNullOrEmpty()
        riskResult = if (name.isNullOrEmpty()) null else RiskResult.of(name, threatCategory, threatDetail)
        privacyResult = if (marsResult.marsPrivacyRiskLevel > 0) PrivacyResult(marsResult.marsPrivacyRiskLevel * 100) else null
        marsResult.riskLevel = if (isMalware) 3 else marsResult.marsPrivacyRiskLevel
        marsResult.riskName = name
    }

    class MarsInfo {
        @JvmField var versionName: String? = null
        @JvmField var size = 0
        @JvmField var fileName: String? = null
        @JvmField var isSystemApp = 0
    }
}

/**
 * The threat a detection stands for. [riskLevel] is 400 for malware and 300 for a privacy threat or
 * a potentially unwanted app.
 */
class RiskResult(
    private val category: String?,
    private val riskLevel: Int,
    private val threatName: String?,
    private val threatType: Int,
    private val description: String?,
    private val severity: Int
) {
    fun getCategory(): String? = category
    fun getRiskLevel(): Int = riskLevel
    fun getThreatName(): String? = threatName
    fun getThreatType(): Int = threatType
    fun getDescription(): String? = description
    fun getSeverity(): Int = severity

    companion object {
        fun of(virusName: String, category: String?, detail: String?): RiskResult {
            val malware = ThreatTypeHelper.isMalware(virusName)
            val type = if (malware) ThreatTypeHelper.TYPE_MALWARE else ThreatTypeHelper.getThreatType(virusName)
            return RiskResult(category, if (malware) 400 else 300, virusName, type, detail, if (malware) 3 else 2)
        }
    }
}

/** The privacy risk of an app: 100 low, 200 medium, 300 high. */
class PrivacyResult(private val privacyRisk: Int) {
    fun getPrivacyRisk(): Int = privacyRisk
}

/** Vulnerabilities the engine found; a score of 100 means none. */
class VulnerabilityResult(private val score: Int, private val vulnerabilities: String?) {
    fun getScore(): Int = score
    fun getVulnerabilities(): String? = vulnerabilities
}

/** The original app a repacked one was made from; status -1 marks a repacked app. */
class RepackResult(
    private val repackStatus: Int,
    private val originalAppName: String?,
    private val originalPackageName: String?,
    private val originalCertificate: String?,
    private val repackCertificate: String?,
    private val repackType: String?
) {
    fun getRepackStatus(): Int = repackStatus
    fun getOriginalAppName(): String? = originalAppName
    fun getOriginalPackageName(): String? = originalPackageName
    fun getOriginalCertificate(): String? = originalCertificate
    fun getRepackCertificate(): String? = repackCertificate
    fun getRepackType(): String? = repackType
}
