/*
 * Singleton front end that app code uses to read account state from PreferenceHelper and to queue
 * network jobs. Each request method builds an args array with the retry flag first and a fresh
 * six-character id last, then hands it to dispatchJob. dispatchJob saves the job in JobStore as
 * initial and starts NetworkCommunicationService with an intent whose action names the job type,
 * and the service reads back the same layout. getInstance must run before any instance method,
 * because it sets the static stores and context those methods use. The class also holds a shared
 * exponential backoff delay that the service uses for registration retries.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;

import java.io.Serializable;
import java.util.Random;

/**
 * 
 * This singleton class provides all interaction interfaces with network service.
 *
 */
public class NetworkJobManager {
    public static final String TAG = ServiceConstants.logTag(NetworkJobManager.class);

    private static NetworkJobManager instance = null;
    private static Context appContext = null;
    private static JobStore jobStore = null;
    private static PreferenceHelper preferences = null;
    /**
     * Zero means reset; the next call to nextBackoffDelay starts over at 30 s.
     */
    private static long backoffDelay = 0L;

    /**
     * Doubles up to 30 minutes, guarded by TAG as the lock: 30000, 60000, 120000, 240000, 480000,
     * 960000, then 1920000 is capped to 1800000, which repeats from then on.
     */
    public static long nextBackoffDelay() {
        synchronized (TAG) {
            if (backoffDelay == 0) {
                backoffDelay = 30000L;
            } else { 
                backoffDelay = Math.min(2 * backoffDelay, 1800000L);
            }
            return backoffDelay;
        }
    }

    public static void resetBackoff() {
        synchronized (TAG) {
            backoffDelay = 0;
        }
    }

