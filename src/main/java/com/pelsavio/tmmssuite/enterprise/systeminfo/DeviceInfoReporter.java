/*
 * Builds the device-info report that InfoReporter posts. genURI takes the address from UrlBuilder,
 * and genBody form-encodes four fields: the registration token, a fixed version, the device GUID
 * and an XML list of collected device properties. The constructor's flag is stored and passed to
 * DeviceInfoCollecter when the body is built, while genURI uses the flag its caller hands it.
 */
package com.pelsavio.tmmssuite.enterprise.systeminfo;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoCollecter;

import java.util.HashMap;
import java.util.Set;

public class DeviceInfoReporter extends InfoReporter {
    /**
     * Four form fields, filled in the order token, version, device GUID, XML info; each value goes
     * through Uri.encode so an '&' or '=' inside a value cannot split a field.
     */
    private final static String CGI_PARAMS = "AT=%s&VR=%s&ID=%s&DVI=%s";
    private final static String VR = "1";

    private static final String ROOT_ELEMENT_NAME = "DeviceInfos";
    private static final String SINGLE_ELEMENT_NAME = "DeviceInfo";
    private static final String SINGLE_ELEMENT_INFO_NAME = "Name";
    private static final String SINGLE_ELEMENT_INFO_VALUE = "Value";

    private boolean isSync = false;

    public DeviceInfoReporter(boolean isSync) {
        this.isSync = isSync;
    }

    @Override
    protected String genURI(Context context, boolean isSync) {
        return UrlBuilder.getDeviceInfoUrl(context, isSync);
    }

    @Override
    protected String genBody(Context context) {
        String token = RegisterSharedPreferencesHandler.getTokenString(context);
        String deviceGuid = RegisterSharedPreferencesHandler
                .getDeviceGuid(context);
        HashMap<String, String> info = DeviceInfoCollecter.getDeviceInfo(
                context, isSync);
        String infoBody = formatInfoBody(info);
        Log.d(LOG_TAG, "Device Info report body:" + infoBody);
        // Uri.encode percent-encodes the XML's angle brackets too, so for example a token "a b" is
        // sent as "a%20b" and "<DeviceInfos>" as "%3CDeviceInfos%3E", keeping the whole body one
        // form string.
        String body = String.format(CGI_PARAMS, Uri.encode(token),
                Uri.encode(VR), Uri.encode(deviceGuid), Uri.encode(infoBody));
        return body;
    }

    /**
     * Output order follows HashMap iteration and is not stable. Null or empty keys are dropped, a
     * null value becomes a single space, and keys and values are appended with XML escaping.
     */
    private String formatInfoBody(HashMap<String, String> info) {
        StringBuilder sb = new StringBuilder();
        // Each kept entry adds one DeviceInfo element holding a Name and a Value inside this root;
        // an empty map, or one whose keys are all null or empty, yields just the empty root pair.
        sb.append("<" + ROOT_ELEMENT_NAME + ">");
        Set<String> keys = info.keySet();
        for (String key : keys) {
            // compareTo with "" is zero only for the empty string, so this skips both null and
            // empty keys; a HashMap can hold one null key.
            if (key != null && key.compareTo("") != 0) {
                String value = info.get(key);
                if (value == null) {
                    value = " ";
                }
                sb.append("<" + SINGLE_ELEMENT_NAME + ">");
                sb.append("<" + SINGLE_ELEMENT_INFO_NAME + ">");
                sb.append(TextUtils.htmlEncode(key));
                sb.append("</" + SINGLE_ELEMENT_INFO_NAME + ">");
                sb.append("<" + SINGLE_ELEMENT_INFO_VALUE + ">");
                sb.append(TextUtils.htmlEncode(value));
                sb.append("</" + SINGLE_ELEMENT_INFO_VALUE + ">");
                sb.append("</" + SINGLE_ELEMENT_NAME + ">");
            }
        }
        sb.append("</" + ROOT_ELEMENT_NAME + ">");
        return sb.toString();
    }
}
