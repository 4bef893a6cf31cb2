/*
 * Uploads the installed-app scan results as JSON and checks the server's JSON reply.
 * buildRequestBody reads the token and device GUID and reads the app list, scan status, time zone
 * offset and two timestamps. handleResponse throws the server's ReturnCode as an
 * ErrorCodeException when it is not "0". Two paths remove the job from the job manager: a fully
 * successful response, and handleUnrecoverableError, which first sends a JobErrorInfo.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.appcontrol.RegisterInfo;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAppScanResultUploadJob extends EntUploadLog {

    /**
     * Raw offset from UTC in milliseconds, without daylight saving, taken once in the constructor.
     * For example, UTC+8 gives 28800000.
     */
    private int timeZoneOffset = 0;
    public ScheduleAppScanResultUploadJob(boolean useWifiOnly, String accountId, String jobId) {
        super(useWifiOnly, !useWifiOnly, true,"com.pelsavio.tmmssuite.start.ScheduleUploadAppScanResultRequest",null,null,
                jobId);
        TimeZone tz = TimeZone.getDefault();
        timeZoneOffset = tz.getRawOffset();
    }
    
    @Override
    protected String buildRequestBody () throws JSONException, ErrorCodeException
    {
        String apiKey = RegisterInfo.getTokenString( service.getApplicationContext());
        String deviceId = RegisterInfo.getDeviceGuid(service.getApplicationContext());
        // "N/A" marks a missing token or GUID. Throwing 1010 here happens before the database is
        // touched, so nothing is cleared.
        if (apiKey.equals("N/A") || deviceId.equals("N/A")) {
            Log.e(TAG, "the authkey or device id is null!");
            throw new ErrorCodeException(1010);
        }

        JSONObject schedule_report_body = new JSONObject();
        schedule_report_body.put("AT", apiKey);
        schedule_report_body.put("ID", deviceId);
        
        // The app array is read before clearDeletedInstalledApps runs, so the body reflects the
        // rows as they were before the clear. The clear itself happens while the body is built,
        // not after a reply.
        JSONArray array = ScanResultDatabaseHelper.getInstance(service.getApplicationContext()).getInstalledApps();
        ScanResultDatabaseHelper.getInstance(service.getApplicationContext()).clearDeletedInstalledApps();
        int secStatus = ScanResultDatabaseHelper.getInstance(service.getApplicationContext()).getScanStatus();
        
        JSONObject schedule_sync_report_result = new JSONObject();
        schedule_sync_report_result.put("Update", array);
        schedule_sync_report_result.put("ClientTimeZone", timeZoneOffset);
        // TransactionID and LastScanTime come from two separate currentTimeMillis calls as decimal
        // strings, so they can differ by a few milliseconds.
        schedule_sync_report_result.put("TransactionID", String.valueOf(System.currentTimeMillis()));
        schedule_sync_report_result.put("SecurityStatus", secStatus);
        schedule_sync_report_result.put("LastScanTime", String.valueOf(System.currentTimeMillis()));
        schedule_report_body.put("ScurityOnlyScheduleSyncScanResult", schedule_sync_report_result);
        String body = schedule_report_body.toString();
        // Only the inner result object is logged, not the body that holds the token and device ID.
        Log.d(TAG,  "Schedule upload all app Scan result upload body: " + schedule_sync_report_result);
        return body;
    }

    @Override
    protected void handleUnrecoverableError(int errorCode)
    {
        Log.w(TAG, "handling unrecoverable error for job " + jobId);
        JobErrorInfo<Object> result = new JobErrorInfo<Object>();
        result.errorCode = errorCode;
        result.jobTag = jobId;
        // The error is reported to listeners before the job is dropped from the manager.
        notifyError(result);
        service.jobManager.removeJob(jobId);
    }

    @Override
    protected String handleResponse(String response) throws JSONException, ErrorCodeException {
        synchronized (TAG) {
            Log.d(TAG, "response is " + response);
            JSONObject obj = new JSONObject(response);
            JSONObject global_response = obj.getJSONObject("GlobalResponse");
            String return_code = global_response.getString("ReturnCode");
            if (!return_code.equals("0")) {
                // Integer.parseInt throws an unchecked NumberFormatException for a non-numeric
                // code, not an ErrorCodeException.
                int errorCode = Integer.parseInt(return_code); 
                throw new ErrorCodeException(errorCode);
            }
            // With org.json, getJSONObject throws JSONException when the key is absent rather than
            // returning null.
            JSONObject schedule_sync_report_result = obj.getJSONObject("ScurityOnlyScheduleSyncScanResult");
            if (null != schedule_sync_report_result) {
                return_code = schedule_sync_report_result.getString("ReturnCode");
                if (!return_code.equals("0")) {
                    int errorCode = Integer.parseInt(return_code); 
                    throw new ErrorCodeException(errorCode);
                }

            }
        }
        
        // This is reached only when both ReturnCode values are "0". Any exception above leaves the
        // job registered.
        service.jobManager.removeJob(jobId);
        return "0";
    }
}
