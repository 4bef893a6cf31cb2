/*
 * Converts the rc string carried in a register or unregister result into the numeric error codes
 * used in this package, logging each outcome. Both methods are static and keep no state.
 */
package com.pelsavio.tmmssuite.enterprise.registererrorhandler;

import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.register.RegisterResult;
import com.pelsavio.tmmssuite.enterprise.register.UnRegisterResult;

public class RCHandler {
    private static final String LOG_TAG = "tmmssuite.RCHandler";

    /**
     * Defaults to 2003 (register failed). A null rc returns that code at once, and an rc that is
     * not a number leaves rcInt at -1, which falls to the default branch. For example, rc "3"
     * gives 2002, and rc "10033" gives 10034 when isAdAccount is true and 10033 otherwise.
     */
    public static int toRegisterErrorCode(RegisterResult registerResult, boolean isAdAccount) {
        int errorCode = 2003;
        String rc = registerResult.getRc();
        int rcInt = -1;
        if (null == rc) {
            Log.d(LOG_TAG, "Register failed, unknown rc value.");
            return errorCode;
        }
        else {
            try {
                rcInt = Integer.valueOf(rc);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        switch (rcInt) {
        case 1: {
            errorCode = 2004;
            Log.d(LOG_TAG, "Register successfully.");
            break;
        }
        case 3: {
            errorCode = 2002;
            Log.e(LOG_TAG, "Register failed due to repeat register.");
            break;
        }
        case 10033: {
            if (isAdAccount) {
                errorCode = 10034;
                Log.d(LOG_TAG, "Register failed due to invalid AD account.");
            }
            else {
                errorCode = 10033;
                Log.d(LOG_TAG, "Register failed due to invalid enrollment key.");
            }
            break;
        }
        default: {
            Log.d(LOG_TAG, "Register failed due to unknown error. rc=" + rcInt);
            break;
        }
        }
        return errorCode;
    }

    /**
     * Compares rc as text, so " 1" or "01" fall through to 2006. Both "1" and "201" give 2007,
     * "501" gives 2008 and "502" gives 2009. rc must not be null, because equals is called on it
     * directly.
     */
    public static int toUnRegisterErrorCode(UnRegisterResult unRegisterResult) {
        int errorCode = 0;
        String rc = unRegisterResult.getRc();
        if(rc.equals("1") || rc.equals("201")) {
            errorCode = 2007;
            Log.d(LOG_TAG, "UNREGISTER_OK and RC is : " + rc);
        } else if(rc.equals("501")) {
            errorCode = 2008;
            Log.d(LOG_TAG, "UNREGISTER_WIPED and RC is : " + rc);
        } else if(rc.equals("502")) {
            errorCode = 2009;
            Log.d(LOG_TAG, "UNREGISTER_KEEP_REGISTER and RC is: " + rc);
        } else {
            errorCode = 2006;
            Log.d(LOG_TAG, "UNREGISTER_FAIL and RC is : " + rc);
        }
        return errorCode;
    }
}
