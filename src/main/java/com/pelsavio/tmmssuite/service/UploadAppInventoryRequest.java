package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.appcontrol.AppDetail;
import com.pelsavio.tmmssuite.appcontrol.AppInventory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the changes to the list of installed apps (the app inventory) to the enterprise server.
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

    /** The installed apps as the analysers see them now; saved as the inventory once the server has them. */
    private HashMap<String, AppDetail> current;

    /**
     * The apps added, changed and removed since the inventory last saved (all of them the first
     * time), each as FullAppAnalyser describes it.
     */
    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        ArrayList<HashMap<String, AppDetail>> changes = new AppInventory(service).compareInventory();
        current = changes.get(0);
        JSONObject payload = new JSONObject();
        payload.put("Add", toJson(changes.get(1)));
        payload.put("Update", toJson(changes.get(2)));
        payload.put("Delete", toJson(changes.get(3)));
        return buildEnvelope("AppInventory", payload);
    }

    /**
     * FullAppAnalyser keeps the label in packageName, the version code in certificateHash, the
     * signature in installerPackage, the dex digest's hash in signature, the APK's size in
     * lastUsedTime and the permission codes in categoryIds.
     */
    private static JSONArray toJson(HashMap<String, AppDetail> apps) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, AppDetail> entry : apps.entrySet()) {
            AppDetail detail = entry.getValue();
            JSONObject app = new JSONObject();
            app.put("PackageName", entry.getKey());
            app.put("AppName", detail.packageName);
            app.put("Version", detail.versionName == null ? "" : detail.versionName);
            app.put("VersionCode", detail.certificateHash);
            app.put("Signature", detail.installerPackage);
            app.put("DexDigest", detail.signature);
            app.put("Size", detail.lastUsedTime);
            app.put("InstallTime", detail.firstInstallTime);
            app.put("UpdateTime", detail.lastUpdateTime);
            app.put("Permissions", new JSONArray(detail.categoryIds == null ? new ArrayList<Integer>() : detail.categoryIds));
            if (detail.permissions != null) app.put("Category", new JSONArray(detail.permissions));
            list.put(app);
        }
        return list;
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "AppInventory");
        new AppInventory(service).saveInventory(current);
        return "0";
    }
}
