package com.pelsavio.tmmssuite.supporttool.logcollect.filter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands a saved log zip to another app (mail, messaging ...) through the share chooser. The file is
 * passed as a content URI of the app's GenericFileProvider (authority "<package>.fileprovider").
 */
public class LogShareHelper {
	private static final String TAG = "LogShareHelper";

	/**
	 * @param recipient mail address put in EXTRA_EMAIL, or null to let the user choose
	 */
	public void shareLog(Context context, File logFile, String recipient) {
		if (logFile == null || !logFile.isFile()) {
			Log.d(TAG, "no log file to share");
			return;
		}
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/zip");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, logFile.getName());
		if (recipient != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, null);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
