/*
 * Declares a class whose only member is a private static log tag, with no methods.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

public class ClassSpy {
	
	private static String LOG_TAG = "tmmssuite.ClassSpy";
}
