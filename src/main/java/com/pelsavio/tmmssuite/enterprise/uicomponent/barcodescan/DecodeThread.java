/*
 * Decodes one preview frame on its own thread. It crops the frame to the framing rectangle through
 * CameraManager, binarizes it with HybridBinarizer and runs a MultiFormatReader. On success it
 * broadcasts the result, limited to receivers holding a permission and matching the app's package
 * as category. When no barcode is found, decoding throws or no crop is available, it asks the
 * manager for another frame, which keeps the scan loop running. A success requests no further
 * frame.
 */
package com.pelsavio.tmmssuite.enterprise.uicomponent.barcodescan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelsavio.android.base.util.LogTag;

public class DecodeThread extends Thread {

    private final MultiFormatReader reader;
    private Context context;
    private CameraManager cameraManager;
    private byte[] data;

    private static final String LOG_TAG = LogTag
            .getLogTag(DecodeThread.class);

    public DecodeThread(Context context, CameraManager cameraManager, byte[] data) {
        this.context = context;
        this.cameraManager = cameraManager;
        this.data = data;
        this.reader = new MultiFormatReader();
    }

    @Override
    public void run() {
        // Returns without requesting a frame, so scanning stops here.
        if (cameraManager == null || this.data == null) {
            return;
        }
        long start = System.currentTimeMillis();
        Result rawResult = null;
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(this.data);
        if (source != null) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                // ZXing throws ReaderException when no barcode is found in the frame.
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
                re.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, whether or not decoding throws.
                reader.reset();
            }
        }

        if (rawResult != null) {
            // broadcast the barcode scan result intent

            Intent intent = new Intent();
            intent.setAction("com.pelsavio.tmmssuite.enterprise.BarcodeScanResult");
            intent.addCategory(context.getPackageName());
            // Timed here, so the logged cost covers cropping, binarizing and decoding only.
            long end = System.currentTimeMillis();
            
            intent.putExtra("BarcodeString", rawResult.toString());
            intent.putExtra("ExtractBarcodeSuccess", true);
            context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
            long cost = end - start;
            Log.d(LOG_TAG, "Found barcode in " + cost + " ms");
        } else {
            // This is a no-op once the preview has stopped.
            cameraManager.requestPreviewFrame();  // continue to run
        }
    }
}
