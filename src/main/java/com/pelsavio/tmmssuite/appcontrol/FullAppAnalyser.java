/*
 * Builds an AppDetail record for one installed package and decides whether the loaded AppPolicy
 * blocks it. The constructor loads the policy and fills the record once through getAppInfo, which
 * caches it. The record combines PackageInfo fields, mapped permission codes, the APK size and two
 * digests from fillDigests. fillDigests takes the signer hash from PackageInfo signatures when
 * they are present; otherwise it opens the APK through readApkValues and hashes the public keys of
 * the first signed entry. isBlocked applies one of four policy modes to the package name,
 * requested permissions or categories.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.util.ByteCodec;
import com.pelsavio.tmmssuite.util.HashUtil;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FullAppAnalyser {

    private static final String LOG_TAG = "FullAppAnalyser";

    /**
     * Package under analysis; a null here makes getAppInfo, getRequestedPermissionCodes and
     * isBlocked return early.
     */
    private PackageInfo targetPackage = null;
    private Context context = null;
    /**
     * Record cached by getAppInfo; the constructor builds it and later calls return the same
     * instance.
     */
    private AppDetail appInfo = null;

    /**
     * Loaded at construction; isBlocked reloads it only if it has become null.
     */
    AppPolicy policy = null;

    /**
     * Builds the AppDetail eagerly, so the APK file is opened by fillDigests during construction
     * rather than on first use.
     */
    public FullAppAnalyser(PackageInfo pkgInfo, Context mContext) {
        targetPackage = pkgInfo;
        context = mContext;
        policy = AppPolicy.load(context);
        getAppInfo();
    }

    public PackageInfo getTargetPackage() {
        return targetPackage;
    }

    /**
     * Returns null when context or package is missing; otherwise builds the record on the first
     * call and returns the cached one afterwards.
     */
    public AppDetail getAppInfo() {
        if (context == null || targetPackage == null) {
            Log.w(LOG_TAG, "context or targetPkg is empty, so return");
            return null;
        }
        if (appInfo != null) {
            return appInfo;
        }
        appInfo = new AppDetail();
        ApplicationInfo applicationInfo = targetPackage.applicationInfo;
        // packageName receives the display label from PackageManager and appName the package id;
        // certificateHash holds versionCode as text, e.g. 42 becomes "42".
        appInfo.packageName = applicationInfo.loadLabel(context.getPackageManager()).toString();
        appInfo.appName = targetPackage.packageName;
        appInfo.versionName = targetPackage.versionName;
        appInfo.certificateHash = String.valueOf(targetPackage.versionCode);
        // permissions starts null, so matchesCategory resolves categories through
        // AppCategoryHelper instead of reading this list.
        appInfo.permissions = null;

        // The install and update times exist on PackageInfo only from Gingerbread on; on older
        // releases these fields keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            appInfo.firstInstallTime = targetPackage.firstInstallTime;
            appInfo.lastUpdateTime = targetPackage.lastUpdateTime;
        }

        // Queries PackageManager again with GET_PERMISSIONS, so the codes come from a fresh lookup
        // rather than from targetPackage's own requestedPermissions.
        appInfo.categoryIds = getRequestedPermissionCodes(targetPackage.packageName);

        // lastUsedTime carries the APK size in bytes; a missing sourceDir file leaves it at 0.
        File file = new File(applicationInfo.sourceDir);
        long size = 0;
        if (file.exists()) {
            size = file.length();
        }
        appInfo.lastUsedTime = size;

        // Runs last, so the signature fields are set on an otherwise finished record.
        fillDigests(appInfo, targetPackage);

        return appInfo;
    }

    /**
     * Maps each requested permission to a numeric code by its short name after the last dot, e.g.
     * android.permission.CAMERA is looked up as CAMERA. Names without a code are dropped, and an
     * unknown package yields an empty list.
     */
    private ArrayList<Integer> getRequestedPermissionCodes(String packageName) {
        if (context == null || targetPackage == null) {
            Log.w(LOG_TAG, "context or targetPkg is empty, so return");
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        String[] perms;
        PackageInfo info = null;
        ArrayList<Integer> permissionCodes = new ArrayList<Integer>();

        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            perms = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return permissionCodes;
        }

        if (perms != null) {
            for (String perm : perms) {
                perm = perm.substring(perm.lastIndexOf('.') + 1);
                Integer code = PermissionCodes.getCode(perm);
                if (code != null) {
                    permissionCodes.add(code);
                }
            }
        }
        return permissionCodes;
    }

    /**
     * Approved-list mode blocks anything absent from approvedList, so an empty or null list blocks
     * every app. Blocked-list mode blocks only listed packages. Permission mode blocks when the
     * app is not in permApprovedList and either requests a denied permission or is in
     * permBlockedList. Category mode delegates to matchesCategory.
     */
    public boolean isBlocked() {
        if (context == null || targetPackage == null) {
            Log.w(LOG_TAG, "context or targetPkg is empty, so return");
            return false;
        }

        Log.d(LOG_TAG, "Current targetPkg is " + targetPackage.packageName);
        // ignore our own application.
        if (targetPackage.packageName.equals(context.getPackageName())) {
            Log.d(LOG_TAG, "TMMS client package will never be blocked whatever the policy.");
            return false;
        }

        if (policy == null) {
            policy = AppPolicy.load(context);
        }
        // A disabled policy makes every mode return not blocked.
        if (!policy.enabled) {
            Log.d(LOG_TAG, "Policy disable app control policy, so return");
            return false;
        }

        boolean isBlock = false;
        switch (policy.controlType) {
        case ENABLE_APPROVED_LIST:
            Log.d(LOG_TAG, "Policy type is Enable Approved List");
            boolean isApp = isInApprovedList(policy.approvedList, targetPackage.packageName);
            if (!isApp) {
                isBlock = true;
                Log.d(LOG_TAG, "The application is not in approved list, so should be block.");
            }
            break;
        case ENABLE_BLOCKED_LIST:
            Log.d(LOG_TAG, "Policy type is Enable Blocked List.");
            boolean isBlocked = isInBlockedList(policy.blockedList, targetPackage.packageName);
            if (isBlocked) {
                isBlock = true;
                Log.d(LOG_TAG, "The application is in blocked list, so should be block.");
            }
            break;
        case ENABLE_PERMISSION:
            Log.d(LOG_TAG, "Policy type is Enable permission.");

            // requestedPermissions is null when the app requests none or the info was fetched
            // without GET_PERMISSIONS; the empty list then makes hasDeniedPermission return false.
            String[] permStrings = targetPackage.requestedPermissions;
            ArrayList<String> permissionList = new ArrayList<String>();
            if (permStrings == null) {
                Log.d(LOG_TAG, "no requested permission info collected.");
            } else {
                for (String pm : permStrings) {
                    permissionList.add(pm);
                }
            }
            boolean hasDeniedPermission = hasDeniedPermission(policy.deniedPermissions, permissionList);
            boolean isInPermApprovedList = isInApprovedList(policy.permApprovedList, targetPackage.packageName);
            boolean isInPermBlockedList = isInBlockedList(policy.permBlockedList, targetPackage.packageName);
            // Both checks share permApprovedList as an exemption, so a package listed there is
            // never blocked in this mode.
            if (!isInPermApprovedList && hasDeniedPermission) {
                isBlock = true;
                Log.d(LOG_TAG,
                        "The application exist denied permission, and is not in permission approved list, so should be block.");
            }
            if (!isInPermApprovedList && isInPermBlockedList) {
                isBlock = true;
                Log.d(LOG_TAG,
                        "The application is not in permission approved list, and in permission blocked list, so it should be blocked.");
            }
            break;
        case ENABLE_CATAGORY:
            isBlock = matchesCategory(policy);
            break;
        // Any other control type leaves isBlock false.
        default:
            Log.e(LOG_TAG, "Unknown policy control type.");
            break;
        }
        return isBlock;
    }

    /**
     * Explicit approval wins over explicit blocking, and explicit blocking wins over category
     * matching. Element 0 of the category list is the parent and element 1 holds the children
     * separated by '|'. The first denied category equal to either returns true. Example: parent
     * "Games", children "Puzzle|Arcade" and denied "Arcade" block the app.
     */
    private boolean matchesCategory(AppPolicy policy) {
        boolean isBlock = false;
        ArrayList<String> categories;
        if (appInfo != null && appInfo.permissions != null) {
            categories = appInfo.permissions;
        } else {
            categories = AppCategoryHelper.resolveCategory(targetPackage, context, true);
        }

        if (policy.categoryApprovedList.contains(targetPackage.packageName)) {
            Log.d(LOG_TAG, targetPackage.packageName + " is in approve list.");
            return false;
        }

        if (policy.categoryBlockedList.contains(targetPackage.packageName)) {
            Log.d(LOG_TAG, targetPackage.packageName + " is in block list.");
            return true;
        }

        if (categories != null && !categories.isEmpty()) {
            String parentCategories = categories.get(0);
            String childCategories = categories.get(1);
            // split takes a regex, so the pipe is escaped; "Puzzle|Arcade" yields [Puzzle,
            // Arcade].
            String[] children = childCategories.split("\\|");

            for (String denied : policy.deniedCategories) {
                if (parentCategories.equals(denied)) {
                    return true;
                }

                for (String c : children) {
                    if (c.equals(denied)) {
                        return true;
                    }
                }
            }
        }
        return isBlock;
    }

    /**
     * @param policyPm
     *            the policy permission list string
     * @param appPm
     *            the target apk permission list collected from sdk
     * @return true when exist denied permission, false otherwise.
     */
    private boolean hasDeniedPermission(ArrayList<String> policyPm, ArrayList<String> appPm) {
        for (String perm : policyPm != null ? policyPm : new ArrayList<String>()) {
            Log.d(LOG_TAG, "policyPm: " + perm);
        }
        for (String perm : appPm) {
            Log.d(LOG_TAG, "appPm: " + perm);
        }

        // If either list is empty, nothing can match, so the app is treated as having no denied
        // permission.
        if (policyPm == null || appPm == null || policyPm.size() <= 0 || appPm.size() <= 0) {
            Log.d(LOG_TAG, "Policy permission set is empty or targetApp permission set is empty.");
            return false;
        }

        for (String perm : appPm) {
            // Policy entries are short names: android.permission.SEND_SMS is tested as SEND_SMS. A
            // name without a dot is tested whole, because lastIndexOf returns -1 and substring
            // starts at 0.
            if (policyPm.contains(perm.substring(perm.lastIndexOf('.') + 1))) {
                Log.d(LOG_TAG, "Find denied permission: " + perm);
                return true;
            }
        }
        Log.d(LOG_TAG, "Could not find denied permission in the package.");
        return false;
    }

    /**
     * Exact-match membership; a null or empty list, or a null package name, counts as not
     * approved.
     */
    private boolean isInApprovedList(ArrayList<String> refAppList, String targetAppPkg) {
        boolean b = false;
        if (refAppList == null || refAppList.size() <= 0 || targetAppPkg == null) {
            Log.d(LOG_TAG, "Policy approved list is empty or targetApp pkgname is empty.");
            return false;
        }
        if (refAppList.contains(targetAppPkg)) {
            b = true;
            Log.d(LOG_TAG, targetAppPkg + " is in approved list.");
        }
        return b;
    }

    /**
     * Same exact-match test as isInApprovedList; a null or empty list blocks nothing.
     */
    private boolean isInBlockedList(ArrayList<String> refAppList, String targetAppPkg) {
        boolean b = false;
        if (refAppList == null || refAppList.size() <= 0 || targetAppPkg == null) {
            Log.d(LOG_TAG, "Policy blocked list is empty or targetApp pkgname is empty.");
            return false;
        }
        if (refAppList.contains(targetAppPkg)) {
            b = true;
            Log.d(LOG_TAG, targetAppPkg + " is in blocked list.");
        }
        return b;
    }

    /**
     * Read buffer shared by readApkValues across all instances; the weak reference lets the
     * garbage collector reclaim it between scans.
     */
    private static WeakReference<byte[]> bufferRef;

    /**
     * Returns SHA-1 of the bytes as 40 lowercase hex characters, or null when SHA-1 is
     * unavailable. & 0xFF turns byte -1 into ff rather than ffffffff, and a byte 0x0A gives "a",
     * which is padded to "0a".
     */
    private String sha1Hex(byte[] bytes) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        digest.update(bytes);
        byte[] b = digest.digest();
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < b.length; i++) {
            String v = Integer.toHexString(b[i] & 0xFF);
            if (v.length() < 2) {
                sb.append(0);
            }
            sb.append(v);
        }
        String result = sb.toString();
        return result;
    }

    /**
     * Hashes each array, sorts the hex strings and concatenates them, so certificate order does
     * not matter: digests b1… and a7… join as a7…b1…. Any exception while hashing yields null.
     */
    private String digestAll(ArrayList<byte[]> listArray) {
        ArrayList<String> digestList = new ArrayList<String>();

        try {
            for (byte[] encoded : listArray) {
                String result = sha1Hex(encoded);
                digestList.add(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // sort digestList before append
        Object[] digestObjects = digestList.toArray();
        Arrays.sort(digestObjects);

        StringBuilder sb = new StringBuilder();
        for (Object oe : digestObjects) {
            sb.append((String) oe);
        }

        String result = sb.toString();

        return result;
    }

    /**
     * Returns the manifest section listed under classes.dex, which holds its digest lines in a
     * signed APK. Returns null when there is no manifest or no such section, or when reading
     * fails.
     */
    private static Attributes readManifestAttributes(JarFile apkjar) {

        Attributes attri = null;
        try {
            if (apkjar.getManifest() != null) {
                apkjar.getManifest().getEntries();
                attri = apkjar.getManifest().getAttributes("classes.dex");
                return attri;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return attri;
    }

    /**
     * Sets installerPackage to a signer hash and signature to a SHA-1 over the decoded classes.dex
     * digest. With signatures present, Utils supplies the hash and the manifest supplies the dex
     * digest directly. Without signatures, readApkValues supplies both from the APK. The fallbacks
     * below run only when values is non-null, which happens only on that second path.
     */
    private void fillDigests(AppDetail appDetail, PackageInfo pm) {
        ContentValues values = null;
        String dexDigest = "";
        if (pm.signatures != null) {
            appDetail.installerPackage = Utils.getSignatureHash(pm.signatures);

            // get dex Digest
            try {
                // The jar is closed once its manifest attributes are read.
                JarFile apkjar = new JarFile(pm.applicationInfo.sourceDir);
                Attributes attri = readManifestAttributes(apkjar);
                if (attri != null) {
                    Set<?> set = attri.keySet();
                    for (Iterator<?> iterator = set.iterator(); iterator.hasNext();) {
                        // When the section holds several digest attributes, the one the key set
                        // yields last wins.
                        dexDigest = (String) attri.get(iterator.next());
                    }
                }
                apkjar.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "Get dex digest failed!");
            }

        } else {
            values = readApkValues(pm.applicationInfo.sourceDir);
        }

        // use installerPackage to carry the signature of apk
        if (TextUtils.isEmpty(appDetail.installerPackage) && values != null) {
            appDetail.installerPackage = values.getAsString("signature");
        }

        // get dex Digest
        if (TextUtils.isEmpty(dexDigest) && values != null) {
            dexDigest = values.getAsString("dexDigest");
        }

        // hash the decoded dexDigest
        try {
            // The digest text is decoded with ByteCodec, then SHA-1 hashed into hex through
            // HashUtil; if decoding or hashing throws, signature falls back to the raw digest
            // text.
            if (!TextUtils.isEmpty(dexDigest)) {
                byte[] dexDigestBytes = ByteCodec.decode(dexDigest);
                appDetail.signature = HashUtil.toHex(java.security.MessageDigest.getInstance("SHA-1").digest(dexDigestBytes));
                Log.d(LOG_TAG, "Decoded Dex Digest String:" + dexDigest);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Decoded Dex Digest String failed!");
            appDetail.signature = dexDigest;
            e.printStackTrace();
        }

    }

    /**
     * Reads signing data straight from the APK file. It records the classes.dex manifest digest
     * and its attribute name. It then reads the first non-directory entry outside META-INF to the
     * end and stores digestAll of its certificates' public keys as signature. Returns null when
     * that entry yields no certificates, and a partly filled or empty map on I/O or runtime
     * errors.
     */
    private ContentValues readApkValues(String apk) {
        byte[] readBuffer = null;
        // reuse a cached buffer if possible
        WeakReference<byte[]> ref = bufferRef;
        // Clearing bufferRef while the buffer is in use stops another caller from taking the same
        // array; it is put back only after a successful scan.
        if (ref != null) {
            bufferRef = null;
            readBuffer = ref.get();
        }
        if (readBuffer == null) {
            readBuffer = new byte[8192];
            ref = new WeakReference<byte[]>(readBuffer);
        }

        ContentValues values = new ContentValues();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(apk);
            Certificate[] certs = null;

            Attributes attri = readManifestAttributes(jarFile);
            if (attri != null) {
                Set<?> set = attri.keySet();
                // As in fillDigests, the last attribute iterated overwrites both keys.
                for (Object object : set) {
                    values.put("dexDigestAlgorithm", object.toString());
                    values.put("dexDigest", (String) attri.get(object));
                }
            }

            Enumeration<JarEntry> i = jarFile.entries();
            while (i.hasMoreElements()) {
                final JarEntry entry = i.nextElement();
                if (entry.isDirectory())
                    continue;
                // META-INF holds the signature files, which carry no signer certificates
                // themselves.
                if (entry.getName().startsWith("META-INF/"))
                    continue;
                Certificate[] localCerts = readEntryCertificates(jarFile, entry, readBuffer);
                if (localCerts == null) {
                    jarFile.close();
                    return null;
                }
                certs = localCerts;
                // Only one content entry is read; its certificates stand for the whole APK.
                break;
            }
            jarFile.close();
            bufferRef = ref;
            if (certs != null && certs.length > 0) {
                ArrayList<byte[]> lst = new ArrayList<byte[]>();
                for (int i1 = 0; i1 < certs.length; i1++) {
                    // The certificates are cast to X.509, as JAR signing produces; only the
                    // encoded public key is hashed, not the whole certificate.
                    lst.add(((X509Certificate) certs[i1]).getPublicKey().getEncoded());
                }
                values.put("signature", digestAll(lst));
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
        return values;
    }

    /**
     * JarFile checks an entry's signature as its stream is consumed, so the stream is drained
     * before getCertificates. An I/O error returns null, which readApkValues treats as a failed
     * scan and returns null for the whole APK.
     */
    private Certificate[] readEntryCertificates(JarFile jarFile, JarEntry entry, byte[] readBuffer) {
        InputStream is = null;
        try {
            is = jarFile.getInputStream(entry);
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
                // the entry must be read fully before its certificates are available
            }
            is.close();
            return entry != null ? entry.getCertificates() : null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
