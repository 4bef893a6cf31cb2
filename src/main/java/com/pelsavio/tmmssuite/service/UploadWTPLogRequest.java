package com.pelsavio.tmmssuite.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one blocked web page (web reputation or blocked list) to the enterprise server.
 */
public class UploadWTPLogRequest extends EntUploadLog {
    private final String url;
    private final String category;
    private final String score;
    private final String logTime;

    public UploadWTPLogRequest(boolean silentRequest, String url, String category, String score, String logTime, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadWTPLogRequest",
                "com.pelsavio.tmmssuite.UploadWTPLogRequest.succ",
                "com.pelsavio.tmmssuite.UploadWTPLogRequest.erro", jobId);
        this.url = url;
        this.category = category;
        this.score = score;
        this.logTime = logTime;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        JSONObject payload = new JSONObject();
        payload.put("URL", url);
        payload.put("Category", category);
        payload.put("Score", score);
        payload.put("LogTime", logTime);
        return buildEnvelope("WTPLog", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "WTPLog");
        return "0";
    }
}
