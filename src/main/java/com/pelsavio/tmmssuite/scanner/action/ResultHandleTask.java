/*
 * Turns one app's engine scan result into reports, database records and a hand-off to the running
 * scan. run copies the AppInfo into a fresh AppScanInfo and reports malware through
 * updateThreatResult, which may mark the copy as a privacy or potential threat. It then reports
 * privacy, vulnerability and repack findings through updatePrivacyResult. The marked copy goes to
 * the current ScanEntManager last, so the threat step must come before that hand-off.
 */
package com.pelsavio.tmmssuite.scanner.action;

import android.content.Context;
import android.util.Log;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.scan.core.AppInfo;
import com.pelsavio.tmmssuite.scan.ScanConfig;
import com.pelsavio.tmmssuite.scan.PrivacyClassifier;
import com.pelsavio.tmmssuite.scanner.broadcast.MalwareReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.PrivacyScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.RepackScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.VulnerabilityScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.db.RepackDatabase;
import com.pelsavio.tmmssuite.scanner.db.VulnerabilityDatabase;
import com.pelsavio.tmmssuite.scanner.security.RepackEntity;
import com.pelsavio.tmmssuite.scanner.security.VulnerabilityEntity;
import com.pelsavio.tmmssuite.scanner.security.AppScanInfo;
import com.pelsavio.tmmssuite.scanner.utils.ScanEntUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;

public class ResultHandleTask implements Runnable {
    /**
     * Sent as the engine type with every malware report.
     */
    private final static int enginType = 47;
    private static final String LOG_TAG = LogTagUtil.getTag(ResultHandleTask.class);
    /**
     * Scan result for one app or APK file; when null, run returns at once and the scan manager is
     * not told.
     */
    protected AppInfo info = null;
    private static boolean isRealTimeScan = false;

    /**
     * Built in run and marked by updateThreatResult, so updateThreatResult needs run to have
     * created it first.
     */
    private AppScanInfo entAppInfo = null;
    public ResultHandleTask(AppInfo appInfo, boolean isRealtime) {
        this.info = appInfo;
        isRealTimeScan = isRealtime;
    }

