package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.security.TmmsUpdateActivity;
import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main tab's status, policy and apps tabs, and its proxy dialog. */
@RunWith(CoreTestRunner.class)
public class MainTabFragmentsTest {
    private final Device device = new Device();
    private EnterpriseServer server;
    private Date enrolled;

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        enrolled = new Date();
        device.enrol(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private TmmsEnterpriseMainTab open(int tab) {
        TmmsEnterpriseMainTab main = Robolectric.setupActivity(TmmsEnterpriseMainTab.class);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static <F extends Fragment> F fragment(TmmsEnterpriseMainTab main, Class<F> cls) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) return cls.cast(fragment);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void statusTabShowsHealthAndLastSyncAndOpensTheUpdate() {
        TmmsEnterpriseMainTab main = open(0);
        StatusFragment status = fragment(main, StatusFragment.class);

        // enrolled, with the device admin granted and the first sync done
        assertEquals(main.getString(R.string.healthy), text(status, R.id.mdm_status));
        SimpleDateFormat format = new SimpleDateFormat(main.getString(R.string.last_scan_date_format).trim());
        String shown = text(status, R.id.lastSyncTime);
        assertTrue(shown, shown.equals(format.format(enrolled)) || shown.equals(format.format(new Date())));
        status.getView().findViewById(R.id.syncButton).performClick();
        assertEquals(TmmsUpdateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyTabStoresTheAppControlSwitch() {
        TmmsEnterpriseMainTab main = open(1);
        ListView rows = fragment(main, PolicyFragment.class).getListView();
        shadowOf(rows).populateItems();
        assertEquals(6, rows.getAdapter().getCount());
        ToggleButton appControl = (ToggleButton) rows.getChildAt(5).findViewById(R.id.cb_policy_enable);
        appControl.performClick();
        assertTrue(device.app.getSharedPreferences("AppPolicy", Context.MODE_PRIVATE).getBoolean("ENABLE_APP_CONTROL", false));
    }

    @Test
    public void policyTabWithoutTelephonyLeavesOutTheFilters() {
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TmmsEnterpriseMainTab main = open(1);
        ListView rows = fragment(main, PolicyFragment.class).getListView();
        shadowOf(rows).populateItems();
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals(main.getString(R.string.password_policy), ((TextView) rows.getChildAt(1).findViewById(R.id.policy_name)).getText().toString());
    }

    @Test
    public void lockOptionOfTheSyncedPolicyLocksThePolicySwitches() {
        device.app.getSharedPreferences("TMMS_ENT_SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("Lock_Option_UI", false).commit();
        device.app.onCreate();
        ListView rows = fragment(open(1), PolicyFragment.class).getListView();
        shadowOf(rows).populateItems();
        assertFalse(rows.getChildAt(5).findViewById(R.id.cb_policy_enable).isEnabled());
    }

    @Test
    public void appsTabCountsThePushedAppsThatWaitAndListsThem() {
        AppPushDatabase.getInstance(device.app).saveExternalApp("k1", "market://details?id=com.example.crm", "com.example.crm", "CRM", "1.0", null);
        TmmsEnterpriseMainTab main = open(2);
        EnterpriseAppFragment apps = fragment(main, EnterpriseAppFragment.class);
        assertEquals(String.format(main.getString(R.string.downloaded_app_summary), 1), text(apps, R.id.downloadedAppsSummary));

        apps.getView().findViewById(R.id.downloadedAppsLayout).performClick();
        Intent required = shadowOf(main).getNextStartedActivity();
        RequiredAppsActivity list = Robolectric.buildActivity(RequiredAppsActivity.class, required).setup().get();
        shadowOf(list.getListView()).populateItems();
        assertEquals("CRM", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void proxyDialogSavesTheProxy() {
        TmmsEnterpriseMainTab main = open(0);
        shadowOf(main).clickMenuItem(R.id.itemProxy);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.proxy_host)).setText("proxy.example.com");
        ((EditText) dialog.findViewById(R.id.proxy_port)).setText("3128");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("proxy.example.com", ProxySettings.getProxyHost(device.app));
        assertEquals("3128", ProxySettings.getProxyPort(device.app));
    }
}
