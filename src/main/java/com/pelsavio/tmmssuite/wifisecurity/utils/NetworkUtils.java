/*
 * Static helpers that look at the Wi-Fi connection: whether it is up and online, how strong its
 * security is, its SSID, the local and gateway addresses, and whether hosts or URLs answer. The
 * security check starts in isWifiSafe or isWifiWeak, which first need an available Wi-Fi network.
 * With location permission granted, they find the scan result whose BSSID matches the connection
 * and read its capability string. isWifiSafe falls back to the saved network configurations and
 * their key-management bits when permission is missing or no scan result matches. No state is
 * shared: each call fetches system services again.
 */
package com.pelsavio.tmmssuite.wifisecurity.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.WifiStateChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    public static boolean isWifiReady(Context context) {
        // Below API 17 the result is false without asking WifiStateChecker.
        if (Build.VERSION.SDK_INT >= 17) {
            return new WifiStateChecker(context).isWifiReady();
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        return new WifiStateChecker(context).hasInternetAccess();
    }

    public static boolean isWifiAvailable(Context context) {
        boolean ret = false;
        // A null context, missing network info, or a NullPointerException (for example from a null
        // ConnectivityManager) all give false. Only the system's availability flag for the Wi-Fi
        // type can give true.
        if (null != context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (null != wifiNetworkInfo) {
                    ret = wifiNetworkInfo.isAvailable();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static boolean isWifiSafe(Context context) {

        // Unlike isWifiWeak, doubtful cases here lean to safe. No available Wi-Fi returns true,
        // and an unmatched or failed scan check ends in the configuration check, which defaults to
        // true.
        if (!isWifiAvailable(context)) {
            AppLogger.debug(TAG, "Wifi is not connected");
            return true;
        }

        // Either fine or coarse location permission is enough to use scan results.
        boolean bLocationPermission = (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                ((ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        if (bLocationPermission) {
            return isScanResultWifiSafe(context);
        }
        else {
            AppLogger.debug(TAG, "no location permission");
            return isConfiguredWifiSafe(context);
        }
    }

    /**
     * Returns true only when the connected network is positively found weak (WEP or plain WPA). Every doubtful case, including no wifi or no location permission, gives
     * false.
     */
    public static boolean isWifiWeak(Context context) {

        if (!isWifiAvailable(context)) {
            AppLogger.debug(TAG, "Wifi is not connected");
            return false;
        }

        boolean bLocationPermission = (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                ((ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        if (bLocationPermission) {
            return isScanResultWifiUnsafe(context);
        }
        else {
            AppLogger.debug(TAG, "no location permission");
            // Unlike isWifiSafe, nothing falls back to the saved configurations here.
            return false;
        }
    }

    public static String getConnectedWifiCapabilities(Context context) {

        String ret = "";

        // Returns the raw capability string of the scan result whose BSSID equals the
        // connection's. It returns "" when there is no connection info, no match, or any
        // exception, such as a null BSSID or a null scan list.
        try {
            WifiManager wifiManage = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManage.getConnectionInfo();
            if (wifiInfo == null) {
                return ret;
            }
            List<ScanResult> scanResults = wifiManage.getScanResults();
            Iterator<ScanResult> ite = scanResults.iterator();
            while (ite.hasNext()) {
                ScanResult result = ite.next();
                if (wifiInfo.getBSSID().equals(result.BSSID)) {
                    AppLogger.info(TAG, "Current connect wifi, SSID:" + result.SSID + "  capability:" + result.capabilities);
                    return result.capabilities;
                }
            }
            AppLogger.warn(TAG, "not same bssid for connect wifi " + wifiInfo.getSSID());
        }
        catch (Exception e) {
            AppLogger.error(TAG, "exception in isConnectedWifiSafe:" + e);
        }
        return ret;
    }

    private static boolean isConfiguredWifiSafe(Context context) {
        try {
            // Safe means the chosen configuration allows some key management other than NONE. A
            // null list, no matching entry, or an exception all give true.
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredWifis = mWifiManager.getConfiguredNetworks();

            // quoteIt is false so the SSID keeps the system's own form and can be compared
            // directly with WifiConfiguration.SSID.
            String connectedWifiSsid = getConnectedWifiSsid(context, false);

            if (configuredWifis != null) {
                for (WifiConfiguration wifiConfiguration : configuredWifis) {
                    // List order decides: an ENABLED entry matching the SSID that comes before the
                    // CURRENT entry wins over it.
                    if (wifiConfiguration.status == WifiConfiguration.Status.CURRENT) {
                        return hasKeyManagement(wifiConfiguration);
                    } else if (wifiConfiguration.status == WifiConfiguration.Status.ENABLED) {
                        if (connectedWifiSsid != null && wifiConfiguration.SSID != null
                                && connectedWifiSsid.equals(wifiConfiguration.SSID)) {
                            return hasKeyManagement(wifiConfiguration);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "exception in isConnectedWifiSafe:" + e);
        }
        return true;
    }

    private static boolean isScanResultWifiSafe(Context context) {
        try {
            WifiManager wifiManage = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManage.getConnectionInfo();
            if (wifiInfo == null) {
                return true;
            }
            List<ScanResult> scanResults = wifiManage.getScanResults();
            Iterator<ScanResult> ite = scanResults.iterator();
            while (ite.hasNext()) {
                ScanResult result = ite.next();
                if (wifiInfo.getBSSID().equals(result.BSSID)) {
                    AppLogger.info(TAG, "Current connect wifi, SSID:" + result.SSID + "  capability:" + result.capabilities);
                    // Order matters here. An empty string or one containing WEP is unsafe even if
                    // it also names WPA2. Then any of WPA2, WPA3, EAP or RSN is safe. Anything
                    // else is unsafe, for example "[ESS]" for an open network or "[WPA-PSK-TKIP]".
                    if (TextUtils.isEmpty(result.capabilities)) {
                        return false;
                    }
                    if (result.capabilities.contains("WEP")) {
                        return false;
                    }
                    if (result.capabilities.contains("WPA2") || result.capabilities.contains("WPA3") || result.capabilities.contains("EAP")
                            || result.capabilities.contains("RSN")) {
                        return true;
                    }
                    return false;
                }
            }
            AppLogger.warn(TAG, "not same bssid for connect wifi " + wifiInfo.getSSID());
        }
        catch (Exception e) {
            AppLogger.error(TAG, "exception in isConnectedWifiSafe:" + e);
        }
        // Reached when no scan result has the connected BSSID or an exception was caught. The
        // decision then moves to the saved configurations.
        return isConfiguredWifiSafe(context);
    }

    private static boolean isScanResultWifiUnsafe(Context context) {
        try {
            WifiManager wifiManage = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManage.getConnectionInfo();
            if (wifiInfo == null) {
                return false;
            }
            List<ScanResult> scanResults = wifiManage.getScanResults();
            Iterator<ScanResult> ite = scanResults.iterator();
            while (ite.hasNext()) {
                ScanResult result = ite.next();
                if (wifiInfo.getBSSID().equals(result.BSSID)) {
                    AppLogger.info(TAG, "Current connect wifi, SSID:" + result.SSID + "  capability:" + result.capabilities);
                    if (TextUtils.isEmpty(result.capabilities)) {
                        return false;
                    }
                    // The strong protocols are tested first because "WPA" is also a substring of
                    // "WPA2" and "WPA3". So "[WPA2-PSK-CCMP]" gives false and "[WPA-PSK-TKIP]"
                    // gives true. An open "[ESS]" network gives false, so it is not counted as
                    // weak.
                    if (result.capabilities.contains("WPA2") || result.capabilities.contains("WPA3") || result.capabilities.contains("EAP")) {
                        return false;
                    }
                    if (result.capabilities.contains("WEP") || result.capabilities.contains("WPA")) {
                        return true;
                    }
                    return false;
                }
            }
            AppLogger.warn(TAG, "not same bssid for connect wifi " + wifiInfo.getSSID());
        }
        catch (Exception e) {
            AppLogger.error(TAG, "exception in isConnectedWifiSafe:" + e);
        }
        return false;
    }

    public static final boolean isHostReachable(String host) {
        // Only TCP port 443 is probed. Any finite connect time means reachable, and the 2000 ms
        // connect timeout bounds the wait.
        long latency = measureLatency(host, 443);
        AppLogger.debug(TAG, "latency:" + latency);
        return latency < Long.MAX_VALUE;
    }

    /**
     * Returns the connect time in nanoseconds, or Long.MAX_VALUE on timeout, any connect error, or
     * a close error. The socket is closed whether or not the connect succeeds.
     */
    public static long measureLatency(String host, int port) {
        Socket socket = new Socket();
        // The InetSocketAddress constructor resolves the host name before startTime is taken, so
        // lookup time is not measured. An unresolved host makes connect throw an IOException,
        // which gives Long.MAX_VALUE.
        SocketAddress destinationAddress = new InetSocketAddress(host, port);
        long startTime = System.nanoTime();
        try {
            socket.connect(destinationAddress, 2000);
        }
        catch (SocketTimeoutException ste) {
            try { socket.close(); } catch (IOException ignored) { }
            return Long.MAX_VALUE;
        }
        catch (IOException ex) {
            try { socket.close(); } catch (IOException ignored) { }
            return Long.MAX_VALUE; // return an unrealistic response time for exceptions
        }
        // Example: a connect that takes 35 ms returns about 35,000,000. Callers here only compare
        // the value with Long.MAX_VALUE.
        long endTime = System.nanoTime();
        try {
            socket.close();
        }
        catch (IOException ex) {
            return Long.MAX_VALUE; // return an unrealistic response time for exceptions
        }
        return endTime - startTime; // return actual execution time
    }

    private static boolean hasKeyManagement(WifiConfiguration wifiConfiguration) {
        // The loop starts at index 1 to skip KeyMgmt.NONE, which is index 0. Any other allowed
        // bit, such as WPA_PSK, counts as using a key, and an empty bit set gives false.
        for (int i = 1; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
            if (wifiConfiguration.allowedKeyManagement.get(i)) {
                AppLogger.info(TAG, "Wifi: " + wifiConfiguration.SSID + ", KeyMgmt: " + WifiConfiguration.KeyMgmt.strings[i]);
                return true;
            }
        }
        AppLogger.info(TAG, "Wifi: " + wifiConfiguration.SSID + ", KeyMgmt: NONE");
        return false;
    }

    // returns the connected ssid with its double quotes removed
    public static String getConnectedWifiName(Context context) {
        return getConnectedWifiSsid(context, true);
    }

    // Returns the SSID of the currently connected wifi AP, or null if wifi is disabled
    // if quoteIt is true,  the double-quotes around the SSID are removed
    // if quoteIt is false, return the SSID exactly as returned by the system
    public static String getConnectedWifiSsid(Context context, boolean quoteIt) {
        // replaceAll strips every double quote, including any inside the name, not just the outer
        // pair. Null connection info throws inside the try, and null is returned.
        String ret = null;

        try {
            WifiManager wifiManage = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManage.isWifiEnabled()) {
                return ret;
            }
            WifiInfo wifiInfo = wifiManage.getConnectionInfo();
            if (quoteIt) {
                ret = wifiInfo.getSSID().replaceAll("\"", "");
            } else {
                ret = wifiInfo.getSSID();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "exception in getConnectedWifiName:" + e);
        }
        return ret;
    }

    public static String getLocalIpAddress() {
        String ipaddress = null;
        try {
            // Each non-loopback IPv4 address overwrites the previous one, so the last one
            // enumerated across all interfaces is returned. This need not be the Wi-Fi address.
            // The result is null if there is no such address or if enumeration fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipaddress = inetAddress.getHostAddress();
                        }
                    }

                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        AppLogger.debug(TAG, "local ip = " + ipaddress);
        return ipaddress;
    }

    public static String getGatewayIp(Context context) {
        // Returns null when no DhcpInfo is available. Otherwise it returns the dotted form of its
        // gateway field.
        DhcpInfo di = getDhcpInfo(context);
        String gateway = null;
        if (null != di) {
            gateway = formatIpAddress(di.gateway);
            AppLogger.debug(TAG, "gate way ip = " + gateway + ";dns1 = " + formatIpAddress(di.dns1)
                    + ";dns2 = " + formatIpAddress(di.dns2));
        }

        return gateway;
    }

    public static DhcpInfo getDhcpInfo(Context context) {
        DhcpInfo di = null;
        WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (null != wifi_service) {
            di = wifi_service.getDhcpInfo();
        }
        return di;
    }

    public static final String formatIpAddress(int ip) {
        String ipAddress = "";
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            ipAddress += String.valueOf(ip & 0xff);
            ipAddress += ".";
            ipAddress += String.valueOf(ip >> 8 & 0xff);
            ipAddress += ".";
            ipAddress += String.valueOf(ip >> 16 & 0xff);
            ipAddress += ".";
            ipAddress += String.valueOf(ip >> 24 & 0xff);
        } else {
            ipAddress += String.valueOf(ip >> 24 & 0xff);
            ipAddress += ".";
            ipAddress += String.valueOf(ip >> 16 & 0xff);
            ipAddress += ".";
            ipAddress += String.valueOf(ip >> 8 & 0xff);
            ipAddress += ".";
            ipAddress += String.valueOf(ip & 0xff);
        }
        return ipAddress;
    }

    public static boolean canReachUrl(Context context, String url) {

        boolean ret = false;

        // The URL is tried only when WifiStateChecker reports internet access; otherwise the
        // result is false. Status 200 gives true and any other status gives false.
        if (isWifiConnected(context)) {
            AppLogger.info(TAG, "current wifi has internet access");

            HttpURLConnection con = null;

            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestProperty("User-Agent", "Test");
                con.setRequestProperty("Connection", "close");
                con.setConnectTimeout(1500);
                con.setReadTimeout(1500);
                con.connect();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ret = true;
                }
            } catch (IOException e) {
                AppLogger.debug(TAG, "Couldn't check internet connection", e);
                // On IOException, only the two hard-coded search-site URLs give false. Every other
                // URL is counted as reachable.
                if ( url.equals("https://www.bing.com") || url.equals("https://www.google.com") ) {
                    ret = false;
                } else {
                    ret = true;
                }
            } finally {
                // Cleanup closes the input stream before disconnecting. An IOException from that
                // close is printed and disconnect still runs.
                if (con != null) {
                    try {
                        con.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    con.disconnect();
                }
            }
        } else {
            AppLogger.error(TAG, "Internet not available!");
        }

        return ret;
    }

    /**
     * 通过google的http服务器返回码判断
     * @return true 表示在portal页面
     */
    public static boolean isCaptivePortal() {
        // 通过访问connectivitycheck.gstatic.com来判断网络状态
        URL urlObj;
        int responseCode = -1;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            urlObj = new URL("http://connectivitycheck.gstatic.com/generate_204");
            conn = (HttpURLConnection) urlObj.openConnection();
            // Redirects are not followed, so a redirect shows up as a 3xx code. The final check
            // counts that code as a portal.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            responseCode = conn.getResponseCode();
            is = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            AppLogger.error(TAG, "isWifiSetPortal getResponseCode: " + responseCode);
        } catch (Exception ex) {
            // Any failure, such as no network or a 10 s timeout, is treated as no portal.
            return false;
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (Exception e) {
            }
            if (null != conn)
                conn.disconnect();
        }
        // Every code except 204 means a portal, including 200 and 3xx. A code of -1 from a
        // response that is not valid HTTP also gives true.
        return responseCode != 204;
    }
}
