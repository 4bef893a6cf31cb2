/*
 * Runs a parser chosen by LicenseParserFactory for the given type over the input string and keeps
 * the resulting key-value items for getLicenseItems. Each item is logged, with the two known keys
 * named. Any Throwable is caught and logged, so a failure shows only as an unset or earlier item
 * list.
 */
package com.pelsavio.tmmssuite.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LicenseInfoParse {
private final String LOG_TAG = "LicenseInfoParse";
	
	private List<KeyValueItem> licenseItems;
	
	// getters
	public List<KeyValueItem> getLicenseItems() { return licenseItems; }
	
	/**
	 * Parse fetch result, set values in the class
	 * @param parserType
	 * @param inputString
	 */
	public void parseLicense(XmlParserType parserType, String inputString) {
		/*
		 * Parse input fetch result
		 */
		try {
			LicenseInfoParser parser  = LicenseParserFactory.createParser(parserType);
			// A null parser leaves licenseItems unchanged.
			if (parser != null) {
				parser.parse2(inputString);
				// The timer starts after parse2, so the logged duration covers only
				// getLicenseInfos.
				long start = System.currentTimeMillis();
				licenseItems = parser.getLicenseInfos();
				
				Log.i(LOG_TAG, "Parser duration=" + (System.currentTimeMillis() - start));
				List<String> string = new ArrayList<String>(licenseItems.size());
				
				for (KeyValueItem kvitem :licenseItems){
					// Keys other than these two are logged as errors but stay in the list.
					if(kvitem.getKey().equals("KEY_INSTALL_TIME")){
						Log.i(LOG_TAG, "string 4 install time: " + kvitem.getValue());
				}else if(kvitem.getKey().equals("KEY_AC_VALUE")){
						Log.i(LOG_TAG, "string 4 ac value: " + kvitem.getValue());
					}else{
						Log.e(LOG_TAG, "UNDEFINE NAME IN LINCESE XML");
					}
					string.add(kvitem.getValue());
				}
				for (KeyValueItem item : licenseItems) {
					Log.i(LOG_TAG, "string : " + item.getValue());
				}
			}
		} catch (Throwable e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}
	
	

}
