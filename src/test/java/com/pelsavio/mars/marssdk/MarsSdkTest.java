package com.pelsavio.mars.marssdk;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.view.ViewGroup;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's self-test screen and service scan the files of the scan folder with the shipped patterns. */
@RunWith(CoreTestRunner.class)
public class MarsSdkTest {
    private final Device device = new Device();
    /** The external storage folder of the test that first loaded the classes, which keep their paths in statics. */
    private File sdcard;

    private static Object pathOf(Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private void writeScanFolder(Class<?> owner) throws Exception {
        sdcard = ((File) pathOf(owner, "resultFile")).getParentFile();
        File scan = new File(sdcard, "scan");
        scan.mkdirs();
        Files.write(new File(scan, "bad.bin").toPath(), "xx PELSAVIO-TEST-TROJAN-SIGNATURE xx".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(scan, "clean.txt").toPath(), "nothing to see".getBytes(StandardCharsets.US_ASCII));
    }

    private String result() throws Exception {
        device.waitFor(() -> new File(sdcard, "finish").exists());
        return new String(Files.readAllBytes(new File(sdcard, "result.json").toPath()), StandardCharsets.UTF_8);
    }

    private static String line(String result, String file) {
        for (String line : result.split("\n")) if (line.contains(file)) return line;
        throw new AssertionError(file + " is not in the result " + result);
    }

    @Test
    public void testServiceScansTheScanFolderWithThePatternsOfThePatternFolder() throws Exception {
        writeScanFolder(TestService.class);
        File patterns = new File(sdcard, "pattern");
        patterns.mkdirs();
        Files.copy(Paths.get("src/main/assets/PelsaVio/msdkaosl.100"), new File(patterns, "msdkaosl.100").toPath());

        device.app.startService(new Intent(device.app, TestService.class));
        device.runServices(TestService.class);
        String result = result();

        assertTrue(line(result, "bad.bin").contains("ANDROIDOS_TESTTROJAN.A"));
        assertFalse(line(result, "clean.txt").contains("virus name"));
    }

    @Test
    public void testActivityExtractsItsPatternsAndShowsEachResult() throws Exception {
        writeScanFolder(TestActivity.class);
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        result();
        device.waitFor(() -> text(controller.get()).contains("finish"));

        assertTrue(new File(device.app.getFilesDir(), "msdkaosl.100").exists());
        assertTrue(text(controller.get()).contains("pattern version is 1.100.00"));
        assertTrue(text(controller.get()).contains("{\"virus name\" : \"ANDROIDOS_TESTTROJAN.A\"}"));
    }

    /**
     * Robolectric registers the manifest's receivers without the data scheme of their filters, so a package: intent
     * reaches none of them: it is handed to the receiver that the manifest registered.
     */
    public static void deliver(Class<?> receiver, Intent intent) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.isInstance(w.getBroadcastReceiver()) && w.getIntentFilter().hasAction(intent.getAction())) {
                w.getBroadcastReceiver().onReceive(w.getContext(), intent);
                return;
            }
        }
        throw new AssertionError(receiver + " is not registered for " + intent.getAction());
    }

    private static String text(TestActivity activity) {
        ViewGroup root = activity.findViewById(com.pelsavio.tmmssuite.enterprise.R.id.mars_test_root);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) all.append(((TextView) root.getChildAt(i)).getText()).append('\n');
        return all.toString();
    }

    @Test
    public void runtimeScanReceiverLogsPackageChanges() throws Exception {
        deliver(RuntimeScanReceiver.class, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.new.app")));
        deliver(RuntimeScanReceiver.class, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.old.app")));
        assertEquals("[Install]:package:com.new.app\n[Uninstall]:package:com.old.app\n", new String(Files.readAllBytes(
                ((File) pathOf(RuntimeScanReceiver.class, "statusFile")).toPath()), StandardCharsets.UTF_8));
    }
}
