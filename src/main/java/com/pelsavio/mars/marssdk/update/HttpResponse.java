package com.pelsavio.mars.marssdk.update;

/**
 * The outcome of one HttpGet request: the status, the body (in memory, or the file it was saved
 * to), the error if any, and the time taken in milliseconds.
 */
public class HttpResponse {
    public static final int NO_ERROR = 0;
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROT_OTHERS = 2;

    /** -1 until a server answers. */
    public int responseCode = -1;
    public byte[] content = null;
    public String contentFile = null;
    public String errorMsg = null;
    public int errorCode = NO_ERROR;
    public long time = 0;
}
