/*
 * Stand-in for the Samsung Knox 1 SDK's container application policy (obfuscated; named a_2 so
 * that the class does not clash with the package com.b.a.a.a): the packages installed in a
 * container and which of them are disabled.
 */
package com.b.a.a;

import java.util.LinkedHashSet;
import java.util.Set;

public class a_2 {
    private final Set<String> installed = new LinkedHashSet<String>();
    private final Set<String> disabled = new LinkedHashSet<String>();

    /** The packages installed in the container. */
    public synchronized String[] a() {
        return installed.toArray(new String[installed.size()]);
    }

    /** Disables an installed package; false when it is not installed. */
    public synchronized boolean a(String packageName) {
        if (!installed.contains(packageName)) {
            return false;
        }
        disabled.add(packageName);
        return true;
    }

    /** Enables an installed package; false when it is not installed. */
    public synchronized boolean b(String packageName) {
        disabled.remove(packageName);
        return installed.contains(packageName);
    }

    /** Installs a package into the container; the callback is not called. */
    public synchronized boolean a(String packageName, int installFlags, d callback) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        installed.add(packageName);
        return true;
    }

    public synchronized boolean isDisabled(String packageName) {
        return disabled.contains(packageName);
    }
}
