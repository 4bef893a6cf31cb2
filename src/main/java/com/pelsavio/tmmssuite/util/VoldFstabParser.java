package com.pelsavio.tmmssuite.util;

import android.os.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoldFstabParser {

	/**
	 * Shell command whose output lines are fed to the parsers below.
	 */
	public static String getVoldFstabCommand() {
		return "cat /etc/vold.fstab";
	}
	
	/**
	 * @param line /etc/vold.fstab中的一行，例如"dev_mount sdcard /mnt/sdcard/external_sd auto /devices/platform/%hsmmc%/mmc_host"
	 *  去掉开头的"dev_mount"及其后三个字段，返回剩余部分；不匹配时返回null
	 */
	public static String stripMountPrefix(String line) {
		line = line.trim();
		// Matches "dev_mount", a run of whitespace, then three fields each ending in a run of
		// whitespace.
		String pattern = "dev_mount\\s+([^\\s]+\\s+){3}";
		Pattern pa = Pattern.compile(pattern);
		Matcher m = pa.matcher(line);
		boolean b = m.find();
		if(b) {
			// The match is used as a regex, so a field holding regex characters can change what is
			// removed.
			String temp = line.replaceFirst(m.group(0), "");
			return temp;
		} else {
			return null;
		}
	}

	/**
	 * /etc/vold.fstab：
	 * 
	 * dev_mount tmp /mnt/tmp auto /devices/platform/s3c-msm-hsmmc.3/mmc_host 
	 * dev_mount dbdata /mnt/dbdata auto /devices/platform/s3c-msm-hsmmc.4/mmc_host 
	 * dev_mount sdcard /mnt/sdcard/external_sd auto /devices/platform/%hsmmc%/mmc_host 
	 * 
	 * @param line "dev_mount sdcard /mnt/sdcard/external_sd auto /devices/platform/%hsmmc%/mmc_host"
	 * 挂载点为外部存储目录时，返回去掉前四个字段后的部分，否则返回null
	 */
	public static String getExternalMountSource(String line) {
		line = line.trim();
		if(line.startsWith("dev_mount")) {
			String[] fields = line.split("\\s+");
			// Needs at least three fields so that fields[2], the mount point, exists.
			if(fields.length < 3) {
				return null;
			}
			// Compared exactly, so a trailing slash or a symlinked path does not match.
			if(fields[2].equals(Environment.getExternalStorageDirectory().toString())) {
				return stripMountPrefix(line);
			} else {
				return null;
			}
				
		} else {
			return null;
		}
		
	}
	
	/**
	 * Returns the mount point of a dev_mount line unless it is the external storage directory;
	 * otherwise null.
	 */
	public static String getNonExternalMountPoint(String line) {
		line = line.trim();
		if(line.startsWith("dev_mount")) {
			String[] fields = line.split("\\s+");
			if(fields.length < 3) {
				return null;
			}
			if(fields[2].equals(Environment.getExternalStorageDirectory().toString())) {
				return null;
			} else {
				return fields[2];
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Like getExternalMountSource, but matches the mount point against the given path.
	 */
	public static String getMountSourceForPath(String line, String path) {
		line = line.trim();
		if(line.startsWith("dev_mount")) {
			String[] fields = line.split("\\s+");
			if(fields.length < 3) {
				return null;
			}
			if(fields[2].equals(path)) {
				return stripMountPrefix(line);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
}
