/*
 * Stand-in for the Samsung Knox SDK's enterprise manager (obfuscated as com.b.a.a.f), which the
 * device provides. It keeps the device's Knox SDK version and the device's containers in memory,
 * so that the app's Knox code runs on devices and hosts without Knox.
 */
package com.b.a.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class f {

    /** Knox SDK versions in release order; ordinal 6 and above is Knox 2. */
    public enum SdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_NONE, KNOX_ENTERPRISE_SDK_VERSION_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_0_1,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_2, KNOX_ENTERPRISE_SDK_VERSION_1_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_2_0,
        KNOX_ENTERPRISE_SDK_VERSION_2_0, KNOX_ENTERPRISE_SDK_VERSION_2_1
    }

    private static final f instance = new f();
    /** What the device reports; a device without Knox reports NONE. */
    private static SdkVersion deviceVersion = SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_NONE;
    private static int nextContainerId = 100;

    static final Map<Integer, e> knox1Containers = new HashMap<Integer, e>();
    static final Map<Integer, com.b.a.a.a.b> knox2Containers = new HashMap<Integer, com.b.a.a.a.b>();

    public static f a() {
        return instance;
    }

    /** Sets the Knox SDK version that this device reports. */
    public static void setDeviceVersion(SdkVersion version) {
        deviceVersion = version;
    }

    public SdkVersion b() {
        return deviceVersion;
    }

    /** The container with this id (a Knox 2 one too, seen through the Knox 1 API), or null when there is none. */
    public e a(int containerId) {
        synchronized (f.class) {
            if (!knox1Containers.containsKey(containerId) && knox2Containers.containsKey(containerId)) {
                knox1Containers.put(containerId, new e(containerId));
            }
            return knox1Containers.get(containerId);
        }
    }

    /** The Knox 2 container with this id, or null when there is none. */
    public com.b.a.a.a.b a(Context context, int containerId) {
        synchronized (f.class) {
            return knox2Containers.get(containerId);
        }
    }

    static synchronized int newContainerId() {
        return nextContainerId++;
    }

    static synchronized boolean exists(int containerId) {
        return knox1Containers.containsKey(containerId) || knox2Containers.containsKey(containerId);
    }

    /** Adds a Knox 2 container to the device's containers. */
    public static synchronized void addContainer(com.b.a.a.a.b container) {
        knox2Containers.put(container.getId(), container);
    }

    /** Removes a container of either generation; false when there was none. */
    public static synchronized boolean removeContainer(int containerId) {
        return knox1Containers.remove(containerId) != null | knox2Containers.remove(containerId) != null;
    }
}
