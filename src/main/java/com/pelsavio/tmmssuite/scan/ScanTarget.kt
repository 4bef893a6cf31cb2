package com.pelsavio.tmmssuite.scan

import android.content.pm.PackageInfo
import java.io.File

/**
 * One file or installed app to scan, and what the engine found for it. [tag] tells an installed
 * app ("Installed") from a file on the storage ("Storage"); [source] names the trigger
 * ("ManualScan", "RealTimeScan").
 */
class ScanTarget {
    private var fileValue: File? = null
    private var sizeValue = 0L
    private var categoryValue = 0
    private var tagValue: String? = null
    private var sourceValue: String? = null
    private var infoValue: PackageInfo? = null

    val file: File? get() = fileValue
    val size: Long get() = sizeValue
    val category: Int get() = categoryValue
    val tag: String? get() = tagValue
    val source: String? get() = sourceValue
    val packageInfo: PackageInfo? get() = infoValue

    /** Position of the target in the manual scan, from 1. */
    var progress = 0

    /** Id of the safe-install check this target belongs to; -1 for none. */
    var safeInstallId = -1L

    // what the engine returned
    var marsResult = 0
    var marsQueryStatus = 0
    var scanFlags = 0L
    var queryState = 0
    var listStatus = 0
    var rawMarsKey: String? = null
    var marsKey: String? = null
    var marsResponse: String? = null
    var detectionName: String? = null
    var detectionType = 0
    var threatCategory: String? = null
    var threatDetail: String? = null
    var privacyInfo: String? = null
    var privacyLevel = 0
    var patternVersion: String? = null
    var patternDate: String? = null
    var engineVersion: String? = null
    var localRiskScore = 0
    var localRuleName: String? = null
    var localRuleVersion: String? = null
    var localCategory: String? = null
    var localDetail: String? = null
    /** -100 when no cloud query was made. */
    var cloudErrorCode = -100
    var cloudMinVersion: String? = null
    var cloudMaxVersion: String? = null
    var cloudProduct: String? = null
    var cloudVersion: String? = null
    var md5: String? = null
    var sha256: String? = null
    var appLabel: String? = null

    // scan cache
    var digest: String? = null
    var cachedPath: String? = null
    var resultCode = 0

    fun setFile(file: File?) {
        fileValue = file
        if (file != null && sizeValue == 0L) {
            sizeValue = file.length()
        }
    }

    fun setSize(size: Long) {
        sizeValue = size
    }

    fun setCategory(category: Int) {
        categoryValue = category
    }

    fun setTag(tag: String?) {
        tagValue = tag
    }

    fun setSource(source: String?) {
        sourceValue = source
    }

    /** An installed app; its tag is "Installed" unless one was given. */
    fun setInfo(info: PackageInfo?) {
        infoValue = info
        if (info != null && tagValue == null) {
            tagValue = "Installed"
        }
    }

    override fun toString(): String = "ScanTarget(${file?.absolutePath}, $tag, $source, ${packageInfo?.packageName})"
}
