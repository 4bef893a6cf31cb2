/*
 * Static helpers for package presence and version checks, archive inspection, launcher shortcut
 * lookup, process and user checks, and an in-memory list of push entries. The version checks all
 * funnel into matchInstalledVersion, which compares dotted version names segment by segment. The
 * archive helpers read metadata straight from an archive file through PackageManager. addPushEntry
 * appends to the shared static list, and hasPushEntry searches whatever list it is given.
 */
package com.pelsavio.tmmssuite.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUtils {
	
	private static final String LOG_TAG = LogTagUtil.getLogTag(AppUtils.class);
    /**
     * Static, so one list serves the whole process; addPushEntry appends without checking for an
     * existing package.
     */
    public static ArrayList<AppPushDatabase.PushEntry> appPushEntries = new ArrayList();

	public static boolean isAppInstalledWithVersion(PackageManager pm, String packageName,
			String expectedVersion) {
		// if no expected version defined or length is 0, just call
		// isAppInstalled
		if (expectedVersion == null || expectedVersion.length() <= 0) {
			// An empty expectation accepts any installed version that has a name.
			return isAppInstalled(pm, packageName);
		} else {
			return matchInstalledVersion(pm, packageName, expectedVersion);
		}
	}

	public static boolean isCompanionAppInstalled(PackageManager pm, Context context) {
		String mPkgName = context.getPackageName();
		Log.d(LOG_TAG, "current pageage name is: " + mPkgName);

		// Each of the two package names checks for the other one; the first comparison ignores
		// case and the second does not, and any other host package gives false.
		if (mPkgName.equalsIgnoreCase("com.pelsavio.tmmssuite.mdm"))
			return isAppInstalled(pm, "com.pelsavio.tmmssuite.enterprise");
		else if (mPkgName.equals("com.pelsavio.tmmssuite.enterprise"))
			return isAppInstalled(pm, "com.pelsavio.tmmssuite.mdm");
		return false;
	}

	public static boolean isAppInstalled(PackageManager pm, String packageName) {
		// A null expectation makes matchInstalledVersion skip the comparison and report true
		// whenever the package exists with a non-empty version name.
		return matchInstalledVersion(pm, packageName, null);
	}

	public static boolean matchInstalledVersion(PackageManager pm, String packageName,
			String expectedVersion) {
		boolean installed = false;
		try {
			// An unknown package throws NameNotFoundException, caught below, leaving the result
			// false.
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			if (pi != null) {
				class Version
				{
					// support simple version format 1.0.1
					String version = "";

					public Version(String v)
					{
						this.version = v;
                    }

					boolean isAtLeast(Version v2)
					{
						return !isLessThan(v2);
                    }

					boolean isLessThan(Version v2)
					{
						// Besides returning early, this keeps identical versions out of the loop,
						// where both ends would reach -1 with equal segments and the loop would
						// never exit.
						if(version.equals(v2.version))
							return false;
						// Each pass takes the text up to the next dot in both strings;
						// equal-length segments compare lexically, and otherwise the shorter
						// segment is smaller, so "1.2" against "1.10" compares "2" with "10" and
						// is less.
						for(int start1 = 0, start2 = 0; ; )
						{
							int end1 = version.indexOf(".", start1);
							int end2 = v2.version.indexOf(".", start2);
							String s1 = end1 == -1 ? version.substring(start1) : version
									.substring(start1, end1);
							String s2 = end2 == -1 ? v2.version.substring(start2) : v2.version
									.substring(start2, end2);
							if(!s1.equals(s2))
							{
								if (s1.length() == s2.length())
									return (s1.compareTo(s2) >= 0) ? false : true;
								else
									return s1.length() < s2.length();
							}
							// Equal segments that end at different positions mean one version has
							// run out, and the shorter one is less: "1.0" against "1.0.1" ends at
							// -1 against 3, giving true.
							if (end1 != end2)
								return (end1 == -1) ? true : false;
							start1 = end1 + 1;
							start2 = end2 + 1;
						}
                    }
                }

				// pi.versionName may be null here; the objects are compared only after the name
				// check below succeeds.
				Version current = new Version(pi.versionName);
				Version expect = new Version(expectedVersion);

				Log.e("isAppInstalled", "---packageName:" + packageName + "---current version:"
						+ pi.versionName + "---expected version:" + expectedVersion);

				// A package with a null or empty version name counts as not installed.
				if (pi.versionName != null && pi.versionName.length() != 0) {
					if (expectedVersion == null) {
						installed = true;
					} else {
						// isAtLeast negates isLessThan, so an equal or newer version passes;
						// installed "2.1" against "2.0.5" compares "1" with "0" and passes.
						installed = current.isAtLeast(expect);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	public static boolean isShortcutOnLauncher(ContentResolver cr, String title) {
		boolean isShortcutExist = false;
		// On the single brand-and-model pair matched by isKddiDevice the lookup is skipped and
		// false is returned.
		if (isKddiDevice()) {
			return isShortcutExist;
		}
		try {
			// Three launcher settings providers are tried in turn for a favorites row with this
			// title; a later one is queried only when the earlier ones found nothing or returned
			// no cursor.
			String authority = "com.android.launcher.settings";
			Uri CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");
			String selection = "title = ?";
			Cursor c = cr.query(CONTENT_URI, null, selection, new String[] { title }, null);
			if (c != null) {
				isShortcutExist = c.moveToNext();
				c.close();
				c = null;
			}
			if (!isShortcutExist) {
				authority = "com.android.launcher2.settings";
				CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");
				selection = "title = ?";
				c = cr.query(CONTENT_URI, null, selection, new String[] { title }, null);
				if (c != null) {
					isShortcutExist = c.moveToNext();
					c.close();
					c = null;
				}
			}
			if (!isShortcutExist) {
				authority = "com.sec.android.app.twlauncher.settings";
				CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");
				selection = "title = ?";
				c = cr.query(CONTENT_URI, null, selection, new String[] { title }, null);
				if (c != null) {
					isShortcutExist = c.moveToNext();
					c.close();
					c = null;
				}
			}
		} catch (Exception e) {
			// Any exception ends the search with the result found so far.
			e.printStackTrace();
		}
		return isShortcutExist;
	}

	public static Drawable loadApkIcon(PackageManager pm, String apkPath) {
		Drawable d = null;
		// A null result, when the archive cannot be parsed, makes the method return null.
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			// Archive info leaves the source paths unset; pointing both at the archive lets
			// loadIcon read resources from that file.
			if (Build.VERSION.SDK_INT >= 8) {
				appInfo.sourceDir = apkPath;
				appInfo.publicSourceDir = apkPath;
			}
			d = appInfo.loadIcon(pm);
		}
		return d;
	}

	public static String getApkVersionName(PackageManager pm, String apkPath) {
		String name = null;
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			name = info.versionName;
		}
		return name;
	}

	public static String getApkLabel(PackageManager pm, String apkPath) {
		String label = null;
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			if (Build.VERSION.SDK_INT >= 8) {
				appInfo.sourceDir = apkPath;
				appInfo.publicSourceDir = apkPath;
			}
			label = pm.getApplicationLabel(appInfo).toString();
		}
		return label;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context; adding it twice has the
	 * same effect as once.
	 */
	public static void openApkInstaller(Context context, File file) {
		context.startActivity(
				new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
	}

	public static boolean isPrimaryUser() {
		boolean isPrimary = true;
		try {
			// Before API 17 the default true stands; myUserId is reached by reflection, user 0
			// counts as primary, and any failure also leaves true.
			if (Build.VERSION.SDK_INT >= 17) {
				Class<?> c = Class.forName("android.os.UserHandle");
				Method m = c.getDeclaredMethod("myUserId", new Class<?>[] {});
				Integer i = (Integer) m.invoke(null, new Object[] {});
				isPrimary = (i == 0);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPrimary;
	}

	/**
	 * @return true in the app's main process, whose name is the package name; the other
	 *         processes of the app carry a ":name" suffix
	 */
	public static boolean isMainProcess() {
		// From API 28 the framework supplies the name; older versions read it from /proc, and a
		// null name counts as the main process.
		String processName = Build.VERSION.SDK_INT >= 28
				? android.app.Application.getProcessName() : readProcessName();
		return processName == null || !processName.contains(":");
	}

	private static String readProcessName() {
		try {
			FileInputStream in = new FileInputStream("/proc/self/cmdline");
			try {
				// cmdline is NUL-separated, so the name ends at the first zero byte within 256
				// bytes; an empty read returns -1, skips the loop and yields null.
				byte[] buf = new byte[256];
				int len = in.read(buf);
				int end = 0;
				while (end < len && buf[end] != 0) {
					end++;
				}
				return len > 0 ? new String(buf, 0, end) : null;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean isKddiDevice() {
		// BRAND and MODEL are joined with no separator before the comparison.
		return "KDDIIS12F".equals(android.os.Build.BRAND + android.os.Build.MODEL);
	}

    public static void addPushEntry(String key, String filename, String packageName, String version) {
        AppPushDatabase.PushEntry pe = new AppPushDatabase.PushEntry();
        pe.key = key;
        pe.file = filename;
        pe.packageName = packageName;
        pe.version = version;
        appPushEntries.add(pe);
    }

    /**
     * Returns true at the first entry whose packageName equals the argument; an empty list gives
     * false.
     */
    public static boolean hasPushEntry(String packageName, List<AppPushDatabase.PushEntry> appInfo) {
        boolean appExist = false;
        Iterator<AppPushDatabase.PushEntry> iterator = appInfo.iterator();
        while (iterator.hasNext()) {
            AppPushDatabase.PushEntry pEntry = iterator.next();
            if (pEntry.packageName.equals(packageName)) {
                return true;
            } else {
                appExist = false;
            }
        }
        return appExist;
    }
}
