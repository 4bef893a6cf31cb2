/*
 * Configures the enterprise build of the suite and starts its background work when the app process
 * comes up. The constructor fills AppConfig's static settings (providers, database name, entry
 * classes, mode 2, license info) before any component runs. onCreate then does its work only in
 * the main process: it sets up HTTP jobs, certificate checks, pattern and cache paths, scanning,
 * alarms and push. Policy effects, proxy, networking, app push and device admin are handled only
 * while the license has not expired, but startServices runs either way. The class is also the
 * listener for the certificate-level check it starts, and it gets the answer in onVerifyResult.
 */
package com.pelsavio.tmmssuite.enterprise;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.TmmsSuiteApplication;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.appcontrol.AppInstaller;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService;
import com.pelsavio.tmmssuite.cert.DownloadMitmCertThread;
import com.pelsavio.tmmssuite.enterprise.license.EnterpriseLicenseExpireDay;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util;
import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.InstallRootCertThread;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.service.MonitorService;
import com.pelsavio.tmmssuite.enterprise.service.PolicyEnforceService;
import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.sdcardmonitor.SDCardStatusController;
import com.pelsavio.tmmssuite.service.AntiMalwareService;
import com.pelsavio.tmmssuite.service.FcmRegAgent;
import com.pelsavio.tmmssuite.service.HttpJobExcuter;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService;
import com.pelsavio.tmmssuite.update.AlarmCheckHelp;
import com.pelsavio.tmmssuite.util.AppUtils;
import com.pelsavio.tmmssuite.util.LoggerHolder;
import com.pelsavio.tmmssuite.scanner.action.ScanEntHandler;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.PhoneCapabilityChecker;
import com.pelsavio.tmmssuite.util.SSLUtil;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;

