/*
 * Static helpers shared across the app: locating the data directory, splitting lists, WebView and
 * device-admin checks, network state, and reads and writes of the "ENTERPRISE_REGISTER_SHARED"
 * preferences. loadMarsPatterns reads the localized pattern file, decrypts it with CipherUtil and
 * pull-parses it, then publishes new vulnerability and privacy maps onto VulnerabilityEntity and
 * PrivacyEntity. getSignatureHash turns package signatures into X.509 certificates and groups runs
 * of certificates that sign each other. It hashes each group's public keys with SHA-1 and joins
 * the sorted groups into one string.
 */
package com.pelsavio.tmmssuite.util;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.ui.CipherUtil;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antimalware.ui.VulnerabilityEntity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Utils {
    public static String LOG_TAG = "com.pelsavio.tmmssuite.util";

    /**
     * Prefers the package's dataDir and falls back to the parent of the files directory when the
     * package lookup fails. A trailing slash is added when missing, so "/data/data/pkg" becomes
     * "/data/data/pkg/".
     */
    public static String getDataDir(Context context) {
        String dir = null;
        try {
            dir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            dir = context.getFilesDir().getParent();
        }
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        return dir;
    }

    /**
     * splitter is a regular expression as in String.split; pieces are trimmed and empty ones
     * dropped. For example, " a, ,b " split on "," gives " a", " ", "b " and returns [a, b].
     */
    public static List<String> splitTrimmed(String str, String splitter) {
        List<String> list = new ArrayList<String>();
        final String[] items = str.split(splitter);
        for (String item : items) {
            String _item = item.trim();
            if (_item.length() != 0) {
                list.add(_item);
            }
        }
        return list;
    }

    @SuppressLint("NewApi")
    public static void removeSearchBoxBridge(WebView webView) {
    	// removeJavascriptInterface exists only from API level 11, so older devices skip the call.
    	if (Build.VERSION.SDK_INT >= 11) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    /**
     * Returns false when the policy service is unavailable, when no admins are active, or when the
     * query throws.
     */
    public static boolean isDeviceAdminActive(Context context, ComponentName component) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            return false;
        }
        boolean res = false;
        try {
            final List<ComponentName> activeAdmins = dpm.getActiveAdmins();
            if (activeAdmins != null) {
                res = activeAdmins.contains(component);
            }
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    public static boolean isSecurityOnly(Context ctx){
    	boolean isSecurityOnly = false;
    	SharedPreferences settings = ctx.getSharedPreferences(
                "ENTERPRISE_REGISTER_SHARED", 0);
    	String flag = settings.getString("KEY_SECURITY_ONLY_FLAG", "N/A");
    	// Only the exact value "1" counts; a missing key reads as "N/A" and yields false.
    	if (flag != null && flag.equals("1")){
    		isSecurityOnly = true;
    	}
    	return isSecurityOnly;
    }
    /**
     * Localized pattern files are named from this prefix plus "_" and the locale, for example
     * mars_vul_privacy_pattern_en_US.xml.
     */
    private static String marsPatternPrefix = "mars_vul_privacy_pattern";
    private static String marsPatternFileName = "mars_vul_privacy_pattern.xml";
    private static String marsDirName = "marspattern";

    /** load mars pattern
     *
     * Combines the pattern path with the current locale to find the localized
     * pattern file; when it does not exist, the default pattern file is used.
     */
    public static void loadMarsPatterns(Context context) {
        Map<String, VulnerabilityEntity.LeakEntry> leakMap = null;
        Map<String, PrivacyEntity.LeakEntry> leakMaps = null;
        String locale = context.getResources().getConfiguration().locale.toString();
        // Locale strings with a script part, such as "zh_TW_#Hant", are cut before the "#". The -1
        // also drops the underscore: "#" sits at index 6, so substring(0, 5) gives "zh_TW".
        if (locale.contains("#")) {
            locale = locale.substring(0, locale.indexOf("#") - 1);
        }
        locale = "_" + locale;
        String marsPatternFileNameTmp = marsPatternPrefix + locale + ".xml";
        Log.d(LOG_TAG, "mars fileName is :" + marsPatternFileNameTmp);

        InputStream in = null;
        BufferedReader bb = null;
        try {
            String marsPatternPath = TmmsAntiMalwareJni.getMarsPatternPath();
            Log.d(LOG_TAG, "mars pattern path is " + marsPatternPath);
            // The pattern path and file name are joined with no separator added, so the path
            // itself must end with one.
            File xmlFile = new File(marsPatternPath + marsPatternFileNameTmp);
            if (!xmlFile.exists()) {
                xmlFile = new File(marsPatternPath + marsPatternFileName);
            }

            // The whole file is read line by line with "\n" restored after each line, and the
            // resulting text is decrypted as one string before XML parsing.
            InputStreamReader isReader = new InputStreamReader(new FileInputStream(xmlFile), "UTF-8");
            bb = new BufferedReader(isReader);
            String result = null;
            StringBuffer sb = new StringBuffer("");
            while ((result = bb.readLine()) != null) {
                sb.append(result);
                sb.append("\n");
            }
            String str = CipherUtil.decrypt(marsDirName, sb.toString());
            in = new ByteArrayInputStream(str.getBytes());
            String name = null;
            String description = null;
            boolean isVul = false;
            boolean isPrivacy = false;
            String key = null;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();

            // In this pull-parse loop, start tags fill name, description and key from the text
            // event that follows. The closing vul or privacy tag then stores one entry built from
            // the current values. These values are not reset between entries, so an entry missing
            // a tag reuses the previous entry's value.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // Maps are created only on START_DOCUMENT; if parsing fails earlier they
                        // stay null and nothing is published below.
                        leakMap = new HashMap<String, VulnerabilityEntity.LeakEntry>();
                        leakMaps = new HashMap<String, PrivacyEntity.LeakEntry>();
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // The version text has its dots removed before parsing, so "1.2.3" becomes
                        // 123.
                        if (tagName.equals("VERSION")) {
                            parser.next();
                            String majorVersion = parser.getText();
                            majorVersion = majorVersion.trim().replaceAll("\\.", "");
                            TmmsAntiMalwareJni.lastMarsVersion = Integer.parseInt(majorVersion);
                            Log.d(LOG_TAG, "parse mars xml , mars version is " + majorVersion);
                        } else if (tagName.equals("vul")) {
                            isVul = true;
                        } else if (tagName.equals("privacy")) {
                            isPrivacy = true;
                        } else if (tagName.equals("id")) {
                            parser.next();
                            key = parser.getText();
                            // An id without a 0x or 0X prefix is read as binary and rewritten as
                            // lowercase hex, so "1010" becomes "a". A prefixed id keeps its digits
                            // and case, so "0x1F" becomes "1F".
                            if (!(key.contains("0x") || key.contains("0X"))) {
                                key = Long.toHexString(Long.parseLong(key, 2));
                            } else {
                                key = key.substring(2);
                            }
                        } else if (tagName.equals("name")) {
                            parser.next();
                            name = parser.getText();
                        } else if (tagName.equals("description")) {
                            parser.next();
                            description = parser.getText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // The flag ensures an entry is stored only for a vul tag that was opened;
                        // a repeated key overwrites the earlier entry in the map.
                        if ((parser.getName().equals("vul") && isVul)) {
                            leakMap.put(key, new VulnerabilityEntity.LeakEntry(name, description));
                            isVul = false;
                        }
                        if ((parser.getName().equals("privacy") && isPrivacy)) {
                            leakMaps.put(key, new PrivacyEntity.LeakEntry(name, description));
                            isPrivacy = false;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            Log.d(LOG_TAG, "parse mars xml success ,the vulList size is " + leakMap.size() + " the privacyList size is " + leakMaps.size());
        } catch (Exception e) {
            Log.d(LOG_TAG, "parse mars xml failure " + e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            if (bb != null) {
                try {
                    bb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Assigned only after a successful parse; a failure keeps any earlier maps.
        VulnerabilityEntity.leakMap = leakMap;
        PrivacyEntity.leakMaps = leakMaps;
    }

    /**
     * A network that is still connecting counts as connected; no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        if (mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * This getter and the next two return "N/A" when the key was never stored.
     */
    public static String getServerUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "ENTERPRISE_REGISTER_SHARED", 0);
        String url = settings.getString("KEY_SERVER_URL", "N/A");
        return url;
    }

    public static String getDeviceGuid(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "ENTERPRISE_REGISTER_SHARED", 0);
        String guid = settings.getString("KEY_DEVICE_GUID", "N/A");
        return guid;
    }

    public static String getEk(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "ENTERPRISE_REGISTER_SHARED", 0);
        String ek = settings.getString("KEY_EK", "N/A");
        return ek;
    }

    /**
     * commit writes synchronously on the calling thread; getServerVersion reads the stored value
     * back.
     */
    public static void saveServerVersion(Context context, String version) {
        SharedPreferences settings = context.getSharedPreferences(
                "ENTERPRISE_REGISTER_SHARED", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server_version", version);
        editor.commit();
    }

    public static String getServerVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "ENTERPRISE_REGISTER_SHARED", 0);
        // Unlike the getters above, an unset version returns an empty string rather than "N/A".
        return settings.getString("server_version", "");
    }
    
    public static boolean isRoaming(Context context) {
    	ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // With no active network, the device is reported as not roaming.
        if (mNetworkInfo != null) {
        	return mNetworkInfo.isRoaming();
        }
    	
        return false;
    }

    /**
     * Hashes each byte array with SHA-1 and joins the hex strings with commas in list order, for
     * example "h1,h2". A null or empty list, or a hashing exception, returns null.
     */
    private static String joinHashes(ArrayList<byte[]> hashes) {
        String joinedStr = null;

        if (hashes == null || hashes.isEmpty())
            return joinedStr;

        ArrayList<String> sha1Hashes = new ArrayList<String>();
        try
        {
            Iterator<byte[]> it = hashes.iterator();
            while (it.hasNext()) {

                byte[] bytes = it.next();

                String sha1Hex = sha1Hex(bytes);
                sha1Hashes.add(sha1Hex);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return joinedStr;
        }

        joinedStr = new String();
        Iterator<String> it = sha1Hashes.iterator();
        while(it.hasNext()) {
            String hash = it.next();
            if (joinedStr.length() > 0)
                joinedStr += ",";
            joinedStr += hash;
        }

        return joinedStr;
    }

    /**
     * Returns the SHA-1 digest as 40 lowercase hex characters, or null when the algorithm is
     * unavailable.
     */
    private static String sha1Hex(byte[] bytes)
    {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        digest.update(bytes);

        String s = "";
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder(s);
        for(int i = 0; i < hash.length; i++) {
            // The & 0xff turns byte -1 into 255, which gives "ff". toHexString drops a leading
            // zero, so byte 0x0a gives "a", which is then padded to "0a".
            String hexByte = Integer.toHexString(hash[i] & 0xff);
            if(hexByte.length() < 2)
                builder.append(0);
            builder.append(hexByte);
        }
        s = builder.toString();
        return s;
	}

    /**
     * Parses each signature's bytes as an X.509 certificate, in the same order. Null input gives
     * null, empty input gives an empty array, and any parse failure discards the whole array and
     * returns null.
     */
    private static Certificate[] toCertificates(Signature[] sigs) {

        Certificate[] certChain = null;
        if(sigs != null) {

            certChain = new Certificate[sigs.length];
            try {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                for(int i = 0; i < sigs.length; i++) {
                    byte[] rawCert = sigs[i].toByteArray();
                    InputStream certStream = new ByteArrayInputStream(rawCert);
                    certChain[i] = fact.generateCertificate(certStream);
                }
            } catch(Exception e) {
                e.printStackTrace();
                certChain = null;
            }
        }
        return certChain;
    }

    /**
     * True only when both certificates exist and the first verifies against the second's public
     * key.
     */
    private static boolean isSignedBy(Certificate certificate, Certificate ca) {

        if(certificate != null && ca != null) {
            try {
                certificate.verify(ca.getPublicKey());
                return true;
            }
            catch(Exception e) {
                Log.d(LOG_TAG, "Failed to verify certificate.");
            }
        }

        return false;
    }

    /**
     * Walks the chain in order and collects runs where each certificate is signed by the next.
     * Each run's public keys are hashed and comma-joined; a break starts a new run, and identical
     * run strings are kept once. For [A, B, C] where B signs A but C does not sign B, keys become
     * [A, B], the break emits "hA,hB", keys restart as [C], and the end emits "hC".
     */
    private static ArrayList<String> getPublicKeyHashes(Certificate[] certChain) {

        ArrayList<String> allHashes = null;

        if (certChain == null || certChain.length <= 0)
            return allHashes;

        allHashes = new ArrayList<String>();
        // A single certificate needs no signature check and yields just its own key hash.
        if(certChain.length == 1) {
            String hash = sha1Hex(certChain[0].getPublicKey().getEncoded());
            allHashes.add(hash);
        }
        else {

            ArrayList<byte[]> keys = new ArrayList<byte[]>();
            keys.add(certChain[0].getPublicKey().getEncoded());

            for(int i = 0; i < certChain.length - 1; i++) {
                boolean isSigned = isSignedBy(certChain[i], certChain[i+1]);
                if(isSigned) {

                    // A certificate followed by an equal one, such as a repeated self-signed root,
                    // contributes its key only once.
                    if(!certChain[i].equals(certChain[i+1]))
                        keys.add(certChain[i+1].getPublicKey().getEncoded());
                }
                else {

                    String joined = joinHashes(keys);
                    if(!allHashes.contains(joined))
                        allHashes.add(joined);

                    keys.clear();
                    keys.add(certChain[i+1].getPublicKey().getEncoded());
                }
            }
            if(keys.size() > 0) {
                String joined = joinHashes(keys);
                if(!allHashes.contains(joined))
                    allHashes.add(joined);
                keys.clear();
            }
        }

        return allHashes;
    }

    /**
     * Sorts the run strings in natural string order and joins them with semicolons, so the result
     * does not depend on the order in which runs were found; null or empty input returns null.
     */
    private static String joinSortedHashes(ArrayList<String> hashes) {

        String joinedStr = null;
        if(hashes != null && hashes.size() > 0) {

            Object[] objArray = hashes.toArray();
            Arrays.sort(objArray);

            joinedStr = new String();
            for(Object objHash : objArray)
            {
                if(joinedStr.length() > 0)
                    joinedStr += ";";
                joinedStr += (String)objHash;
            }
        }

        return joinedStr;
    }

    private static String getCertificateHashes(Certificate[] certChain) {

        ArrayList<String> sortedHashes = getPublicKeyHashes(certChain);
        String joinedByteHashes = joinSortedHashes(sortedHashes);
        return joinedByteHashes;
    }

    /**
     * Returns null when sigs is null, empty or not parseable as certificates; otherwise returns
     * the sorted, semicolon-joined run hashes from getCertificateHashes.
     */
    public static String getSignatureHash(Signature[] sigs) {

        String certHash = null;
        Certificate[] certChain = toCertificates(sigs);
        if(certChain == null || certChain.length == 0)
            return null;

        certHash = getCertificateHashes(certChain);
        return certHash;
    }

    /** Shows a toast of the given text with the given icon beside it. */
    public static void showToast(Context context, int iconId, int textId, int duration) {
        // The layout is built in code as a vertically centered horizontal row, with the icon first
        // and the text after it, and is set as the toast's custom view.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconId);
        layout.addView(icon);
        TextView text = new TextView(context);
        text.setText(textId);
        layout.addView(text);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        toast.show();
    }
}
