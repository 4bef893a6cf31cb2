/*
 * Holds process-wide static settings for the service layer: sets of error codes, request class
 * names, a map from error names to client codes, server URLs and a log-tag helper. The static
 * blocks run in source order when the class loads and fill the sets and the map. The URL fields
 * start from built-in defaults, and loadConfig(Context) overwrites them from string resources and
 * rebuilds the combined URLs. Every field is a public static, and all of them except the final
 * sets and the map can be reassigned.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.tracker.Tracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ServiceConstants {
    public static final Set<Integer>ignoredErrorCodes = new HashSet<Integer>();
    public static final Set<Integer>transientErrorCodes = new HashSet<Integer>();
    /**
     * Stays null until the first static block assigns it; it is not final, unlike the sets above
     * it.
     */
    public static Set<Integer>extendedTransientErrorCodes = null;
    public static final Set<Integer>fatalErrorCodes = new HashSet<Integer>();

    public static Set<String> requestClassNames = new HashSet<String>();

    public static String pmacUrl = "";
    public static String urlParameterPid = "";
    public static String trackerId = "";
    public static String senderId = "";
    public static String pmacCid = "";
    
    static {
        requestClassNames.add("com.pelsavio.tmmssuite.start.GetLicenseRequest");
        requestClassNames.add("com.pelsavio.tmmssuite.start.RegisterWithExistLicenseRequest");
        requestClassNames.add("com.pelsavio.tmmssuite.start.RegisterWithExistAccountRequest");
        requestClassNames.add("com.pelsavio.tmmssuite.start.UploadAppInventoryRequest");

        // Codes are not exclusive across the sets: 1009 is in the ignored, transient and fatal
        // sets.
        ignoredErrorCodes.add(1009);

        transientErrorCodes.add(1009);
        transientErrorCodes.add(93000000);
        transientErrorCodes.add(93000001);
        transientErrorCodes.add(93000003);
        transientErrorCodes.add(93000004);
        transientErrorCodes.add(93000005);
        transientErrorCodes.add(93000012);
        transientErrorCodes.add(93000013);
        transientErrorCodes.add(93000015);
        transientErrorCodes.add(93000016);
        transientErrorCodes.add(93000018);
        transientErrorCodes.add(93000019);
        transientErrorCodes.add(93001000);
        transientErrorCodes.add(93001001);
        transientErrorCodes.add(93001002);
        transientErrorCodes.add(93001008);
        transientErrorCodes.add(93001009);
        transientErrorCodes.add(93001010);
        // Transient codes plus the antimalware rejection codes
        extendedTransientErrorCodes = new HashSet<Integer>(transientErrorCodes);
        extendedTransientErrorCodes.add(98000001);
        extendedTransientErrorCodes.add(98000006);
        extendedTransientErrorCodes.add(98000007);
        

        // 98000001 and 98000006 are both fatal and in the extended transient set, while 98000007
        // is only in the extended set.
        fatalErrorCodes.add(1009);
        fatalErrorCodes.add(98000001);
        fatalErrorCodes.add(98000006);
        fatalErrorCodes.add(99000001);
        fatalErrorCodes.add(99000002);
    }

    /**
     * Filled by the second static block, which runs after this initializer because static
     * initializers run in source order. The six names map to 1002 through 1007.
     */
    public static final HashMap<String, Integer> errorNameToCode = new HashMap<String,Integer>();

    static {
        errorNameToCode.put("SERVICE_NOT_AVAILABLE", 1002);
        errorNameToCode.put("ACCOUNT_MISSING", 1003);
        errorNameToCode.put("AUTHENTICATION_FAILED", 1004);
        errorNameToCode.put("TOO_MANY_REGISTRATIONS", 1005);
        errorNameToCode.put("INVALID_SENDER", 1006);
        errorNameToCode.put("PHONE_REGISTRATION_ERROR", 1007);
    }

    public static String protocol = "https://";
    public static String uniserviceDomain = "";
    public static String uniservicePath = "";
    public static String uniserviceUrl = protocol + uniserviceDomain + uniservicePath;
    public static String pmacUniservice = "";
    public static String tmpnDomain = "";
    public static String tmpnPath = "/TMPN/";
    public static String tmmsPath = "/TMMS/";
    public static String tmpnUrl = protocol + tmpnDomain + tmpnPath;
    public static String tmmsUrl = protocol + tmpnDomain + tmmsPath;

    /**
     * Loads the server configuration from string resources.
     */
    public static void loadConfig(Context context) {
        urlParameterPid = context.getString(R.string.url_parameter_PID_value);
        trackerId = Tracker.getVisitorId(context);
        senderId = context.getString(R.string.sender_id);
        // The protocol, domain and path values are read before each combined URL is rebuilt below,
        // so the URLs use the new values. Both tmpnUrl and tmmsUrl use tmpnDomain.
        protocol = context.getString(R.string.server_protocol);
        uniserviceDomain = context.getString(R.string.uniservice_domain);
        uniservicePath = context.getString(R.string.uniservice_path);
        uniserviceUrl = protocol + uniserviceDomain + uniservicePath;
        tmpnDomain = context.getString(R.string.tmpn_domain);
        tmpnPath = context.getString(R.string.tmpn_path);
        tmmsPath = context.getString(R.string.tmms_path);
        tmpnUrl = protocol + tmpnDomain + tmpnPath;
        tmmsUrl = protocol + tmpnDomain + tmmsPath;
        pmacUrl = context.getString(R.string.pmac_url);
        pmacUniservice = context.getString(R.string.pmac_uniservice);
        pmacCid = context.getString(R.string.pmac_CID);
    }

    public static String logTag(Class<?> clazz) {
        String tag = "TMMS." + clazz.getSimpleName();
        // A tag longer than 23 characters is cut to 23. For example,
        // ScheduleAppScanResultUploadJob gives "TMMS.ScheduleAppScanRes".
        if (tag.length() > 23) tag = tag.substring(0, 23);
        return tag;
    }

}
