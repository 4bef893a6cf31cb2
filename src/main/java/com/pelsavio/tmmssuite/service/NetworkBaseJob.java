package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * A network job that NetworkCommunicationService runs on its worker thread. A job reports its
 * outcome as the success or error broadcast named at construction; a recoverable error puts the
 * job back in the store to be retried after a back-off delay when retry is allowed.
 */
public abstract class NetworkBaseJob implements Runnable {
    public static final String TAG = ServiceConstants.logTag(NetworkBaseJob.class);

    public String jobId = null;
    public String startAction = null;
    public String successAction = null;
    public String errorAction = null;
    protected boolean silent = false;
    protected boolean retryAllowed = false;
    protected boolean persistent = false;
    protected NetworkCommunicationService service = null;

    public NetworkBaseJob(String startAction, String successAction, String errorAction,
                          boolean silent, boolean retryAllowed, boolean persistent, String jobId) {
        this.startAction = startAction;
        this.successAction = successAction;
        this.errorAction = errorAction;
        this.silent = silent;
        this.retryAllowed = retryAllowed;
        this.persistent = persistent;
        this.jobId = jobId;
    }

    protected abstract void execute();

    @Override
    public void run() {
        execute();
    }

    public void attachService(NetworkCommunicationService service) {
        this.service = service;
    }

    /**
     * With retry allowed the job waits in the store for the retry alarm; otherwise the error is
     * final.
     */
    protected void handleRecoverableError(int errorCode) {
        if (retryAllowed) {
            long delay = NetworkJobManager.nextBackoffDelay();
            Log.w(TAG, "job " + jobId + " failed with " + errorCode + ", retry in " + delay + " ms");
            service.jobStore.updateJobStatus(jobId, "status_waitretry");
            scheduleRetry(delay, service.alarmManager, service);
        } else {
            handleUnrecoverableError(errorCode);
        }
    }

    protected void handleUnrecoverableError(int errorCode) {
        Log.w(TAG, "job " + jobId + " failed with " + errorCode);
        JobErrorInfo<Object> info = new JobErrorInfo<Object>();
        info.errorCode = errorCode;
        info.jobTag = jobId;
        notifyError(info);
        service.jobStore.removeJob(jobId);
    }

    protected void notifySuccess(JobErrorInfo<?> result) {
        if (successAction != null) {
            if (result.jobTag == null) {
                result.jobTag = jobId;
            }
            NetworkCommunicationService.sendJobResult(result, successAction, service);
        }
    }

    protected void notifyError(JobErrorInfo<?> result) {
        if (errorAction != null) {
            if (result.jobTag == null) {
                result.jobTag = jobId;
            }
            NetworkCommunicationService.sendJobResult(result, errorAction, service);
        }
    }

    /** Releases the wake lock that the service took for this job. */
    protected void stopCommunication() {
        NetworkCommunicationService.releaseWakeLock();
    }

    /** Sets the alarm that starts the service with the retry action after the given delay. */
    public static void scheduleRetry(long delay, AlarmManager alarmManager, Context context) {
        Intent intent = new Intent("com.pelsavio.job.retry");
        intent.setClass(context, NetworkCommunicationService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
    }
}
