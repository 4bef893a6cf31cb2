/*
 * Builds a log tag by prefixing a class's simple name, so HTTPClientHelper becomes
 * "SupportTool.HTTPClientHelper".
 */
package com.pelsavio.tmmssuite.supporttool.util;

public class LogTagHelper
{
	public static String getTag(Class<?> clazz)
	{
		return "SupportTool." + clazz.getSimpleName();
	}
}
