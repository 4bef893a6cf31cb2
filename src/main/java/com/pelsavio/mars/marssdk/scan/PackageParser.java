/*
 * Builds a PackageInfo for an installed package: label, version code, SHA-1 fingerprints of its
 * signing public keys, a digest of its classes.dex, and its APK size. setContext must be called
 * first; until then getPackageInfo returns null. The PackageManager is fetched lazily and cached
 * in a static field. Signing certificates are parsed as X.509, grouped into chains by checking
 * which one signs the next, and each chain becomes comma-joined SHA-1 hex strings. The chains are
 * sorted and joined with semicolons. The dex digest comes from the APK manifest or, failing that,
 * from hashing classes.dex.
 */
package com.pelsavio.mars.marssdk.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageParser {

    private static final String TAG = "PackageParser";

    private static final String NAME = "Name: ";
    private static final String DEX_NAME = "Name: classes.dex";

    private static Context mContext = null;
    private static PackageManager mPm = null;

    /**
     * Upper-case hex digits indexed by nibble value, used by toHexString.
     */
    private static final byte[] HEX = "0123456789ABCDEF".getBytes();
    /**
     * Captures the algorithm name before "-Digest: " and the encoded value after it, for example
     * "SHA-256" and its base64 text.
     */
    private static final Pattern DEX_DIG_PATTERN = Pattern.compile("(\\S*)-Digest: (\\S*)");

    public static void setContext(Context context) {
        mContext = context;
    }

    public static PackageInfo getPackageInfo(String pkg) {
        if (mContext == null)
            return null;

        PackageInfo info = null;
        try {
            if (mPm == null)
                mPm = mContext.getPackageManager();
            // A missing package throws here, before info is created, so the method returns null. A
            // failure in a later step returns info with only the fields set so far.
            android.content.pm.PackageInfo pkginfo = mPm.getPackageInfo(pkg,
                    PackageManager.GET_SIGNATURES);
            info = new PackageInfo();
            info.setPkgName(pkginfo.packageName);
            String appLabel = pkginfo.applicationInfo.loadLabel(mPm).toString();
            info.setAppLabel(appLabel);
            info.setVersionCode(pkginfo.versionCode);
            info.setPubkeySha1(getPubkeySha1(pkginfo.signatures));
            File apkFile = new File(pkginfo.applicationInfo.sourceDir);
            info.setDexSha1(getDexDig(apkFile));
            // APK length is narrowed to int.
            info.setSize((int) apkFile.length());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "exception:", e);
        } catch (Exception e) {
            Log.e(TAG, "Runtime issue:", e);
        }
        return info;
    }

    private static String getPubkeySha1(Signature[] signatures) {
        Certificate[] certs = getCertFromSig(signatures);
        if (certs == null || certs.length == 0)
            return null;
        return getPubkeyString(certs);
    }

    /**
     * Converts each signature's bytes into an X.509 certificate, keeping the input order. If any
     * one fails to parse, the whole result is null rather than a partial array.
     */
    private static Certificate[] getCertFromSig(Signature[] signatures) {
        Certificate[] certs = null;
        if (signatures != null && signatures.length != 0) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certs = new Certificate[signatures.length];
                int items = 0;
                for (Signature sig : signatures) {
                    byte[] cert = sig.toByteArray();
                    InputStream inputStream = new ByteArrayInputStream(cert);
                    certs[items++] = cf.generateCertificate(inputStream);
                }
            } catch (Exception e) {
                certs = null;
            }
        }
        return certs;
    }

    /**
     * One certificate yields a single SHA-1 hex string. For several, adjacent pairs are walked,
     * and a run of certificates each verified by the next forms one chain. For A, B, C where B's
     * key verifies A but C's key does not verify B, the chains are "sha(A),sha(B)" and "sha(C)",
     * giving "sha(A),sha(B);sha(C)" once sorted. On an exception the text built so far is
     * returned, possibly empty.
     */
    private static String getPubkeyString(Certificate[] certs) {
        StringBuilder buffer = null;
        try {
            buffer = new StringBuilder();

            if (null == certs || 0 == certs.length) {
                return null;
            }

            if (certs.length == 1) {
                return getSha1(certs[0].getPublicKey().getEncoded());
            }

            List<byte[]> array = new ArrayList<byte[]>();
            List<String> chains = new ArrayList<String>();
            array.add(certs[0].getPublicKey().getEncoded());

            for (int i = 0; i < certs.length - 1; i++) {
                if (verifyCert(certs[i], certs[i + 1])) {
                    // An identical certificate repeated next to itself is not added to the chain
                    // twice.
                    if (!certs[i].equals(certs[i + 1]))
                        array.add(certs[i + 1].getPublicKey().getEncoded());
                } else {
                    // A failed verification closes the current chain, and the next certificate
                    // starts a new one; the same chain string is kept only once.
                    String chain = getPubkeySha1List(array);
                    if (!chains.contains(chain))
                        chains.add(chain);
                    array.clear();
                    array.add(certs[i + 1].getPublicKey().getEncoded());
                }
            }

            if (array.size() > 0) {
                String chain = getPubkeySha1List(array);
                if (!chains.contains(chain))
                    chains.add(chain);
            }

            String[] chainsArray = new String[chains.size()];
            chains.toArray(chainsArray);
            if (chainsArray.length > 1) {
                // Chains are ordered by their first fingerprint only, so the output does not
                // depend on the order in which the signatures were listed.
                Arrays.sort(chainsArray, new Comparator<String>() {
                    @Override
                    public int compare(String str1, String str2) {
                        if (str1.contains(",")) {
                            str1 = str1.split(",")[0];
                        }
                        if (str2.contains(",")) {
                            str2 = str2.split(",")[0];
                        }
                        return str1.compareTo(str2);
                    }
                });
            }
            for (int i = 0; i < chainsArray.length; i++) {
                buffer.append(chainsArray[i]);
                if (i != chainsArray.length - 1) {
                    buffer.append(";");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Retrieve public key string failed", e);
        }

        if (buffer != null) {
            return buffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Joins the SHA-1 hex of each encoded key with commas in list order; two keys give
     * "hash1,hash2".
     */
    private static String getPubkeySha1List(List<byte[]> list) {
        StringBuilder buffer = null;

        try {
            buffer = new StringBuilder();

            for (int i = 0; i < list.size(); i++) {
                buffer.append(getSha1(list.get(i)));

                if (i != list.size() - 1) {
                    buffer.append(",");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Retrieve public key sha1 list failed", e);
        }

        if (null == buffer) {
            return null;
        } else {
            return buffer.toString();
        }
    }

    /**
     * Returns true only when pubcer's signature checks out against subcer's public key. That means
     * subcer issued pubcer, and a self-signed certificate verifies against itself.
     */
    private static boolean verifyCert(Certificate pubcer, Certificate subcer) {
        if (pubcer == null || subcer == null)
            return false;

        PublicKey key = subcer.getPublicKey();

        try {
            pubcer.verify(key);
        } catch (Exception e) {
            Log.e(TAG, "exception:", e);
            return false;
        }

        return true;
    }

    /**
     * Returns 40 upper-case hex characters for a SHA-1 digest, or null if the algorithm is
     * unavailable.
     */
    private static String getSha1(byte[] bytes) {
        String digest = null;
        try {
            MessageDigest sig = MessageDigest.getInstance("SHA1");
            sig.update(bytes);
            digest = toHexString(sig.digest());
        } catch (Exception e) {
            Log.e(TAG, "exception:", e);
        }
        return digest;
    }

    /**
     * Writes two characters per byte, high nibble first. The mask after the shift undoes sign
     * extension: byte 0xF0 is -16, shifting gives -1, and masking gives 15, so the output is "F0".
     * Null input is caught and returns null.
     */
    private static String toHexString(byte[] data) {
        byte[] temp = null;
        try {
            temp = new byte[data.length << 1];
            for (int i = 0; i < data.length; i++) {
                temp[i << 1] = HEX[(data[i] >> 4) & 0x0f];
                temp[(i << 1) + 1] = HEX[data[i] & 0x0f];
            }
        } catch (Exception e) {
            Log.e(TAG, "convert to hex string failed:", e);
        }

        if (temp != null) {
            return new String(temp);
        } else {
            return null;
        }
    }

    /**
     * Looks for the manifest section that starts with the classes.dex name and reads its lines
     * until the next "Name: " line. The first digest line whose base64 value decodes to bytes is
     * hex-encoded. Returns null for a null or unreadable file. Returns an empty string when no
     * digest can be found.
     */
    private static String getDexDig(File apk) {
        String digString = "";
        String digAlgorithm = "";

        if (apk == null) {
            return null;
        }

        LineNumberReader lr = null;
        ZipFile zfile = null;

        try {
            zfile = new ZipFile(apk);

            // Get digest info from MANIFEST file
            ZipEntry mfEntry = zfile.getEntry("META-INF/MANIFEST.MF");
            if (mfEntry != null) {
                lr = new LineNumberReader(new InputStreamReader(zfile.getInputStream(mfEntry)));
                String line;
                Matcher matcher;
                while ((line = lr.readLine()) != null) {
                    if (line.startsWith(DEX_NAME)) {
                        while ((line = lr.readLine()) != null) {
                            if (line.startsWith(NAME))
                                break;

                            matcher = DEX_DIG_PATTERN.matcher(line);
                            if (matcher != null && matcher.find()) {
                                digAlgorithm = matcher.group(1);
                                String base64Sig = matcher.group(2);
                                // Manifest lines wrap at 72 bytes, so longer digest values
                                // continue on a line starting with a space. Only one continuation
                                // line is joined, and only for algorithms other than SHA1 and MD5.
                                if (digAlgorithm != null && !digAlgorithm.equalsIgnoreCase("SHA1")
                                        && !digAlgorithm.equalsIgnoreCase("MD5")) {
                                    line = lr.readLine();
                                    if (line != null && line.startsWith(" ")) {
                                        base64Sig = base64Sig + line.trim();
                                    }
                                }
                                byte[] sig = Base64.decode(base64Sig, Base64.DEFAULT);
                                if (sig.length > 0) {
                                    digString = toHexString(sig);
                                    break;
                                }
                            }
                        }
                        // Only the first classes.dex section is examined.
                        break;
                    }
                }
            }

            // Fall back to hashing classes.dex unless the manifest gave a SHA1 or SHA-256 digest
            if (digAlgorithm.length() == 0
                    || !(digAlgorithm.equalsIgnoreCase("SHA1") || digAlgorithm
                    .equalsIgnoreCase("SHA-256"))) {
                // Here the result is the SHA-1 of classes.dex read in 2048-byte blocks, replacing
                // any manifest digest, for example an MD5 one. A manifest SHA-256 value is kept as
                // it is, so callers can receive either a SHA-1 or a SHA-256 hex string.
                ZipEntry dexEntry = zfile.getEntry("classes.dex");
                if (dexEntry != null) {
                    InputStream is = zfile.getInputStream(dexEntry);
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    int readCount = 0;
                    byte[] buf = new byte[2048];
                    while ((readCount = is.read(buf)) > 0) {
                        md.update(buf, 0, readCount);
                    }
                    byte[] sig = md.digest();
                    if (sig != null && sig.length > 0) {
                        digString = toHexString(sig);
                        return digString;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            Log.e(TAG, "not a real apk file:" + apk);
            // Anything thrown while opening the archive or decoding the digest, including bad
            // base64, ends in null rather than a partial digest.
            return null;
        } finally {
            if (lr != null) {
                try {
                    lr.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }
        // Reached when the manifest supplied a SHA1 or SHA-256 digest, or when no classes.dex
        // entry exists, in which case it holds any other manifest digest or is empty.
        return digString;
    }
}
