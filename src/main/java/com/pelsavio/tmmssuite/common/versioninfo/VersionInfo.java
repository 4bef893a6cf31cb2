package com.pelsavio.tmmssuite.common.versioninfo;

/**
 * The product version, as sent to the servers and shown to the user.
 */
public class VersionInfo {
    private static final int MAJOR = 9;
    private static final int MINOR = 8;
    private static final int PATCH = 0;
    private static final int BUILD = 1080;

    /** @return "major.minor.patch" */
    public static String getVersion() {
        return MAJOR + "." + MINOR + "." + PATCH;
    }

    /** @return "major.minor.patch.build" */
    public static String getVersionWithBuild() {
        return getVersion() + "." + BUILD;
    }

    /** @return "major.minor" */
    public static String getMajorMinorVersion() {
        return MAJOR + "." + MINOR;
    }
}