    @Override
    public void run() {
      if(info == null) return;
      
      entAppInfo = new AppScanInfo();
      
      ScanEntUtils.copyScanResult(info, entAppInfo);
      ScanEntUtils.fillSignatureDigest(entAppInfo);
      
    // Installed apps are always checked for threats, APK files only when APK scanning is enabled;
    // privacy checks run in both cases.
    if (!info.isApkFile || ScanConfig.isApkScanEnabled()) {
        updateThreatResult(AppContextHolder.getAppContext(), isRealTimeScan);

    }
      updatePrivacyResult(AppContextHolder.getAppContext());

      ScanEntManager scanEntManager = ScanEntManager.getCurrentInstance();
      // Skipped when no scan manager is current, so the result goes nowhere.
      if (scanEntManager != null)
      scanEntManager.oneMarsReturned(entAppInfo);
    }

    
  // Update privacy threat result.
    public void updatePrivacyResult(Context context) {
        // Nothing is reported without an engine result, even when vulnerability or repack results
        // exist. The three findings are independent, so one app can produce a privacy, a
        // vulnerability and a repack report.
        if (info == null)
            return;
        if (info.marsResult == null)
          return;
        boolean isVul = false;
        boolean isRepack = false;

      // vulnerability check
        if (info.vulnerabilityResult != null) {
          // Only a score of exactly 100 counts as free of vulnerabilities: 100 gives false and 99
          // gives true. No vulnerability result also means false.
          if (info.vulnerabilityResult.getScore() == 100) {
              isVul = false;
          } else {
              isVul = true;
          }
      }

      // repack check
        if (info.repackResult != null) {
          // A repack status of -1 marks the app as repackaged; any other value does not.
          if (info.repackResult.getRepackStatus() == -1) {
              isRepack = true;
          }
        }
      // Privacy
        if (info.marsResult.marsPrivacyRiskLevel != 0 || isVul || isRepack) {

            Log.d(LOG_TAG, "Got a PRIVACY, appName: " + info.appName + ", appInfo.marsResult.marsPrivacyRiskLevel: " + info.marsResult.marsPrivacyRiskLevel
                    + ", isVul: " + isVul + ", isRepack: " + isRepack);

          // show privacy notification
            if (info.marsResult.marsPrivacyRiskLevel != 0) {
              // Report dates are seconds since the epoch.
              long date = new Date().getTime() / 1000L;
              PrivacyScanReportBroadcaster.broadcastPrivacyScanReport(context, date, info, ScanEntManager.cupScanType);
          }
          // Vul
            if (isVul) {
              VulnerabilityDatabase db = VulnerabilityDatabase.getInstance(context);
              // Save to DB
              db.addVulnerability(info.packageName, info.appName, info.filePath, info.marsResult.fileHash, info.vulnerabilityResult.getVulnerabilities(), info.vulnerabilityResult.getScore(),
                      info.isApkFile ? VulnerabilityEntity.SourceType.PACKAGE.name() : VulnerabilityEntity.SourceType.APP.name(),
                      VulnerabilityEntity.ScanType.MANUAL.name());
              // show Vul notification
              long date = new Date().getTime() / 1000L;
              VulnerabilityScanReportBroadcaster.broadcastVulnerabilityScanReport(context, date, info, ScanEntManager.cupScanType);
          }
          // repack
            if (isRepack) {
              // The stored time is in milliseconds, while the broadcast date below is in seconds.
              RepackDatabase db = RepackDatabase.getInstance(context);
              // Save to DB
              db.addRepack(info.packageName, info.appName, info.filePath, System.currentTimeMillis(),
                      info.repackResult.getOriginalAppName(), info.repackResult.getOriginalPackageName(), info.repackResult.getOriginalCertificate(), info.repackResult.getRepackCertificate(),
                      info.repackResult.getRepackType(),
                      info.isApkFile ? RepackEntity.SourceType.PACKAGE.name() : RepackEntity.SourceType.APP.name(),
                      RepackEntity.ScanType.MANUAL.name());
              // show repack notification
              long date = new Date().getTime() / 1000L;
              RepackScanReportBroadcaster.broadcastRepackScanReport(context, date, info, ScanEntManager.cupScanType);
          }
        }
    }

    // Update threat scan result.
    public void updateThreatResult(Context context, boolean isRealTime) {
        // Only malware with a non-empty virus name is reported; anything else returns without a
        // broadcast.
        if (!info.isMalware)
          return;

        Log.d(LOG_TAG, "Got a malware, file: " + info.filePath + ", virus name: " + info.virusName);

        if (info.virusName == null || info.virusName.length() == 0)
            return;

        String target = null;
        boolean reportPrivacy = false;
        // The report's privacy value is 1 when the classifier calls the virus a privacy threat,
        // else 0.
        if (info.isApkFile) {
          // APK file: report the file path
            target = info.filePath;
          reportPrivacy = PrivacyClassifier.isPrivacyThreat(info.virusName);
        } else {
          // installed app: report the app name
            target = info.appName;
            reportPrivacy = PrivacyClassifier.isPrivacyThreat(info.virusName);
            // The else below belongs to this if. An installed app classed as a privacy threat gets
            // privacyThreat set; otherwise potentialThreat is set when the classifier calls it
            // potential. APK files leave both marks unset.
            if (!reportPrivacy) {
                if(PrivacyClassifier.isPotentialThreat(info.virusName)) {
                    entAppInfo.potentialThreat = true;
          }
        } else {
          entAppInfo.privacyThreat = true;
        }
      }
        long date = new Date().getTime() / 1000L;

        MalwareReportBroadcaster.broadcastMalwareReport(context, date, info.virusName, reportPrivacy ? 1 : 0, target, enginType,
                ScanEntManager.cupScanType);
    }
}
