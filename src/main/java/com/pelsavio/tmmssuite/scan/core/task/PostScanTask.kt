/*
 * Turns one finished ScanTarget into an AppInfo result and decides how that result is reported or
 * followed up. run() builds the AppInfo from the target's fields and clears its detection data
 * when the MDM trust table approves the package's certificate hash. It then computes a privacy
 * level and attaches local or cloud follow-up requests. Without a ScanAgent the result goes
 * through handleResult, which posts an install check, queues a threat or clean, or dispatches by
 * request type; with an agent only the ScanStatus.shared counters change. Both paths end in
 * Scan.callback.onScanFinished.
 */
package com.pelsavio.tmmssuite.scan.core.task

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.pelsavio.android.base.bus.EventBus2
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.scan.PrivacyClassifier
import com.pelsavio.tmmssuite.scan.Scan
import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.ScanStatus
import com.pelsavio.tmmssuite.scan.ScanTarget
import com.pelsavio.tmmssuite.scan.core.AppInfo
import com.pelsavio.tmmssuite.scan.core.OutcomeEvaluator
import com.pelsavio.tmmssuite.scan.core.ScanAgent2
import com.pelsavio.tmmssuite.scan.core.ScanOutcome
import com.pelsavio.tmmssuite.scan.core.safeinstall.SafeInstallRequest
import com.pelsavio.tmmssuite.scan.marssdk.MarsScanResult
import com.pelsavio.tmmssuite.scan.marssdk.CloudScanRequest
import com.pelsavio.tmmssuite.scan.marssdk.LocalScanRequest
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories
import com.pelsavio.tmmssuite.scan.threat.ThreatTypeHelper

/**
 * A null target makes run() return at once; a null scanAgent marks an automatic job, which changes
 * how the result is handled.
 */
class PostScanTask constructor(private val scanAgent: ScanAgent2?, private val target: ScanTarget?) : Runnable {

    companion object {
        private val LOG_TAG = PostScanTask::class.java.simpleName
    }

    /**
     * Fixed at construction; true selects the handleResult path in run() and is also passed to
     * OutcomeEvaluator and onScanFinished.
     */
    private val noAgent = scanAgent == null

    /**
     * Adds one to the shared low, medium or high count for pLevel 1, 2 or 3, unless the key is in
     * the scan trust table. Type 1 looks the key up as a package name and type 2 as a path; any
     * other type counts as untrusted. For example, pLevel 2 with an untrusted package name raises
     * mediumCount by one, while pLevel 0 changes nothing.
     */
    private fun updateCounters(pLevel: Int, type: Int, key: String) {
        val trustTable = TrustRepositories.scanTrustRepository()
        val notTrusted = when (type) {
            1 -> !trustTable.hasPkgName(key)
            2 -> !trustTable.hasPath(key)
            else -> true
        }
        if (notTrusted) {
            when (pLevel) {
                1 -> ScanStatus.shared.lowCount = ScanStatus.shared.lowCount + 1
                2 -> ScanStatus.shared.mediumCount = ScanStatus.shared.mediumCount + 1
                3 -> ScanStatus.shared.highCount = ScanStatus.shared.highCount + 1
                else -> {}
            }
        }
    }

    /**
     * Names the target by file path for external storage targets and by label otherwise; run()
     * fills in label and filePath before calling this, and it has already returned on a null
     * target.
     */
    private fun logResult(appInfo: AppInfo) {
        val source = if (appInfo.isExternal) appInfo.filePath else appInfo.label
        scanAgent?.onTargetFinished(source, appInfo.pkgName, appInfo.virusName, appInfo.privacy.privacyLevel, appInfo.fileSize)

        scanAgent?.onProgress(target!!.progress)
        AppLogger.debug(LOG_TAG, "finished one target :" + source +
                ", virus_name:" + appInfo.virusName +
                ", privacyLevel:" + appInfo.privacy.privacyLevel)
    }

