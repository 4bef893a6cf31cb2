package com.pelsavio.tmmssuite.misc;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

public class DefaultProvider {
	public static int getCode(){
		return 0;
	}

	/** @return the scan content provider's authority for the app's package */
	public static String getScanProvider(){
		return AppConfig.getPackageName() + ".provider.scan";
	}
}
