package com.pelsavio.mars.marssdk.scan;

import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.pelsavio.tmmssuite.CoreTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the engine asks the app about an installed package and about system resources. */
@RunWith(CoreTestRunner.class)
public class PackageParserTest {
    /** A self-signed EC certificate; the SHA1 of its public key is PUBKEY_SHA1. */
    private static final String CERT = "MIIBbzCCARWgAwIBAgIUS5Asc/MOvzYyMb/QgoOLrgfoA2owCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAgFw0yNjEy"
            + "MTgxNzU0NDNaGA8yMDUxMDgwOTE3NTQ0M1owDDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABFBEhluAiRAo+NUhfDtmO9xn1Q6x"
            + "yXHcp2EverszmfTcRZwBs++VICS1+FyVL87/R7vl84DkO1DJy0jdZKKpKlijUzBRMB0GA1UdDgQWBBSvkRbDWt3N6kN29JHf2LcEqg7TDzAfBgNVHSME"
            + "GDAWgBSvkRbDWt3N6kN29JHf2LcEqg7TDzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIGsccX61XII6gR8bfbOq3TZuAZJjnAkkujni"
            + "qjjQpmcjAiEA7vPdCOtNWEuA2poDLZhhCSkDEau08sNKAEEhAgUaslA=";
    private static final String PUBKEY_SHA1 = "95F29A13DCA83CF76B8120C33022542CBFEEC029";
    private static final byte[] DEX = "dex\n035\0".getBytes(StandardCharsets.ISO_8859_1);

    /** Installs a test-made apk holding classes.dex and, when given, a manifest section for it. */
    private File install(String pkg, String manifest) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), pkg + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            if (manifest != null) {
                zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(DEX);
        }
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.versionCode = 7;
        info.signatures = new Signature[]{new Signature(Base64.decode(CERT, Base64.DEFAULT))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    @Test
    public void packageInfoOfAnInstalledApk() throws Exception {
        PackageParser.setContext(RuntimeEnvironment.getApplication());
        File apk = install("com.test.notes", "Manifest-Version: 1.0\n\nName: classes.dex\n"
                + "SHA-256-Digest: LFSkxRGSYBZ0Yj0kfoJ/+PzuchLtp/7WurWk6Vms5Y4=\n\n");
        PackageInfo info = PackageParser.getPackageInfo("com.test.notes");
        assertEquals("Notes", info.getAppLabel());
        assertEquals(7, info.getVersionCode());
        assertEquals(PUBKEY_SHA1, info.getPubkeySha1());
        assertEquals("2C54A4C51192601674623D247E827FF8FCEE7212EDA7FED6BAB5A4E959ACE58E", info.getDexSha1());
        assertEquals(apk.length(), info.getSize());

        // without a digest in the manifest the dex itself is hashed
        install("com.test.plain", null);
        assertEquals("3BA883142F1CCAFA6338FCC235DAE903378B84FA", PackageParser.getPackageInfo("com.test.plain").getDexSha1());
        assertNull(PackageParser.getPackageInfo("com.test.missing"));
    }

    @Test
    public void systemResourceNamesAndValues() {
        assertEquals("android:string/ok", ResourceParser.getResourceName(android.R.string.ok));
        assertEquals("OK", ResourceParser.getResourceValue(android.R.string.ok));
        assertEquals("1fffffff", ResourceParser.getResourceName(0x1fffffff));
        assertEquals("@1fffffff", ResourceParser.getResourceValue(0x1fffffff));
    }
}
