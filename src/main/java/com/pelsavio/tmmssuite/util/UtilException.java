/*
 * Checked exception with an optional detail message and no extra fields.
 */
package com.pelsavio.tmmssuite.util;

public class UtilException extends Exception {
	public UtilException() {
		super();
	}

	public UtilException(String detailMessage) {
		super(detailMessage);
	}
}