    /**
     * Picks one callback by priority: a cloud request when cloud scanning is enabled, else a local
     * request when local scanning is enabled, else the default handler. A target with both
     * requests and cloud scanning disabled goes to handleLocal.
     */
    private fun dispatchScan(appInfo: AppInfo) {
        if (appInfo.cloudRequest != null && ScanConfig.isCloudEnabled()) {
            Scan.callback.handleCloud(appInfo)
        } else if (appInfo.localRequest != null && ScanConfig.isLocalEnabled()) {
            Scan.callback.handleLocal(appInfo)
        } else {
            Scan.callback.handleDefault(appInfo)
        }
    }

    override fun run() {
        AppLogger.info(LOG_TAG, "start post-scan task...")

        // A missing target produces no onTargetFinished, progress report or onScanFinished.
        if (target == null) {
            AppLogger.warn(LOG_TAG, "target is null, post-scan task skip")
            return
        }

        // A stopping agent ends the task before any counter, callback or request is touched.
        if (scanAgent != null && scanAgent.isStopping()) {
            AppLogger.warn(LOG_TAG, "Stop post-scan task due to ScanAgent is stopping.")
            return
        }

        val appInfo = AppInfo().apply {
            target.rawMarsKey
            target.marsKey
            target.marsResponse
            // isExternal is true only for targets tagged "Storage"; versionName below holds the
            // version code as text.
            isExternal = "Storage" == target.tag
            packageInfo = target.packageInfo
            pkgName = packageInfo?.packageName
            versionName = packageInfo?.versionCode?.toString()
            virusName = PrivacyClassifier.getVirusName(target.marsResult, target.detectionName, target.detectionType)
            threatCategory = target.threatCategory
            threatDetail = target.threatDetail
            privacy = MarsScanResult().apply {
                result = target.marsResult
                target.marsQueryStatus
                target.scanFlags
                queryState = target.queryState
                target.listStatus
                privacyInfo = target.privacyInfo
                privacyLevel = target.privacyLevel
            }
        }

        // An approved package has its virus name and privacy fields cleared, so below it is not
        // marked scanned, gets level 0 and no follow-up requests.
        val isMdmTrusted = isMdmApproved(target)
        if (isMdmTrusted) {
            AppLogger.info(LOG_TAG, "mdm approved: $target")
            appInfo.virusName = null
            appInfo.privacy.apply {
                queryState = 0
                privacyLevel = 0
                listStatus = 0
                privacyInfo = ""
                privacyDescription = ""
            }
        }

        // A virus name marks the target scanned; queryState -1 also marks it a quick scan and
        // copies the pattern and engine versions onto the privacy result.
        if (!appInfo.virusName.isNullOrEmpty()) {
            appInfo.scanned = true
            if (appInfo.privacy.queryState == -1) {
                appInfo.quickScan = true

                appInfo.privacy.patternVersion = target.patternVersion
                appInfo.privacy.patternDate = target.patternDate

                with(appInfo.privacy) {
                    engineVersion = target.engineVersion
                }
            }
        }

        // A missing file leaves filePath null and fileSize 0.
        target.file.let {
            appInfo.filePath = it?.absolutePath
            appInfo.fileSize = it?.length() ?: 0L
        }

        // Falls back to the package name when the classifier returns no label.
        appInfo.label = PrivacyClassifier.getAppLabel(appInfo.pkgName) ?: appInfo.pkgName

        // Unlike appInfo.label, the target's own label uses an empty string for a missing package
        // name.
        val pkgName = target.packageInfo?.packageName ?: ""
        target.appLabel = PrivacyClassifier.getAppLabel(pkgName) ?: pkgName

        appInfo.skipScan = isMdmTrusted || isTrustedTarget(target)

        // MDM approval forces level 0 without asking the classifier; otherwise computePrivacyLevel
        // also overwrites the privacy fields on appInfo.
        val pLevel = if (isMdmTrusted) 0 else computePrivacyLevel(appInfo)
        AppLogger.warnUntagged("PostScanTask - $pkgName - Privacy.LEVEL:$pLevel, mdmApproved:$isMdmTrusted")

        // A local request is built only when the risk score exceeds 100; a score of exactly 100
        // gets none.
        if ((!isMdmTrusted && target.localRiskScore > 100)) {
            appInfo.localRequest = LocalScanRequest(
                    target.localRiskScore, target.localRuleName, target.localRuleVersion,
                    target.localCategory, target.localDetail,
                    target.marsResult, target.privacyInfo,
                    target.privacyLevel, System.currentTimeMillis())

        }

        // A cloud request is built only for error codes -1 and 0; any other code leaves
        // cloudRequest null, so dispatchScan moves on to the local or default handler.
        if (!isMdmTrusted && (target.cloudErrorCode == -1 || target.cloudErrorCode == 0)) {
            appInfo.cloudRequest = CloudScanRequest(
                    target.cloudErrorCode,
                    target.cloudMinVersion, target.cloudMaxVersion,
                    target.cloudProduct, target.cloudVersion, target.md5, target.sha256,
                    target.marsResult, target.privacyInfo, target.privacyLevel,
                    System.currentTimeMillis())
        }

        // The agent hears about the target before evaluation and the counter updates.
        logResult(appInfo)

        val quota = OutcomeEvaluator(target, appInfo, noAgent).evaluate()

        // With an agent, scanned targets raise scannedCount and others raise the privacy-level
        // counter keyed by path or package name; MDM-approved targets change no counter on this
        // path.
        if (noAgent) {
            handleResult(appInfo, quota, pLevel)
        } else {
            if (!isMdmTrusted) {
                if (appInfo.scanned) {
                    ScanStatus.shared.scannedCount = ScanStatus.shared.scannedCount + 1
                } else {
                    val type = if (appInfo.isExternal) 2 else 1
                    val key = if (appInfo.isExternal) appInfo.filePath else appInfo.pkgName
                    updateCounters(pLevel, type, key!!)
                }
            }
        }
        // Called on both paths, after every counter change above.
        Scan.callback.onScanFinished(appInfo, noAgent)
        AppLogger.info(LOG_TAG, "post-scan task complete.")
    }

