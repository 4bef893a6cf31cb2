/*
 * Decides whether the file called name inside dir is accepted, with a Context available to the
 * check.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.filter;

import android.content.Context;

import java.io.File;

public interface LogFileFilter {

	public boolean accept(Context context, File dir, String name);
}
