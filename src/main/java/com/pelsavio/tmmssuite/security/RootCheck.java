/*
 * Sets securityInfo.status to ROOTED or NOT_ROOTED by calling, through reflection, the static
 * no-argument foundSU method of a RootDetector class loaded by name. It sets UNKNOWN_STATUS if
 * loading, lookup, invocation or Boolean unboxing fails.
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;

import java.lang.reflect.Method;

public class RootCheck extends BaseSecurityCheck {

	public RootCheck(SecurityInfo securityInfo, Context context) {
		super(securityInfo, context);
	}

	@Override
	public void performCheck() {
		try {
			Class rootDetector = Class.forName("com.pelsavio.tmmssuite.enterprise.util.RootDetector");
			Method foundSU = rootDetector.getMethod("foundSU");
			boolean foundsu = (Boolean) foundSU.invoke(null, (Object[]) null);
			if (foundsu) {
				securityInfo.status = SecurityInfo.ROOTED;
			} else {
				securityInfo.status = SecurityInfo.NOT_ROOTED;
			}
		} catch (Exception e) {
			securityInfo.status = SecurityInfo.UNKNOWN_STATUS;
			e.printStackTrace();
		}
	}
}
