/*
 * Maps a language-region code to one of a fixed set of supported locales. mapLocale uppercases the
 * input and turns underscores into hyphens, then looks it up in a static table filled once at
 * class load. Regional variants point to a representative locale, for example every listed Spanish
 * region to "ES-ES". Codes that are not in the table get a fallback chosen from AppConfig's
 * fallback mode.
 */
package com.pelsavio.tmmssuite.util;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleMapper {
	/**
	 * Keys and values are uppercase and hyphen-separated. The map is public and mutable, so
	 * entries added elsewhere change what mapLocale returns.
	 */
	public final static Map<String,String> localeMap= new HashMap<String, String>();
	static {
		// Each locale's own code maps to itself, so a supported code passes through unchanged.
		localeMap.put("ZH-CN", "ZH-CN");
		localeMap.put("ZH-SG", "ZH-CN");

		localeMap.put("ZH-HK", "ZH-TW");
		localeMap.put("ZH-MO", "ZH-TW");
		localeMap.put("ZH-TW", "ZH-TW");

		localeMap.put("DA-DK", "DA-DK");

		localeMap.put("NL-NL", "NL-NL");
		localeMap.put("NL-BE", "NL-NL");

		localeMap.put("EN-AU", "EN-US");
		localeMap.put("EN-BZ", "EN-US");
		localeMap.put("EN-CA", "EN-US");
		localeMap.put("EN-CB", "EN-US");
		localeMap.put("EN-IE", "EN-US");
		localeMap.put("EN-JM", "EN-US");
		localeMap.put("EN-NZ", "EN-US");
		localeMap.put("EN-PH", "EN-US");
		localeMap.put("EN-ZA", "EN-US");
		localeMap.put("EN-TT", "EN-US");
		localeMap.put("EN-GB", "EN-US");
		localeMap.put("EN-US", "EN-US");
		localeMap.put("EN-ZW", "EN-US");

		localeMap.put("FR-FR", "FR-FR");
		localeMap.put("FR-BE", "FR-FR");
		localeMap.put("FR-LU", "FR-FR");
		localeMap.put("FR-CH", "FR-FR");
		localeMap.put("FR-MC", "FR-FR");

		localeMap.put("FR-CA", "FR-CA");

		localeMap.put("DE-DE", "DE-DE");
		localeMap.put("DE-AT", "DE-DE");
		localeMap.put("DE-LI", "DE-DE");
		localeMap.put("DE-LU", "DE-DE");
		localeMap.put("DE-CH", "DE-DE");

		localeMap.put("IT-IT", "IT-IT");
		localeMap.put("IT-CH", "IT-IT");

		localeMap.put("JA-JP", "JA-JP");

		localeMap.put("KO-KR", "KO-KR");
		
		localeMap.put("NB-NO", "NB-NO");
		localeMap.put("NN-NO", "NB-NO");

		localeMap.put("PL-PL", "PL-PL");

		localeMap.put("PT-PT", "PT-PT");

		localeMap.put("PT-BR", "PT-BR");

		localeMap.put("RU-RU", "RU-RU");
		localeMap.put("RU-MO", "RU-RU");

		localeMap.put("ES-ES", "ES-ES");
		localeMap.put("ES-AR", "ES-ES");
		localeMap.put("ES-BO", "ES-ES");
		localeMap.put("ES-CL", "ES-ES");
		localeMap.put("ES-CO", "ES-ES");
		localeMap.put("ES-CR", "ES-ES");
		localeMap.put("ES-DO", "ES-ES");
		localeMap.put("ES-EC", "ES-ES");
		localeMap.put("ES-GT", "ES-ES");
		localeMap.put("ES-HN", "ES-ES");
		localeMap.put("ES-MX", "ES-ES");
		localeMap.put("ES-NI", "ES-ES");
		localeMap.put("ES-PA", "ES-ES");
		localeMap.put("ES-PE", "ES-ES");
		localeMap.put("ES-PR", "ES-ES");
		localeMap.put("ES-PY", "ES-ES");
		localeMap.put("ES-SV", "ES-ES");
		localeMap.put("ES-UY", "ES-ES");
		localeMap.put("ES-VE", "ES-ES");
		
		localeMap.put("SV-SE", "SV-SE");
		localeMap.put("SV-FI", "SV-SE");
		
		localeMap.put("TR-TR", "TR-TR");
		
	};
	
	public static String mapLocale(String isoLocaleFormat) {
		// Locale.ROOT keeps uppercasing independent of the device language. For example "zh_hk"
		// becomes "ZH-HK" and maps to "ZH-TW". A null argument throws NullPointerException. A bare
		// language such as "en" has no entry and falls back.
		String formatedIsoFormat = isoLocaleFormat.toUpperCase(Locale.ROOT).replaceAll("_", "-");
		String retMatchedLocale = localeMap.get( formatedIsoFormat);
		String fallback = "EN-US";
		// fallback mode 1 selects Japanese
		if(AppConfig.getFallbackMode() == 1) {
			fallback = "JA-JP";
		}
		// An unknown code such as "xx_YY" returns "EN-US", or "JA-JP" when the fallback mode is 1.
		return retMatchedLocale == null ? fallback : retMatchedLocale;
	}

}
