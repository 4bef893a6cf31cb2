/*
 * Hosts enrolment as two swipeable tabs, automatic with CloudServerEnrolFragment and manual with
 * LocalServerEnrolFragment, joined to a ViewPager by TabHostPagerAdapter. onCreate sets up the
 * action bar, the tabs and the tab indicator styling in one pass. The options menu offers proxy
 * settings, about, log collection and uninstall, and log collection is hidden on this screen.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.ui.support.TabHostPagerAdapter;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;

public class ManualEnrolActivity extends SherlockFragmentActivity {
	
    TabHost tabHost;
    ViewPager viewPager;
    TabHostPagerAdapter tabAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.enrollment);
		setContentView(R.layout.activity_main_tab);
		
		/*
		 * add two tabs, auto-enrol and manual-enrol
		 */
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setPageMargin(6);
		pager.setPageMarginDrawable(R.color.darthgrey);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id, rather than one hosted by a TabActivity, must have setup() called
        // before any tab is added.
        tabHost.setup();
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        tabAdapter = new TabHostPagerAdapter(this, tabHost, viewPager);
        
        // Tabs are added in display order, with index 0 the automatic tab and index 1 the manual
        // one; the styling below relies on this order.
        TabSpec spec = tabHost.newTabSpec("cloudEnrol");
        spec.setIndicator(createTabIndicator(R.string.auto_enroll));
        tabAdapter.addTab(spec, CloudServerEnrolFragment.class, null);
        
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        spec = tabHost.newTabSpec("localEnrol");
        spec.setIndicator(createTabIndicator(R.string.manual_enroll));
        tabAdapter.addTab(spec, LocalServerEnrolFragment.class, null);
        
        // set tab indicator style
        TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_text_size_focus));
        title.setTextColor(getResources().getColor(R.color.tmms_tab_text_color_focus));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth =  metrics.widthPixels;
        // Each of the two tabs gets at least half the screen width, for example 540 px each on a
        // 1080 px display; the bound of 2 must change if tabs are added.
        for (int i = 0; i < 2; i++) {
            tabHost.getTabWidget().getChildTabViewAt(i).setMinimumWidth(screenWidth / 2);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, including unknown ids, returns true, so no selection falls through to the
		// superclass.
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			
			break;
		case R.id.itemProxy:
			try {
				ProxySettingFragment psf = new ProxySettingFragment();
				psf.show(getSupportFragmentManager(), "dialog");
			}catch (Exception e) {
				e.printStackTrace();
			}
		    break;
		case R.id.itemAbout:
			Intent intent = new Intent();
			intent.setClass(this, TmmsAboutActivity.class);
			startActivity(intent);
			
			break;
		case R.id.itemCollectLog:
			startActivity(new Intent(this, CollectLogActivity.class));
			
			break;
		case R.id.uninstall:
			startActivity(new Intent(this, Uninstall.class));
			
			break;
			default:
				break;
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.tmms_initial_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shared initial menu includes a collect-log entry, which is hidden here each time the
		// menu is prepared.
		menu.findItem(R.id.itemCollectLog).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	  /**
	   * Inflated against the tab widget to get its layout params but not attached, because the
	   * TabHost adds the indicator itself.
	   */
	  private View createTabIndicator(int title) {
	        View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
	                tabHost.getTabWidget(), false);
	        TextView tv = (TextView) indicator.findViewById(R.id.title);
	        tv.setText(title);
	        return indicator;
	    }

}
