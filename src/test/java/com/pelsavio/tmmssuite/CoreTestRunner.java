package com.pelsavio.tmmssuite;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric runner that clears the process-wide singletons of the app before each test, as a new
 * process starts without them; Robolectric keeps one class loader, and so the statics, for all
 * tests.
 */
public class CoreTestRunner extends RobolectricTestRunner {
    private static final String[][] STATICS = {
            {"com.pelsavio.tmmssuite.antispam.util.AppConfig", "context"},
            {"com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper", "vpnState"},
            {"com.pelsavio.tmmssuite.antispam.util.AppConfig", "featureLocker"},
            {"com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase", "instance"},
            {"com.pelsavio.tmmssuite.util.SubscriberIdManager", "appContext"},
            {"com.pelsavio.tmmssuite.applock.core.AppLockMonitorAccessibility", "instance"},
            {"com.pelsavio.tmmssuite.util.SubscriberIdManager", "telephonyManager"},
            {"com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService", "started"},
            {"com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService", "monitor"},
            {"com.pelsavio.android.base.util.AppContextHolder", "appContext"},
            {"com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin", "devicePolicyManager"},
            {"com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin", "adminComponent"},
            {"com.tencent.mmkv.MMKV", "instances"},
            {"com.pelsavio.tmmssuite.deviceadmin.KeepEnforcerForResult$EnforcerMonitor", "instance"},
            {"com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity$EnforcementMonitor", "instance"},
            {"com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity$EnforcementMonitor", "running"},
            {"com.pelsavio.tmmssuite.antitheft.logic.inter.AntiTheftState", "locking"},
            {"com.pelsavio.android.base.util.AppContextHolder", "cachedPackageList"},
            {"com.pelsavio.tmmssuite.service.PreferenceHelper", "instance"},
            {"com.pelsavio.tmmssuite.setting.SharedFileControl", "appContext"},
            {"com.pelsavio.tmmssuite.setting.SharedFileControl", "preferences"},
            {"com.pelsavio.tmmssuite.service.JobStore", "instance"},
            {"com.pelsavio.tmmssuite.service.NetworkJobManager", "instance"},
            {"com.pelsavio.tmmssuite.service.HttpJobExcuter", "httpClient"},
            {"com.pelsavio.tmmssuite.service.NetworkCommunicationService", "wakeLock"},
            {"com.pelsavio.tmmssuite.service.NetworkCommunicationService", "networkAvailable"},
            {"com.pelsavio.tmmssuite.service.FcmRegAgent", "appContext"},
            {"com.pelsavio.tmmssuite.supporttool.db.LogDbManager", "instance"},
            {"com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService", "started"},
            {"com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService", "monitor"},
            {"com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingApp", "unlocked"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"com.pelsavio.tmmssuite.updateproduct.UpdateProductService", "running"},
            {"com.pelsavio.tmmssuite.service.TmmsSuiteService", "smsListening"},
            {"com.pelsavio.tmmssuite.service.TmmsSuiteService", "phoneListening"},
            {"com.pelsavio.tmmssuite.antimalware.scan.ScanThread", "currentInstance"},
            {"com.pelsavio.tmmssuite.scanner.action.ScanEntHandler", "initialized"},
            {"com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager", "engine"},
            {"com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager", "config"},
            {"com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager", "started"},
            {"com.pelsavio.tmmssuite.scan.marssdk.bitmap.MarsBitmapPatternParser", "privacyList"},
            {"com.pelsavio.tmmssuite.service.PrivacyReportReceiver", "entries"},
            {"com.pelsavio.tmmssuite.service.PrivacyReportReceiver", "loaded"},
            {"com.pelsavio.tmmssuite.service.RepackReportReceiver", "pendingLogs"},
            {"com.pelsavio.tmmssuite.service.RepackReportReceiver", "logsLoaded"},
            {"com.pelsavio.mars.marssdk.scan.PackageParser", "mPm"},
            {"com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity", "needStartScan"},
            {"com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity", "cancelFlag"},
            {"com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService", "updateRunning"},
            {"com.pelsavio.tmmssuite.enterprise.ui.security.TmmsUpdateActivity", "updateRunning"},
            {"com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper", "instance"},
            {"com.pelsavio.tmmssuite.antimalware.db.RepackScanDb", "instance"},
            {"com.pelsavio.tmmssuite.scanner.db.RepackDatabase", "instance"},
            {"com.pelsavio.tmmssuite.scanner.db.VulnerabilityDatabase", "instance"},
            {"com.pelsavio.tmmssuite.scanner.info.ProxyInformation", "proxyEnabled"},
            {"com.pelsavio.tmmssuite.scanner.info.ProxyInformation", "activeUpdateUrl"},
            {"com.pelsavio.tmmssuite.scanner.info.ProxyInformation", "proxyHost"},
            {"com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni", "instance"},
            {"com.pelsavio.tmmssuite.scanner.action.ScanEntManager", "mInstance"},
            {"com.pelsavio.tmmssuite.scanner.action.ScanEntManager", "mWakeLock"},
            {"com.pelsavio.tmmssuite.scanner.action.MarsSdkUpdateManager", "mInstance"},
            {"com.pelsavio.tmmssuite.scanner.action.MarsSdkUpdateManager", "main_server"},
            {"com.pelsavio.tmmssuite.scanner.action.MarsSdkUpdateManager", "update_ByForce"},
            {"com.pelsavio.tmmssuite.scan.Scan", "scanning"},
            {"com.pelsavio.tmmssuite.scan.Scan", "updating"},
            {"com.pelsavio.tmmssuite.scan.update.UpdateRunGuard", "running"},
            {"com.pelsavio.tmmssuite.scan.update.UpdateRunGuard", "retryPending"},
            {"com.pelsavio.tmmssuite.antispam.db.DBOperImpl", "instance"},
            {"com.pelsavio.tmmssuite.antispam.db.DBOperImpl", "dbInterface"},
            {"com.pelsavio.tmmssuite.antispam.service.ServerMsgFilteringPolicy", "preferencesLoaded"},
            {"com.pelsavio.tmmssuite.antispam.service.ServerMsgFilteringPolicy", "wapPushEnabled"},
            {"com.pelsavio.tmmssuite.antispam.service.MyMMSContentObserver", "serverFilteringEnabled"},
            {"com.pelsavio.tmmssuite.antispam.service.ServerCallFilteringPolicy", "mInitialized"},
            {"com.pelsavio.tmmssuite.antispam.service.ServerCallFilteringPolicy", "mOutgoingCallEnabled"},
            {"com.pelsavio.tmmssuite.antispam.service.MyPhoneStateListener", "serverFilteringEnabled"},
            {"com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase", "instance"},
            {"com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab", "instance"},
            {"com.pelsavio.tmmssuite.enterprise.ui.antispam.BWListActivity", "currentInstance"},
            {"com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity", "collecting"},
            {"com.pelsavio.tmmssuite.sdcardmonitor.SDCardStatusController", "featureLocker"},
            {"com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity", "checkedItems"},
            {"com.pelsavio.tmmssuite.enterprise.uninstallprotection.reciver.LockReceiver", "lockFromUninstall"},
            {"com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenUIService", "sInstance"},
            {"com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenUIService", "locked"},
            {"com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util", "savePowerChecker"},
            {"com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util", "enforceChecker"},
            {"com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.wifichecker.WifiEnforceChecker", "apFound"},
            {"com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.wifichecker.WifiEnforceChecker", "previousApFound"},
            {"com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.wifichecker.WifiEnforceChecker", "policyApplied"},
            {"com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenViewProvider", "instance"},
    };

