/*
 * Downloads the device's policy from the management server, applies it to the device's feature
 * locks, password, filters, scan settings and compliance state, and then sends reports. run drives
 * the whole sequence. syncPolicy fetches the response, and processResponse routes it by content
 * type to applyZipPolicy or applyTextPolicy. applyZipPolicy fills the policy fields that run later
 * reads, so those fields hold shared state between the download and the apply steps. The HTTP
 * request in flight is stored in currentRequest so that cancel can abort it from outside.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.antispam.service.ServerCallFilteringPolicy;
import com.pelsavio.tmmssuite.antispam.service.ServerMsgFilteringPolicy;
import com.pelsavio.tmmssuite.appcontrol.AppInventory;
import com.pelsavio.tmmssuite.appcontrol.AppPolicy;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService;
import com.pelsavio.tmmssuite.appcontrol.UploadManager;
import com.pelsavio.tmmssuite.cert.DownloadMitmCertThread;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.compliancecheck.ComplianceCheck;
import com.pelsavio.tmmssuite.enterprise.config.DefaultValue;
import com.pelsavio.tmmssuite.enterprise.httppush.TimeoutCalculator;
import com.pelsavio.tmmssuite.enterprise.policymanager.EncryptPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.EnforcedFlags;
import com.pelsavio.tmmssuite.enterprise.policymanager.IndividualSettings;
import com.pelsavio.tmmssuite.enterprise.policymanager.KnoxPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.PasswordPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyInfo;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyNotice;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySettings;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.ConfigHandler;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.WifiPolicyFlags;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.EnforceChecker;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.wifichecker.WifiEnforceChecker;
import com.pelsavio.tmmssuite.enterprise.policymanager.server.PolicyFileLoader;
import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.UnRegister;
import com.pelsavio.tmmssuite.enterprise.systeminfo.DeviceInfoReporter;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.RequestAbortException;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.enterprise.updateproduct.UpdateNotifier;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.enterprise.util.IniParser;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.scanner.broadcast.MalwareReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.PrivacyScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.RepackScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.VulnerabilityScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.info.ProxyInformation;
import com.pelsavio.tmmssuite.sdcardmonitor.SDCardStatusController;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService;
import com.pelsavio.tmmssuite.update.AlarmCheckHelp;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpDominator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncWorker implements WorkTask {
    private static final String TAG = LogTagUtil.getLogTag(SyncWorker.class);
    private static final String ANDROID_UPDATE_TAG = "Android_Need_Update";

    private Context context = null;
    private FeatureLocker featureLocker = null;
    /**
     * Passed unchanged to UrlBuilder when building the policy URL; the initial 1 is always
     * replaced by the constructor argument.
     */
    private int mode = 1;
    /**
     * Also passed to UrlBuilder only; this class does not branch on it.
     */
    private boolean forceSync = false;

    private KnoxPolicy knoxPolicy = null;
    private PolicyConfig globalPolicy = null;
    private EncryptPolicy passwordPolicy = null;
    private PolicyInfo callFilterPolicy = null;
    private IndividualSettings msgFilterPolicy = null;
    private PolicyNotice wtpPolicy = null;
    private PasswordPolicy serverMsgPolicy = null;
    private WifiPolicyFlags configPolicy = null;
    private PolicySettings commonPolicy = null;
    private EnforcedFlags uploadPolicy = null;
    /**
     * Set from loadGlobalSettings and sent as the "global_policy_changed" extra of the SYNCED
     * broadcast at the end of run.
     */
    private boolean globalPolicyChanged = false;
    /**
     * Gates the app block refresh in run, together with limitedSync and license state.
     */
    private boolean appControlEnabled = false;
    private ScanSettings featureSettings = null;
    private CallSmsSettings antiSpamSettings = null;
    TMMSHttpClient httpClient = null;
    /**
     * Non-null only while a request is executing in fetchPolicy or reportVersion, so cancel has
     * something to abort; it is cleared right after executeRequest returns.
     */
    private AbortableHttpRequest currentRequest = null;
    private static EnforceChecker enforceChecker = null;

    /**
     * Chooses refreshAppBlocks(false) over refreshAppBlocks(true) in run; set through
     * setReportOnly before run.
     */
    private boolean reportOnly = false;
    /**
     * Snapshot of AppPolicy.enabled taken before the zip loaders run. If app policy was disabled
     * before this sync and enabled after it, run uploads app info once. It stays false when the
     * server sent a text reply instead of a zip.
     */
    private boolean uploadPending = false;
    /**
     * When true, applyZipPolicy enables strict policies, and run skips the feature-locker block,
     * local fallback policies, and the call, SMS and WAP push filters and app blocks.
     */
    private boolean limitedSync = false;

    public SyncWorker(Context context, FeatureLocker featureLocker, int mode, boolean forceSync, boolean limitedSync) {
        super();
        this.context = context;
        this.featureLocker = featureLocker;
        this.mode = mode;
        this.forceSync = forceSync;
        this.limitedSync = limitedSync;
        // One HTTP client per worker, shared by the policy fetch and the version report.
        this.httpClient = new TMMSHttpClient(context);

        featureSettings = new ScanSettings(context);
        antiSpamSettings = new CallSmsSettings(context);
    }

    public void setReportOnly(boolean reportOnly) {
        this.reportOnly = reportOnly;
    }

    /**
     * Copies the whole response body into policy.zip in the app's files directory, replacing any
     * earlier copy, then reads each policy section from it into the fields. Any exception from a
     * loader is caught and logged, and the method still returns true. Fields set before the
     * failure keep their new values; later fields keep their prior values (null on a fresh
     * worker), and run treats null as "no update".
     */
    private boolean applyZipPolicy(InputStream in) throws IOException {
        boolean ret = true;
        FileOutputStream out = null;
        File localpolicy = new File(context.getFilesDir(), "policy.zip");
        ZipFile policyFile = null;
        // Read before loadAppControl can change the stored app policy; run compares this snapshot
        // with the value after the sync.
        uploadPending = AppPolicy.load(context).enabled;

        try {
            byte[] buf = new byte[1024];
            int len;
            out = new FileOutputStream(localpolicy);
            // FileOutputStream is unbuffered, so every chunk is already in the file when ZipFile
            // opens it below, even though out is only closed in finally.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            // Strict policies are switched on after the download succeeded but before any section
            // is parsed.
            if (limitedSync) {
                Util.enableStrictPolicies(context, featureLocker);
            }

            // We've got the zip file, load policy info
            policyFile = new ZipFile(localpolicy);
            // The knox section is read only when KnoxManager reports it enabled; otherwise
            // knoxPolicy stays null and run falls back to the stored knox policy.
            if (KnoxManager.isEnabled()) {
                knoxPolicy = PolicyFileLoader.loadKnoxPolicy(policyFile, context);
            }
            globalPolicy = PolicyFileLoader.loadIndividualPolicy(policyFile, context);
            passwordPolicy = PolicyFileLoader.loadPasswordPolicy(policyFile, context);
            callFilterPolicy = PolicyFileLoader.loadCallFilterPolicy(policyFile, context);
            msgFilterPolicy = PolicyFileLoader.loadSmsFilterPolicy(policyFile, context);
            wtpPolicy = PolicyFileLoader.loadWtpPolicy(policyFile, context);
            serverMsgPolicy = PolicyFileLoader.loadWapPushPolicy(policyFile, context);
            globalPolicyChanged = PolicyFileLoader.loadGlobalSettings(policyFile, context);
            Log.d(TAG, "globalPolicyChanged: " + globalPolicyChanged);
            configPolicy = PolicyFileLoader.loadDevConfigSettings(policyFile, context);
            commonPolicy = PolicyFileLoader.loadGeneralPolicy(policyFile, context);
            uploadPolicy = PolicyFileLoader.loadInventoryPolicy(policyFile, context);
            appControlEnabled = PolicyFileLoader.loadAppControl(policyFile, context);
            // These two loaders return nothing that run uses; whatever effect they have happens
            // inside the loader.
            PolicyFileLoader.loadCompliancePolicy(policyFile, context);
            PolicyFileLoader.applyUninstallPolicy(policyFile, context);
        } catch (Exception e) {
            Log.e(TAG, "Error occured while sync policy", e);
        } finally {
            // Closed here whether or not a loader throws.
            if (policyFile != null) {
                policyFile.close();
            }
            if (out != null) {
                out.close();
            }
        }

        return ret;
    }

    /**
     * Handles the plain-text reply the server sends instead of a zip. It reads RC and ERR from the
     * Return section. A missing or non-numeric RC leaves code at -1 and falls to the default
     * failure case. Only RC 2 counts as success; in that case run proceeds with every policy field
     * still null, so only stored local policies are applied.
     */
    private boolean applyTextPolicy(InputStream contentStream) throws IOException {
        boolean ret = false;
        IniParser parser = new IniParser(contentStream);
        String rc = parser.getValue("Return", "RC");
        Log.d(TAG, "get RC code: " + rc);
        String err = parser.getValue("Return", "ERR");
        Log.d(TAG, "get error message: " + err);

        int code = -1;
        try {
            code = Integer.valueOf(rc);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d(TAG, "server returned rc code is invalid.");
        }

        switch (code) {
        case 2:
            // server returned success
            ret = true;
            break;
        // This code logs that the client is unknown to the server. The device is switched to
        // trial, marked unregistered, its proxy is disabled and its registration data is cleared.
        // The method then returns false, so run stops after the failure broadcast.
        case 10035:
            Log.e(TAG, "Client not exist in server. Need register again.");
            LicenseStatus.enableTrial(context);
            RegisterSharedPreferencesHandler.setRegisterState(context, false);
            RegisterSharedPreferencesHandler.setUnregisterState(context, true);
            ProxyInformation.setProxyEnabled(false);
            UnRegister.clearRegisterData(context);
            break;
        default:
            Log.e(TAG, "Client failed to get policy from server.");
            break;
        }

        return ret;
    }

    /**
     * Returns false for a null response, a missing entity or an unrecognised content type. The
     * status code is only logged, so a non-2xx reply carrying a zip body is still applied.
     */
    private boolean processResponse(HttpResponse response) throws IllegalStateException, IOException {
        boolean ret = false;
        if (response == null) {
            return ret;
        }

        StatusLine status = response.getStatusLine();
        if (status != null) {
            int code = status.getStatusCode();
            Log.d(TAG, String.format("sync policy, get status code %d", code));
        }

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream content = entity.getContent();

            try {
                Header header = entity.getContentType();
                if (header != null) {
                    String contentType = header.getValue();
                    Log.d(TAG, "sync config, get content type is " + contentType);
                    // Prefix matching lets parameters follow the type; for example
                    // "application/zip; charset=UTF-8" still goes to applyZipPolicy.
                    if (contentType.startsWith("application/zip")) {
                        ret = applyZipPolicy(content);
                    } else if (contentType.startsWith("text/plain")) {
                        ret = applyTextPolicy(content);
                    } else {
                        Log.d(TAG, "unknow content type");
                    }
                } else {
                    Log.d(TAG, "unknow content type");
                }
            } finally {
                // The entity stream is closed even when applying the policy throws, and the
                // exception then propagates to syncPolicy.
                content.close();
            }
        }

        return ret;
    }

    /**
     * The get flag is forwarded to UrlBuilder, which decides the URL. A null URL is turned into
     * ClientProtocolException so syncPolicy handles it like a network failure.
     */
    private boolean fetchPolicy(boolean get) throws ClientProtocolException, IOException {
        String syncUri = UrlBuilder.getRequestIniUrl(context, mode, forceSync, get);
        if (syncUri == null) {
            Log.d(TAG, "sync uri is null");
            throw new ClientProtocolException();
        }

        Log.d(TAG, "sync uri is " + syncUri);
        HttpGet request = new HttpGet(syncUri);
        currentRequest = request;

        HttpResponse resp = httpClient.executeRequest(request);
        currentRequest = null;

        return processResponse(resp);
    }

    /**
     * Swallows all expected exceptions and returns false for them. The sync-result broadcast is
     * sent for success and failure alike, so the UI always learns the outcome.
     */
    private boolean syncPolicy() {
        boolean ret = false;

        try {
            ret = fetchPolicy(true);
        } catch (ClientProtocolException e) {
            Log.d(TAG, "catch ClientProtocolException, try secondary server");
        } catch (RequestAbortException e) {
            Log.d(TAG, "catch RequestAbortException " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "catch IOException, try secondary server");
        }

        UIRefreshBroadcaster.sendSyncResultBroadcast(context, ret);
        return ret;
    }

    /**
     * Parses the version reply as a properties text. Index 0 is the update path and index 1 the
     * version, and either is null when its key is absent. A reply with only Update_Version
     * therefore yields {null, version}, which the caller treats as "no update".
     */
    private String[] parseVersionInfo(String respData) {
        String[] updateInfo = new String[2];
        ByteArrayInputStream stream = new ByteArrayInputStream(respData.getBytes());
        Properties properties = new Properties();
        try {
            properties.load(stream);
            Log.d(TAG, "properties is " + properties);
            updateInfo[0] = properties.getProperty(ANDROID_UPDATE_TAG);// path
            updateInfo[1] = properties.getProperty("Update_Version");// version

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return updateInfo;
    }

    /**
     * BasicResponseHandler throws HttpResponseException for status codes of 300 and above, so only
     * successful replies reach the parsing. A null body means there is no entity, which is logged
     * as "don't need update" and changes nothing stored.
     */
    private void handleVersionResponse(HttpResponse response) throws HttpResponseException, IOException {
        StatusLine statusLine = response.getStatusLine();
        if (statusLine != null) {
            int code = statusLine.getStatusCode();
            Log.d(TAG, String.format("report version, get status code %d", code));
        }

        String respData = new BasicResponseHandler().handleResponse(response);

        if (respData == null) {
            Log.d(TAG, "don't need update");
        } else {
            String[] updateInfo = parseVersionInfo(respData);
            Log.d(TAG, "update path is " + updateInfo[0] + " version is " + updateInfo[1]);
            String releaseType = DefaultValue.getDefaultValue() + "";
            Log.d(TAG, "release type is: " + releaseType);
            // When the default value is 1, the parsed update info is logged and then dropped;
            // nothing is stored or shown.
            if (1 == DefaultValue.getDefaultValue()) {
                return;
            }
            // Both values are needed to record and announce an update. Otherwise the stored path
            // is cleared and the server version is set to the installed version, which also
            // withdraws any earlier update notification.
            if (updateInfo[0] != null && updateInfo[1] != null) {
                SharedFileControl.setMdaUpdatePath(updateInfo[0]);
                SharedFileControl.setServerMdaVersion(updateInfo[1]);
                UpdateNotifier.showUpdateNotification(context, updateInfo[0], updateInfo[1]);
                PolicySharedPreference.saveUpdateInfo(context, updateInfo[0], updateInfo[1]);
            } else {
                SharedFileControl.setMdaUpdatePath("");
                SharedFileControl.setServerMdaVersion(VersionInfo.getVersion());
                UpdateNotifier.cancelUpdateNotification(context);
                PolicySharedPreference.saveUpdateInfo(context, null, null);
            }
        }
    }

    /**
     * Returns true when a response was handled, and also when the request was aborted, so a cancel
     * counts as done. A null URL, a protocol error or an I/O error (including an error status from
     * BasicResponseHandler) returns false.
     */
    private boolean reportVersion(boolean get) {
        boolean ret = false;
        try {
            String onUpdateUrl = UrlBuilder.getOnUpdateUrl(context, get);
            if (onUpdateUrl != null) {
                Log.d(TAG, "report version uri is " + onUpdateUrl);
                HttpGet request = new HttpGet(onUpdateUrl);
                currentRequest = request;

                HttpResponse resp = httpClient.executeRequest(request);
                currentRequest = null;

                if (resp != null) {
                    handleVersionResponse(resp);
                    ret = true;
                }
            } else {
                Log.d(TAG, "report version uri is null");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (RequestAbortException e) {
            Log.d(TAG, "catch RequestAbortException " + e.getMessage());
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reports the version with get set to true; run does not use the result.
     */
    private void reportVersionDefault() {
        if (!reportVersion(true)) {
        }
    }

    /**
     * Nothing is applied unless the policy sync succeeded; on success the sync time is saved
     * before any setting is changed.
     */
    @Override
    public void run() {
        if (!syncPolicy()) {
            Log.d(TAG, "sync policy failed");
            return;
        }

        PolicySharedPreference.saveLastSyncTime(context);

        // Apply global settings
        if (globalPolicy != null && globalPolicy.getUnregisterRequested()) {
            // Reset device to defaults and re-enable trial mode
            Util.resetToDefaults(featureLocker, context);
            LicenseStatus.enableTrial(context);
        } else {
            // An expired license undoes the enforced settings: camera unlocked, SD card mount
            // policy off, power saving stopped, password complexity off and the device config off.
            // Reports are still sent below, but the app inventory block at the end is skipped.
            boolean isExpired = LicenseStatus.isLicenseExpired(context);
            if (isExpired) {
                featureLocker.lockCamera(false);
                SDCardStatusController.applyMountPolicy(false);
                Util.stopPowerSaving();
                Util.setPasswordComplexity(featureLocker, false);
                ConfigHandler configHandler = new ConfigHandler();
                configHandler.applyConfig(context, false);
            } else {
                if (!limitedSync) {
                    // Policy settings are applied directly only when a global policy arrived and
                    // does not use the wifi feature lock. A null global policy also lands in the
                    // else branch, which then works only from stored preferences.
                    if (globalPolicy != null && !globalPolicy.getWifiFeatureLock()) {
                        Util.applyPolicySettings(featureLocker, globalPolicy);
                    } else {
                        if (PolicySharedPreference.getFeatureLockerSwitchFlag(context)) {
                            Util.startPowerSaving();
                        }
    
                        if (globalPolicy != null) {
                            // Enable or disable the feature lock depending on whether
                            // WifiEnforceChecker found its access point. Both broadcasts are
                            // restricted to receivers holding the enterprise receiver permission.
                            if (PolicySharedPreference.getFeatureLockerSwitch(context) && WifiEnforceChecker.isApFound()) {
                                Intent intent = new Intent();
                                intent.setAction("com.pelsavio.tmmssuite.ENABLE_FEATURELOCK");
                                context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                            }
    
                            if (PolicySharedPreference.getFeatureLockerSwitch(context) && !WifiEnforceChecker.isApFound()) {
                                Intent intent = new Intent();
                                intent.setAction("com.pelsavio.tmmssuite.DISABLE_FEATURELOCK");
                                context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                            }
                        }
    
                        //Lock camera
                        if (PolicySharedPreference.getFeatureLockerSwitch(context)) {
                            if (PolicySharedPreference.getCameraLock(context)) {
                                featureLocker.lockCamera(true);
                            }
    
                            if (PolicySharedPreference.isSdcardLock(context)) {
                                SDCardStatusController.applyMountPolicy(true);
                            }
                        }
                    }
                }

                // Apply device policies for password
                DevicePolicyEnforcer task = new DevicePolicyEnforcer(context);
                // A freshly downloaded password policy wins. Without one, the stored policy is
                // reapplied, except in limited sync, where nothing is applied.
                if (passwordPolicy != null) {
                    task.applyPolicy(featureLocker, passwordPolicy);
                } else if(!limitedSync) {
                    Log.d(TAG, "====no password policy update, deploy local policy====");
                    EncryptPolicy localPolicy = PolicySharedPreference.getPasswordPolicy(context);
                    task.applyPolicy(featureLocker, localPolicy);
                }
                
                // Apply knox container policy
                if (KnoxManager.isContainerValid(context)) {
                    KnoxPolicyWorker worker = new KnoxPolicyWorker(context);
                    if (knoxPolicy != null) {
                        worker.applyPolicy(knoxPolicy);
                    } else if(!limitedSync) {
                        Log.d(TAG, "====no knox policy update, deploy local policy====");
                        KnoxPolicy localPolicy = PolicySharedPreference.getKnoxPolicy(context);
                        worker.applyPolicy(localPolicy);
                    }
                }
                
                // if call filter policy is available, apply it
                if (callFilterPolicy != null && !limitedSync) {
                    ServerCallFilteringPolicy.updateSettings(
                            context,
                            callFilterPolicy.enabled,
                            callFilterPolicy.blockListEnabled,
                            callFilterPolicy.approvedListEnabled,
                            callFilterPolicy.blockList,
                            callFilterPolicy.approvedList
                            );
                    // Block phone type mirrors the filter switch: 1 when call filtering is
                    // enabled, 0 otherwise.
                    antiSpamSettings.setBlockPhoneType(callFilterPolicy.enabled ? 1 : 0);
                }

                // if msg filter policy is available, apply it
                if (msgFilterPolicy != null && !limitedSync) {
                    ServerMsgFilteringPolicy.updateSmsFilter(
                            context,
                            msgFilterPolicy.getEnabled(),
                            msgFilterPolicy.getFilterType(),
                            msgFilterPolicy.getBlockList(),
                            msgFilterPolicy.getApprovedList()
                            );
                    // Only an enabled filter with type 0 takes the first branch. Every other
                    // combination, including a disabled filter, sets block type 1 and enables SMS
                    // blocking.
                    if (msgFilterPolicy.getEnabled() && msgFilterPolicy.getFilterType() == 0) {
                        antiSpamSettings.setBlockSmsType(0);
                        // Disable SMS blocking
                        AntiSpamServiceControl.disableBlockSms(context);
                    } else {
                        antiSpamSettings.setBlockSmsType(1);
                        // Enable SMS blocking
                        AntiSpamServiceControl.enableBlockSms(context);
                    }
                }

                // if Wtp policy is available, apply it
                if (wtpPolicy != null) {
                    // Only the presence of the policy is used; WtpDominator.update reads what it
                    // needs by itself.
                    WtpDominator.update(context);
                }

                // if serverMsg Policy is available, apply it
                if (serverMsgPolicy != null && !limitedSync) {
                    ServerMsgFilteringPolicy.updateWapPushFilter(
                            context,
                            serverMsgPolicy.getEnabled(),
                            serverMsgPolicy.getFilterType(),
                            serverMsgPolicy.getApprovedList()
                            );
                }

                // if Wifi policy is available, apply it
                if (configPolicy != null) {
                    // Wifi device config is switched on or off according to the downloaded flag;
                    // with no downloaded config the current state is left alone.
                    ConfigHandler configHandler = new ConfigHandler();
                    if (configPolicy.enabled) {
                        configHandler.applyConfig(context, true);
                    } else {
                        configHandler.applyConfig(context, false);
                    }
                }

                // if commonSettings is available, apply it
                if (commonPolicy != null) {
                    // Each scan and update setting is copied one-to-one from the general policy
                    // into ScanSettings.
                    featureSettings.setRtUpdate(commonPolicy.getUpdateEnabled());
                    featureSettings.setUpdateInterval(commonPolicy.getUpdateInterval());
                    featureSettings.setAutoScan(commonPolicy.getTriggerScanEnabled());
                    featureSettings.setSdcardSwitch(commonPolicy.getSdScanEnabled());
                    featureSettings.setSdcardApkOption(commonPolicy.getSdScanOption());
                    featureSettings.setScheduleScanEnabled(commonPolicy.getScheduleScanEnabled());
                    featureSettings.setFacebookScan(commonPolicy.getFacebookScanEnabled());
                }

                // Load lock option
                LockOption.loadLockOption(context);

                // run compliance check
                ComplianceCheck check = new ComplianceCheck(context);
                // Compliance is checked after all policies are applied, so the result reflects the
                // new settings. The result is then enforced and uploaded as a violation log.
                ComplianceCheck.ComplianceResult result = check.checkCompliance();
                check.enforce(result);
                reportCompliance(result);

                // Notify UI
                UIRefreshBroadcaster.sendUIUpdateBroadcast(context);

                // start app info push
                AppPushService.startPush(context);

                // Calculate timeout
                TimeoutCalculator.loadSettings(context);
            }

            //Send report here.
            MalwareReportBroadcaster.deliverMalwareReport(context);
            PrivacyScanReportBroadcaster.deliverPrivacyScanReport(context);
            VulnerabilityScanReportBroadcaster.deliverVulnerabilityScanReport(context);
            RepackScanReportBroadcaster.deliverRepackScanReport(context);

            // report version
            reportVersionDefault();

            // Device info is reported on every successful sync that is not an unregister, whether
            // or not the license has expired.
            DeviceInfoReporter deviceInfoReporter = new DeviceInfoReporter(true);
            deviceInfoReporter.sendReport(context);
            
            // download MITM CA certificate

            startMitmCertDownload(context);

            // Listeners get the SYNCED broadcast, with the global-change flag as an extra, after
            // all settings and reports above.
            if (context != null) {
                Intent intent = new Intent();
                intent.putExtra("global_policy_changed", globalPolicyChanged);
                intent.setAction("com.pelsavio.tmmssuite.SYNCED");
                context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
            }

            if (!isExpired) {
                // start app inventory
                long cost = System.currentTimeMillis();
                // App blocks are refreshed only when app control is enabled by the downloaded
                // policy and the sync is not limited.
                if (appControlEnabled && !limitedSync) {
                    AppInventory inventory = new AppInventory(context);
                    // refreshAppBlocks(true) also shows the block screen; in report-only mode refreshAppBlocks(false)
                    // runs instead.
                    if (!reportOnly) {
                        inventory.refreshAppBlocks(true);
                    } else {
                        inventory.refreshAppBlocks(false);
                    }
                }
                Log.d(TAG, "App control check cost:" + (System.currentTimeMillis() - cost));

                if (uploadPolicy != null && uploadPolicy.enforced) {
                    Log.d(TAG, "start UploadManager, roaming status:" + DeviceInfoHelper.isRoaming(context));
    
                    // Inventory upload runs with force true and the current roaming state, and an
                    // alarm is registered for later uploads.
                    UploadManager.uploadIfDue(context, true, DeviceInfoHelper.isRoaming(context));
                    AlarmCheckHelp.registerAppInfoUploadAlarm(context);
                }

                AppPolicy appPolicy = AppPolicy.load(context);
                // Uploads once more when app policy became enabled during this sync. For example,
                // snapshot false and stored true after loading triggers an upload, while true
                // before and after does not.
                if (!uploadPending && appPolicy.enabled) {
                    //Upload app info if local upload is required.
                    UploadManager.uploadIfDue(context, true, DeviceInfoHelper.isRoaming(context));
                }
    
                Log.d(TAG, "notify the UI to refresh");
                // Notify UI again for the app info.
                UIRefreshBroadcaster.sendUIUpdateBroadcast(context);
    
                MonitorBlockAppService.updateService(context);
                MonitorSystemSettingService.updateMonitoring(context);

                // The suite service is stopped at the end of a sync on an unexpired license.
                Intent intent = new Intent(context, TmmsSuiteService.class);
                context.stopService(intent);
            }

        }
    }

    /**
     * Only registered devices fetch the certificate. The internet address from the policy
     * preferences is used when present, and the registration server URL otherwise. The download
     * runs on its own thread, and this method does not wait for it.
     */
    public void startMitmCertDownload(Context context) {
        if (RegisterSharedPreferencesHandler.getRegisterState(context)) {
            String diffServer = PolicySharedPreference.getInternetAddress(context, true);
            if (diffServer == null) {
                diffServer = RegisterSharedPreferencesHandler.getServerUrl(context);
            }
            DownloadMitmCertThread downloadThread = new DownloadMitmCertThread(context, diffServer);
            downloadThread.start();
        }
    }

    /**
     * The five non-compliance flags are sent as one JSON string, stamped with the current time in
     * milliseconds. If JSON building fails, the exception is logged and whatever was built so far
     * is uploaded.
     */
    private void reportCompliance(ComplianceCheck.ComplianceResult result) {
        NetworkJobManager networkJobManager = NetworkJobManager.getInstance(context);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appControlUnCompliance", result.appControlUnCompliance);
            jsonObject.put("encryptUnCompliance", result.encryptUnCompliance);
            jsonObject.put("osUnCompliance", result.osUnCompliance);
            jsonObject.put("rootUnCompliance", result.rootUnCompliance);
            jsonObject.put("knoxUnCompliance", result.knoxUnCompliance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        networkJobManager.uploadViolationLog(false, String.valueOf(System.currentTimeMillis()), jsonObject.toString());
    }

    /**
     * Aborts only the request stored in currentRequest; when no request is running, nothing
     * happens. Exceptions from abort are printed and swallowed, and the callers catch
     * RequestAbortException.
     */
    @Override
    public void cancel() {
        if (currentRequest != null) {
            // abort the pending request
            Log.d(TAG, currentRequest.toString() + " abort");
            try {
                currentRequest.abort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
