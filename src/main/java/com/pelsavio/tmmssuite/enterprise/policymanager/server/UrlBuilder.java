/*
 * Builds the request URLs the client sends to its policy server. Each builder chooses an internet
 * or an intranet base address and fills a fixed CGI path template with device identifiers,
 * versions and sync values read from shared preferences. Every builder returns null when its base
 * address is null, and most pass each query value through Uri.encode before String.format inserts
 * it. The base address is inserted without encoding and directly before "/officescan", so a base
 * "B/" would give "B//officescan". No state is kept, and each call reads preferences afresh.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.server;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.pelsavio.tmmssuite.enterprise.policymanager.AppPolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.CompliancePolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.DevConfigPolicySharePref;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoCollecter;

import java.util.Locale;

public class UrlBuilder {
    /**
     * Appended directly to a base address by the two ActiveUpdate builders. Unlike the CGI
     * templates, it has no placeholders and ends with a slash.
     */
    private static final String CGI_PATH_ACTIVEUPDATE = "/officescan/PLS_TMMS_ActiveUpdate/";
    private static final String CGI_PATH_DEPLOYMENT_MODE = "%s/officescan/PLS_TMMS_CGI/cgiOsmaGetDeploymentMode.dll?AT=%s&ID=%s";
    private static final String CGI_PATH_DEVICE_INFO = "%s/officescan/PLS_TMMS_CGI/cgiOsmaDeviceInfo.dll";
    /**
     * The only template with non-string placeholders: two %f values for latitude and longitude and
     * a %d for the age, which is why getGpsUrl formats with Locale.US.
     */
    private static final String CGI_PATH_GPS = "%s/officescan/PLS_TMMS_CGI/cgiOsmaGPS.dll?ID=%s&LAT=%f&LONG=%f&TIME=%d";
    private static final String CGI_PATH_KNOX_LICENSE = "%s/officescan/PLS_TMMS_CGI/knoxgetlicense.dll?DEVICEID=%s";
    private static final String CGI_PATH_LOG = "%s/officescan/PLS_TMMS_CGI/cgiOsmaLog.dll";
    /**
     * Holds 26 placeholders, the base plus 25 query values. getOnUpdateUrl fills them strictly by
     * position, so a new parameter's argument must be inserted at the matching place.
     */
    private static final String CGI_PATH_ONUPDATE = "%s/officescan/PLS_TMMS_CGI/cgiOsmaOnUpdate.dll?AT=%s&VR=%s&ID=%s&HN=%s&OT=%s&OV=%s&SV=%s&FV=%s&EV=%s&PV=%s&ENV=%s&SIM=%s&PN=%s&FLSQ=%s&ENSQ=%s&CALLSQ=%s&GNSQ=%s&SFSQ=%s&WPSQ=%s&DCSQ=%s&GOSQ=%s&ACSQ=%s&WTPSQ=%s&CCSQ=%s&MV=%s";
    private static final String CGI_PATH_REMOVE_ADMIN = "%s/officescan/PLS_TMMS_CGI/CgiOsmaRemoveAdmin.dll?AT=%s&ID=%s&RA=%s";
    /**
     * CS is fixed in the template, and getRequestIniUrl fills VR with the constant "1".
     */
    private static final String CGI_PATH_RQINI = "%s/officescan/PLS_TMMS_CGI/cgiOsmaRqINI.dll?AT=%s&VR=%s&ID=%s&CS=1";
    /**
     * Sent unchanged as the OT value in the on-update URL.
     */
    private static final String OS_TYPE = "71";

    public static String getRequestIniUrl(Context context, int policyVersion, boolean isForce, boolean isInternet) {
        String clientGuid = RegisterSharedPreferencesHandler.getTokenString(context);
        String deviceGUID = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        // isForce takes precedence over isInternet: with isForce, the registration server URL is
        // used and the internet or intranet choice is skipped.
        String prefix = isForce ? RegisterSharedPreferencesHandler.getServerUrl(context) : isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        // Fall back to the address saved at registration
        if (prefix == null || "N/A".equals(prefix)) {
            prefix = RegisterSharedPreferencesHandler.getServerUrl(context);
        }
        // Returns null only if both the chosen address and the registration address are null or
        // "N/A". For example, an intranet address of "N/A" with a stored server URL still yields a
        // URL.
        if (prefix == null || "N/A".equals(prefix)) {
            return null;
        }
        // Example: base B, token T and device D give
        // B/officescan/PLS_TMMS_CGI/cgiOsmaRqINI.dll?AT=T&VR=1&ID=D&CS=1, with T and D
        // percent-encoded.
        return String.format(CGI_PATH_RQINI, prefix, Uri.encode(clientGuid), Uri.encode("1"), Uri.encode(deviceGUID));
    }

    public static String getOnUpdateUrl(Context context, boolean isInternet) {
        String clientGuid = RegisterSharedPreferencesHandler.getTokenString(context);
        String deviceGUID = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        String deviceName = RegisterSharedPreferencesHandler.getDeviceName(context);
        String systemVersion = DeviceInfoCollecter.getOsVersion(context);
        String productVersion = DeviceInfoCollecter.getVersionName(context);
        String ccEngineVersion = DeviceInfoCollecter.getEngineVersion(context);
        String ccPatternVersion = DeviceInfoCollecter.getNativePatternVersion(context);
        String ccVersion = DeviceInfoCollecter.getMarsPatternVersion();
        String simSerialNumber = RegisterSharedPreferencesHandler.getSim(context);
        String serverUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        // Only null is rejected here; the "N/A" fallback used by getRequestIniUrl is not applied.
        if (serverUrl == null) {
            return null;
        }
        String syncFlagFeatureLock = PolicySharedPreference.getFeatureLockSyncFlag(context);
        String flagPass = PolicySharedPreference.getPasswordSyncFlag(context);
        String flagCFP = PolicySharedPreference.getCallFilteringSyncSequence(context);
        String flagSMSFP = PolicySharedPreference.getSmsFilterSyncSequence(context);
        String flagWTP = PolicySharedPreference.getWtpSyncSequence(context);
        String flagWPP = PolicySharedPreference.getWapPushSyncSequence(context);
        String flagSys = PolicySharedPreference.getGeneralSyncSequence(context);
        // String.valueOf turns the device-configuration sync flag into text so it can be encoded
        // like the other values.
        String versionDevicePolicy = String.valueOf(DevConfigPolicySharePref.getSyncFlag(context));
        String syncFlagGlobal = PolicySharedPreference.getGlobalSyncFlag(context);
        String syncFlagAppControl = AppPolicySharedPref.getSyncFlag(context);
        String syncFlagComp = CompliancePolicySharedPref.getSyncFlag(context);
        // The arguments follow the template order, not the order the flags were read above.
        // flagSys fills GNSQ before SFSQ, flagWTP comes after ACSQ, and FV, ENV and PN are sent as
        // empty strings.
        return String.format(CGI_PATH_ONUPDATE, serverUrl, Uri.encode(clientGuid), Uri.encode("1"), Uri.encode(deviceGUID), Uri.encode(deviceName), Uri.encode(OS_TYPE), Uri.encode(systemVersion), Uri.encode(productVersion), Uri.encode(""), Uri.encode(ccEngineVersion), Uri.encode(ccPatternVersion), Uri.encode(""), Uri.encode(simSerialNumber), Uri.encode(""), Uri.encode(syncFlagFeatureLock), Uri.encode(flagPass), Uri.encode(flagCFP), Uri.encode(flagSys), Uri.encode(flagSMSFP), Uri.encode(flagWPP), Uri.encode(versionDevicePolicy), Uri.encode(syncFlagGlobal), Uri.encode(syncFlagAppControl), Uri.encode(flagWTP), Uri.encode(syncFlagComp), Uri.encode(ccVersion));
    }

    public static String getGpsUrl(Context context, Location location, boolean isInternet) {
        if (location == null) {
            return null;
        }
        String deviceGUID = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        String serverUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        if (serverUrl == null) {
            return null;
        }
        // This is the age of the fix in milliseconds. A fix time later than the device clock would
        // give a negative age, so it is clamped to 0.
        long operationTime = System.currentTimeMillis() - location.getTime();
        if (operationTime < 0) {
            operationTime = 0;
        }
        // Integer division truncates to whole seconds: 2500 ms becomes 2, and 999 ms becomes 0.
        long operationTime2 = operationTime / 1000;
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so a
        // latitude of 51.5 becomes 51.500000.
        return String.format(Locale.US, CGI_PATH_GPS, serverUrl, Uri.encode(deviceGUID), Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()), Long.valueOf(operationTime2));
    }

    public static String getFileUrl(Context context, String fileUrl, boolean isInternet) {
        String policyServerUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        // Both the address and fileUrl must be non-null. fileUrl is joined with a single slash and
        // is not encoded, so base B and "a/b.zip" give B/a/b.zip.
        if (policyServerUrl != null && fileUrl != null) {
            return String.format("%s/%s", policyServerUrl, fileUrl);
        }
        return null;
    }

    public static String getActiveUpdateUrl(Context context) {
        // Passes false to getInternetAddress, while the CGI builders pass true. The result is the
        // base followed by the ActiveUpdate path.
        String serverUrl = PolicySharedPreference.getInternetAddress(context, false);
        if (serverUrl == null) {
            return null;
        }
        return serverUrl + CGI_PATH_ACTIVEUPDATE;
    }

    public static String getBackupActiveUpdateUrl(Context context) {
        // Builds the same path as getActiveUpdateUrl, but from the intranet address.
        String serverUrl = PolicySharedPreference.getIntranetAddress(context, false);
        if (serverUrl == null) {
            return null;
        }
        return serverUrl + CGI_PATH_ACTIVEUPDATE;
    }

    public static String getRemoveAdminUrl(Context context, String userName, boolean isInternet) {
        String deviceGUID = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        String clientGuid = RegisterSharedPreferencesHandler.getTokenString(context);
        String serverUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        if (serverUrl == null) {
            return null;
        }
        // userName is encoded like the identifiers, so spaces or ampersands in it cannot split the
        // query.
        return String.format(CGI_PATH_REMOVE_ADMIN, serverUrl, Uri.encode(clientGuid), Uri.encode(deviceGUID), Uri.encode(userName));
    }

    public static String getLogUrl(Context context, boolean isInternet) {
        String serverUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        if (serverUrl == null) {
            return null;
        }
        // The log and device-info URLs carry no query string; the base is the only value formatted
        // in.
        return String.format(CGI_PATH_LOG, serverUrl);
    }

    public static String getDeviceInfoUrl(Context context, boolean isInternet) {
        String serverUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        if (serverUrl == null) {
            return null;
        }
        return String.format(CGI_PATH_DEVICE_INFO, serverUrl);
    }

    public static String getKnoxLicenseUrl(Context context, boolean isInternet) {
        String deviceGUID = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        String serverUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        if (serverUrl == null) {
            return null;
        }
        // deviceGUID is inserted without Uri.encode, unlike in the other builders, so any reserved
        // characters in it reach the URL as they are.
        return String.format(CGI_PATH_KNOX_LICENSE, serverUrl, deviceGUID);
    }

    public static String getDeploymentModeUrl(Context context, boolean isInternet) {
        String deviceGUID = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        String clientGuid = RegisterSharedPreferencesHandler.getTokenString(context);
        String serverUrl = isInternet ? PolicySharedPreference.getInternetAddress(context, true) : PolicySharedPreference.getIntranetAddress(context, true);
        if (serverUrl == null) {
            return null;
        }
        // AT carries the token string and ID the device GUID, the same pairing the ini request
        // uses.
        return String.format(CGI_PATH_DEPLOYMENT_MODE, serverUrl, Uri.encode(clientGuid), Uri.encode(deviceGUID));
    }
}