    static {
        // Android's "RSA" cipher is BouncyCastle's raw RSA, which leaves the padding in place; the JVM's strips PKCS#1.
        Provider android = new Provider("AndroidRSA", "1", "RSA cipher as on Android") { };
        android.put("Cipher.RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$NoPadding");
        Security.insertProviderAt(android, 1);
    }

    public CoreTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        for (String[] entry : STATICS) {
            Field field = Class.forName(entry[0], false, sandbox.getRobolectricClassLoader()).getDeclaredField(entry[1]);
            field.setAccessible(true);
            if (field.getType() == AtomicBoolean.class) ((AtomicBoolean) field.get(null)).set(false);
            else if (Modifier.isFinal(field.getModifiers())) ((List<?>) field.get(null)).clear();
            else field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == List.class ? new ArrayList<>()
                    : field.getType() == Map.class ? new HashMap<>() : null);
        }
        // The scan bus outlives the test's app: a new event flow leaves the last test's subscriptions behind.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        Object bus = Class.forName("com.pelsavio.tmmssuite.scan.Scan", true, loader).getMethod("getBus").invoke(null);
        Field flow = bus.getClass().getDeclaredField("flow");
        flow.setAccessible(true);
        Class<?> overflow = Class.forName("kotlinx.coroutines.channels.BufferOverflow", true, loader);
        flow.set(bus, Class.forName("kotlinx.coroutines.flow.SharedFlowKt", true, loader)
                .getMethod("MutableSharedFlow", int.class, int.class, overflow)
                .invoke(null, 0, 256, overflow.getField("SUSPEND").get(null)));
        // A sync that the last test left running holds the commands' single work thread (it waits on
        // that test's main looper); a new process starts its own.
        Object work = Class.forName("com.pelsavio.tmmssuite.enterprise.policymanager.worker.WorkThread", true, loader)
                .getConstructor().newInstance();
        work.getClass().getMethod("start").invoke(work);
        Field workThread = Class.forName("com.pelsavio.tmmssuite.enterprise.policymanager.receiver.FeatureLockerReceiver", true, loader)
                .getDeclaredField("workThread");
        workThread.setAccessible(true);
        workThread.set(null, work);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        // The test's app work on the coroutine threads (the scan engine's start among it) ends while its
        // loopers still run: a preference commit queued after they quit would wait forever.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && appWorkRunning(); ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static boolean appWorkRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getName().startsWith("DefaultDispatcher-worker")) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.pelsavio.")) return true;
            }
        }
        return false;
    }
}
