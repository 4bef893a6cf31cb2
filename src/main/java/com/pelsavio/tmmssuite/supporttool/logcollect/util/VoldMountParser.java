/*
 * Parses lines that start with dev_mount, whose third whitespace-separated field is a mount point,
 * and compares that field with Environment.getExternalStorageDirectory(). This separates the entry
 * for the primary external storage from the others. Lines that are not dev_mount lines, or that
 * are too short, give null.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.os.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoldMountParser {
	/**
	 * Returns the mount point only when it differs from the external storage path.
	 */
	public static String getNonExternalMountPath(String line) {
		String result = null;
		String trimmed = line.trim();
		if (trimmed.startsWith("dev_mount")) {
			String[] fields = trimmed.split("\\s+");
			if (fields.length >= 3) {
				String oldname = fields[2];
				if (!oldname.equals(Environment.getExternalStorageDirectory().toString()))
					result = oldname;
			}
		}
		return result;
	}

	public static String getMountPathForPoint(String path, String point) {
		String trimmed = path.trim();
		if (trimmed.startsWith("dev_mount")) {
			String[] fields = trimmed.split("\\s+");
			if (fields.length >= 3 && fields[2].equals(point)) {
				return stripDevMountPrefix(trimmed);
			}
		}
		return null;
	}

	public static String getExternalMountPath(String path) {
		String result = null;
		String trimmed = path.trim();
		if (trimmed.startsWith("dev_mount")) {
			String[] fields = trimmed.split("\\s+");
			if ((fields.length >= 3) && (fields[2].equals(Environment.getExternalStorageDirectory().toString())))
				result = stripDevMountPrefix(trimmed);
		}
		return result;
	}

	/**
	 * Strips "dev_mount" and the next three tokens. For example, "dev_mount sdcard /mnt/sdcard
	 * auto /devices/x" leaves "/devices/x". The pattern needs whitespace after the third token, so
	 * a line that ends right after it returns null.
	 */
	public static String stripDevMountPrefix(String path) {
		String result = null;
		String trimmed = path.trim();
		Matcher matcher = Pattern.compile("dev_mount\\s+([^\\s]+\\s+){3}").matcher(trimmed);
		if (matcher.find())
			result = trimmed.replaceFirst(matcher.group(0), "");
		return result;
	}

	public static String getVoldFstabCommand() {
		return "cat /etc/vold.fstab";
	}
}
