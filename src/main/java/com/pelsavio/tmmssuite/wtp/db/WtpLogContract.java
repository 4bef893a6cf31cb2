package com.pelsavio.tmmssuite.wtp.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

/**
 * @desc contract for DB 
 */
public final class WtpLogContract {
	/**
	 * Read once, when the class first loads; the url content uri below is built from this value.
	 */
	public static final String authority = AppConfig.getWtpUrlProvider();
    	
    public static final class UrlColumns implements BaseColumns {

    	public static final Uri contentUri = Uri.parse("content://" +  authority + "/url");
    }

}
