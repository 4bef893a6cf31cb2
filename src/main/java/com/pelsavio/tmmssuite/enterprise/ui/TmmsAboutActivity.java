/*
 * Shows an about screen with the server host and port, the app version, the device name and device
 * identifiers. Views are bound once in onCreate. Each onResume starts a thread that collects a
 * device-info map and then sends a handler message. The handler runs showDeviceInfo on the main
 * thread, which combines that map with registration preferences and fills the views. Five quick
 * taps on the logo open the log collection screen.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoCollecter;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;

import java.util.HashMap;

public class TmmsAboutActivity extends SherlockActivity  {
    private TextView serverValue;
    private TextView portValue;
    private TextView versionValue;
    private TextView deviceName;
    private TextView wifiMacValue;
    private TextView androidIdValue;
    private TextView wifiIpValue;
    private TextView imeiValue;
    private TextView apInfoValue;  
    private String registrationType;
    private String registrationId;
    private HashMap<String, String> deviceInfo;
    private LinearLayout androidIdRow;
    private Context context;
    
    /**
     * Every message triggers showDeviceInfo, which reads deviceInfo. The worker thread therefore
     * assigns the map before it sends the message.
     */
    private Handler handler = new Handler() {
    	public void handleMessage (Message msg) {
            	showDeviceInfo();
    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.about);
		setContentView(R.layout.activity_about);

		bindViews();		
		
		ImageView logo = (ImageView) findViewById(R.id.appIcon);
		logo.setOnClickListener(new View.OnClickListener() {
			// The click state lives in this listener instance and is separate from any other
			// listener.
			long lastClickTime = 0;
			int clickCount = 0;
			
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				// A gap of more than 1000 ms resets the count to 1, and each closer tap adds one.
				// For example, taps 400 ms apart at t, t+400, t+800, t+1200 and t+1600 reach 5 and
				// open the log screen. The reset then makes a sixth tap start over.
				if (currentTime - lastClickTime > 1000) {
					lastClickTime = currentTime;
					clickCount = 1;
				} else {
					lastClickTime = currentTime;
					clickCount++;
					if (clickCount == 5) {
						Intent i = new Intent(getApplication(),
								CollectLogActivity.class);
						startActivity(i);
						lastClickTime  = 0;
						clickCount = 0;
					}
				}
			}

		});
    }
    
    protected void onResume() {
    	// Device info is collected off the main thread, and the result comes back through the
    	// handler.
    	new Thread() {
            @Override
            public void run() {
                deviceInfo = DeviceInfoCollecter.getDeviceInfo(context);
                handler.sendEmptyMessage(0);
            }
        }.start();
    	super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home action finishes the activity, and the item is still passed on to the
    	// superclass.
    	switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
    }
    
    private void bindViews() {
    	serverValue = (TextView) findViewById(R.id.serverValue);
    	portValue = (TextView) findViewById(R.id.portValue);
    	versionValue = (TextView) findViewById(R.id.versionValue);
    	deviceName = (TextView) findViewById(R.id.device_name);
    	wifiMacValue = (TextView) findViewById(R.id.wifi_mac_value);
    	androidIdValue = (TextView) findViewById(R.id.android_id_value); 
    	wifiIpValue = (TextView) findViewById(R.id.wifi_ip_value);    
    	imeiValue = (TextView) findViewById(R.id.imei_value);
    	apInfoValue = (TextView) findViewById(R.id.ap_info_value);	
    	androidIdRow = (LinearLayout) findViewById(R.id.androidID);
    }
    
    private void showDeviceInfo() {
    	String m_serverHost = RegisterSharedPreferencesHandler.getHostName(this);
		String m_serverPort = RegisterSharedPreferencesHandler.getPort(this);
		String wifiMac = deviceInfo.get("Wifi MAC");
	    String deviceNameValue = RegisterSharedPreferencesHandler.getDeviceName(this);
	    registrationType = RegisterSharedPreferencesHandler.getUserName(this);
	    registrationId = RegisterSharedPreferencesHandler.getPassword(this);
	    String imei = (String)deviceInfo.get("IMEI");
	    String wifiIP = (String)deviceInfo.get("Wifi IP");
	    String apInfo = (String)deviceInfo.get("Connected Wifi Name");
		Log.d("11111111111", "-----host ---: " + m_serverHost);
		// pure V6 
		if (m_serverHost.contains(":") && m_serverHost.startsWith("[") && m_serverHost.endsWith("]")) {
			m_serverHost = m_serverHost.substring(1, m_serverHost.length()-1);
		}

		// A blank host is shown as empty text.
		serverValue.setText(TextUtils2.isBlank(m_serverHost) ? "" : m_serverHost);
		portValue.setText(TextUtils2.isInvalidPort(m_serverPort) ? "" : m_serverPort);
		versionValue.setText(VersionInfo.getVersion());	
		deviceName.setText(deviceNameValue); 	
		imeiValue.setText(imei);    	
		wifiMacValue.setText(wifiMac);
		// The Android ID row is shown only on API level 24 or higher and is hidden otherwise.
		if (Build.VERSION.SDK_INT >= 24) {
			androidIdRow.setVisibility(View.VISIBLE);
			androidIdValue.setText(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		} else {
			androidIdRow.setVisibility(View.GONE);
		}
		
		wifiIpValue.setText(wifiIP);
		apInfoValue.setText(apInfo);
    }
    
}
