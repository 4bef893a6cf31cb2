package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the pattern update server that the marssdk stand-in engine asks: GET <path>/pattern.ini names the
 * newest pattern file ("file=msdkaosl.101"), GET <path>/msdkaosl.101 serves it: the shipped set 1.100.00 with one
 * more threat, whose marking bytes are {@link #NEW_THREAT_BYTES}.
 */
public class PatternServer extends StandInServer {
    /** The port that the string mars_sdk_pattern_url names. */
    public static final int PORT = 18095;
    public static final String PATH = "/sdk/pattern/update";
    public static final String NEW_THREAT_BYTES = "PELSAVIO-TEST-SPYWARE-SIGNATURE";
    private final byte[] pattern;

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
        return (PATH + "/msdkaosl.101").equals(request.path) ? new Reply(200, "application/octet-stream", pattern) : null;
    }
}
