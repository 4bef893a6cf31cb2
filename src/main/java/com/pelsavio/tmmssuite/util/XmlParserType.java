/*
 * Lists XML parsing strategies; LicenseParserFactory builds a parser only for DOM.
 */
package com.pelsavio.tmmssuite.util;

public enum XmlParserType {
 SAX, DOM, ANDROID_SAX, XML_PULL
}
