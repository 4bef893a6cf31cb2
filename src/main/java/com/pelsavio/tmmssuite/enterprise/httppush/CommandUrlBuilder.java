/*
 * Builds the address for a command poll from stored settings. loadConfig picks a base address by
 * command type (0 from the policy settings, 1 from the registration settings), then reads the
 * token, protocol version and device id from the registration settings. buildUrl appends these as
 * URL-encoded query values together with the last command id, last result and timeout. Values
 * given to the setters are kept in fields and only take effect on the next buildUrl call.
 */
package com.pelsavio.tmmssuite.enterprise.httppush;

import android.content.Context;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

import java.net.URLEncoder;

public class CommandUrlBuilder
{
    private String authToken = null;
    private String productVersion = "1";
    private String clientId = null;
    private int lastCmdId = 0;
    private int lastCmdResult = 1;
    /**
     * Sent as TIMEOUT_VAL; setTimeout leaves it at its last value when given zero or a negative
     * number.
     */
    private int timeoutValue = 1800;
    private String baseUrl = null;

    /**
     * Only used for command type 0, where it is passed negated to getInternetAddress.
     */
    private boolean forcePolicyUrl = false;

    public void setTimeout(int timeout)
    {
        if (timeout > 0)
        {
            this.timeoutValue = timeout;
        }
    }

    public void setLastCmdId(int cmdId)
    {
        this.lastCmdId = cmdId;
    }

    public void setForcePolicyUrl(boolean flag)
    {
        this.forcePolicyUrl = flag;
    }

    /**
     * Returns true only when the base address, token, version and device id are all non-empty;
     * fields are assigned as it goes, so a failed call can leave earlier fields holding new
     * values.
     */
    private boolean loadConfig(Context context, int commandType)
    {
        boolean ok = false;
        if (commandType == 0)
        {
            this.baseUrl = PolicySharedPreference.getInternetAddress(context, !this.forcePolicyUrl);
        }
        else if(commandType == 1)
        {
            this.baseUrl = RegisterSharedPreferencesHandler.getServerUrl(context);
        }
        else
        {
            // Any command type other than 0 or 1 fails before any field is touched.
            return ok;
        }

        if (this.baseUrl ==null || this.baseUrl.length() == 0)
        {
            return ok;
        }

        this.authToken = RegisterSharedPreferencesHandler.getTokenString(context);
        if(this.authToken == null || this.authToken.length() <= 0)
        {
            return ok;
        }

        this.productVersion = RegisterSharedPreferencesHandler.getProtocolVersion(context);
        if(this.productVersion == null || this.productVersion.length() <= 0)
        {
            return ok;
        }

        this.clientId = RegisterSharedPreferencesHandler.getDeviceGuid(context);
        if(this.clientId == null || this.clientId.length() <= 0)
        {
            return ok;
        }

       ok = true;
       return ok;
    }

    /**
     * Returns null when loadConfig fails or encoding throws; otherwise the complete poll address.
     */
    public String buildUrl(Context context, int commandType)
    {
        String retStr = null;
        if(loadConfig(context, commandType))
        {
            try
            {
                // The base address is appended as it is, while the three stored strings are
                // encoded, e.g. a token "a b" becomes "AT=a+b"; with defaults the tail reads
                // "&LAST_CMD_ID=0&LAST_CMD_RET=1&TIMEOUT_VAL=1800".
                retStr = this.baseUrl + "/officescan/PLS_TMMS_CGI/cgiOsmaGetCmd.dll" + "?AT="
                        + URLEncoder.encode(this.authToken, "UTF-8") + "&VR="
                        + URLEncoder.encode(this.productVersion, "UTF-8") + "&ID="
                        + URLEncoder.encode(this.clientId, "UTF-8") + "&LAST_CMD_ID="
                        + this.lastCmdId + "&LAST_CMD_RET=" + this.lastCmdResult
                        + "&TIMEOUT_VAL=" + this.timeoutValue;
            }
            catch (Exception e)
            {
                // On an encoding exception retStr stays null, so the caller gets null.
                e.printStackTrace();
            }
        }
        return retStr;
    }

}
