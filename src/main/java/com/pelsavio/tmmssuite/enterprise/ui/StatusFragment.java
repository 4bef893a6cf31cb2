/*
 * Shows a status dashboard with three panels: device-management health, security scan risk, and
 * the time and result of the last policy sync. Creating the view registers a receiver for
 * sync-result and UI-lock broadcasts and reads the stored health value. Each resume and each
 * UI-lock broadcast cancels any running StatusRefreshTask and starts a new one. That task
 * recomputes health off the main thread and then redraws every panel. Health and sync success are
 * static fields, so they are shared by all instances and outlive the view. Tapping a panel opens
 * the non-compliance details, the privacy scan or the update screen.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.antimalware.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.health.HealthStatus;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyScanActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.TmmsUpdateActivity;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.setting.ScanSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusFragment extends SherlockFragment {
	/**
	 * Defaults to true, so the sync icon shows healthy until a broadcast reports a failed sync.
	 */
	private static boolean syncSucceeded = true;
	/**
	 * Holds 0, 1 or 2 as drawn by updateStatusViews. It is written on the background thread in
	 * loadStatus and read on the main thread when redrawing and when the panel is clicked.
	 */
	private static int status;
	/**
	 * Created but not run in onCreateView, so a non-null value means the view exists. Both
	 * onResume and the receiver refresh only in that case.
	 */
	private StatusRefreshTask scanTask;
	/**
	 * Built on the thread that constructs the fragment; onPostExecute posts the redraw through it.
	 */
	private Handler handler = new Handler();
	private boolean receiverRegistered;
	
	private TextView mdmStatusText;
	private ImageView mdmStatusIconSmall;
	private ImageView mdmStatusPage;
	private TextView mdmStatusDescription;
	private ImageView mdmStatusIcon;
	
	private FeatureLocker featureLocker = AppConfig.getFeatureLocker();
	
	private ImageView securityStatusIconSmall;
	private ImageView securityStatusPage;
	private TextView securityStatusDescription;
	private ImageView securityStatusIcon;
	private TextView securityStatusText;
	private Button syncButton;
	private ImageView syncIcon;
	private TextView lastSyncTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_status, container, false);
		initViews(v);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.tmmssuite.enterprise.sync.result");
		filter.addAction("com.pelsavio.tmmssuite.enterprise.UILock");
		getActivity().registerReceiver(uiLockReceiver, filter);
		receiverRegistered = true;

		// The stored value is read synchronously, so the first redraw in onResume has a status
		// before the background task finishes.
		status = HealthStatus.getStatus(getActivity());

		// An AsyncTask can execute only once, which is why onResume and the receiver always
		// replace this instance before calling execute.
		scanTask = new StatusRefreshTask();
		
		Utils.fixTileMode(v.findViewById(R.id.rootLayout));
		return v;
	}

	@Override
	public void onDestroyView() {
		// The flag is cleared after unregistering, so a second onDestroyView does not unregister
		// it again.
		if (receiverRegistered) {
			getActivity().unregisterReceiver(uiLockReceiver);
			receiverRegistered = false;
		}
		
		// A cancelled AsyncTask does not run onPostExecute, so no redraw reaches views that are
		// being destroyed.
		if (scanTask != null)
			scanTask.cancel(true);
		
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		if (scanTask != null) {
			// Cancelling the previous task leaves only the newest one able to redraw.
			scanTask.cancel(true);
			scanTask = new StatusRefreshTask();
			scanTask.execute();

		}
		// Redraws at once with the stored values; the task redraws again once the fresh status is
		// computed.
		updateStatusViews();
		
		super.onResume();
	}

	private void initViews(View v) {
		mdmStatusDescription = (TextView) v.findViewById(R.id.mdm_status_description);
		mdmStatusIcon = (ImageView) v.findViewById(R.id.mdmStatusIcon);
		this.mdmStatusIconSmall = (ImageView) v.findViewById(R.id.mdm_status_icon_small);
		this.mdmStatusPage = (ImageView) v.findViewById(R.id.mdm_status_page);
		this.mdmStatusText = (TextView) v.findViewById(R.id.mdm_status);
		
		this.mdmStatusPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only status 2 opens the details screen; in cases 0 and 1 this panel is also
				// hidden.
				if (status == 2) {
					startActivity(new Intent(getActivity(), NonCompliancePolicyActivity.class));
				}
			}
		});

		securityStatusIcon = (ImageView) v.findViewById(R.id.security_status_Icon);
		securityStatusIconSmall = (ImageView) v.findViewById(R.id.security_status_icon_small);
		securityStatusPage = (ImageView) v.findViewById(R.id.security_status_page);
		securityStatusText = (TextView) v.findViewById(R.id.security_status);
        securityStatusDescription = (TextView) v.findViewById(R.id.security_status_description);
		
		securityStatusPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PrivacyScanActivity.class);
				startActivity(intent);				
			}
		});

		lastSyncTime = (TextView)v.findViewById(R.id.lastSyncTime);
		syncIcon = (ImageView)v.findViewById(R.id.syncIcon);
		
		syncButton = (Button) v.findViewById(R.id.syncButton);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an expired license a warning dialog is shown instead of the update screen.
				if (LicenseStatus.isLicenseExpired(getActivity())) {
					Bundle data = new Bundle();
					data.putInt("title", R.string.warning);
					data.putInt("message", R.string.update_disabled);
					showDialog(data);
				} else {
					Intent intent = new Intent(getActivity(), TmmsUpdateActivity.class);				
					startActivity(intent);
				}
			}
		});
	}
	
	private void showDialog(Bundle data) {
		// Any exception thrown while showing the dialog is printed and swallowed, so the click
		// then does nothing.
		try {
			TmmsDialogFragment.newInstance(data).show(getActivity().getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-reads the stored status, computes a fresh one and persists it only when the two differ.
	 * For example, stored 0 and a check result of 2 write 2, so the next redraw shows
	 * non-compliance and the details panel.
	 */
	private void loadStatus() {
		status = HealthStatus.getStatus(getActivity());
		int newStatus = HealthStatus.checkStatus(getActivity());
		if (newStatus != status) {
			HealthStatus.setStatus(getActivity(), newStatus);
			status = newStatus;
		}		
	}
	
	private void updateStatusViews() {
		String notUpdate = getActivity().getString(R.string.notupdate);	
		String value = PolicySharedPreference.getLastSyncTime(getActivity());
		String timeString = notUpdate;
		// A stored "0" means no sync yet and shows the not-updated text. Any other value is parsed
		// as epoch milliseconds and formatted with the resource date pattern.
		if (!value.equalsIgnoreCase("0")) {
			SimpleDateFormat sdf =new SimpleDateFormat(getString(R.string.last_scan_date_format).trim());
			Date date = new Date(Long.parseLong(value));
			timeString = sdf.format(date);
		}
		lastSyncTime.setText(timeString);
		 
		if (syncSucceeded) {
			syncIcon.setImageResource(R.drawable.icon_sync_healthy);
		} else {
			syncIcon.setImageResource(R.drawable.icon_sync_error);
		}

    	// privacy status
	    ScanSettings settings = new ScanSettings(getActivity());
	    String lastScanTime = settings.getLastScanTime();
	    
	    // A null scan time, or one shorter than two characters, counts as never scanned. A risk
	    // status outside 1 to 3 leaves the security views as they were.
	    if (lastScanTime != null && lastScanTime.length() >= 2) {
	    	int riskStatus = ScanResultDatabaseHelper.getInstance(getActivity()).getRiskStatus();
	    	if(riskStatus == 1){
	    		securityStatusIconSmall.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_safe));
	    		securityStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_status_good));
	    		securityStatusDescription.setText(R.string.protect_desc);
	    		securityStatusText.setText(R.string.looking_good);
	        	securityStatusText.setTextColor(getResources().getColor(R.color.protect));    		
	    	}else if (riskStatus == 2){	
	    		securityStatusIconSmall.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_medium_risk));
	    		securityStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_status_risky));
	    		securityStatusDescription.setText(R.string.risk_desc);
	    		securityStatusText.setText(R.string.risky);
	        	securityStatusText.setTextColor(getResources().getColor(R.color.risk));    		    		
	    	}else if (riskStatus == 3){
	    		securityStatusIconSmall.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_high_risk));
	    		securityStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_status_dangers));
	    		securityStatusDescription.setText(R.string.danger_desc);
	    		securityStatusText.setText(R.string.dangerous);
	        	securityStatusText.setTextColor(getResources().getColor(R.color.dangers));
	    	}
	    } else { // TO BE SCANNED
	    	securityStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_status_never_scan));
	    	securityStatusIconSmall.setImageDrawable(getResources().getDrawable(R.drawable.icon_question));
	    	securityStatusText.setText(R.string.neverscan);
	        securityStatusText.setTextColor(getResources().getColor(R.color.never_scan));
	        securityStatusDescription.setText(R.string.never_scan_desc);
	    }
		
		// A status outside 0 to 2 leaves the management views unchanged.
		switch (status) {
			case 0:
				mdmStatusIcon.setImageResource(R.drawable.img_status_good);
				mdmStatusDescription.setText(R.string.healthy_hint);
				mdmStatusText.setText(R.string.healthy);
				mdmStatusText.setTextColor(getResources().getColor(R.color.protect));
				mdmStatusIconSmall.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_safe));
				mdmStatusPage.setVisibility(View.GONE);
				break;

			case 1:
				mdmStatusIcon.setImageResource(R.drawable.img_status_dangers);
				mdmStatusDescription.setText(R.string.inactive_hint);
				mdmStatusText.setText(R.string.inactive);
				mdmStatusText.setTextColor(getResources().getColor(R.color.dangers));
				mdmStatusIconSmall.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_high_risk));
				mdmStatusPage.setVisibility(View.GONE);
				// While inactive, device-admin rights are requested if they are not active; if
				// they are already active, the sync icon is set to error. Any failure is only
				// printed.
				try {
					if(!featureLocker.isAdminActive()){
						featureLocker.requestAdmin();
					}else{
						syncIcon.setImageResource(R.drawable.icon_sync_error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:
				mdmStatusIcon.setImageResource(R.drawable.img_status_risky);
				mdmStatusDescription.setText(R.string.non_compliance_hint);
				mdmStatusText.setText(R.string.non_compliance);
				mdmStatusText.setTextColor(getResources().getColor(R.color.risk));
				mdmStatusIconSmall.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_medium_risk));
				mdmStatusPage.setVisibility(View.VISIBLE);
				break;
		}
	}

	private BroadcastReceiver uiLockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A UI-lock broadcast restarts the refresh only after onCreateView has created the
			// first task.
			if (scanTask != null && "com.pelsavio.tmmssuite.enterprise.UILock".equals(action)) {
				scanTask.cancel(true);
				scanTask = new StatusRefreshTask();
				scanTask.execute();	
			}
			
			if ("com.pelsavio.tmmssuite.enterprise.sync.result".equals(action)) {
				// A missing extra defaults to true and counts as success; success also asks the
				// main tab to refresh when an instance exists.
				syncSucceeded = intent.getBooleanExtra("syncPolicyResult", true);
				if (syncSucceeded) {
					syncIcon.setImageResource(R.drawable.icon_sync_healthy);
					try {
						if (TmmsEnterpriseMainTab.getInstance() != null) {
							TmmsEnterpriseMainTab.getInstance().refresh();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					syncIcon.setImageResource(R.drawable.icon_sync_error);
				}
			}
		}
	};

	/**
	 * Runs loadStatus in the background, prints and swallows any exception, and returns null; the
	 * result is ignored. The redraw is posted through the handler, so it runs on a later turn of
	 * the main loop.
	 */
	private class StatusRefreshTask extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... voids) {
			try {
				loadStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Void... progress) {
		}

		protected void onPostExecute(Integer result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getView() != null) {
						updateStatusViews();
					}
				}
			});
		}
	}
}
