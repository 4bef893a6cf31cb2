package com.pelsavio.tmmssuite.service;

import java.io.Serializable;

/**
 * Result of a network job, sent as the "job_result" extra of its .succ or .erro broadcast. On
 * success errorCode carries the job's payload, on failure the numeric error code; jobTag is the id
 * of the job that produced it.
 */
public class JobErrorInfo<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public Object errorCode = null;
    public String jobTag = null;
}
