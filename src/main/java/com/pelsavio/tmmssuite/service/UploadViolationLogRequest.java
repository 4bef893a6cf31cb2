package com.pelsavio.tmmssuite.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a policy violation (the non-compliance flags as a JSON object) to the enterprise server.
 */
public class UploadViolationLogRequest extends EntUploadLog {
    private final String logTime;
    private final String violation;

    public UploadViolationLogRequest(boolean silentRequest, String logTime, String violation, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadViolationLogRequest",
                "com.pelsavio.tmmssuite.UploadViolationLogRequest.succ",
                "com.pelsavio.tmmssuite.UploadViolationLogRequest.erro", jobId);
        this.logTime = logTime;
        this.violation = violation;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        JSONObject payload = new JSONObject();
        payload.put("LogTime", logTime);
        payload.put("Violation", new JSONObject(violation));
        return buildEnvelope("ViolationLog", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "ViolationLog");
        return "0";
    }
}
