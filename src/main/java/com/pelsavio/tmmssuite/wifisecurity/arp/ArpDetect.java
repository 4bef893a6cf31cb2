/*
 * Runs an ARP check on a background HandlerThread and turns its outcome into safe or unsafe
 * events. startDetect binds a ResultHandler to the calling thread and an ArpDetectHandler to a new
 * thread, then queues the start message. stopDetect queues the stop message and ends the thread.
 * Results come back as message 2 and are posted to both event buses.
 */
package com.pelsavio.tmmssuite.wifisecurity.arp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.tmmssuite.wifisecurity.event.CertDetectEvent;

import java.lang.ref.WeakReference;

public class ArpDetect {
    private static final String TAG = "ArpDetect";
    private HandlerThread detectThread;
    private ArpDetectHandler detectHandler;
    private ResultHandler resultHandler;

    public ArpDetect() {
    }

    public void startDetect(Context context) {
        // ResultHandler uses the no-argument Handler constructor, so it binds to the calling
        // thread's Looper; startDetect must run on a thread that has one.
        resultHandler = new ResultHandler(this, context);
        detectThread = new HandlerThread("ArpDetectThread");
        detectThread.start();
        detectHandler = new ArpDetectHandler(detectThread.getLooper());
        detectHandler.initHosts(context, resultHandler);

        // 0: start detect
        Message msg = detectHandler.obtainMessage(0);
        detectHandler.sendMessage(msg);
    }

    public void stopDetect() {
        if (detectThread != null) {
            // 1: stop detect
            Message msg = detectHandler.obtainMessage(1);
            detectHandler.sendMessage(msg);
            // quitSafely still delivers the stop message already queued, but drops delayed posts
            // not yet due, so probe groups that have not started never start.
            detectThread.quitSafely();
            detectThread = null;
        }
    }

    public static class ResultHandler extends Handler {

        private WeakReference<ArpDetect> detectRef;

        public ResultHandler(ArpDetect detect, Context context) {
            detectRef = new WeakReference<ArpDetect>(detect);
        }

        @Override
        public void handleMessage(Message msg) {
            ArpDetect detect = detectRef.get();
            // The weak reference lets ArpDetect be collected while a probe runs; a late result is
            // then dropped.
            if (detect == null) {
                return;
            }

            switch (msg.what) {
                // 2: arp detect result
                case 2: {
                    // obj is the Boolean sent by checkArpAttack, and true maps to wifi_unsafe.
                    boolean rst = (boolean) msg.obj;
                    String type = rst ? "wifi_unsafe" : "wifi_safe";
                    EventBus2.getDefault().post(new CertDetectEvent("arp_detect", type));
                    EventDispatcher.getInstance().post(new CertDetectEvent("arp_detect", type));
                }
                break;
            }
        }
    }
}
