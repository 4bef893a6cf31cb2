package com.pelsavio.tmmssuite.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the privacy scan reports that PrivacyReportReceiver keeps; the uploaded ones are then
 * dropped from its list and from the unsent store.
 */
public class UploadPrivacyScanLogRequest extends EntUploadLog {
    private final String logTime;
    private final List<PrivacyReportReceiver.ReportEntry> sent = new ArrayList<PrivacyReportReceiver.ReportEntry>();

    public UploadPrivacyScanLogRequest(boolean silentRequest, String logTime, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadPrivacyScanLogRequest",
                "com.pelsavio.tmmssuite.UploadPrivacyScanLogRequest.succ",
                "com.pelsavio.tmmssuite.UploadPrivacyScanLogRequest.erro", jobId);
        this.logTime = logTime;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        JSONArray logs = new JSONArray();
        List<PrivacyReportReceiver.ReportEntry> entries = PrivacyReportReceiver.getEntries();
        synchronized (entries) {
            sent.clear();
            for (PrivacyReportReceiver.ReportEntry entry : entries) {
                logs.put(new JSONObject(entry.json));
                sent.add(entry);
            }
        }
        JSONObject payload = new JSONObject();
        payload.put("LogTime", logTime);
        payload.put("Logs", logs);
        return buildEnvelope("PrivacyScanLog", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "PrivacyScanLog");
        List<PrivacyReportReceiver.ReportEntry> entries = PrivacyReportReceiver.getEntries();
        synchronized (entries) {
            entries.removeAll(sent);
        }
        PrivacyReportReceiver.saveUnsent(service.getApplicationContext());
        return "0";
    }
}
