package com.pelsavio.tmmssuite.antispam.ui;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.syslog.SysLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help screen opens from the log screen's menu and shows the bundled help page of the product's edition, MDM or security only. */
@RunWith(CoreTestRunner.class)
public class HelpActivityTest {
    private final Device device = new Device();

    @Test
    public void logScreenHelpShowsTheBundledHelpPage() throws Exception {
        SysLogActivity log = Robolectric.buildActivity(SysLogActivity.class).setup().get();
        shadowOf(log).clickMenuItem(com.actionbarsherlock.view.Menu.FIRST + 9998);
        Intent open = shadowOf(log).getNextStartedActivity();

        assertEquals("file:///android_asset/TMMS_Help_MDM.htm", shownPage(open));
        assertTrue(device.app.getAssets().open("TMMS_Help_MDM.htm").available() > 0);

        device.app.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", 0).edit().putString("KEY_SECURITY_ONLY_FLAG", "1").commit();
        assertEquals("file:///android_asset/TMMS_Help_SECURITY.htm", shownPage(open));
    }

    private static String shownPage(Intent open) {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, open).setup().get();
        return shadowOf((WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }
}
