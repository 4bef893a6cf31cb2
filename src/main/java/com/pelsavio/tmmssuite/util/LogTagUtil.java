/*
 * Builds log tags as "TMMS." plus the class's simple name, cut to at most 23 characters.
 */
package com.pelsavio.tmmssuite.util;

public class LogTagUtil {
	public static String getLogTag( Class<?> clazz ) {
		String logTag = "TMMS." + clazz.getSimpleName();
		final int LOG_TAG_MAX_LENGTH = 23;
		if( logTag.length() > LOG_TAG_MAX_LENGTH ) {
			// For example, "TMMS.NotificationHelper" is exactly 23 characters and stays whole. A
			// longer class name loses its tail.
			logTag = logTag.substring(0, LOG_TAG_MAX_LENGTH);
		}
		return logTag;
	}

	/** Same tag as {@link #getLogTag(Class)}. */
	public static String getTag( Class<?> clazz ) {
		return getLogTag(clazz);
	}
}
