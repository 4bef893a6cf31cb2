/*
 * Holds the app's certificate and TLS settings for server connections: a root certificate file
 * under the files directory, and flags in the "ca" preference group for install state, verify
 * level, CA download need and hostname-verify status. buildKeyStore and getRootCert read the root
 * certificate only when the install flag is true and the file exists, and clearRootCert and
 * initialize remove both. createSslSocketFactory and getHostnameVerifier pick the factory and
 * verifier from the verify level. The hostname-verify helpers combine that level with the
 * registration schema and the stored status. checkServerConnection probes a server on a background
 * thread and reports a hostname mismatch through a Handler message.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsavio.android.base.util.DisplayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class SSLUtil {

    public static final String TAG = SSLUtil.class.getSimpleName();

    /**
     * Adds the installed root certificate to keyStore under the alias "ca", overwriting any entry
     * with that alias. A false flag or a missing file leaves the store unchanged. Load errors are
     * logged and swallowed, so callers get a store without the entry and no exception.
     */
    private static void loadRootCert(Context context, KeyStore keyStore) {
        if (!isRootCertInstalled(context)) {
            return;
        }

        String certPath = context.getFilesDir().getAbsolutePath() + "/ca" + File.separator + "root.cer";
        File ca = new File(certPath);
        if (!ca.exists()) {
            return;
        }

        FileInputStream caInput = null;
        try {
            caInput = new FileInputStream(ca);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(caInput);
            keyStore.setCertificateEntry("ca", cert);
            caInput.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            logCertError(e1);
        } catch (CertificateException e) {
            e.printStackTrace();
            logCertError(e);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            logCertError(e);
        } catch (IOException e) {
            e.printStackTrace();
            logCertError(e);
        } finally {
            // Runs on every path, so the stream is closed even when parsing or setCertificateEntry
            // throws.
            DisplayUtil.closeQuietly(caInput);
        }

    }

    /**
     * keyStore.load(null, null) initialises an empty store so entries can be added. A null context
     * returns that empty store without a root certificate.
     */
    public static KeyStore buildKeyStore(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        if (context != null) {
            // load the installed root certificate, if any
            loadRootCert(context, keyStore);
        }
        return keyStore;
    }

    /**
     * Returns null when the flag is false, the file is missing or parsing fails; parse errors are
     * logged, not thrown.
     */
    public static Certificate getRootCert(Context context) {
        Certificate cert = null;

        if (!isRootCertInstalled(context)) {
            return cert;
        }

        String certPath = context.getFilesDir().getAbsolutePath()
                + "/ca" + File.separator + "root.cer";
        File ca = new File(certPath);
        if (!ca.exists()) {
            return cert;
        }
        
        FileInputStream caInput = null;
        try {
            caInput = new FileInputStream(ca);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = cf.generateCertificate(caInput);
            caInput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logCertError(e);
        } catch (CertificateException e) {
            e.printStackTrace();
            logCertError(e);
        } catch (IOException e) {
            e.printStackTrace();
            logCertError(e);
        } finally {
            DisplayUtil.closeQuietly(caInput);
        }

        return cert;
    }

    /**
     * The install flag is reset whether or not the file existed, so afterwards isRootCertInstalled
     * reads false.
     */
    public static void clearRootCert(Context context) {
        // Remove root cert file
        String caDirPath = context.getFilesDir().getAbsolutePath() + "/ca" + File.separator + "root.cer";
        File caFile = new File(caDirPath);
        if (caFile.exists()) {
            caFile.delete();
        }

        // Reset root cert installed flag
        SharedPrefsHelper.putPreference(context, "SHARED_PREF_KEY_IS_ROOT_CERT_INSTALLED", false, "ca");
    }

    /**
     * Deletes every file in the certificate directory except the one named
     * CertConfig.certFileName, then clears the install flag under the "mitm_ca" group.
     */
    public static void clearMitmCert(Context context) {
        // Remove mitm cert files
        String mitmCertFileDir = context.getFilesDir().getAbsolutePath() + CertConfig.certDirectory;
        File certDir = new File(mitmCertFileDir);
        if (certDir.exists()) {
            File[] files = certDir.listFiles();
            for (File f: files) {
                if (!f.getName().equals(CertConfig.certFileName)) {
                    f.delete();
                }
            }
        }

        // Reset mitm cert installed flag
        SharedPrefsHelper.putPreference(context, "SHARED_PREF_KEY_IS_MITM_CERT_INSTALLED", false, "mitm_ca");
    }


    /** Starts a new certificate check: the root certificate of an earlier server is dropped. */
    public static void initialize(Context context) {
        clearRootCert(context);
    }

    public static void logCertError(Exception e) {
        Log.e(TAG, "add root certificate failed, e = " + e.getLocalizedMessage());
    }

    /**
     * Defaults to false when the preference has never been written.
     */
    public static Boolean isRootCertInstalled(Context context) {
        Boolean isInstalled = (Boolean)SharedPrefsHelper.getPreference(context, "SHARED_PREF_KEY_IS_ROOT_CERT_INSTALLED", false, "ca");
        return isInstalled;
    }

    // Set certification verify level
    // 0: NONE; 1: BROWSER COMPATIBLE
    public static void setCertVerifyLevel(Context context, int level) {
        SharedPrefsHelper.putPreference(context, "SHARED_PREF_KEY_CERT_VERIFY_LEVEL", level, "ca");
    }

    public static void resetCertVerifyLevel(Context context) {
        setCertVerifyLevel(context, 0);
    }

    public static int getCertVerifyLevel(Context context) {
        return (Integer)SharedPrefsHelper.getPreference(context, "SHARED_PREF_KEY_CERT_VERIFY_LEVEL", 0, "ca");
    }

    public static void setNeedDownloadCa(Context context, int value) {
        SharedPrefsHelper.putPreference(context, "SHARED_PREF_KEY_NEED_DOWNLOAD_CA", value, "ca");
    }

    public static void resetNeedDownloadCa(Context context) {
        setNeedDownloadCa(context, 0);
    }

    public static int getNeedDownloadCa(Context context) {
        return (Integer)SharedPrefsHelper.getPreference(context, "SHARED_PREF_KEY_NEED_DOWNLOAD_CA", 0, "ca");
    }

    /**
     * isHostnameVerifyFailed treats a stored value of 1 as a recorded mismatch; the reset writes
     * 0.
     */
    public static void setHostnameVerifyStatus(Context context, int value) {
        SharedPrefsHelper.putPreference(context, "SHARED_PREF_KEY_HOSTNAME_VERIFY_STATUS", value, "ca");
    }

    public static void resetHostnameVerifyStatus(Context context) {
        setHostnameVerifyStatus(context, 0);
    }

    public static int getHostnameVerifyStatus(Context context) {
        return (Integer) SharedPrefsHelper.getPreference(context, "SHARED_PREF_KEY_HOSTNAME_VERIFY_STATUS", 0, "ca");
    }

    /**
     * Verify level 1, or a stored server host equal to the fixed recovery host name, selects
     * MitmSocketFactory over a key store holding the installed root certificate. Every other case
     * gets PermissiveSSLSocketFactory over an empty store. An unregistered host reads as "N/A" and
     * so never matches the fixed name.
     */
    public static SSLSocketFactory createSslSocketFactory(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        SSLSocketFactory result = null;
        KeyStore keyStore = null;

        // Read ccs recovery host
        String ccsRecoveryHost = getServerHost(context);

        if (1 == getCertVerifyLevel(context)
                || "ccs.example".equals(ccsRecoveryHost)) {
            keyStore = SSLUtil.buildKeyStore(context);
            result = new com.pelsavio.tmmssuite.cert.MitmSocketFactory(keyStore);
        } else {
            // Create empty key store
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            result = new com.pelsavio.tmmssuite.service.PermissiveSSLSocketFactory(keyStore);
        }

        return result;
    }

    public static String getServerHost(Context context) {
        // Read ccs recovery host
        String ccsRecoveryHost = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE).getString("KEY_HOST_NAME", "N/A");
        return ccsRecoveryHost;
    }

    /**
     * Only level 1 yields browser-compatible hostname checking; level 0 or any other stored value
     * allows all host names.
     */
    public static X509HostnameVerifier getHostnameVerifier(Context context) {
        X509HostnameVerifier result = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

        if (1 == SSLUtil.getCertVerifyLevel(context)) {
            result = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        }

        return result;
    }

    /**
     * True only when the verify level is 1 and the registration schema preference is 2. The schema
     * is read without the "ca" group argument that the other keys in this class use.
     */
    public static boolean needsBrowserCompatVerify(Context context) {
        boolean result =
                1 == SSLUtil.getCertVerifyLevel(context)
                        && (2 == (Integer) SharedPrefsHelper.getPreference(context, "SHARED_PREF_KEY_REGISTER_SCHEMA", 0));
        return result;
    }

    public static boolean isHostnameVerifyFailed(Context context) {
        return needsBrowserCompatVerify(context) && 1 == getHostnameVerifyStatus(context);
    }

    /**
     * Lets connection code abort with SSLException once a mismatch has been recorded under
     * browser-compatible verification.
     */
    public static void throwIfHostnameVerifyFailed(Context context) throws SSLException {
        if (isHostnameVerifyFailed(context)) {
            Log.e(TAG, "hostname verify fail!");
            throw new SSLException("hostname verify fail!");
        }
    }

    public static void checkServerConnection(final String host, final Handler handler) {
        Thread td = new Thread() {

            @Override
            public void run() {
                int what = 0;
                String verifyUrl = "";
                if (host.contains("https")) {
                    verifyUrl += host;
                } else {
                    verifyUrl = "https://" + host + "/officescan/PLS_TMMS_CGI/cgiOsmaGetCmd.dll"
                            + "?" + "AT=1&VR=1&ID=1&LAST_CMD_ID=0&LAST_CMD_RET=1&TIMEOUT_VAL=0";
                }

                try {
                    // Create SSL Socket Factory
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Certificate chain checks go to TrustAllCertsManager, while host name
                    // matching uses the browser-compatible verifier set below, which is how a
                    // mismatch surfaces as an IOException.
                    sslContext.init(null, new TrustManager[] {new TrustAllCertsManager()}, new SecureRandom());
                    HttpsURLConnection conn = (HttpsURLConnection)new URL(verifyUrl).openConnection();
                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    // Set hostname verifier
                    BrowserCompatHostnameVerifier mVerifier = new BrowserCompatHostnameVerifier();
                    conn.setHostnameVerifier(mVerifier);
                    conn.setRequestMethod("GET");
                    // With a 1000 ms connect timeout, a slow server fails quickly and reports 0
                    // unless the exception message contains "Hostname".
                    conn.setConnectTimeout(1000);
                    // Reading the response code forces the connection and handshake; the code
                    // itself is ignored.
                    conn.getResponseCode();
                    what = 0;
                } catch (IOException e) {
                    if (e.getMessage() != null && e.getMessage().contains("Hostname")) {
                        Log.e(TAG, "hostname not match!");
                        what = 1;
                    } else {
                        what = 0;
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = new Message();
                msg.what = what;
                // The Handler delivers the message on its own looper thread, not this worker
                // thread.
                handler.sendMessage(msg);
            }

        };
        td.start();
    }

}
