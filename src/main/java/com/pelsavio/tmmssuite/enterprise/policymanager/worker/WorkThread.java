/*
 * Runs submitted tasks one at a time, in submission order, on a single background Worker thread
 * fed by an unbounded blocking queue. start must be called once before queued tasks run, but
 * submit may be called before it. cancelAll drops pending tasks and interrupts the worker, which
 * cancels the task held in the shared volatile currentTask; the worker keeps running afterward for
 * later submissions.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WorkThread {

    private static final String TAG = "WorkThread";

    private boolean stopped = false;

    /**
     * Each WorkThread owns its own queue, shared only with its worker.
     */
    private BlockingQueue<WorkTask> taskQueue = null;

    private Worker worker = null;

    /**
     * Written by the worker thread and read by cancelAll from other threads, hence volatile.
     */
    private volatile WorkTask currentTask = null;

    public WorkThread() {
        taskQueue = new LinkedBlockingQueue<WorkTask>();
        worker = new Worker(taskQueue);
    }

    public void start() {
        worker.start();
    }

    public synchronized void submit(WorkTask task) {
        if (stopped) {
            Log.d(TAG, "SyncThread is stop");
        } else {
            try {
                Log.d(TAG, "put a work to queue");
                // The queue is unbounded, so put does not block here.
                taskQueue.put(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancelAll() {
        taskQueue.clear();

        // The worker is interrupted only while a task is in progress.
        if (currentTask != null) {
            if (worker != null) {
                worker.interrupt();
            }
        }
    }

    private class Worker extends Thread {

        private static final String TAG = "Worker";

        private boolean stopped = false;
        private BlockingQueue<WorkTask> queue = null;

        public Worker(BlockingQueue<WorkTask> queue) {
            this.queue = queue;
        }

        @Override
        public synchronized void run() {
            while (!stopped) {
                try {
                    currentTask = queue.take();
                    Log.d(TAG, "worker get a work, go to work");
                    currentTask.run();
                    currentTask = null;
                } catch (InterruptedException e) {
                    // Interruption is swallowed and the loop resumes, so cancelAll ends the
                    // current wait or task but not the thread.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    // A failing task is logged and skipped, which keeps the worker alive for the
                    // next one.
                    Log.e(TAG, "work task failed", e);
                    currentTask = null;
                }
            }
        }

        @Override
        public void interrupt() {
            Log.d(TAG, "work thread has been interrupted");

            // A local copy is used because currentTask may change between the null check and
            // cancel; the task is cancelled before the thread's interrupt flag is set.
            WorkTask task = currentTask;
            if (task != null) {
                task.cancel();
            }
            super.interrupt();
        }
    }
}
