package com.pelsavio.tmmssuite.applock;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.applock.screen.AppLockHiddenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** App lock: a locked app that comes to the front is covered, another app is not. */
@RunWith(CoreTestRunner.class)
public class AppLockTest {
    private final Device device = new Device();
    private TmA11yService a11y;

    private void show(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(pkg);
        a11y.onAccessibilityEvent(event);
    }

    @Test
    public void lockedAppInFrontIsCoveredAndAnotherIsNot() throws Exception {
        AppLockConfig.setEnabled(true);
        AppLockManager.addLockedApp(Collections.singletonMap("package_name", "com.bank.app"));
        AppLockManager.start();
        a11y = Robolectric.buildService(TmA11yService.class).create().get();
        ReflectionHelpers.callInstanceMethod(a11y, "onServiceConnected");
        try {
            show("com.other.app");
            Thread.sleep(200);
            assertNull(shadowOf(device.app).getNextStartedActivity());

            show("com.bank.app");
            Intent[] cover = new Intent[1];
            device.waitFor(() -> (cover[0] = shadowOf(device.app).getNextStartedActivity()) != null);
            assertEquals(AppLockHiddenActivity.class.getName(), cover[0].getComponent().getClassName());
            assertEquals("com.bank.app", cover[0].getStringExtra("_pkg_name"));
        } finally {
            AppLockManager.stop();
            AppLockManager.removeLockedApp("com.bank.app");
        }
    }
}
