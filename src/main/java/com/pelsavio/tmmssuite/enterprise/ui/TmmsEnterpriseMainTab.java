package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyScanActivity;
import com.pelsavio.tmmssuite.enterprise.ui.support.TabHostPagerAdapter;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.util.Utils;

/**
 * The main screen of a registered device: three swipeable tabs, the status dashboard, the policy
 * list and the enterprise apps, with the options menu the enrolment screens share (proxy, about,
 * log collection, uninstall). An unregistered device goes to the enrolment instead, and a
 * security-only registration to the security screen, which is then the main screen. The running
 * instance is kept so that a successful policy sync can refresh the tabs.
 */
public class TmmsEnterpriseMainTab extends SherlockFragmentActivity {
    private static TmmsEnterpriseMainTab instance;

    private TabHost tabHost;
    private TabHostPagerAdapter tabAdapter;

    /** The instance on screen, or null while there is none. */
    public static TmmsEnterpriseMainTab getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!RegisterSharedPreferencesHandler.getRegisterState(this)) {
            startActivity(new Intent(this, EnrolmentActivity.class));
            finish();
            return;
        }
        if (Utils.isSecurityOnly(this)) {
            startActivity(new Intent(this, PrivacyScanActivity.class));
            finish();
            return;
        }
        instance = this;

        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.app_name);
        setContentView(R.layout.activity_main_tab);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabAdapter = new TabHostPagerAdapter(this, tabHost, pager);
        addTab("status", R.string.tab_status, StatusFragment.class);
        addTab("policy", R.string.tab_policy, PolicyFragment.class);
        addTab("apps", R.string.tab_apps, EnterpriseAppFragment.class);
    }

    private void addTab(String tag, int title, Class<? extends Fragment> fragment) {
        View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
                tabHost.getTabWidget(), false);
        ((TextView) indicator.findViewById(R.id.title)).setText(title);
        tabAdapter.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), fragment, null);
    }

    /**
     * Builds the screen again, so every tab reads the policies anew; the pager and the tabs keep
     * the tab that was shown.
     */
    public void refresh() {
        recreate();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.tmms_initial_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.itemProxy:
            try {
                new ProxySettingFragment().show(getSupportFragmentManager(), "dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        case R.id.itemAbout:
            startActivity(new Intent(this, TmmsAboutActivity.class));
            return true;
        case R.id.itemCollectLog:
            startActivity(new Intent(this, CollectLogActivity.class));
            return true;
        case R.id.uninstall:
            startActivity(new Intent(this, Uninstall.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