    /**
     * The stores are fetched only on the first call, but appContext is replaced on every call, so
     * dispatchJob and hasLicenseOrTrial use the most recent caller's context.
     */
    public synchronized static NetworkJobManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkJobManager();
            jobStore = JobStore.getInstance(context);
            preferences =  PreferenceHelper.getInstance(context);
        }
        appContext = context;
        return instance;
    }

    public String getOriginalAccount() {
        return preferences.getOriginalAccount();
    }

    public void savePreFillEmail(String email) {
        synchronized (preferences) {
            preferences.setPreFillEmail(email);
        }
    }

    public String getHashedAccountId() {
        return preferences.getHashedAccountId();
    }

    public String getSuperKey() {
        return preferences.getSuperKey();
    }

    public String getHashedPassword() {
        return preferences.getHashedPassword();
    }

    /**
     * True when the stored registration id is the empty string, which handleRegistration writes on
     * unregister or error.
     */
    public boolean isTokenEmpty() {
        synchronized (preferences) {
            return preferences.getRegistrationId().length() == 0;
        }
    }

    /**
     * Logged in means both the licence info's jobName and the auth key are non-empty.
     */
    public boolean isLoggedIn() {
        synchronized (preferences) {
            return    preferences.getLicenseInfo().jobName.length() != 0
                   && preferences.getAuthKey().length() != 0;
        }
    }

    /**
     * The nested isLoggedIn lock on the same preferences monitor is reentrant, so this cannot
     * deadlock.
     */
    public boolean isSyncReady() {
        synchronized (preferences) {
            return isLoggedIn() && preferences.isFinishRegister();
        }
    }

    public boolean hasLicenseOrTrial() {
        synchronized (preferences) {
            // The result is true when the license is not expired or the account is a trial ("T").
            boolean licenseChecker = !LicenseStatus.isLicenseExpired(appContext);
            JobInfo accountInfo = getAccountInfo();
            // Throws if the stored account info has a null jobType.
            boolean trialChecker = accountInfo.jobType.equals("T");
            return licenseChecker || trialChecker;
        }
    }

    /**
     * The sync time is stored as the app inventory time preference, so both names read and write
     * one value.
     */
    public void setLastSyncTime(long lastSyncTime) {
        synchronized (preferences) {
            preferences.setLastAppInventoryTime(lastSyncTime);
        }
    }

    public long getLastSyncTime() {
        synchronized (preferences) {
            return preferences.getLastAppInventoryTime();
        }
    }
    
    public JobInfo getAccountInfo() {
        synchronized (preferences) {
            return preferences.getLicenseInfo();
        }
    }
    
    /**
     * Builds six characters drawn from a 62-character alphabet, about 5.7e10 combinations; the
     * result is random and is not checked against ids already stored.
     */
    public static String generateJobId() {
        Random random = new Random();
        final char[] passwdChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        StringBuilder jobIdBuilder = new StringBuilder(6);
        
        for (int i = 0; i < 6; i++) {
            jobIdBuilder.append(passwdChars[random.nextInt(passwdChars.length)]);
        }
        
        return jobIdBuilder.toString();
    }
    
    /**
     * Service common processes
     * @param args
     * @param actionString
     * @param currentId
     */
    public void dispatchJob(JobArguments args, String actionString, String currentId) {
        // Saves the job before starting the service, so the ensureJobInMemory check in executeJob
        // finds it; startNetworkJob also takes the wake lock for the service's dispatch step.
        Intent intent = new Intent(actionString);
        intent.putExtra("job_run", args);
        jobStore.reopen(appContext);
        if (ServiceConstants.requestClassNames.contains(actionString)){
            jobStore.filterJobsByType(actionString);
        }
        jobStore.saveJob(currentId, actionString, "status_initial", args);
        NetworkCommunicationService.startNetworkJob(appContext, intent);
    }
    
    /**
     * Each request method returns the new job id so callers can match later results to it. With
     * retry false, a job that finds no network is dropped and its error is broadcast.
     */
    public String requestSuperKeyChange(boolean isRetry) {
        String currentId = generateJobId();
        Log.d(TAG, "change superKey job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry,currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.ChangeSuperKeyRequest", currentId);
        return currentId;
    }

    public String requestPasswordSync(boolean isRetry) {
        String currentId = generateJobId();
        Log.d(TAG, "active sync password job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry,currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.SyncPasswordRequest", currentId);
        return currentId;
    }
    
    public String uploadWtpLog(boolean isRetry, String visitedDate, String gmtVisitedDate, String startVisitedDate, String endVisitedDate) {
        String currentId = generateJobId();
        Log.d(TAG, "upload wtp log job id is " + currentId);
        JobArguments args = new JobArguments();
        // Six elements, so the id sits at index 5, which is args.length - 1 as executeJob reads
        // it.
        args.args = new Object[]{isRetry, visitedDate, gmtVisitedDate, startVisitedDate, endVisitedDate, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadWTPLogRequest", currentId);
        return currentId;
    }
    
    public String uploadViolationLog(boolean isRetry, String nextSyncTime, String syncEnforcementTime) {
        String currentId = generateJobId();
        Log.d(TAG, "upload wtp log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, nextSyncTime, syncEnforcementTime, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadViolationLogRequest", currentId);
        return currentId;
    }

    public String uploadAppInventory(boolean isRetry) {
        String currentId = generateJobId();
        Log.d(TAG, "upload app inventory job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadAppInventoryRequest", currentId);
        return currentId;
    }

    public String uploadPrivacyScanLog(boolean isRetry, String path) {
        String currentId = generateJobId();
        Log.d(TAG, "upload Privacy Scan log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, path, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadPrivacyScanLogRequest", currentId);
        return currentId;
    }

    public String uploadDeviceVulnerabilityLog(boolean isRetry, String path) {
        String currentId = generateJobId();
        Log.d(TAG, "upload Vulnerability Security log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, path, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadDeviceVulnerabilityLogRequest", currentId);
        return currentId;
    }
    
    public String uploadNetworkProtectionLog(boolean isRetry, String path) {
        String currentId = generateJobId();
        Log.d(TAG, "upload Vulnerability Security log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, path, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadNetworkProtectionLogRequest", currentId);
        return currentId;
    }
    
    public String uploadVulScanLog(boolean isRetry, String path) {
        String currentId = generateJobId();
        Log.d(TAG, "upload Vulnerability Scan log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, path, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadVulScanLogRequest", currentId);
        return currentId;
    }

    public String uploadRepackScanLog(boolean isRetry, String path) {
        String currentId = generateJobId();
        Log.d(TAG, "upload Repack Scan log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, path, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadRepackScanLogRequest", currentId);
        return currentId;
    }
    
    public String uploadScanResultLog(boolean isRetry, String path) {
        String currentId = generateJobId();
        Log.d(TAG, "upload scan result log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, path, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.UploadScanResultRequest", currentId);
        return currentId;
    }
    
    public String uploadAppScanResult(boolean isRetry, String path) {
        String currentId = generateJobId();
        Log.d(TAG, "upload ScurityOnlyScheduleSyncScanResult log job id is " + currentId);
        JobArguments args = new JobArguments();
        args.args = new Object[]{isRetry, path, currentId};
        dispatchJob(args, "com.pelsavio.tmmssuite.start.ScheduleUploadAppScanResultRequest", currentId);
        return currentId;
    }

    /**
     * Returned as the licence and account info: isLoggedIn checks that jobName is non-empty, and
     * hasLicenseOrTrial checks jobType for "T". The constructor leaves retryFlag false.
     */
    public static class JobInfo implements Serializable{
		public String jobName = null;
		public String jobType = null;
		public String jobKey = null;
		public String jobData = null;
		public boolean retryFlag = false;
		public JobInfo(String name, String type, String key, String data) {
			jobName = name;
			jobType = type;
			jobKey = key;
			jobData = data;
		}
	}
    
    /**
     * A Serializable wrapper so the args can ride in the "job_run" intent extra and be saved in
     * JobStore; the elements must be serializable too.
     */
    public static class JobArguments implements Serializable {
        public Object[] args;
    }

}
