package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a network protection event (a risky network found by the Wi-Fi check) with the device's
 * security status.
 */
public class UploadNetworkProtectionLogRequest extends EntUploadLog {
    private final String networkInfo;

    public UploadNetworkProtectionLogRequest(boolean silentRequest, String networkInfo, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadNetworkProtectionLogRequest",
                "com.pelsavio.tmmssuite.UploadNetworkProtectionLogRequest.succ",
                "com.pelsavio.tmmssuite.UploadNetworkProtectionLogRequest.erro", jobId);
        this.networkInfo = networkInfo;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        JSONObject payload = new JSONObject();
        payload.put("NetworkInfo", networkInfo);
        payload.put("SecurityStatus", ScanResultDatabaseHelper.getInstance(service.getApplicationContext()).getScanStatus());
        return buildEnvelope("NetworkProtectionLog", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "NetworkProtectionLog");
        return "0";
    }
}
