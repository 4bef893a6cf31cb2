package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the network jobs that are queued, running or waiting, in memory and in a small database,
 * so that jobs left over when the process ends run again after the next service start.
 */
public class JobStore {
    public static final String TAG = ServiceConstants.logTag(JobStore.class);

    private static final String DB_NAME = "network_jobs.db";
    private static final String TABLE = "jobs";

    private static JobStore instance = null;

    private final Map<String, MemoryJob> jobs = new HashMap<String, MemoryJob>();
    /** Ids of the jobs read back from the database, left over from an earlier process. */
    private final List<String> restoredIds = new ArrayList<String>();
    private JobDbHelper dbHelper = null;
    private SQLiteDatabase db = null;

    /** A stored job: its start action, its arguments, its status and the job object running it. */
    public static class MemoryJob {
        public String jobType = null;
        public NetworkJobManager.JobArguments jobArgs = null;
        public String status = null;
        public int retryCount = 0;
        public NetworkBaseJob job = null;
    }

    private static class JobDbHelper extends SQLiteOpenHelper {
        JobDbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, action TEXT, status TEXT, args BLOB, retries INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    private JobStore(Context context) {
        dbHelper = new JobDbHelper(context.getApplicationContext());
        open();
        load();
    }

    public static synchronized JobStore getInstance(Context context) {
        if (instance == null) {
            instance = new JobStore(context);
        }
        return instance;
    }

    private void open() {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
    }

    private void load() {
        Cursor cursor = db.query(TABLE, new String[]{"id", "action", "status", "args", "retries"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                MemoryJob job = new MemoryJob();
                job.jobType = cursor.getString(1);
                job.status = cursor.getString(2);
                job.jobArgs = readArgs(cursor.getBlob(3));
                job.retryCount = cursor.getInt(4);
                if (job.jobArgs != null) {
                    jobs.put(cursor.getString(0), job);
                    restoredIds.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
    }

    public synchronized void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
    }

    public synchronized void reopen(Context context) {
        open();
    }

    /**
     * Jobs left in the store by an earlier process run again: they wait for the retry alarm, which
     * is set to fire at once.
     */
    public synchronized void restartJobs(AlarmManager alarmManager, Context context) {
        int count = 0;
        for (String jobId : restoredIds) {
            if (jobs.containsKey(jobId)) {
                updateJobStatus(jobId, "status_waitretry");
                count++;
            }
        }
        restoredIds.clear();
        if (count > 0) {
            Log.d(TAG, "restart " + count + " stored jobs");
            NetworkBaseJob.scheduleRetry(0, alarmManager, context);
        }
    }

    public synchronized boolean ensureJobInMemory(String jobId) {
        return jobId != null && jobs.containsKey(jobId);
    }

    public synchronized MemoryJob getJob(String jobId) {
        return jobs.get(jobId);
    }

    /** @return a copy, so callers may change the store while walking the list */
    public synchronized List<MemoryJob> findJobsByStatus(String status) {
        List<MemoryJob> result = new ArrayList<MemoryJob>();
        for (MemoryJob job : jobs.values()) {
            if (status.equals(job.status)) {
                result.add(job);
            }
        }
        return result;
    }

    public synchronized void saveJob(String jobId, String action, String status, NetworkJobManager.JobArguments args) {
        MemoryJob job = new MemoryJob();
        job.jobType = action;
        job.status = status;
        job.jobArgs = args;
        jobs.put(jobId, job);

        ContentValues values = new ContentValues();
        values.put("id", jobId);
        values.put("action", action);
        values.put("status", status);
        values.put("args", writeArgs(args));
        values.put("retries", 0);
        open();
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void updateJobObject(String jobId, NetworkBaseJob jobObject) {
        MemoryJob job = jobs.get(jobId);
        if (job != null) {
            job.job = jobObject;
        }
    }

    public synchronized void updateJobStatus(String jobId, String status) {
        MemoryJob job = jobs.get(jobId);
        if (job == null) {
            return;
        }
        job.status = status;
        ContentValues values = new ContentValues();
        values.put("status", status);
        open();
        db.update(TABLE, values, "id = ?", new String[]{jobId});
    }

    public synchronized void removeJob(String jobId) {
        if (jobId == null) {
            return;
        }
        jobs.remove(jobId);
        open();
        db.delete(TABLE, "id = ?", new String[]{jobId});
    }

    /** Drops every stored job of this start action, so that only the job queued next runs. */
    public synchronized void filterJobsByType(String action) {
        Iterator<Map.Entry<String, MemoryJob>> it = jobs.entrySet().iterator();
        while (it.hasNext()) {
            if (action.equals(it.next().getValue().jobType)) {
                it.remove();
            }
        }
        open();
        db.delete(TABLE, "action = ?", new String[]{action});
    }

    public synchronized int getRetryCount(String jobId) {
        MemoryJob job = jobs.get(jobId);
        return job == null ? 0 : job.retryCount;
    }

    public synchronized void incrementRetryCount(String jobId) {
        MemoryJob job = jobs.get(jobId);
        if (job == null) {
            return;
        }
        job.retryCount++;
        ContentValues values = new ContentValues();
        values.put("retries", job.retryCount);
        open();
        db.update(TABLE, values, "id = ?", new String[]{jobId});
    }

    private static byte[] writeArgs(NetworkJobManager.JobArguments args) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(args);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "cannot store job arguments", e);
            return null;
        }
    }

    private static NetworkJobManager.JobArguments readArgs(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            NetworkJobManager.JobArguments args = (NetworkJobManager.JobArguments) in.readObject();
            in.close();
            return args;
        } catch (Exception e) {
            Log.e(TAG, "cannot read stored job arguments", e);
            return null;
        }
    }
}
