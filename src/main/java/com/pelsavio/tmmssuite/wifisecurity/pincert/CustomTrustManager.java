/*
 * An X509TrustManager that checks server chains with the platform trust managers built from a
 * given keystore. When they reject a chain, it retries once with the chain reordered from leaf to
 * root, or accepts a first certificate that the keystore holds. Otherwise it records diagnostic
 * details about the chain in static fields and rethrows. Those static fields are shared by every
 * instance and thread, and the pinning callbacks read lastChainInfo after a failed request.
 * resetCertInfo clears the per-certificate fields but not lastChainInfo.
 */
package com.pelsavio.tmmssuite.wifisecurity.pincert;

import com.pelsavio.android.base.util.HashUtil;
import com.pelsavio.android.base.util.LogUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
    private static final String TAG = "CustomTrustManager";
    /**
     * Holds one "; "-separated entry per certificate: subject CN, issuer CN, validity bounds in
     * epoch milliseconds, hex serial and the SHA-1 of the DER encoding. It is written only when a
     * rejected chain is analysed and stays until the next write.
     */
    static String lastChainInfo = "";
    public static String issuerName = "";
    public static String subjectName = "";
    /**
     * Expiry of the last certificate in the reordered chain, in epoch seconds.
     */
    public static long certExpiry;
    /**
     * Issuer CN joined by "_" to the decimal serial number.
     */
    public static String certId = "";
    private final KeyStore keyStore;
    private final TrustManager[] delegateManagers;

    public CustomTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;
        LogUtil.debug(TAG, "init TrustManager");
        // Initialising the factory with the keystore makes the delegates use the keystore's
        // certificates as trust anchors.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init(keyStore);
        delegateManagers = trustManagerFactory.getTrustManagers();
    }

    public static void resetCertInfo()
    {
        issuerName = "";
        subjectName = "";
        certExpiry = 0L;
        certId = "";
    }
    /**
     * Returns the first certificate whose subject DN equals the given certificate's issuer DN. For
     * a self-signed certificate this can be the certificate itself; it returns null when none
     * match.
     */
    private X509Certificate findIssuer(X509Certificate subject, List<X509Certificate> certs) {
        Iterator iterator = certs.iterator();

        X509Certificate cert;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            cert = (X509Certificate)iterator.next();
        } while(!cert.getSubjectDN().equals(subject.getIssuerDN()));

        return cert;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Every delegate must accept the chain; the first one that throws moves control to the
            // recovery path.
            for (TrustManager delegateManager : delegateManagers) {
                ((X509TrustManager) delegateManager).checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            LogUtil.debug(TAG, "CertificateException");

            X509Certificate[] reorderedChain = null;
            try {

                reorderedChain = buildChain(chain);

                // Arrays.equals compares element by element, so the recursion runs only when
                // reordering changed the array. If the reordered chain also fails, the inner throw
                // is caught by the outer catch below and the original exception is rethrown.
                if (!Arrays.equals(chain, reorderedChain)) {
                    checkServerTrusted(reorderedChain, authType);
                    return;
                }

                // getCertificateAlias finds an entry equal to the given certificate, so a first
                // certificate stored in the keystore is accepted even after the delegates rejected
                // it.
                if (chain.length > 0 && chain[0] != null && isKnownCertificate(chain[0])) {
                    return;
                }
                StringBuilder lastinfo = new StringBuilder();

                try {
                    if (reorderedChain != null && reorderedChain.length > 0)
                    {
                        String splitter = "";
                        for (X509Certificate cert : reorderedChain) {
                            lastinfo.append(splitter);

                            /* SCN = Subject Common Name */
                            lastinfo.append("SCN=");
                            lastinfo.append(extractCommonName(cert.getSubjectDN().getName()));

                            /* ICN = Issuer Common Name */
                            lastinfo.append(", ICN=");
                            lastinfo.append(extractCommonName(cert.getIssuerDN().getName()));

                            lastinfo.append(", VF=");
                            lastinfo.append(cert.getNotBefore().getTime());
                            lastinfo.append(", VT=");
                            lastinfo.append(cert.getNotAfter().getTime());

                            lastinfo.append(", SN=");
                            lastinfo.append(cert.getSerialNumber().toString(16));

                            lastinfo.append(", SHA1=");
                            // getEncoded can throw. The catch below then skips the assignment, and
                            // lastChainInfo keeps its earlier value.
                            byte[] encoded = cert.getEncoded();
                            lastinfo.append(HashUtil.hashHex(encoded, "SHA-1"));

                            splitter = "; ";
                            LogUtil.debug(TAG, "X509Certificate:" + cert.getIssuerX500Principal().toString());
                        }
                        //set last chain info
                        lastChainInfo = lastinfo.toString();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }


                try
                {
                    if (reorderedChain != null && reorderedChain.length > 0)
                    {
                        // buildChain puts its root candidate at the last index, so these fields
                        // describe the top of the chain. A null there throws and is caught below.
                        X509Certificate cer = reorderedChain[reorderedChain.length-1];
                        String serialNumber = "";
                        if(cer.getSerialNumber() != null) {
                            serialNumber = cer.getSerialNumber().toString();
                        }
                        CustomTrustManager.issuerName = extractCommonName(cer.getIssuerDN().getName());
                        CustomTrustManager.subjectName = extractCommonName(cer.getSubjectDN().getName());
                        // Milliseconds are divided by 1000 to give seconds.
                        CustomTrustManager.certExpiry = cer.getNotAfter().getTime()/1000;
                        CustomTrustManager.certId = CustomTrustManager.issuerName + "_" + serialNumber;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                LogUtil.info(TAG, "X509Certificate chains:" + lastChainInfo);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Unless one of the early returns accepted the chain, the delegate's original
            // exception always reaches the caller.
            throw e;
        }
    }

    private boolean isKnownCertificate(X509Certificate reorderedChain) throws KeyStoreException {
        return keyStore.getCertificateAlias(reorderedChain) != null;
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Puts the root at the last index and fills backwards: first a certificate issued by the root,
     * then one issued by that certificate, and so on. Example: [root, leaf, intermediate] becomes
     * [leaf, intermediate, root]. The loop stops when no certificate is found or position reaches
     * 0, and unfilled leading slots stay null.
     */
    private X509Certificate[] buildChain(X509Certificate[] chain) {
        X509Certificate[] reorderedChain = new X509Certificate[chain.length];
        List<X509Certificate> certificates = Arrays.asList(chain);
        int position = chain.length - 1;
        X509Certificate root = findRootCertificate(certificates);
        reorderedChain[position] = root;

        for (X509Certificate cert = root; (cert = findIssuerCertificate(cert, certificates)) != null && position > 0; reorderedChain[--position] = cert) {
        }

        return reorderedChain;
    }

    /**
     * Returns the first certificate whose issuer is not in the list or is the certificate itself.
     * Returns null for an empty list or when every certificate has some other issuer in the list.
     */
    private X509Certificate findRootCertificate(List<X509Certificate> certificates) {
        Iterator iterator = certificates.iterator();

        X509Certificate cert;
        X509Certificate issuer;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            cert = (X509Certificate)iterator.next();
            issuer = this.findIssuer(cert, certificates);
        } while(issuer != null && !issuer.equals(cert));

        return cert;
    }

    /**
     * Despite its name, this returns the first other certificate whose issuer DN equals the given
     * certificate's subject DN, which is a child of that certificate. Excluding the certificate
     * itself stops a self-signed root from matching itself.
     */
    private X509Certificate findIssuerCertificate(X509Certificate cert, List<X509Certificate> certificates) {
        Iterator iterator = certificates.iterator();

        X509Certificate issuer;
        Principal subjectDN;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            issuer = (X509Certificate)iterator.next();
            subjectDN = cert.getSubjectDN();
        } while(!issuer.getIssuerDN().equals(subjectDN) || issuer.equals(cert));

        return issuer;
    }

    /**
     * Scans the commas (char 44) that isEscaped does not mark as escaped and returns the text
     * after the first "=" of the first component keyed CN, or "" when there is none. Example:
     * "O=Bar, CN=foo" rejects "O=Bar", then checks the tail " CN=foo", whose trimmed key matches,
     * and returns "foo".
     */
    private String extractCommonName(String subjectDN) {
        int posComma = subjectDN.indexOf(44);
        int posQuotedComma = 0;
        int posEquals = 0;

        String postfix;
        String[] components;
        for(postfix = ""; posComma >= 0; posComma = subjectDN.indexOf(44, posComma + 1)) {
            // posEquals marks the start of the current component and is passed as the lower bound
            // for backslash counting; a comma at index 0 is skipped.
            if (posComma > 0 && !isEscaped(posComma, posEquals, subjectDN)) {
                postfix = subjectDN.substring(posQuotedComma, posComma);
                components = postfix.split("=");
                if (components.length >= 2 && components[0].trim().equals("CN")) {
                    postfix = postfix.substring(postfix.indexOf("=") + 1);
                    break;
                }

                postfix = "";
                posQuotedComma = posComma + 1;
            }

            posEquals = posComma + 1;
        }

        // The final component has no trailing comma, so it is tested here after the loop.
        if (postfix.equals("")) {
            String lastComponent = subjectDN.substring(posQuotedComma);
            components = lastComponent.split("=");
            if (components.length >= 2 && components[0].trim().equals("CN")) {
                postfix = lastComponent.substring(lastComponent.indexOf("=") + 1);
            }
        }

        return postfix;
    }

    /**
     * Treats a comma as escaped when a single backslash precedes it. Otherwise it counts every
     * backslash from back up to pos-1, and an odd count means escaped. Example: in "CN=a\,b" the
     * comma at index 5 follows one backslash and 'a', so it does not split.
     */
    private static boolean isEscaped(int pos, int back, String str) {
        if (pos == 1 && str.charAt(pos - 1) == '\\') {
            return true;
        } else if (pos > 1 && str.charAt(pos - 1) == '\\' && str.charAt(pos - 2) != '\\') {
            return true;
        } else if (pos > 1 && str.charAt(pos - 1) == '\\' && str.charAt(pos - 2) == '\\') {
            int bsCount = 0;

            for(int n = pos - 1; n >= back; --n) {
                if (str.charAt(n) == '\\') {
                    ++bsCount;
                }
            }

            return bsCount % 2 != 0;
        } else {
            return false;
        }
    }
}
