package com.pelsavio.android.base.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.pelsavio.tmmssuite.CoreTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screens that app lock and the IM checks treat as launchers. */
@RunWith(CoreTestRunner.class)
public class PkgUtilTest {
    private static ResolveInfo home(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Home";
        info.isDefault = true;
        info.match = IntentFilter.MATCH_CATEGORY_EMPTY;
        return info;
    }

    @Test
    public void homeScreensAndTheDefaultLauncher() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT);
        for (String pkg : new String[]{"com.android.settings", "com.launcher.a", "com.launcher.b"}) {
            pm.addResolveInfoForIntent(intent, home(pkg));
        }
        assertArrayEquals(new String[]{"com.launcher.a", "com.launcher.b"},
                PkgUtil.getHomePackageNames(RuntimeEnvironment.getApplication().getPackageManager()));
        // without a chosen launcher the first home screen stands for it
        assertEquals("com.android.settings", PkgUtil.getDefaultLauncherPackage(RuntimeEnvironment.getApplication()));

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName chosen = new ComponentName("com.launcher.b", "com.launcher.b.Home");
        RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{chosen}, chosen);
        assertEquals("com.launcher.b", PkgUtil.getDefaultLauncherPackage(RuntimeEnvironment.getApplication()));
    }
}
