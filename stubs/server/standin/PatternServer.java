package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the pattern update server that the marssdk stand-in engine asks: GET <path>/pattern.ini names the
 * newest pattern file ("file=msdkaosl.101"), GET <path>/msdkaosl.101 serves it: the shipped set 1.100.00 with one
 * more threat, whose marking bytes are {@link #NEW_THREAT_BYTES}. It is also the AU server that the string
 * au_server_url names, in the layout of the AU stand-in library: pattern/au/pattern.ini and the virus pattern
 * {@link #AU_PATTERN_VERSION}, product/1/product.ini and the product package of {@link #productVersion}, if a test
 * gives one.
 */
public class PatternServer extends StandInServer {
    /** The port that the string mars_sdk_pattern_url names. */
    public static final int PORT = 18095;
    public static final String PATH = "/sdk/pattern/update";
    public static final String NEW_THREAT_BYTES = "PELSAVIO-TEST-SPYWARE-SIGNATURE";
    public static final int AU_PATTERN_VERSION = 1610000;
    private final byte[] pattern;
    public volatile String productVersion;
    public volatile byte[] productPackage;

    public PatternServer() throws IOException {
        super(PORT);
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/assets/PelsaVio/msdkaosl.100")),
                StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte b : NEW_THREAT_BYTES.getBytes(StandardCharsets.US_ASCII)) hex.append(String.format("%02x", b));
        pattern = (shipped.replace("1.100.00", "1.101.00") + "ANDROIDOS_TESTSPY.A:Malware:Spyware " + hex + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Reply answer(Request request) {
        if ((PATH + "/pattern.ini").equals(request.path)) {
            return new Reply(200, "text/plain", "file=msdkaosl.101\n".getBytes(StandardCharsets.UTF_8));
        }
        if ((PATH + "/msdkaosl.101").equals(request.path)) return new Reply(200, "application/octet-stream", pattern);
        byte[] auPattern = "virus pattern".getBytes(StandardCharsets.UTF_8);
        if ("/pattern/au/pattern.ini".equals(request.path)) {
            return list(AU_PATTERN_VERSION, auPattern.length, "pattern." + AU_PATTERN_VERSION);
        }
        if (("/pattern/au/pattern." + AU_PATTERN_VERSION).equals(request.path)) return new Reply(200, "application/octet-stream", auPattern);
        if (productVersion == null) return null;
        if ("/product/1/product.ini".equals(request.path)) return list(productVersion, productPackage.length, "tmms.apk");
        return "/product/1/tmms.apk".equals(request.path) ? new Reply(200, "application/vnd.android.package-archive", productPackage) : null;
    }

    private static Reply list(Object version, int size, String file) {
        return new Reply(200, "text/plain", ("version=" + version + "\nsize=" + size + "\nfile=" + file + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
