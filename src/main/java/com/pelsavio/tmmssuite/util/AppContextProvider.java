package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;

/**
 * The application context, and the screens and addresses that code without an activity of its own
 * opens.
 */
public class AppContextProvider {
    /** Asks for an enrollment key. */
    public static final String enrollKeyInputActivity = "com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByEkActivity";
    /** The licence agreement that then enrolls with the key an SMS brought. */
    public static final String smsEnrollActivity = "com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView";
    /** Enrolls with a directory account. */
    public static final String enrollActivity = "com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByAdActivity";
    /** Lists the network risks found (with the "Security Type" extra "Network Protection"). */
    public static final String NETWORK_RISK_ACTIVITY = "com.pelsavio.tmmssuite.enterprise.ui.security.SecurityRiskActivity";

    public static Context getContext() {
        return AppConfig.getContext();
    }

    /** @return the address of the web block page, to which the query parameters are appended */
    public static String getBaseUrl() {
        return getContext().getString(R.string.wrs_block_page);
    }
}
