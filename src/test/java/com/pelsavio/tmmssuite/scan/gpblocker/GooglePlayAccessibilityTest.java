package com.pelsavio.tmmssuite.scan.gpblocker;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.scanner.action.ScanEntHandler;
import com.pelsavio.tmmssuite.wtp.event.PopUpWindowEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Play Store page of an app shows the pre-install popup with the app's name and developer. */
@RunWith(CoreTestRunner.class)
@Config(shadows = GooglePlayAccessibilityTest.ShadowNode.class)
public class GooglePlayAccessibilityTest {
    private final List<PopUpWindowEvent> popups = new ArrayList<>();

    @Subscribe
    public void onPopUp(PopUpWindowEvent event) {
        popups.add(event);
    }

    /** The system's view-id lookup, over the children that the test adds. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowNode extends org.robolectric.shadows.ShadowAccessibilityNodeInfo {
        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                if (id.equals(getChild(i).getViewIdResourceName())) found.add(getChild(i));
            }
            return found;
        }
    }

    private static AccessibilityNodeInfo text(String id, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName("com.android.vending:id/" + id);
        node.setClassName("android.widget.TextView");
        node.setText(text);
        return node;
    }

    /** The accessibility service, connected as the system connects it, on a device with the scan handler set up. */
    private static TmA11yService connect(Device device) throws Exception {
        ScanEntHandler.initialize(device.app);
        TmA11yService service = Robolectric.buildService(TmA11yService.class).create().get();
        Method connected = TmA11yService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        return service;
    }

    @Test
    public void playStorePageShowsPopup() throws Exception {
        Device device = new Device();
        TmA11yService service = connect(device);

        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setClassName("android.widget.FrameLayout");
        shadowOf(root).addChild(text("title_title", "Notes Pro"));
        shadowOf(root).addChild(text("title_creator", "Acme Apps"));
        shadowOf(service).setRootInActiveWindow(root);
        EventBus.getDefault().register(this);
        try {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName("com.android.vending");
            service.onAccessibilityEvent(event);
            device.waitFor(() -> !popups.isEmpty());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        PopUpWindowEvent popup = popups.get(0);
        assertEquals("Notes Pro", popup.source);
        assertEquals("Acme Apps", popup.url);
        assertEquals(true, popup.popup);
    }

    @Test
    public void nextAppOfTheSameDeveloperShowsItsOwnPopup() throws Exception {
        Device device = new Device();
        TmA11yService service = connect(device);

        EventBus.getDefault().register(this);
        try {
            for (String app : new String[]{"Notes Pro", "Paint Pro"}) {
                AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
                root.setClassName("android.widget.FrameLayout");
                shadowOf(root).addChild(text("title_title", app));
                shadowOf(root).addChild(text("title_creator", "Acme Apps"));
                shadowOf(service).setRootInActiveWindow(root);
                int shown = popups.size();
                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                event.setPackageName("com.android.vending");
                service.onAccessibilityEvent(event);
                device.waitFor(() -> popups.size() > shown);
            }
        } finally {
            EventBus.getDefault().unregister(this);
        }
        PopUpWindowEvent popup = popups.get(popups.size() - 1);
        assertEquals("Paint Pro", popup.source);
        assertEquals(true, popup.popup);
    }
}
