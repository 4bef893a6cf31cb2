/*
 * Stand-in for the Samsung Knox 2 SDK's application policy (obfuscated; named a_2 so that the
 * class does not clash with the package android.app.enterprise.a): the apps installed in a
 * container, their enabled state and the black and white lists.
 */
package android.app.enterprise;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class a_2 {
    /** Installed packages and whether each is enabled. */
    private final Map<String, Boolean> packages = new LinkedHashMap<String, Boolean>();
    private final Set<String> blackList = new LinkedHashSet<String>();
    private final Set<String> whiteList = new LinkedHashSet<String>();
    private String pendingApk = null;

    /** Clears the black and white lists. */
    public synchronized boolean a() {
        blackList.clear();
        whiteList.clear();
        return true;
    }

    public synchronized boolean c(String packageName) {
        blackList.add(packageName);
        return true;
    }

    public synchronized boolean b(String packageName, boolean installable) {
        if (installable) {
            whiteList.add(packageName);
        } else {
            whiteList.remove(packageName);
        }
        return true;
    }

    /** The installed packages, or only the enabled ones when enabledOnly is set. */
    public synchronized String[] a(boolean enabledOnly) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : packages.entrySet()) {
            if (!enabledOnly || entry.getValue()) {
                result.add(entry.getKey());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /** Sets the enabled state of packages; returns those that are not installed. */
    public synchronized String[] a(String[] packageNames, boolean enabled) {
        List<String> denied = new ArrayList<String>();
        for (String name : packageNames) {
            if (packages.containsKey(name)) {
                packages.put(name, enabled);
            } else {
                denied.add(name);
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    public synchronized boolean isBlackListed(String packageName) {
        return blackList.contains(packageName);
    }

    /** Whether a package is installed in the container. */
    public synchronized boolean a(String packageName) {
        return packages.containsKey(packageName);
    }

    /**
     * Installs an APK file into the container; false when the file is missing or its package is
     * black-listed. The package is registered under its name by b(String).
     */
    public synchronized boolean a(String apkPath, boolean onSdCard) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        pendingApk = apkPath;
        return true;
    }

    /** Registers the package installed from the last APK. */
    public synchronized boolean b(String packageName) {
        if (pendingApk == null || blackList.contains(packageName)) {
            return false;
        }
        pendingApk = null;
        packages.put(packageName, true);
        return true;
    }
}
