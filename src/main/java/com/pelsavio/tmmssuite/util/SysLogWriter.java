/*
 * Formats an event and parameter into log text through SysLogHelper and, when text is produced,
 * stores it with a new SysLogRW.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.syslog.SysLogHelper;
import com.pelsavio.tmmssuite.syslog.SysLogRW;

public class SysLogWriter
{
    // write log here
    public static void writeSysLog(Context context, Enum<SysLogHelper.SysLogEvent> event, int param)
    {
        // format sys log
        String result = SysLogHelper.getEventLog(event, param, context);
	    // A null result skips storage entirely.
	    if (result == null) {
	        return;
	    }
	    
	    // store log
	    SysLogRW sysLogRw = new SysLogRW(context);
	    sysLogRw.insertLog(result);
    }
}
