package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the result of the last scan: the apps added, updated and removed since the scan before,
 * and the device's security status.
 */
public class UploadScanResultRequest extends EntUploadLog {
    private final String logTime;

    public UploadScanResultRequest(boolean silentRequest, String logTime, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadScanResultRequest",
                "com.pelsavio.tmmssuite.UploadScanResultRequest.succ",
                "com.pelsavio.tmmssuite.UploadScanResultRequest.erro", jobId);
        this.logTime = logTime;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        ScanResultDatabaseHelper db = ScanResultDatabaseHelper.getInstance(service.getApplicationContext());
        JSONObject payload = new JSONObject();
        payload.put("LogTime", logTime);
        payload.put("Add", db.getAppListByType(0));
        payload.put("Update", db.getAppListByType(1));
        payload.put("Delete", db.getDeletedApps());
        payload.put("SecurityStatus", db.getScanStatus());
        return buildEnvelope("ScanResult", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "ScanResult");
        return "0";
    }
}
