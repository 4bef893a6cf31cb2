/*
 * Helpers for the enterprise app scanner: scan-status flags in ScanSettings, risk tests on scan
 * results, intents that open alert screens, saving a scanned app to the result database, and
 * reading an APK's signing keys and dex digest. A scan result goes from AppInfo into AppScanInfo
 * through copyScanResult. fillSignatureDigest then adds the public-key string and dex digest, and
 * addAppToDb stores the result with its permission codes. The digest path opens the APK as a
 * JarFile and prefers the manifest's classes.dex section. When that is missing it uses
 * computeApkDigests, which reuses one read buffer held weakly in a static field.
 */
package com.pelsavio.tmmssuite.scanner.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.android.base.util.Base64Util;
import com.pelsavio.android.base.util.ByteEncoder;
import com.pelsavio.android.base.util.PackageHelper;
import com.pelsavio.tmmssuite.appcontrol.PermissionCodes;
import com.pelsavio.tmmssuite.scan.Scan;
import com.pelsavio.tmmssuite.scan.core.AppInfo;
import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.scanner.security.AppRiskDetails;
import com.pelsavio.tmmssuite.scanner.security.AppScanInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ScanEntUtils {
    private static String LOG_TAG = ScanEntUtils.class.getSimpleName();

    /**
     * Read buffer for computeApkDigests, kept across calls. It is weak so the collector may
     * reclaim it between scans. It is set to null while a call holds the buffer.
     */
    private static WeakReference<byte[]> digestBuffer;

    /**
     * True only when the manual or the scheduled status reads "Running" and the scan engine also
     * reports busy. A status left at "Running" after the engine has stopped gives false.
     */
    public static boolean isScanActive() {
        boolean active;
        String localStatus = ScanSettings.getScanStatus();
        String update_status = ScanSettings.getScheduledScanStatus();
        boolean scanRunning = (localStatus.equals("Running") || update_status.equals("Running"));

        active = false;
        if (scanRunning && Scan.isBusy()) {
            active = true;
        }
        return active;
    }

    /**
     * Only a "Running" manual status moves to "Quit". Other values, and the scheduled status, stay
     * unchanged.
     */
    public static void markScanQuit() {
        if (ScanSettings.getScanStatus().equals("Running")) {
            ScanSettings.setScanStatus("Quit");
        }
    }

    /**
     * A new SimpleDateFormat is built on each call, so concurrent callers share no formatter
     * state. It uses the default locale and time zone.
     */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Writes only when the status is not already "Running", so repeated calls cause no further
     * writes.
     */
    public static void markScanRunning() {
        if (!ScanSettings.getScanStatus().equals("Running")) {
            ScanSettings.setScanStatus("Running");
        }
    }

    /**
     * True only when riskDetails exists and its riskLevel is exactly 300. isHighRiskScanResult
     * compares its own field with 3 instead.
     */
    public static boolean isHighRiskApp(AppScanInfo appInfo){
        if(appInfo != null && appInfo.riskDetails != null){
            if (appInfo.riskDetails.riskLevel == 300){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the requested permissions as short codes, in ArrayList.toString form. The
     * permissions are fetched again by packageName with GET_PERMISSIONS, so the pkgInfo argument
     * only serves as a null guard. Each name is cut after its last dot and looked up in
     * PermissionCodes, and names with no code are dropped. Example: two permissions that map to
     * codes 5 and 12 give "[5, 12]". An unknown package name gives "[]", and a null context or
     * pkgInfo gives null.
     */
    public static String getRequestedPermissionIds(Context context, String packageName, PackageInfo pkgInfo) {
        if (context == null || pkgInfo == null)
            return null;

        PackageManager pkgManager = context.getPackageManager();
        ArrayList<Integer> result = new ArrayList<Integer>();
        try {
            pkgInfo = pkgManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = pkgInfo.requestedPermissions;

            if (requestedPermissions != null) {
                for (String permission : requestedPermissions) {
                    // convert full name of permission to short name
                    int last_dot = permission.lastIndexOf('.');
                    // A name with no dot gives lastIndexOf -1, so substring(0) keeps the whole
                    // name.
                    Integer id = PermissionCodes.getCode(permission.substring(last_dot + 1));
                    if (id != null) {
                        result.add(id);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // log error and don't record
            e.printStackTrace();
        }

        return result + "";
    }

    static private String separator = " ";

    /**
     * Opens the realtime alert screen inside this app's own package. The display text is the
     * separator followed by "appName | logName", e.g. " Foo | Bar". FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context such as a service start it. CLEAR_TOP brings an existing instance
     * forward by clearing the activities above it.
     */
    public static void showRealtimeAlert(Context context, int isPua, String appName, String logName, String pkgName) {
        String display = separator + appName + " | " + logName;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(context.getPackageName(),
                "com.pelsavio.tmmssuite.enterprise.ui.alert.RealtimeAlert");

        intent.putExtra("MalwarePackageInfo", display);
        intent.putExtra("MalwarePackageName", pkgName);
        intent.putExtra("MalwarePackageIsPua", isPua);
        context.startActivity(intent);
    }

    /**
     * Apps with isExternal set are skipped and nothing is saved. Other apps are saved with type
     * 401 when riskDetails is non-null and isPua is true, and with 400 otherwise. isPua is unboxed
     * only when riskDetails is non-null. The permission string comes from
     * getRequestedPermissionIds, so each saved app costs one PackageManager lookup.
     */
    public static void addAppToDb(Context context, AppScanInfo appInfo, Boolean isPua) {
        int riskType = 400;
        Log.e(LOG_TAG, "addAppToDB, appInfo.isExternal: " + appInfo.isExternal);
        if (appInfo.isExternal) {
            // don't add external app
        } else {
            if (appInfo.riskDetails != null && isPua) {
                //is pua
                riskType = 401;
            } else {
                riskType = 400;
            }
            ScanResultDatabaseHelper.getInstance(context)
                    .saveScanResult(appInfo, getRequestedPermissionIds(context, appInfo.packageName, appInfo.packageInfo), riskType);
        }

    }

    /**
     * True only when marsResult exists and its riskLevel equals 3.
     */
    public static boolean isHighRiskScanResult(AppInfo appInfo){
        if(appInfo != null && appInfo.marsResult !=null) {
            if (appInfo.marsResult.riskLevel == 3) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The history id is sent as a String here, while showVulnerabilityAlert sends a long under the
     * same key. Each alert screen must read the extra with the matching type.
     */
    public static void showPrivacyAlert(Context context, String historyId) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(context.getPackageName(),
                "com.pelsavio.tmmssuite.enterprise.ui.alert.RealTimeAlert4Privacy");

        intent.putExtra("history_id", historyId);
        context.startActivity(intent);
    }

    public static void showVulnerabilityAlert(Context context, long history_id) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(context.getPackageName(),
                "com.pelsavio.tmmssuite.enterprise.ui.alert.RealTimeAlert4Vulnerability");

        intent.putExtra("history_id", history_id);
        context.startActivity(intent);
    }

    /**
     * Copies fields from the engine's AppInfo into the AppScanInfo; packageInfo, privacyResult and
     * riskResult end up as shared references. riskDetails is always replaced by a new object, so
     * any earlier details on result are lost. riskLevel and maliciousRiskLevel both take
     * getRiskLevel(), and privacyRisk and privacyRiskLevel both take getPrivacyRisk(). With a null
     * riskResult or privacyResult, the related fields keep their AppRiskDetails defaults.
     */
    public static void copyScanResult(AppInfo scanResult, AppScanInfo result) {
        result.appName = scanResult.appName;
        result.filePath = scanResult.filePath;
        result.isExternal = scanResult.isExternal;
        result.versionName = scanResult.versionName;
        result.versionCode = scanResult.versionCode;
        result.fileSize = scanResult.fileSize;
        result.installTime = scanResult.installTime;
        result.updateTime = scanResult.updateTime;
        result.packageName = scanResult.packageName;
        result.source = scanResult.source;
        result.packageInfo = scanResult.packageInfo;
        result.privacyResult = scanResult.privacyResult;
        result.riskResult = scanResult.riskResult;
        result.riskDetails = new AppRiskDetails();
        if (scanResult.riskResult != null) {
            result.riskDetails.category = scanResult.riskResult.getCategory();
            result.riskDetails.riskLevel = scanResult.riskResult.getRiskLevel();
            result.riskDetails.threatName = scanResult.riskResult.getThreatName();
            result.riskDetails.threatType = scanResult.riskResult.getThreatType();
            result.riskDetails.description = scanResult.riskResult.getDescription();
            result.riskDetails.severity = scanResult.riskResult.getSeverity() ;
            result.riskDetails.maliciousRiskLevel = scanResult.riskResult.getRiskLevel();
        }
        if (scanResult.privacyResult != null) {
            result.riskDetails.privacyRisk = scanResult.privacyResult.getPrivacyRisk();
            result.riskDetails.privacyRiskLevel = scanResult.privacyResult.getPrivacyRisk();
        }
    }

    /**
     * Sets formattedPublicKey and dexDigest on result. When signatures are present, the key comes
     * from PackageHelper and the digest from the manifest's classes.dex section, and APK digests
     * are computed only when that section is absent. When signatures are null, both values come
     * from computeApkDigests. Empty values then fall back to the computed digests. The digest is
     * read as Base64 and re-encoded with ByteEncoder; if decoding throws, the raw Base64 text is
     * kept.
     */
    public static void fillSignatureDigest(AppScanInfo result) {
        ContentValues digests = null;
        String dexDigest = "";
        if (result.packageInfo != null){
            try {
                if(result.packageInfo.signatures != null) {
                    result.formattedPublicKey = PackageHelper.formatPublicKey(result.packageInfo.signatures);

                    if (result.packageInfo.applicationInfo != null && result.packageInfo.applicationInfo.sourceDir != null) {
                        JarFile apkJarFile = new JarFile(result.packageInfo.applicationInfo.sourceDir);
                        Attributes attributes = getDexManifestAttributes(apkJarFile);
                        apkJarFile.close();
                        if (attributes != null) {
                            // When the section has several attributes, each one overwrites
                            // dexDigest, so the last in keySet order wins.
                            for (Object attrName : attributes.keySet()) {
                                dexDigest = (String) attributes.get(attrName);
                            }
                        } else {
                            digests = computeApkDigests(result.packageInfo.applicationInfo.sourceDir);
                        }
                    }
                }else{
                     if(result.packageInfo.applicationInfo!= null && result.packageInfo.applicationInfo.sourceDir != null){
                        digests = computeApkDigests(result.packageInfo.applicationInfo.sourceDir);
                     }
                }
            }catch (Exception e) {
                Log.d(LOG_TAG, "Get dex digest failed!");
                e.printStackTrace();
            }
        }

        // Takes the computed "signature" only when the package signatures produced nothing, for
        // example because they were null.
        if (TextUtils.isEmpty(result.formattedPublicKey) && digests != null)
            result.formattedPublicKey = digests.getAsString("signature");

        Log.d(LOG_TAG, "formattedPublicKey: "+result.formattedPublicKey);

        if (TextUtils.isEmpty(dexDigest) && digests != null)
            dexDigest = digests.getAsString("dexDigest");

        try {
            if(!TextUtils.isEmpty(dexDigest)) {
                byte[] digestBytes = Base64Util.decode(dexDigest);
                result.dexDigest = ByteEncoder.encode(digestBytes);
                Log.d(LOG_TAG, "Decoded Dex Digest String:" + result.dexDigest);
            }
        }catch(Exception e){
            Log.d(LOG_TAG, "Decoded Dex Digest String failed!");
            result.dexDigest = dexDigest;
            e.printStackTrace();
        }
    }

    /**
     * Returns the manifest's per-entry attributes for classes.dex. It gives null when there is no
     * manifest, no such section, or reading throws. Exceptions are printed and swallowed, so
     * callers cannot tell a failure from an absent section.
     */
    public static Attributes getDexManifestAttributes(JarFile jarFile) {
        Attributes attributes = null;
        try{
            if(jarFile.getManifest() != null){
                jarFile.getManifest().getEntries();
                attributes = jarFile.getManifest().getAttributes("classes.dex");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributes;
    }

    /**
     * Returns a ContentValues with up to three keys. dexDigestAlgorithm and dexDigest come from
     * the manifest's classes.dex section. signature holds the sorted SHA-1 hashes of the public
     * keys that sign the first file entry outside META-INF. The method returns null when that
     * entry has no certificates or cannot be read. An IOException or RuntimeException leaves ret
     * with whatever was put before it; a non-X.509 certificate failing the cast is one such case.
     */
    private static ContentValues computeApkDigests(String sourceDir) {
        byte[] readBuffer = null;
        WeakReference<byte[]> readBufferRef;

        // reuse the shared read buffer if it has not been collected
        readBufferRef = digestBuffer;
        // The field is cleared while the buffer is in use, so a call that starts meanwhile finds
        // null and allocates its own array.
        if (readBufferRef != null) {
            digestBuffer = null;
            readBuffer = (byte[]) readBufferRef.get();
        }
        if (readBuffer == null) {
            // 8 KiB is only the chunk size; entries of any length are read through it in a loop.
            readBuffer = new byte[8 * 1024];
            readBufferRef = new WeakReference(readBuffer);
        }

        Enumeration entries;
        ContentValues ret = new ContentValues();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(sourceDir);

            Attributes attributes = getDexManifestAttributes(jarFile);
            if(attributes != null){
                // With several attributes, both keys end up holding the last one in keySet order.
                for (Object attrName : attributes.keySet()) {
                    ret.put("dexDigestAlgorithm", attrName.toString());
                    ret.put("dexDigest", (String) attributes.get(attrName));
                }
            }

            Certificate[] certs = null;
            // Only the first non-directory entry outside META-INF/ is read, and its signers stand
            // for the whole APK. The loop breaks right after that entry.
            for (entries = jarFile.entries(); entries.hasMoreElements(); ) {
                JarEntry je = (JarEntry) entries.nextElement();
                if (!je.isDirectory() && !je.getName().startsWith("META-INF/")) {

                    certs = readEntryCertificates(jarFile, je, readBuffer);
                    if (certs == null) {
                        jarFile.close();
                        return null;
                    }
                    break;
                }

            }
            jarFile.close();
            // The buffer is handed back only after reading ends, so the next call can reuse it.
            digestBuffer = readBufferRef;

            if (certs != null && certs.length > 0) {
                ArrayList<byte[]> rsaKeyEncodes = new ArrayList<byte[]>();
                for (int i = 0; i < certs.length; i++) {
                    X509Certificate xCert = (X509Certificate) certs[i];
                    rsaKeyEncodes.add(xCert.getPublicKey().getEncoded());
                }
                String publicKeyString = combineKeyHashes(rsaKeyEncodes);
                ret.put("signature", publicKeyString);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Reads the entry to its end through the given buffer, throwing the bytes away, and then
     * returns its certificates. It returns null when reading fails or when the entry is unsigned.
     */
    private static Certificate[] readEntryCertificates(JarFile jarFile, JarEntry entry, byte[] readBuffer) {
        InputStream in = null;
        Certificate[] ret = null;
        try {
            in = jarFile.getInputStream(entry);
            // the entry must be read completely before its certificates are available
            while (in.read(readBuffer, 0, readBuffer.length) != -1) {
            }
            in.close();
            ret = entry != null ? ((JarEntry) entry).getCertificates() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * Builds one string that does not depend on certificate order. Each key encoding is hashed
     * with SHA-1 to 40 hex characters, and the hashes are sorted as strings and joined with no
     * separator. Example: hashes "b1…" and "07…" in either order give "07…b1…", 80 characters in
     * all. No keys give an empty string, and a hashing exception gives null.
     */
    private static String combineKeyHashes(ArrayList<byte[]> rsaKeyEncodes) {
        ArrayList<String> sha1Strings = new ArrayList<String>();
        try {
            for (byte[] encode : rsaKeyEncodes) {
                sha1Strings.add(sha1Hex(encode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Object[] sha1ObjArray = sha1Strings.toArray();
        Arrays.sort(sha1ObjArray);
        StringBuilder ret = new StringBuilder();
        for (Object sha1 : sha1ObjArray) {
            ret.append((String) sha1);

        }
        return ret.toString();
    }

    /**
     * Lower-case hex of the SHA-1 digest, two characters per byte and 40 in all. Returns null when
     * the platform has no SHA-1.
     */
    private static String sha1Hex(byte[] signature) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        md.update(signature);
        byte[] digest = md.digest();

        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, written "ff", instead
            // of the sign-extended "ffffffff".
            String hex = Integer.toHexString(0xFF & digest[i]);
            // Pads one-digit values: byte 0x0a gives "a", which is written as "0a".
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }

        return sb.toString();
    }
}
