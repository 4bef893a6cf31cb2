/*
 * Shows a camera preview for barcode scanning and finishes with the scan result once a
 * successful-scan broadcast arrives. The camera opens only when the preview surface exists.
 * onResume opens it directly if surfaceReady is already set; otherwise surfaceCreated opens it
 * later. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.barcodescan.CameraManager;
import com.pelsavio.tmmssuite.enterprise.ui.support.ViewfinderView;

public class BarcodeScanActivity extends Activity implements SurfaceHolder.Callback {
    private CameraManager cameraManager;
    private SurfaceView previewView;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists; set in surfaceCreated and cleared in
     * surfaceDestroyed.
     */
    private boolean surfaceReady = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);

        previewView = (SurfaceView)findViewById(R.id.preview_view);
        viewfinderView = (ViewfinderView)findViewById(R.id.viewfinder_view);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(this.getPackageName());
        intentFilter.addAction("com.pelsavio.tmmssuite.enterprise.BarcodeScanResult");
        registerReceiver(scanResultReceiver, intentFilter);
    }

    protected void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(this);

        // Created once and kept across pause and resume.
        if (cameraManager == null) {
            cameraManager = new CameraManager(this.getApplication());
        }
        if (surfaceReady) {
            cameraManager.openDriver(surfaceHolder);
            cameraManager.startPreview();
        }
        else {
            surfaceHolder.addCallback(this);
            // Push-buffer type for camera preview surfaces, which older Android versions need;
            // newer ones ignore the call.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        viewfinderView.setCameraManager(cameraManager);
    }
    
    protected void onPause() {
        super.onPause();
        // The driver is closed on every pause, so the camera is not held while the screen is in
        // the background.
        cameraManager.closeDriver();
        if (!surfaceReady) {
            previewView.getHolder().removeCallback(this);
        }
    }

    protected void onDestroy() {
        unregisterReceiver(scanResultReceiver);
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated surfaceCreated from opening the driver a second time.
        if (!surfaceReady) {
            surfaceReady = true;
            cameraManager.openDriver(holder);
            cameraManager.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        cameraManager.stopPreview();
    }

    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelsavio.tmmssuite.enterprise.BarcodeScanResult".equals(intent.getAction())) {
                // Only a true ExtractBarcodeSuccess extra ends the activity; a failed scan leaves
                // it open for another attempt.
                boolean success = intent.getBooleanExtra("ExtractBarcodeSuccess", false);
                if (success) {
                    // The broadcast intent itself goes back as the result data, so the caller
                    // reads the same extras.
                    BarcodeScanActivity.this.setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    };
}
