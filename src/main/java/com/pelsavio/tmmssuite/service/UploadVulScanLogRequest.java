package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the installed apps that the last scan found vulnerable (vulnerability risk level 300).
 */
public class UploadVulScanLogRequest extends EntUploadLog {
    private final String logTime;

    public UploadVulScanLogRequest(boolean silentRequest, String logTime, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadVulScanLogRequest",
                "com.pelsavio.tmmssuite.UploadVulScanLogRequest.succ",
                "com.pelsavio.tmmssuite.UploadVulScanLogRequest.erro", jobId);
        this.logTime = logTime;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        JSONArray installed = ScanResultDatabaseHelper.getInstance(service.getApplicationContext()).getInstalledApps();
        JSONArray vulnerable = new JSONArray();
        for (int i = 0; i < installed.length(); i++) {
            JSONObject app = installed.getJSONObject(i);
            if (app.optInt("MarsVulnerabilityRiskLevel") == 300) {
                vulnerable.put(app);
            }
        }
        JSONObject payload = new JSONObject();
        payload.put("LogTime", logTime);
        payload.put("Logs", vulnerable);
        return buildEnvelope("VulScanLog", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "VulScanLog");
        return "0";
    }
}
