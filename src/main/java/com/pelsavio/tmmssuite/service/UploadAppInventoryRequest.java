package com.pelsavio.tmmssuite.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the list of installed apps (the app inventory) to the enterprise server.
 */
public class UploadAppInventoryRequest extends EntUploadLog {

    public UploadAppInventoryRequest(boolean silentRequest, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadAppInventoryRequest",
                "com.pelsavio.tmmssuite.UploadAppInventoryRequest.succ",
                "com.pelsavio.tmmssuite.UploadAppInventoryRequest.erro", jobId);
    }

    /** Queues an app inventory upload. */
    public static String upload(boolean isRetry) {
        return NetworkJobManager.getInstance(AppConfig.getContext()).uploadAppInventory(isRetry);
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        PackageManager pm = service.getPackageManager();
        JSONArray apps = new JSONArray();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            JSONObject app = new JSONObject();
            app.put("PackageName", info.packageName);
            app.put("AppName", info.applicationInfo == null ? info.packageName
                    : String.valueOf(info.applicationInfo.loadLabel(pm)));
            app.put("Version", info.versionName == null ? "" : info.versionName);
            app.put("VersionCode", String.valueOf(info.versionCode));
            app.put("InstallTime", info.firstInstallTime);
            apps.put(app);
        }
        JSONObject payload = new JSONObject();
        payload.put("Apps", apps);
        return buildEnvelope("AppInventory", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "AppInventory");
        return "0";
    }
}