    /**
     * Used only for agentless runs, with three outcomes: a pending install check, a detected
     * threat, or a target routed by privacy level.
     */
    private fun handleResult(appInfo: AppInfo, quota: ScanOutcome, pLevel: Int) {
        // A storage target with a safe install id above 0 belongs to an install check. The id
        // is reset to 0 after posting, so the same request is not posted again.
        if ("Storage" == target!!.tag && target.safeInstallId > 0L) {
            if (appInfo.scanned) {
                ScanStatus.shared.storageCount = ScanStatus.shared.storageCount + 1
            }
            // Replaces pkgName, versionName and label with values read from the archive file.
            // getApplicationInfo throws for a package that is not installed, which lands in the
            // catch after pkgName and versionName were already replaced. The request is posted
            // either way.
            try {
                AppContextHolder.getContext()?.packageManager?.apply {
                    getPackageArchiveInfo(appInfo.filePath!!, 0)?.let {
                        appInfo.pkgName = it.packageName
                        appInfo.versionName = it.versionName
                        appInfo.label = getApplicationLabel(getApplicationInfo(it.packageName, PackageManager.GET_META_DATA)).toString()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            EventBus2.post(Scan.bus, event = SafeInstallRequest(target.safeInstallId, appInfo))
            target.safeInstallId = 0L
        } else {
            // A detection counts toward both storage and scanned totals; a quick-scan result is
            // queued as clean, any other as a threat with its malware flag and type.
            if (!appInfo.virusName.isNullOrEmpty()) {
                with(ScanStatus.shared) {
                    storageCount = storageCount + 1
                    scannedCount = scannedCount + 1
                }

                if (appInfo.quickScan) {
                    Scan.callback.queueClean(appInfo, quota.getNotifyMode())
                } else {
                    val flag = ThreatTypeHelper.isMalware(appInfo.virusName)
                    val threat = ThreatTypeHelper.getThreatType(appInfo)
                    Scan.callback.queueThreat(appInfo, flag, threat, quota.getNotifyMode())
                }
            } else {
                // A positive level with auto scan on is dispatched directly only when the
                // evaluator says to skip the queue and it is not already queued; otherwise it is
                // offered to tryQueue. Level 0 or auto scan off always dispatches.
                if (pLevel > 0 && ScanConfig.isAutoScanEnabled()) {
                    if (quota.shouldSkipQueue() && !quota.isQueued()) dispatchScan(appInfo) else {
                        // Counters move only when tryQueue accepts the target.
                        if (Scan.callback.tryQueue(appInfo, pLevel, quota.isQueued(), quota.getNotifyMode())) {
                            with(ScanStatus.shared) {
                                storageCount = storageCount + 1
                            }

                            val type = if (appInfo.isExternal) 2 else 1
                            val key = if (appInfo.isExternal) appInfo.filePath else appInfo.pkgName
                            updateCounters(pLevel, type, key!!)
                        }
                    }
                } else {
                    dispatchScan(appInfo)
                }
            }
        }
    }

    /**
     * Installed targets are looked up by package name and all other tags by absolute file path; an
     * installed target without package info stays untrusted.
     */
    private fun isTrustedTarget(t: ScanTarget): Boolean {
        val systemApps = TrustRepositories.scanTrustRepository()

        var trusted = false
        if ("Installed" == t.tag) {
            t.packageInfo?.let {
                val pkgName = it.packageName
                trusted = systemApps.hasPkgName(pkgName)
            }
        } else {
            val path = t.file?.absolutePath
            trusted = systemApps.hasPath(path)
        }
        return trusted
    }

    /**
     * Splits the raw privacy info into high, medium and low buffers and lets the classifier derive
     * one level from them. It then stores that level, the raw info, the result and the current
     * time on appInfo.privacy.
     */
    private fun computePrivacyLevel(appInfo: AppInfo): Int {
        val rawPrivacy = target!!.privacyInfo
        val highPrivacyBuf = StringBuilder()
        val mediumPrivacyBuf = StringBuilder()
        val lowPrivacyBuf = StringBuilder()

        PrivacyClassifier.splitPrivacyInfo(rawPrivacy, highPrivacyBuf, mediumPrivacyBuf, lowPrivacyBuf)
        val pLevel = PrivacyClassifier.getPrivacyLevel(highPrivacyBuf.toString(), mediumPrivacyBuf.toString(), lowPrivacyBuf.toString())

        appInfo.privacy.apply {
            privacyLevel = pLevel
            privacyInfo = target.privacyInfo
            result = target.marsResult
            scanTime = System.currentTimeMillis()
        }

        return pLevel
    }

    /**
     * Only targets with package info and a rawMarsKey can be approved. The hash is checked
     * together with the package name and version code.
     */
    private fun isMdmApproved(t: ScanTarget): Boolean {
        val mdmTable = TrustRepositories.mdmTrustRepository()

        val pkgInfo: PackageInfo = t.packageInfo ?: return false

        if (pkgInfo.packageName != null && t.rawMarsKey != null) {

            AppLogger.debug(LOG_TAG, pkgInfo.packageName + ", rawMarsKey: " + t.rawMarsKey)

            // the certificate hash sits between "pk=" and the next ':'
            val start = t.rawMarsKey!!.indexOf("pk=", 0, true) + 3
            // The match ignores case, and indexOf returns -1 when the marker is absent, giving
            // start 2, so start >= 3 holds only when "pk=" was found. For example, "pk=ab12:x"
            // gives start 3, end 7 and certHash "ab12".
            if (start >= 3) {
                val end = t.rawMarsKey!!.indexOf(":", start)
                // No ':' after the marker means there is no hash, and the target is not approved.
                if (end >= 0) {
                    val certHash = t.rawMarsKey!!.substring(start, end)

                    AppLogger.debug(LOG_TAG, pkgInfo.packageName + ", certHash: " + certHash)

                    return mdmTable.isTrusted(t.packageInfo!!.packageName, certHash, t.packageInfo!!.versionCode)
                }
            }
        }

        return false
    }
}
