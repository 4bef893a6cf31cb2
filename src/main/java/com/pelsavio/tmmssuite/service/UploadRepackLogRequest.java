package com.pelsavio.tmmssuite.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the repack scan reports that RepackReportReceiver keeps; the uploaded ones are then
 * dropped from its list and from the unsent store.
 */
public class UploadRepackLogRequest extends EntUploadLog {
    private final String logTime;
    private final List<RepackReportReceiver.RepackLog> sent = new ArrayList<RepackReportReceiver.RepackLog>();

    public UploadRepackLogRequest(boolean silentRequest, String logTime, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.UploadRepackScanLogRequest",
                "com.pelsavio.tmmssuite.UploadRepackLogRequest.succ",
                "com.pelsavio.tmmssuite.UploadRepackLogRequest.erro", jobId);
        this.logTime = logTime;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        JSONArray logs = new JSONArray();
        List<RepackReportReceiver.RepackLog> pending = RepackReportReceiver.getPendingLogs();
        synchronized (pending) {
            sent.clear();
            for (RepackReportReceiver.RepackLog log : pending) {
                logs.put(new JSONObject(log.appInfo));
                sent.add(log);
            }
        }
        JSONObject payload = new JSONObject();
        payload.put("LogTime", logTime);
        payload.put("Logs", logs);
        return buildEnvelope("RepackScanLog", payload);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        checkEnvelope(response, "RepackScanLog");
        List<RepackReportReceiver.RepackLog> pending = RepackReportReceiver.getPendingLogs();
        synchronized (pending) {
            pending.removeAll(sent);
        }
        RepackReportReceiver.persistLogs(service.getApplicationContext());
        return "0";
    }
}
