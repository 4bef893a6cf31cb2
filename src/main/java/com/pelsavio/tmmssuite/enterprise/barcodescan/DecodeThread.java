/*
 * Decodes one camera preview frame with ZXing on a worker thread. The CameraManager turns the raw
 * bytes into a luminance source, a HybridBinarizer converts that into a binary bitmap, and a
 * MultiFormatReader owned by this instance decodes it. A successful decode is broadcast to the
 * app's own package under a permission. A failed decode hands control back to the CameraManager by
 * asking for the next frame, which keeps the scan loop going.
 */
package com.pelsavio.tmmssuite.enterprise.barcodescan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Decodes one camera frame off the calling thread and reports the outcome: a broadcast on success;
 * on any failure once a camera and frame are present, the next preview frame is requested.
 */
public class DecodeThread extends Thread {
    private static final String LOG_TAG = LogTagUtil.getLogTag(DecodeThread.class);
    private final MultiFormatReader reader;
    private byte[] frameData;
    private CameraManager cameraManager;
    private Context context;

    public DecodeThread(Context context, CameraManager cameraManager, byte[] frameData) {
        this.context = context;
        this.cameraManager = cameraManager;
        this.frameData = frameData;
        // Each thread builds its own reader, so instances never share decoder state.
        reader = new MultiFormatReader();
    }

    @Override
    public void run() {
        Result rawResult = null;
        // With no camera manager or no frame, the thread ends without broadcasting or requesting a
        // frame, so nothing drives the next decode.
        if (cameraManager != null && frameData != null) {
            long start = System.currentTimeMillis();
            PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(frameData);
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    rawResult = reader.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    re.printStackTrace();
                } finally {
                    // Reset runs on success and on failure alike, so the reader keeps no state
                    // from this frame.
                    reader.reset();
                }
            }

            if (rawResult != null) {
                Intent intent = new Intent();
                intent.setAction("com.pelsavio.tmmssuite.enterprise.BarcodeScanResult");
                // The category is the package name, so only receivers that filter on this app's
                // package match.
                intent.addCategory(context.getPackageName());
                long end = System.currentTimeMillis();
                intent.putExtra("BarcodeString", rawResult.toString());
                intent.putExtra("ExtractBarcodeSuccess", true);
                // The second argument limits delivery to receivers holding the named permission.
                // The time logged below covers building the source, decoding and setting up the
                // intent.
                context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                Log.d(LOG_TAG, "Found barcode in " + (end - start) + " ms");
            } else {
                // Also reached when buildLuminanceSource returns null, so every failed frame asks
                // for the next one.
                cameraManager.requestPreviewFrame();
            }
        }
    }
}
