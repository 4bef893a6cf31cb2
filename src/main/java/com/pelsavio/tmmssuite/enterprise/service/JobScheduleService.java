/*
 * Keeps background work running about every 15 minutes by chaining one-shot JobScheduler jobs,
 * each of which runs the tasks and schedules the next. startService starts the service so that
 * onStartCommand can cancel old jobs, run the tasks once with job id 0 and schedule the first job.
 * If starting fails, scheduleService posts a job about five seconds out instead. Job ids pack a
 * major part (the process id, then carried forward) and a rolling minor counter, and that minor
 * part, subId, decides which tasks run on a cycle. lastScheduleTime, the counter and the reminder
 * days are static, so they are shared within one process and lost when it dies.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.DeviceUtil2;
import com.pelsavio.android.base.util.DisplayUtil;
import com.pelsavio.tmmssuite.antitheft.policy.model.AntiTheftPolicy;
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin;
import com.pelsavio.tmmssuite.appcontrol.UploadManager;
import com.pelsavio.tmmssuite.common.AppExecutors;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.receiver.FeatureLockerReceiver;
import com.pelsavio.tmmssuite.enterprise.ui.ForResultActivity;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.scan.PatternStatus;
import com.pelsavio.tmmssuite.scanner.action.MarsSdkUpdateManager;
import com.pelsavio.tmmssuite.service.FcmRegAgent;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.service.UploadAppInventoryRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class JobScheduleService extends JobService {
    private static final String TAG = "JobScheduleService";
    /**
     * Supplies the minor part of job ids; nextJobId makes it run from 1 to 9999 and then restart
     * at 0.
     */
    private static AtomicInteger jobIdCounter = new AtomicInteger(0);
    private static int jobIdRange = 10000;
    /**
     * Holds the time of the last scheduleJob call that got past its guard. It is 0 until then, so
     * isAlreadyRunning is false in a fresh process.
     */
    private static long lastScheduleTime = 0;
    /**
     * Records the days of the year, keyed by Calendar.DAY_OF_YEAR, on which the password reminder
     * was already shown.
     */
    private static SparseBooleanArray reminderShown = new SparseBooleanArray();

    /**
     * Posts a one-off job due 5.0 to 5.1 seconds from now, with the current process id as the
     * major part, unless a job was scheduled within the last 45 minutes. Exceptions are printed
     * and swallowed.
     */
    public synchronized static void scheduleService(Context context) {
        try {
            AppLogger.verbose(TAG, "scheduleService ... isAlreadyRunning: " + JobScheduleService
                    .isAlreadyRunning());
            if (!JobScheduleService.isAlreadyRunning()) {
                JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext()
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo.Builder builder = new JobInfo.Builder(nextJobId(android.os.Process.myPid
                        ()), new ComponentName(context, JobScheduleService.class));
                builder.setPersisted(true);
                builder.setRequiresCharging(false);
                builder.setRequiresDeviceIdle(false);
                builder.setMinimumLatency(5000);
                builder.setOverrideDeadline(5100);
                jobScheduler.schedule(builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the service directly when no recent schedule exists. If Context.startService throws,
     * it schedules a job instead so the cycle still begins.
     */
    public synchronized static void startService(Context context) {
        AppLogger.verbose(TAG, "startService ... isAlreadyRunning: " + JobScheduleService
                .isAlreadyRunning());

        try {
            if (!JobScheduleService.isAlreadyRunning()) {
                Intent intent = new Intent();
                intent.setClass(context, JobScheduleService.class);
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            scheduleService(context);
        }
    }

    /**
     * True while the last accepted scheduleJob is under 45 minutes (2,700,000 ms) old, which is
     * three 15-minute periods.
     */
    public static boolean isAlreadyRunning() {
        return (System.currentTimeMillis() - lastScheduleTime) < 45 * 60 * 1000L;
    }

    /**
     * Runs the background pattern update when subId is positive and the last pattern update is at
     * least 24 hours old. Otherwise, including on every subId 0 run, it checks the scheduled scan
     * instead, so one cycle does one or the other.
     */
    private void checkUpdateAndScan(int subId) {
        try {
            long now = System.currentTimeMillis();
            long lastUpdateTime = DisplayUtil.parseTime(PatternStatus.getLastUpdateTime());
            if (subId > 0 && (now - lastUpdateTime >= 24 * 60 * 60 * 1000L)) {
                AppLogger.info(TAG, "checking to update pattern ...");
                MarsSdkUpdateManager.getInstance().updatePatternVersionBackground(false);
            } else {
                AppLogger.info(TAG, "check schedule scan ...");
                TmmsSuiteService.checkScheduleScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncTasks(int subId) {
        try {
            AppLogger.error(TAG, "execSyncTasks, subId: " + subId);

            Intent intent = new Intent();
            // The sync action is handed straight to FeatureLockerReceiver.handleAction rather than
            // broadcast, with SYNC_FROM set to 1.
            intent.setAction("com.pelsavio.tmmssuite.SYNC");
            intent.putExtra("SYNC_FROM", 1);
            FeatureLockerReceiver.handleAction(intent.getAction(), this.getApplicationContext(), intent);

            AppLogger.info(TAG, "AppInventoryPeriod: " + PolicySharedPreference.getAppInventoryPeriod
                    (getApplicationContext()) + " minutes");
            // multiples is the app inventory period expressed in 15-minute cycles and rounded. For
            // example, 60 minutes gives 3,600,000/900,000 = 4, 20 minutes gives 1.33 + 0.5,
            // truncated to 1, and 0 minutes gives 0.
            long multiples = (long) ((PolicySharedPreference.getAppInventoryPeriod(getApplicationContext()) * 1000L *
                    60L / 900000F) + 0.5);
            // The app inventory uploads when subId is a multiple of 10, or of 10 × multiples. The
            // multiples > 0 test keeps a zero period from reaching a modulo by zero. With
            // multiples 4, subIds 10, 20, 30 and 40 qualify.
            if (subId % 10 == 0 || multiples > 0 && subId % (10 * multiples) == 0) {
                UploadAppInventoryRequest.upload(true);
            }
            // UploadManager runs every cycle when multiples is 0 or 1, and otherwise on multiples
            // of it, e.g. subIds 4, 8 and 12 for multiples 4. subId 0 meets every test, so the
            // immediate run from onStartCommand triggers both uploads.
            if (multiples <= 1 || subId % multiples == 0) {
                UploadManager.upload(AppContextHolder.getContext(), true, DeviceUtil2.getNetworkType
                        (getApplicationContext()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the work on the shared background executor, so callers return at once; with an expired
     * license nothing runs. subId is the minor part of the id, so job 12340005 gives 5. The
     * immediate run with id 0 gives 0, which skips the password check and takes the scan branch.
     * The steps run in order: push-token registration if no token exists, sync, password check,
     * then update or scan.
     */
    private void runJobTasks(int jobId) {
        AppExecutors.getInstance().getBackgroundExecutor().execute(() -> {
            if (LicenseStatus.isExpired(this.getApplicationContext())) {
                return;
            }

            int subId = jobId % jobIdRange;
            AppLogger.info(TAG, "jobId: " + jobId + ", subId: " + subId);

            try {
                if (TextUtils.isEmpty(FcmRegAgent.getToken())) {
                    FcmRegAgent.register(this.getApplicationContext());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            syncTasks(subId);

            checkPasswordExpiry(subId);

            checkUpdateAndScan(subId);
        });
    }

    /**
     * Renders a job id as major-minor with a four-digit minor, e.g. 12340005 becomes "1234-0005".
     */
    private String formatJobId(int jobId) {
        int major = jobId / jobIdRange;
        int minor = jobId % jobIdRange;
        return String.format(Locale.ENGLISH, "%d-%04d", major, minor);
    }

    /**
     * Checks for 9999 before incrementing, so after 9999 the minor part restarts at 0. For
     * example, pid 1234 with minor 5 yields 12340005.
     */
    private synchronized static int nextJobId(int major) {
        jobIdCounter.compareAndSet(jobIdRange - 1, -1);
        int minor = jobIdCounter.incrementAndGet();
        return minor + major * jobIdRange;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.verbose(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.verbose(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: the system does not re-create the service after its process is killed.
        try {
            cancelAllJobs();  // cancel existing jobs
            runJobTasks(0);   // run task once immediately on start
            // Passing guard false skips the 7.5-minute check, so a start always schedules a
            // replacement for the jobs just cancelled.
            scheduleJob(android.os.Process.myPid(), false); // parent jobId: process id
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            int jobId = params.getJobId();
            AppLogger.info(TAG, "on start job: " + formatJobId(jobId));

            runJobTasks(jobId);
            // Reschedule, keeping at most one pending job. The parent id is carried forward from
            // the current job id.
            scheduleJob(jobId / jobIdRange, true);  // parent id
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLogger.verbose(TAG, "on stop job: " + formatJobId(params.getJobId()));
        return true;
    }

    /**
     * --------------------------------------
     * Alarm Tasks
     * --------------------------------------
     */
    private void checkPasswordExpiry(int subId) {
        // subId 0 runs skip the reminder; these are the immediate run and each counter wrap.
        if (subId <= 0) {
            return;
        }

        try {
            Context context = this.getApplicationContext();
            AntiTheftPolicy antiTheftPolicy = PolicySharedPreference.getAntiTheftPolicy
                    (context);
            if (!antiTheftPolicy.isPasswordExpirationEnabled()) {
                return;
            }

            long expTimeoutInDays = antiTheftPolicy.getPasswordExpirationTimeout();
            long now = System.currentTimeMillis();
            long passwordExp = DeviceAdmin.getPasswordExpiration(context);
            long leftInMs = passwordExp - now;
            if (leftInMs <= 0) {
                AppLogger.error(TAG, "device password has already expired");
                return;
            }

            // Rounds the remaining time to the nearest day by adding 12 hours before dividing. For
            // example, 13 days 14 hours gives 14, and 13 days 10 hours gives 13.
            int leftInDays = (int) ((leftInMs + TimeUnit.HOURS.toMillis(12)) / TimeUnit.DAYS
                    .toMillis(1));
            String dateTime = passwordExp > 0 ? SimpleDateFormat.getInstance().format(passwordExp)
                    : "INFINITY";
            int currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            AppLogger.verbose(TAG, "device password expires on: " + dateTime
                    + ", expTimeoutInDays:" + expTimeoutInDays
                    + ", leftInMs: " + leftInMs
                    + ", leftInDays: " + leftInDays
                    + ", dayOfHour: " + currentHour
                    + ", current dayOfYear: " + currentDayOfYear);
            // A reminder is shown only when 14 or fewer days remain (or less than one day),
            // between 09:00 and 22:59, and at most once per day of year. That once-per-day memory
            // is held in memory only, so it is shared by the service instances of one process.
            if ((leftInDays > 14 && leftInMs >= TimeUnit.DAYS.toMillis(1))
                    || currentHour < 9 || currentHour > 22 || reminderShown.get
                    (currentDayOfYear, false)) {
                return;
            }

            AppLogger.error(TAG, "device password reminds in " + leftInDays + " days");
            // Passes the platform set-new-password intent, request value 200 and the days left to
            // ForResultActivity. The new-task flag is needed because the activity is started from
            // a service context.
            Intent wizard = new Intent(this, ForResultActivity.class);
            wizard.putExtra("EXTAR_INTENT", new Intent(DevicePolicyManager
                    .ACTION_SET_NEW_PASSWORD));
            wizard.putExtra("EXTRA_REQ", 200);
            wizard.putExtra("EXTRA_REMINDER_DAYS", leftInDays);
            wizard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(wizard);

            // The day is marked only after startActivity returns, so a launch that throws is tried
            // again on a later cycle within the allowed hours.
            reminderShown.put(currentDayOfYear, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * --------------------------------------
     * Job Utils
     * --------------------------------------
     */
    private JobScheduler getJobScheduler() {
        return (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Schedules the next one-shot job 900 seconds ahead, with a deadline 1 ms later, so it runs
     * close to 15 minutes out. With guard true, a call within 7.5 minutes (450,000 ms) of the last
     * accepted one is dropped. lastScheduleTime is updated before scheduling, so a schedule that
     * then throws still counts as recent.
     */
    public synchronized void scheduleJob(int parentId, boolean guard) {
        // Ignore frequent request
        long now = System.currentTimeMillis();
        if (guard && (now - lastScheduleTime) < 7.5 * 60 * 1000L) {
            AppLogger.error(TAG, "Ignore for too frequently");
            return;
        }
        lastScheduleTime = now;
        // Pending jobs are cancelled only when this one replaces them, so a dropped request
        // leaves the job that the last schedule made.
        cancelAllJobs();

        long period = 15 * 60;
        AppLogger.warn(TAG, String.format(Locale.ENGLISH, "Scheduling job, period: %d seconds",
                period));

        ComponentName componentName = new ComponentName(this, JobScheduleService.class);
        JobInfo.Builder builder = new JobInfo.Builder(nextJobId(parentId), componentName);
        builder.setPersisted(true);
        builder.setRequiresCharging(false);
        builder.setRequiresDeviceIdle(false);
        builder.setMinimumLatency(TimeUnit.SECONDS.toMillis(period));
        builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(period) + 1);
        getJobScheduler().schedule(builder.build());
    }

    /**
     * JobScheduler.cancelAll cancels every job this app has scheduled, not only this service's.
     * Exceptions are printed and ignored.
     */
    public synchronized void cancelAllJobs() {
        AppLogger.info(TAG, "cancelAllJob");

        try {
            getJobScheduler().cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