public class TmmsSuiteEnterpriseApplication extends TmmsSuiteApplication implements GetCertVerifyLevelThread.VerifyLevelListener{
    private static final String LOG_TAG = "tmmssuite.TmmsSuiteEnterpriseApplication";
    /**
     * Runs when the platform instantiates the application, before onCreate, so components created
     * later read these AppConfig values from the start.
     */
    public TmmsSuiteEnterpriseApplication() { 
        Log.i(LOG_TAG, "Enter TmmsSuiteEnterpriseApplication");  
        LoggerHolder.getLogger().info("Enter TmmsSuiteEnterpriseApplication");  
        
        AppConfig.setWtpDbName("com.pelsavio.tmmssuite.enterprise.wtp.db");
        AppConfig.setWtpUrlProvider("com.pelsavio.tmmssuite.enterprise.provider.wtpurl");
        AppConfig.setScanProvider("com.pelsavio.tmmssuite.enterprise.provider.scan");
        AppConfig.setUpdateProvider("com.pelsavio.tmmssuite.enterprise.provider.update");
        // Mode 2 is the value startServices tests before it starts the enterprise service, so this
        // setting is what lets that service start.
        AppConfig.setDefaultMode(2);
        AppConfig.setState(2);
        AppConfig.setMainEntryClass("com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
        AppConfig.setLoginClass("com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseSplashScreen");
        AppConfig.setLicenseInfo(new EnterpriseLicenseExpireDay());
        AppConfig.setWtpActivities(new String[]{"com.pelsavio.tmmssuite.antimalware.ui.AntimalwareTab",
            "com.pelsavio.tmmssuite.wtp.ui.TmmsWtp",
            "com.pelsavio.tmmssuite.syslog.SysLogActivity",
            "com.pelsavio.tmmssuite.enterprise.license.ui.LicenseActivity"});
        AppConfig.setPackageName("com.pelsavio.tmmssuite.enterprise");
        AppConfig.setScanProvider(com.pelsavio.tmmssuite.misc.DefaultProvider.getScanProvider());
        Log.i(LOG_TAG, "Leave TmmsSuiteEnterpriseApplication");   
    }
    
    @Override
    public void onCreate() {
        // The base class runs in every process. Everything after the process check runs only in
        // the main process, so secondary processes do not start the services, alarms and threads a
        // second time.
        super.onCreate();
        
        if(!AppUtils.isMainProcess()) {
            return ;
        }

        Log.i(LOG_TAG, "TmmsSuiteEnterpriseApplication enter onCreate"); 
 
        // A context AppConfig already holds is reused, and AppConfig is initialized with the
        // application context only when none is set. Later readers of AppConfig.getContext(), such
        // as the SD card thread, therefore get a context.
        Context ctx = AppConfig.getContext();
        if(ctx == null) {
            ctx = getApplicationContext();
            AppConfig.init(ctx);
        }
        // Initialized ahead of the certificate threads and the network service started further
        // down.
        HttpJobExcuter.init(ctx);
        checkCertVerifyLevel(ctx);
        downloadMitmCertIfNeeded(ctx);
        
        // Pattern folders sit beside the files directory. With a files dir of
        // /data/user/0/pkg/files the paths become /data/user/0/pkg/Library/pattern and
        // /data/user/0/pkg/Library2/pattern. The fixed /data/data prefix is used only when
        // getFilesDir returns null.
        if (ctx.getFilesDir() != null) {
            AppConfig.setPatternPath(ctx.getFilesDir().getParent() + "/Library/pattern");
            AppConfig.setPatternPath2(ctx.getFilesDir().getParent() + "/Library2/pattern");
        }
        else {
            AppConfig.setPatternPath("/data/data/" + this.getPackageName() + "/Library/pattern");
            AppConfig.setPatternPath2("/data/data/" + this.getPackageName() + "/Library2/pattern");
        }
       
        Log.d(LOG_TAG, "pattern path is " + AppConfig.getPatternPath());

        // Create the mars_sdk folder in the external cache directory, or in the internal one if there is none
        File dir = ctx.getExternalCacheDir();
        if (dir == null) {
            dir = ctx.getCacheDir();
        }
        
        File cacheDir = new File(dir.getAbsolutePath(), "mars_sdk");
        // The folder is created only on the first start; later starts reuse the existing folder.
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        AppConfig.setMarsTempFolder(cacheDir.getAbsolutePath());
        
        MarsSdkEngineManager.context = getApplicationContext();
        // The scan pipeline (engine, real-time scan of new packages) runs with the app.
        ScanEntHandler.initialize(ctx);
        
        ProxySettings.restoreProxy(getApplicationContext()); 
        
        // SD card monitoring is set up on its own thread so onCreate does not wait for it; the
        // thread reads the AppConfig context set above.
        new Thread(new Runnable(){
			@Override
			public void run() {
				SDCardStatusController.init(AppConfig.getContext());			
			}
        }).start();
        
        // The four periodic jobs are registered on every main-process start, whatever the license
        // state.
        AlarmCheckHelp.registerUpdateAlarm(ctx, false); 
        AlarmCheckHelp.registerMarsPatternAlarm(ctx, false);
        AlarmCheckHelp.registerMitmCertAlarm(ctx, false);
        AlarmCheckHelp.registerUploadAppScanAlarm(ctx, false);

        // Keeps the context that push commands run in and fetches the push token; the commands
        // check the license themselves.
        FcmRegAgent.fetchToken(ctx);

        // While the license is valid, saved policy effects are restored and networking and app
        // push are started; an expired license only logs.
        if(!LicenseStatus.isLicenseExpired(ctx)){
	        boolean is_camera_disabled = PolicySharedPreference.getFeatureLockerSwitch(ctx);
	        FeatureLocker mFeatureLocker = AppConfig.getFeatureLocker();
	        // The camera is locked only when a feature locker exists, the feature-locker switch
	        // preference is true and the camera-lock preference is true. lockCamera is only ever
	        // called with true here, so nothing is unlocked at start.
	        if(mFeatureLocker!=null&&is_camera_disabled){
		        boolean isCameraLock =PolicySharedPreference.getCameraLock(ctx);
		        if(isCameraLock){
		            mFeatureLocker.lockCamera(isCameraLock);
		        }
	        }
	        if(PolicySharedPreference.getFeatureLockerSwitchFlag(ctx))
	            Util.startPowerSaving();   
	        LockOption.initialize(ctx);            
            // The proxy flag follows the registration state: enabled once the device is
            // registered, disabled otherwise.
            if (RegisterSharedPreferencesHandler
                    .getRegisterState(ctx)) {
                ProxyInformation.setProxyEnabled(true);
            } else {
                ProxyInformation.setProxyEnabled(false);
            }
        
            // start NetworkCommunicationService
            Intent InSrv = new Intent();
            InSrv.setClass(ctx, NetworkCommunicationService.class);
            NetworkCommunicationService.startNetworkJob(ctx, InSrv);
            
            AppInstaller.UpgradeInstaller.clearPrefs(ctx);
            
            AppPushService.startPush(ctx);
        } else {
            Log.i(LOG_TAG, "product is expired"); 
        }
        // Runs whether or not the license has expired, so the antispam, antimalware and policy
        // services start in both cases.
        startServices(getApplicationContext());
        
		// MonitorService is started only below API level 24.
		if(Build.VERSION.SDK_INT <24){
			MonitorService.startService(getApplicationContext());
		}
        // The license is checked a second time here. When it is valid, device admin is requested
        // only if it is inactive and the device is not security-only. In every other case the
        // admin-activated broadcast is sent, carrying the package name as its category and limited
        // to receivers that hold the enterprise RECEIVER permission.
        if(!LicenseStatus.isLicenseExpired(ctx)){
            FeatureLocker mFeatureLocker = FeatureLockerFactory.create(ctx);        
            try {
                if ( ( mFeatureLocker != null ) && !mFeatureLocker.isAdminActive() && !Utils.isSecurityOnly(ctx) ) { 
                    mFeatureLocker.requestAdmin();     
                }else {
                    Intent broadcastIntent = new Intent("com.tmmssuite.broadcast.admin.activated");
                    broadcastIntent.addCategory(ctx.getPackageName());
                    ctx.sendBroadcast(broadcastIntent,"com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                }
            } catch (FeatureLockerException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Starts a background download of the MITM certificate only for a registered device. The
     * server address is the policy's internet address, falling back to the registered server URL
     * when the policy has none.
     */
    public void downloadMitmCertIfNeeded(Context context) {
            if (RegisterSharedPreferencesHandler.getRegisterState(context)) {
                Log.d(LOG_TAG, "need to download mitm cert.");
                //get internet address from policy sharepreference.
                String serverUrl = PolicySharedPreference.getInternetAddress(context, true);
                //if no internet address in policy sharepreference, get it from registersharedpreference.
                if (null == serverUrl) {
                    serverUrl = RegisterSharedPreferencesHandler.getServerUrl(context); 
                }
                //start a thread to download mitm cert.
                DownloadMitmCertThread downloadCertTh = new DownloadMitmCertThread(context, serverUrl);
                downloadCertTh.start();
            
            }
    }
    
    /**
     * Asks for the server's certificate verification level only when the device is registered and
     * no root certificate is installed. A null address, or one containing ccs.pelsavio.com, is
     * skipped. The thread reports back through onVerifyResult on this instance.
     */
    public void checkCertVerifyLevel(Context context) {
        if (RegisterSharedPreferencesHandler.getRegisterState(context)
                && ! SSLUtil.isRootCertInstalled(context)) {
            Log.d(LOG_TAG, "need to check cert verify level.");
            String serverUrl = PolicySharedPreference.getInternetAddress(context, true);
            if (null == serverUrl) {
                serverUrl = RegisterSharedPreferencesHandler.getServerUrl(context); 
            }
            if (null != serverUrl && !serverUrl.contains("ccs.pelsavio.com")) {
                GetCertVerifyLevelThread getCertVerifyLevelThread 
                    = new GetCertVerifyLevelThread(context, serverUrl, (GetCertVerifyLevelThread.VerifyLevelListener)this,true);
                getCertVerifyLevelThread.start();
            }
        }
    }
    
    /**
     * Starts services in a fixed order. Antispam comes first: phone and SMS controls on
     * phone-capable devices, or TmmsSuiteService with AntiSpamCommand -1 otherwise. Then come
     * antimalware, the enterprise service when the default mode is 2, the app-block and
     * system-setting monitors, and finally PolicyEnforceService.
     */
    public static void startServices(Context context) {
        if(PhoneCapabilityChecker.isPhoneCapable(context)) {
            AntiSpamServiceControl.setDefaultPhoneControl(context);
            AntiSpamServiceControl.setDefaultSmsControl(context);
        }
        else {
            Intent startSrv = new Intent(context, TmmsSuiteService.class);
            startSrv.putExtra("AntiSpamCommand", -1);
            context.startService(startSrv);
        }
           context.startService(new Intent(context,AntiMalwareService.class));
           if(AppConfig.getDefaultMode() == 2) {
                    Intent InSrv = new Intent();
                    InSrv.setClassName(context, "com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise");
                    context.startService(InSrv);
           }
       MonitorBlockAppService.updateService(context);
       MonitorSystemSettingService.updateMonitoring(context);
       context.startService(new Intent(context,PolicyEnforceService.class));
       
    }
    
    /**
     * Callback from the thread started in checkCertVerifyLevel. The root-certificate install
     * thread starts only when errorCode is 1 and the stored need-download flag is also 1, and it
     * uses the same server URL the check ran against.
     */
    @Override
    public void onVerifyResult(int errorCode, String serverUrl) {

        if ((1 == errorCode) && (1 == SSLUtil
                .getNeedDownloadCa(AppConfig.getContext()))) {
            Log.d(LOG_TAG, "need to install and verify cert.");
            InstallRootCertThread installCertThread = new InstallRootCertThread(
                    AppConfig.getContext(), serverUrl, null, true);
            installCertThread.start();
        }else {
            Log.d(LOG_TAG, "do not need to install cert.");
        }
    }
    
}
