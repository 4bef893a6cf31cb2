package com.pelsavio.tmmssuite.enterprise.barcodescan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.ui.BarcodeScanActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The enrolment's QR scan: a camera frame with the server's QR code is decoded and handed back to the enrolment. */
@RunWith(CoreTestRunner.class)
public class BarcodeScanTest {
    private final Device device = new Device();

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A preview frame (YUV, luminance first) of the given size showing the QR code of the text at its centre. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) data[(top + y) * size.width + left + x] = 0;
            }
        }
        return data;
    }

    @Test
    public void scannedServerCodeGoesToTheEnrolment() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        ActivityController<EnrolmentActivity> enrolment = Robolectric.buildActivity(EnrolmentActivity.class).setup();
        enrolment.get().findViewById(R.id.qrCodeEnrollLayout).performClick();
        Intent scanIntent = shadowOf(enrolment.get()).getNextStartedActivityForResult().intent;

        BarcodeScanActivity scan = Robolectric.buildActivity(BarcodeScanActivity.class, scanIntent).setup().get();
        // the viewfinder's frame is worked out for a landscape screen
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, scan.getPackageManager().getActivityInfo(scan.getComponentName(), 0).screenOrientation);
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
        Camera camera = (Camera) field(field(scan, "cameraManager"), "camera");
        try (EnterpriseServer server = new EnterpriseServer()) {
            String code = "http://127.0.0.1:" + server.port() + "/enroll?key=ek-42";
            shadowOf(camera).invokePreviewCallback(frame(code, camera.getParameters().getPreviewSize()));
            device.waitFor(scan::isFinishing);

            assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
            Intent result = shadowOf(scan).getResultIntent();
            assertEquals(code, result.getStringExtra("BarcodeString"));
            shadowOf(enrolment.get()).receiveResult(scanIntent, Activity.RESULT_OK, result);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(code, ShadowToast.getTextOfLatestToast());
        }
    }
}
