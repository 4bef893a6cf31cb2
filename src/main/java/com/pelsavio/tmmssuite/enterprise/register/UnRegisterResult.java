/*
 * Reads the server's unregister reply as Java properties text and keeps its RC value for RCHandler
 * to map.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Parse the result of UnRegister
 * 
 */
public class UnRegisterResult {
    private static final String TAG = "UnRegisterResult";
    private static final String RC_TAG = "RC";

    // Server return rc value
    private String rc = "1";

    /**
     * Returns "1" until a parse loads a reply. A failed load or a null stream gives "1" again.
     */
    public String getRc() {
        return rc;
    }

    public void parse(InputStream inputResult) {
        rc = "1";
        if (inputResult == null) {
            Log.d(TAG, "InputStream result is null");
        }
        else {
            try {
                Properties props = new Properties();
                props.load(inputResult);

                // A loaded reply without an RC key sets rc to null.
                rc = props.getProperty(RC_TAG);

                Log.d(TAG, String.format("Server returned unreg rc %s", rc));
            }
            catch (IOException e) {
                Log.d(TAG, "parse unregister result failed");
            }
        }
    }
}
