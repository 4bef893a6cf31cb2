/*
 * Holds only a private log tag built from this class's simple name.
 */
package com.pelsavio.tmmssuite.supporttool.util;

public class HTTPClientHelper
{
	private static final String TAG = LogTagHelper.getTag(HTTPClientHelper.class);
}
