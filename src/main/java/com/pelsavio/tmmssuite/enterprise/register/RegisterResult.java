/*
 * Parses a registration response in Java properties format into a return code, AC code, public RSA
 * key and security-only flag, and keeps them for the getters. parseRegisterResult returns 601 when
 * RC is "601" and 0 when RC, AC_Code and Public_RSA_Key are all present. It returns -1 otherwise,
 * including for a null stream and a read failure.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RegisterResult {
    private static final String TAG = "RegisterResult";

    // tags come from server response
    private static final String RC_TAG = "RC";
    private static final String AC_Code_TAG = "AC_Code";
    private static final String Public_RSA_Key_TAG = "Public_RSA_Key";
    private static final String Security_Only_Flag_TAG = "Security_Only_Flag";

    /**
     * Holds "1" only until a parse runs; a response without an RC line leaves it null afterwards.
     */
    private String rc = "1";
    private String acCode = null;
    private String publicRsaKey = null;
    private String securityOnlyFlag = null;

    /**
     * get register returned rc code
     */
    public String getRc() {
        return rc;
    }

    public String getAcCode() {
        return acCode;
    }

    public String getPublicRsaKey() {
        return publicRsaKey;
    }

    public String getSecurityOnlyFlag() {
        return securityOnlyFlag;
    }

    public int parseRegisterResult(InputStream result) {
        if (result == null) {
            Log.d(TAG, "InputStream result is null");
            return -1;
        }

        try {
            Properties prop = new Properties();

            // Reads key=value lines. A key that is missing from the response yields null for its
            // field.
            prop.load(result);
            rc = prop.getProperty(RC_TAG);
            acCode = prop.getProperty(AC_Code_TAG);
            publicRsaKey = prop.getProperty(Public_RSA_Key_TAG);
            securityOnlyFlag = prop.getProperty(Security_Only_Flag_TAG);

            Log.d(TAG, String.format("rc %s, ac %s, key %s", rc, acCode, publicRsaKey));
            if (securityOnlyFlag != null) {
                Log.d(TAG, "security only flag from server is: " + securityOnlyFlag);
            }

            // This is checked before the completeness test, so RC 601 returns 601 even when the AC
            // code or key is missing.
            if (String.valueOf(601).equals(rc)) {
                return 601;
            } else if (rc != null && acCode != null && publicRsaKey != null) {
                return 0;
            } else {
                // The fields keep whatever was parsed even on this path, so the getters may return
                // partial values after a -1.
                Log.w(TAG, "Register result could not get AC or Public_RSA_Key");
                return -1;
            }
        } catch (IOException e) {
            // Load fails before any field is assigned, so the getters keep their earlier values.
            Log.d(TAG, "parse register result failed");
        }

        return -1;
    }
}
