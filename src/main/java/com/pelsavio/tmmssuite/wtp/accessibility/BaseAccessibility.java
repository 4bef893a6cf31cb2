/*
 * Common base for this package's accessibility children. Its static helpers do not touch the UI
 * directly; they post PopUpWindowEvent and ShowToastEvent on the default EventBus for subscribers
 * elsewhere to handle.
 */
package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.os.Build;

import com.pelsavio.android.base.accessibility.ChildAccessibility;
import com.pelsavio.tmmssuite.wtp.event.PopUpWindowEvent;
import com.pelsavio.tmmssuite.wtp.event.ShowToastEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BaseAccessibility extends ChildAccessibility {
    private static final String TAG = "BaseAccessibility";

    protected static Map<String, Integer> sToastShowTime = new HashMap<String, Integer>();

    public BaseAccessibility(AccessibilityService service, int workOnSDK) {
        super(service, workOnSDK);
    }

    /**
     * Posts whether the popup is shown or hidden. The subscriber acts on the popup and fraud
     * flags.
     */
    public static void showOrHidePopUpWindow(String source, final String url, final boolean popup, final boolean fraud) {

        EventBus.getDefault().post(new PopUpWindowEvent(source, url, popup, fraud));
    }

    /**
     * Posts only when the inherited shouldShowToast allows it for this package.
     */
    public static void tryShowToast(String packageName) {
        if (shouldShowToast(packageName)) {
            EventBus.getDefault().post(new ShowToastEvent(packageName));
        }
    }

}
