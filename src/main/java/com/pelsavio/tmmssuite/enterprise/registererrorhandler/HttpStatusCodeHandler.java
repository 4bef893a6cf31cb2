/*
 * Turns an HTTP status code, set first through setStatusCode, into this package's error code. A
 * 401 Unauthorized gives 4001, any other status below 200 or at 300 and above gives 3001, and a
 * status from 200 to 299 gives 0.
 */
package com.pelsavio.tmmssuite.enterprise.registererrorhandler;

import android.util.Log;

import org.apache.http.HttpStatus;

public class HttpStatusCodeHandler {
    private static final String LOG_TAG = "tmmssuite.HttpStatusCodeHandler";

    /**
     * Zero means no status was set, and getErrorCode then returns 0 instead of treating it as
     * outside the 2xx range.
     */
    private int statusCode = 0;

    public void setStatusCode(int httpStatusCode) {
        this.statusCode = httpStatusCode;
    }

    public int getErrorCode() {
        int errorCode = 0;
        Log.d(LOG_TAG, "httpStatusCode : " + statusCode);
        if (statusCode != 0) {
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                errorCode = 4001;
                Log.d(LOG_TAG, "HTTP_UNAUTHORIZED");
            }
            else if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                errorCode = 3001;
                Log.d(LOG_TAG, "HTTP_RESPONSE_ERROR");
            }
        }
        return errorCode;
    }
}
