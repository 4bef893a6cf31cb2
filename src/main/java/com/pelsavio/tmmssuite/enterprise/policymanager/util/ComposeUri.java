/*
 * Builds the absolute URLs the client uses to call its management server's CGI endpoints and
 * update folder. Every method reads the server base URL from stored preferences on each call,
 * mostly PolicySharedPreference.getServerUrl with its flag set to true. It returns null when no
 * base is stored, and otherwise appends a fixed path and, where needed, query parameters taken
 * from the registration store, device info and policy stores. Nothing is cached or shared between
 * methods, so each result reflects whatever registration or policy sync last saved.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.util;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.AppPolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.CcPolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoCollecter;
import com.pelsavio.tmmssuite.wifisecurity.mdm.DevConfigPolicySharePref;

import java.util.Locale;

public class ComposeUri {
    private static final String TAG = "composeUri";

    /**
     * Picks the MDM server URL or the policy server URL according to useMdmServer. If that value
     * is null or the literal "N/A", it retries with the MDM server URL. With useMdmServer true
     * that retry reads the same value again, so a missing MDM URL gives null. The result carries
     * AT from getAuthToken, ID from getDeviceId, and VR and CS fixed at "1".
     */
    public static String getIniRequestUri(final Context context, final int csSch, final boolean useMdmServer) {
        String siAt = RegisterSharedPreferencesHandler.getAuthToken(context);
        String siId = RegisterSharedPreferencesHandler.getDeviceId(context);
        String serverUrl = null;
        if (useMdmServer) {
            serverUrl = RegisterSharedPreferencesHandler.getMdmServerUrl(context);
        } else {
            serverUrl = PolicySharedPreference.getServerUrl(context, true);
        }
        // The literal "N/A" is handled the same as an absent URL at both checks.
        if (serverUrl == null || "N/A".equals(serverUrl)) {
            serverUrl = RegisterSharedPreferencesHandler.getMdmServerUrl(context);
            if (serverUrl == null || "N/A".equals(serverUrl)) {
                return null;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl);
        sb.append("/officescan/PLS_TMMS_CGI/cgiOsmaRqINI.dll");
        sb.append("?AT=");
        sb.append(Uri.encode(siAt));
        sb.append("&VR=");
        sb.append(Uri.encode("1"));
        sb.append("&ID=");
        sb.append(Uri.encode(siId));
        sb.append("&CS=1");

        return sb.toString();
    }

    public static String getUriWithPath(final Context context, final String path) {
        String result = null;
        String urlBase = PolicySharedPreference.getServerUrl(context, true);
        if (urlBase == null) {
            return null;
        }
        if (path != null) {
            result = String.format("%s/%s", new Object[]{urlBase, path});
        }
        return result;
    }

    /**
     * Unlike the other methods, this prefers the URL read with getServerUrl(context, false) and
     * only falls back to the true variant when that is null. The result ends in a slash.
     */
    public static String getActiveUpdateUri(final Context context) {
        String urlBase = PolicySharedPreference.getServerUrl(context, false);
        if (urlBase == null) {
            urlBase = PolicySharedPreference.getServerUrl(context, true);
        }
        if (urlBase == null) {
            return null;
        }
        return urlBase + "/officescan/PLS_TMMS_ActiveUpdate/";
    }

    /**
     * Returns the bare endpoint with no query parameters; getLogUri below works the same way for
     * its own endpoint.
     */
    public static String getDeviceInfoUri(final Context context) {
        String urlBase = PolicySharedPreference.getServerUrl(context, true);
        if (urlBase == null) {
            return null;
        }
        return String.format("%s/officescan/PLS_TMMS_CGI/cgiOsmaDeviceInfo.dll", new Object[]{urlBase});
    }

    public static String getLogUri(final Context context) {
        String urlBase = PolicySharedPreference.getServerUrl(context, true);
        if (urlBase == null) {
            return null;
        }
        return String.format("%s/officescan/PLS_TMMS_CGI/cgiOsmaLog.dll", new Object[]{urlBase});
    }

    /**
     * Builds the check-in URL. Identity values (AT, ID, HN, SIM) come from
     * RegisterSharedPreferencesHandler, and version values (OV, SV, EV, PV, MV) come from
     * DeviceInfoCollecter. Each *SQ parameter reports the sequence value currently stored for one
     * policy area. FV, ENV and PN are always sent empty, VR is "1" and OT is "71". Only a missing
     * server URL makes it return null, and that check comes after the registration values are
     * read.
     */
    public static String getOnUpdateUri(final Context context) {
        String siAt = RegisterSharedPreferencesHandler.getAuthToken(context);
        String siId = RegisterSharedPreferencesHandler.getDeviceId(context);
        String siHN = RegisterSharedPreferencesHandler.getHostName(context);
        String siVR = "1";
        String siOT = "71";
        String siOV = DeviceInfoCollecter.getOsVersion(context);
        String siSV = DeviceInfoCollecter.getSoftwareVersion(context);
        String siFV = "";
        String siEV = DeviceInfoCollecter.getEngineVersion(context);
        String siPV = DeviceInfoCollecter.getPatternVersion(context);
        String siPatternVer = DeviceInfoCollecter.getMarsPatternVersion();
        Log.d(TAG, "composeReportUri: mars_pattern_version is " + siPatternVer);
        String siENV = "";
        String siSIM = RegisterSharedPreferencesHandler.getSimInfo(context);
        String siPN = "";
        String serverUrl = PolicySharedPreference.getServerUrl(context, true);
        if (serverUrl == null) {
            return null;
        }
        String sqFL = PolicySharedPreference.getFlSequence(context);
        String sqEN = PolicySharedPreference.getEnSequence(context);
        String sqCall = PolicySharedPreference.getCallSequence(context);
        String sqSf = PolicySharedPreference.getSfSequence(context);
        String sqWTP = PolicySharedPreference.getWtpSequence(context);
        String sqWP = PolicySharedPreference.getWpSequence(context);
        String sqGN = PolicySharedPreference.getGnSequence(context);
        // The sync flag of DevConfigPolicySharePref is read without a context and turned into text
        // with String.valueOf before being sent as DCSQ.
        String sqDC = String.valueOf(DevConfigPolicySharePref.getSyncFlag());
        String sqGO = PolicySharedPreference.getGoSequence(context);
        String sqAC = AppPolicySharedPref.getSequence(context);
        String sqCC = CcPolicySharedPref.getSequence(context);
        // Parameters are appended in a fixed order, each value percent-encoded by Uri.encode so
        // that characters such as '&' or spaces inside a value cannot split the query.
        StringBuilder appendUri = new StringBuilder();
        appendUri.append(String.format("%s/officescan/PLS_TMMS_CGI/cgiOsmaOnUpdate.dll", new Object[]{serverUrl}));
        appendUri.append("?AT=");
        appendUri.append(Uri.encode(siAt));
        appendUri.append("&VR=");
        appendUri.append(Uri.encode(siVR));
        appendUri.append("&ID=");
        appendUri.append(Uri.encode(siId));
        appendUri.append("&HN=");
        appendUri.append(Uri.encode(siHN));
        appendUri.append("&OT=");
        appendUri.append(Uri.encode(siOT));
        appendUri.append("&OV=");
        appendUri.append(Uri.encode(siOV));
        appendUri.append("&SV=");
        appendUri.append(Uri.encode(siSV));
        appendUri.append("&FV=");
        appendUri.append(Uri.encode(siFV));
        appendUri.append("&EV=");
        appendUri.append(Uri.encode(siEV));
        appendUri.append("&PV=");
        appendUri.append(Uri.encode(siPV));
        appendUri.append("&ENV=");
        appendUri.append(Uri.encode(siENV));
        appendUri.append("&SIM=");
        appendUri.append(Uri.encode(siSIM));
        appendUri.append("&PN=");
        appendUri.append(Uri.encode(siPN));
        appendUri.append("&FLSQ=");
        appendUri.append(Uri.encode(sqFL));
        appendUri.append("&ENSQ=");
        appendUri.append(Uri.encode(sqEN));
        appendUri.append("&CALLSQ=");
        appendUri.append(Uri.encode(sqCall));
        appendUri.append("&GNSQ=");
        appendUri.append(Uri.encode(sqGN));
        appendUri.append("&SFSQ=");
        appendUri.append(Uri.encode(sqSf));
        appendUri.append("&WPSQ=");
        appendUri.append(Uri.encode(sqWP));
        appendUri.append("&DCSQ=");
        appendUri.append(Uri.encode(sqDC));
        appendUri.append("&GOSQ=");
        appendUri.append(Uri.encode(sqGO));
        appendUri.append("&ACSQ=");
        appendUri.append(Uri.encode(sqAC));
        appendUri.append("&WTPSQ=");
        appendUri.append(Uri.encode(sqWTP));
        appendUri.append("&CCSQ=");
        appendUri.append(Uri.encode(sqCC));

        appendUri.append("&MV=");
        appendUri.append(Uri.encode(siPatternVer));

        return appendUri.toString();
    }

    /**
     * Puts the device id into the DEVICEID query parameter through String.format, with no other
     * parameters. Returns null when no server URL is stored.
     */
    public static String getKnoxLicenseUri(final Context context) {
        String siId = RegisterSharedPreferencesHandler.getDeviceId(context);
        String serverUrl = PolicySharedPreference.getServerUrl(context, true);
        if (serverUrl == null) {
            return null;
        }
        return String.format("%s/officescan/PLS_TMMS_CGI/knoxgetlicense.dll?DEVICEID=%s", new Object[]{serverUrl, siId});
    }

    /**
     * Reports a location fix as ID, LAT, LONG and TIME, where TIME is the age of the fix in whole
     * seconds rather than a timestamp. A null location or a missing server URL gives null.
     */
    public static String getGpsUri(final Context context, Location location) {
        if (location == null) {
            return null;
        }
        String siId = RegisterSharedPreferencesHandler.getDeviceId(context);
        String serverUrl = PolicySharedPreference.getServerUrl(context, true);
        if (serverUrl == null) {
            return null;
        }
        // The age is the current time minus the fix time. A fix stamped later than the device
        // clock would give a negative age, so it is clamped to 0.
        long gpsTime = System.currentTimeMillis() - location.getTime();
        if (gpsTime < 0) {
            gpsTime = 0;
        }
        // Integer division drops the remainder: a fix 90,500 ms old is reported as TIME=90.
        long gpsTime2 = Long.valueOf(gpsTime / 1000).longValue();
        // %f is formatted with Locale.US, so the decimal separator is always '.', and it prints six
        // decimals, for example 25.033000.
        return String.format(Locale.US, "%s/officescan/PLS_TMMS_CGI/cgiOsmaGPS.dll?ID=%s&LAT=%f&LONG=%f&TIME=%d", new Object[]{serverUrl, Uri.encode(siId), Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()), Long.valueOf(gpsTime2)});
    }

    /**
     * Sends removeAdminMsg as RA next to AT and ID, each encoded with Uri.encode. Returns null
     * when no server URL is stored.
     */
    public static String getRemoveAdminUri(final Context context, String removeAdminMsg) {
        String siId = RegisterSharedPreferencesHandler.getDeviceId(context);
        String siAt = RegisterSharedPreferencesHandler.getAuthToken(context);
        String serverUrl = PolicySharedPreference.getServerUrl(context, true);
        if (serverUrl == null) {
            return null;
        }
        return String.format("%s/officescan/PLS_TMMS_CGI/CgiOsmaRemoveAdmin.dll?AT=%s&ID=%s&RA=%s", new Object[]{serverUrl, Uri.encode(siAt), Uri.encode(siId), Uri.encode(removeAdminMsg)});
    }

    /**
     * Uses the same AT and ID pair as getRemoveAdminUri, against the deployment-mode endpoint,
     * with no further parameters.
     */
    public static String getDeploymentModeUri(Context context) {
        String siId = RegisterSharedPreferencesHandler.getDeviceId(context);
        String siAt = RegisterSharedPreferencesHandler.getAuthToken(context);
        String serverUrl = PolicySharedPreference.getServerUrl(context, true);
        if (serverUrl == null) {
            return null;
        }
        return String.format("%s/officescan/PLS_TMMS_CGI/cgiOsmaGetDeploymentMode.dll?AT=%s&ID=%s", new Object[]{serverUrl, Uri.encode(siAt), Uri.encode(siId)});
    }
}
