/*
 * Maps an XmlParserType to a LicenseInfoParser. Only DOM yields a parser, a
 * TMMSDomXmlLicenseInfoParser; every other type returns null, and a null argument throws
 * NullPointerException at the switch.
 */
package com.pelsavio.tmmssuite.util;

public abstract class LicenseParserFactory {
	/**
	* createParser:(获取解析xml的不同解析方式的实例).<br/>
	*
	* @param xmlParser
	* @return LicenseInfoParser，不支持的解析方式返回null
	*/
	public static LicenseInfoParser createParser(XmlParserType xmlParser) {
		LicenseInfoParser parser = null;
		switch (xmlParser) {
			case DOM:
				parser = new TMMSDomXmlLicenseInfoParser();
				break;
		}
		return parser;
	}
}
