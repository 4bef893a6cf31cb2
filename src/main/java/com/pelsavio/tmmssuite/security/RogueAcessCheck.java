/*
 * Detects Wi-Fi threats on the connected network by configuring a hidden decoy network with a
 * random name and watching whether any access point shows up under that name in scan results,
 * which the code logs as a possible Karma attack. performCheck records the network name and flags
 * an open current configuration. It then adds the decoy, registers a scan-results receiver, starts
 * a scan and blocks on scanLatch for up to 70 seconds. The receiver rescans until the decoy
 * appears or its scan budget runs out, ORing threat bits into securityInfo.status, and finishScan
 * tears everything down once.
 */
package com.pelsavio.tmmssuite.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.setting.ScanSettings;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RogueAcessCheck extends BaseSecurityCheck {
	private String LOG_TAG = "RogueAccessCheck";

	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;
	private BroadcastReceiver scanReceiver;

	/**
	 * Scan budget, decremented once per results broadcast. When the decoy is seen the receiver
	 * sets it to -1, so the decrement gives -2 and scanning ends at once. With no sighting, three
	 * broadcasts end scanning (3→2→1→0).
	 */
	private int scansRemaining = 3;
	/**
	 * Index into allowedKeyManagement that isNetworkSecure also accepts as secure on devices whose
	 * manufacturer name contains samsung.
	 */
	private int samsungKeyMgmtBit = 9;
	/**
	 * Unquoted decoy name, such as "KD-" plus 13 random characters. It is compared directly to
	 * ScanResult.SSID, and with a leading quote to configured SSIDs.
	 */
	private String decoySsid;
	/**
	 * Connected network name with its quotes removed, so it can be compared to the unquoted SSIDs
	 * in scan results.
	 */
	private String connectedSsid = "";
	/**
	 * Created for each connected run; finishScan checks its count so that cleanup runs only once.
	 */
	private CountDownLatch scanLatch;

	public RogueAcessCheck(SecurityInfo securityInfo, Context context) {
		super(securityInfo, context);
	}

	/**
	 * Runs on the caller's thread and may block for up to 70 seconds. Status becomes
	 * UNKNOWN_STATUS when the decoy can't be added and STATUS_SAFE without a Wi-Fi connection. The
	 * outcomes below count down securityInfo.latch when detail is "real_time_scan", which releases
	 * a real-time caller waiting on it.
	 */
	@Override
	public void performCheck() {
		try {
			// Remember the current wifi network name.
			SecurityUtil.saveNetworkNames(context, "rogue_access_wifi", null);
			
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiConn = cm .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// A null wifiConn would throw here; the catch below then releases the real-time latch
			// and leaves status as it was.
			if(wifiConn.isConnected() && wifiConn.isAvailable()){
				// A full-mode lock is acquired in startRogueScan and released in finishScan,
				// keeping Wi-Fi active while scan results arrive.
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, LOG_TAG);
				connectedSsid = wifiManager.getConnectionInfo().getSSID();
				
				// Strip the quote marks around the SSID.
				connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);

				// Counted down once scanning ends, so the wait below returns early on completion.
				scanLatch = new CountDownLatch(1);
	
				// Check if the existing network connections are secure.
				checkExistingNetwork();
				
				// Passing false gives each run a random decoy name instead of the fixed one.
				if (addDecoyNetwork(false) == true) {
					// Initiate the scanning on the decoy network.
					registerScanReceiver();
					startRogueScan();
					// Caps the wait at 70 seconds; on timeout the receiver, Wi-Fi lock and decoy
					// entry are cleaned up here.
					if (!scanLatch.await(70L, TimeUnit.SECONDS)) {
						finishScan();
					}
				}else{
					// Without a decoy the rogue test cannot run, so the status is overwritten with
					// unknown, including any open-network bit checkExistingNetwork set.
					securityInfo.status = SecurityInfo.UNKNOWN_STATUS;
					if (securityInfo.detail.equals("real_time_scan")) {
						securityInfo.latch.countDown();
					}
				}
			}else{
				Log.d(LOG_TAG, "no wifi connect,default is safe");
				securityInfo.status = SecurityInfo.STATUS_SAFE;
				if (securityInfo.detail.equals("real_time_scan")) {
					securityInfo.latch.countDown();
				}
			}
			
		} catch (Exception e) {
			// Releases a waiting real-time caller so it does not block forever on a failed check.
			if (securityInfo.detail.equals("real_time_scan")) {
				securityInfo.latch.countDown();
			}
			e.printStackTrace();
		}
	}

	// Try to remove all decoy networks from Wifi configuration. Returns false if an error
	// occurred during removing decoy networks or saving the changed network configuration. Returns
	// true otherwise.
	private boolean removeDecoyNetworks() {
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		if (configuredNetworks != null) {
			for (WifiConfiguration configuration : configuredNetworks) {
				// Matches on the quoted-name prefix, so any configured network whose name starts
				// with the current decoy name is removed. A failed removal returns at once and
				// skips saving.
				if (configuration.SSID.startsWith("\"" + decoySsid)) {
					if (!wifiManager.removeNetwork(configuration.networkId)) {
						Log.d(LOG_TAG, "Error removing decoy network!");
						return false;
					}
				}
			}
			if (!wifiManager.saveConfiguration()) {
				Log.d(LOG_TAG, "Error saving the network configuration while removing decoy networks!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Results arrive asynchronously through scanReceiver, which performCheck registers before
	 * calling this.
	 */
	private void startRogueScan() {
		Log.d(LOG_TAG, "Starting scan rogue access");
		acquireWifiLock();
		wifiManager.startScan();
	}

	private void acquireWifiLock() {
		if (wifiLock.isHeld() == false) {
			// Not reference-counted, so a single release() in releaseWifiLock frees it.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
	}

	private void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * Builds a WPA2 (RSN) PSK configuration for the decoy, then adds, saves and enables it without
	 * disabling other networks (second argument false). It returns true only when all three
	 * platform calls succeed.
	 */
	private boolean addDecoyNetwork(boolean specificName) {
		boolean decoyEnabledSuccess = false;
		
		if (specificName) {
			decoySsid = "RogueAccessPoint";
		}else{
			// A prefix plus 13 characters from 0-9 and A-Z, giving 36^13 possible suffixes, so
			// each run uses a fresh name.
			decoySsid = "KD-" + generateRandomSuffix(13);
		}
		
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// Configured SSIDs are quoted strings, while decoySsid itself stays unquoted for
		// scan-result comparisons.
		wifiConfig.SSID = "\"" + decoySsid + "\"";
		wifiConfig.preSharedKey = "\"".concat("tmms1234").concat("\"");
		// Hidden, so the device probes for the name directly. An access point that answers such
		// probes then appears in scan results under the decoy name.
		wifiConfig.hiddenSSID = true;
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig .allowedPairwiseCiphers .set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers .set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		int wifiId = wifiManager.addNetwork(wifiConfig);
		if (wifiId == -1) {
			Log.d(LOG_TAG, "Error adding decoy network!");
		} else {
			if (!wifiManager.saveConfiguration()) {
				Log.d(LOG_TAG, "Error saving the network configuration for the decoy network!");
			} else {
				if (!wifiManager.enableNetwork(wifiId, false)) {
					Log.d(LOG_TAG, "Error enabling the decoy network!");
				} else {
					decoyEnabledSuccess = true;
				}
			}
		}
		return decoyEnabledSuccess;
	}

	/**
	 * Draws each of length characters uniformly from 36 symbols with a new Random; length 0 yields
	 * an empty string.
	 */
	private static String generateRandomSuffix(int length) {
		final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rnd = new Random();
		StringBuilder newSuffix = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			newSuffix.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
		}
		return newSuffix.toString();
	}

	private void registerScanReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		scanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				// Ignores any other action, even though the filter lists only scan results.
				if (action == null || !action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					return;
				}

				// Scanning of the decoy network is completed.
				final List<ScanResult> scanResults = wifiManager.getScanResults();
				// A decoy hit ends the loop. An entry for the connected network only updates the
				// open-network bit, and the loop continues.
				for (ScanResult result : scanResults) {
					if (result.SSID.equals(decoySsid)) {
						scansRemaining = -1;

						Log.d(LOG_TAG, "BSSID: " + result.BSSID + "\n" + "Signal level: " + result.level);

						String scanResultString = "Possible Karma attack detected!\n" + "BSSID: " + result.BSSID + "\n"
						        + "Decoy SSID: " + result.SSID + "\n" + "Capabilities: " + result.capabilities + "\n" + "Frequency: "
						        + result.frequency + "\n" + "Signal level (in dBm): " + result.level;

						Log.d(LOG_TAG, scanResultString);

						// Check if the BSSID matches with the device's currently
						// connected network.
						String currConnectedNetBSSID = wifiManager.getConnectionInfo().getBSSID();
						// A decoy answer from the same BSSID as the current connection means the
						// connected access point itself answers for arbitrary names, so the rogue
						// bit is added.
						if (result.BSSID.equals(currConnectedNetBSSID)) {
							// The connected network could be a real Rogue
							// Access Point.
							securityInfo.status |= SecurityInfo.THREAT_ROGUE_AP;

							boolean isRogueAccessBlocked = false;
							// Networks are cut off only when the user setting enables blocking;
							// disableNetworks records its outcome under ROGUE_ACCESS_BLOCK_KEY.
							ScanSettings  setting = new ScanSettings(context);
							isRogueAccessBlocked = setting.isRogueAccessBlocked();
							if (isRogueAccessBlocked) {
									SecurityUtil.disableNetworks(context, SecurityInfo.ROGUE_ACCESS_BLOCK_KEY);
							}
						}
						break;
					} else if (result.SSID.equals(connectedSsid)) {
						// Check whether the connected network is open.
						if (!result.capabilities.contains("WPA") && !result.capabilities.contains("PSK")
						        && !result.capabilities.contains("EAP")) {
							securityInfo.status |= SecurityInfo.THREAT_OPEN_NETWORK;
						} else {
							securityInfo.status &= SecurityInfo.THREAT_ROGUE_AP;
						}
					}
				}

				// Each non-final broadcast requests another scan, so at most three scan rounds run
				// before cleanup.
				scansRemaining--;
				if (scansRemaining <= 0) {
					finishScan();
				} else {
					wifiManager.startScan();
				}
			}
		};

		context.registerReceiver(scanReceiver, filter);
	}

	/**
	 * Synchronized and guarded by the latch count, so the receiver and the timeout path in
	 * performCheck cannot both clean up; whichever calls second returns at once. It unregisters
	 * the receiver first, so late broadcasts stop triggering new scans. Then it removes the decoy
	 * and counts down scanLatch to wake performCheck.
	 */
	private synchronized void finishScan() {
		if (scanLatch.getCount() == 0) {
			return;
		}
		if (scanReceiver != null) {
			context.unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}

		releaseWifiLock();

		// Remove the decoy networks from the configuration.
		removeDecoyNetworks();
		scanLatch.countDown();
		if (securityInfo.detail.equals("real_time_scan")) {
			securityInfo.latch.countDown();
		}
	}

	/**
	 * Checks only the configuration marked CURRENT and ORs in the open-network bit when it is not
	 * secure. With no configured list, or no current entry, the status is left as is.
	 */
	private void checkExistingNetwork() {
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		if (configuredNetworks != null) {
			for (WifiConfiguration configuration : configuredNetworks) {
				if (configuration.status == WifiConfiguration.Status.CURRENT) {
					if (!isNetworkSecure(configuration)) {
						// Connected to an open network.
						securityInfo.status |= SecurityInfo.THREAT_OPEN_NETWORK;
					}

					break;
				}
			}
		}
	}

	/**
	 * A network counts as secure when WPA-PSK, WPA-EAP or IEEE 802.1X key management is allowed.
	 * On Samsung devices the extra bit can turn the result to secure but never back to insecure.
	 */
	private boolean isNetworkSecure(WifiConfiguration networkConfiguration) {
		boolean networkIsSecure = true;

		// Check for PSK, EAP and IEEE 802.1X in the allowed KeyMgmt set.
		networkIsSecure &= networkConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
		        || networkConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
		        || networkConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);

		// Handle Samsung specific WiFi configuration.
		if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
			// Check if the samsungKeyMgmtBit is set.
			networkIsSecure |= networkConfiguration.allowedKeyManagement.get(samsungKeyMgmtBit);
		}

		return networkIsSecure;
	}
}
