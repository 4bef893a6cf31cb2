/*
 * Treats both null and a zero-length string as empty; a string of only whitespace is not empty.
 */
package com.pelsavio.tmmssuite.supporttool.util;

public class StringUtils
{
	public static boolean isEmpty(String s)
	{
		if(s == null)
		{
			return true;
		}
		
		return s.isEmpty();
	}
}
