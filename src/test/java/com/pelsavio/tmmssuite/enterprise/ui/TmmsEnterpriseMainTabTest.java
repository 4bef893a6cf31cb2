package com.pelsavio.tmmssuite.enterprise.ui;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The main tab of a registered device hosts the status, policy and apps tabs and the shared menu. */
@RunWith(CoreTestRunner.class)
public class TmmsEnterpriseMainTabTest {
    private final Device device = new Device();

    @Test
    public void showsItsThreeTabsAndTheSharedMenu() {
        device.enrol();
        TmmsEnterpriseMainTab tab = Robolectric.setupActivity(TmmsEnterpriseMainTab.class);
        assertSame(tab, TmmsEnterpriseMainTab.getInstance());

        TabHost host = (TabHost) tab.findViewById(android.R.id.tabhost);
        String[] tags = {"status", "policy", "apps"};
        int[] titles = {R.string.tab_status, R.string.tab_policy, R.string.tab_apps};
        for (int i = 0; i < 3; i++) {
            host.setCurrentTab(i);
            assertEquals(tags[i], host.getCurrentTabTag());
            View indicator = host.getTabWidget().getChildTabViewAt(i);
            assertEquals(tab.getString(titles[i]), ((TextView) indicator.findViewById(R.id.title)).getText().toString());
        }
        host.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        Set<Class<?>> shown = new HashSet<>();
        for (Fragment fragment : tab.getSupportFragmentManager().getFragments()) shown.add(fragment.getClass());
        assertEquals(Set.of(StatusFragment.class, PolicyFragment.class, EnterpriseAppFragment.class), shown);

        shadowOf(tab).clickMenuItem(R.id.itemAbout);
        assertEquals(TmmsAboutActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }
}
