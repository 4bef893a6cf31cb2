package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the test pages that the Wi-Fi check fetches: the SSL strip page (HTTP), whose links a man in the
 * middle rewrites from https to http, and the certificate pin pages (HTTPS), served with the certificate of a
 * keystore in stubs/wifichecker: pin-server.p12 is signed by the pin CA that the app's raw keystores hold,
 * mitm-server.p12 is one that an intercepting hotspot would show.
 */
public class WifiCheckerServer extends StandInServer {
    private static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();
    private final String linkScheme;

    private WifiCheckerServer(int port, SSLContext tls, String linkScheme) throws IOException {
        super(port, tls);
        this.linkScheme = linkScheme;
    }

    /** The SSL strip page; stripped: its links arrive as http links. */
    public static WifiCheckerServer sslStripPage(int port, boolean stripped) throws IOException {
        return new WifiCheckerServer(port, null, stripped ? "http" : "https");
    }

    /** The pin pages over TLS, with the certificate of stubs/wifichecker/&lt;keystore&gt;. */
    public static WifiCheckerServer pinPages(int port, String keystore) throws IOException, GeneralSecurityException {
        return new WifiCheckerServer(port, tls(keystore), null);
    }

    /** A TLS server context with the certificate of stubs/wifichecker/&lt;keystore&gt;. */
    static SSLContext tls(String keystore) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/wifichecker/" + keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    @Override
    protected Reply answer(Request request) {
        String body;
        if (request.path.equals("/wifichecker/sslstrip.html") && linkScheme != null) {
            body = "<html><body><a href=\"" + linkScheme + "://login.example/\">Sign in</a> <a href=\"" + linkScheme
                    + "://pay.example/\">Pay</a></body></html>";
        } else if (request.path.startsWith("/wifichecker/pin") && linkScheme == null) {
            body = "pinned";
        } else {
            return null;
        }
        return new Reply(200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }
}
