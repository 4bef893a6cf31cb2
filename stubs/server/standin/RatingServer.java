package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud web-reputation rating server that the URL check asks (through the tmms-jni stand-in):
 * GET /rating?host=..&path=..&port=.. is answered from the ratings that the test gives it, by host; a host it does
 * not hold gets 404.
 */
public class RatingServer extends StandInServer {
    private final Map<String, String> ratings = new ConcurrentHashMap<>();

    public RatingServer(int port) throws IOException {
        super(port);
    }

    /** Rates a host: its category (type), reputation score (0..100, low is dangerous) and risk level. */
    public RatingServer rate(String host, int type, int score, int risk) {
        ratings.put(host, "Type=" + type + "\nScore=" + score + "\nRisk=" + risk + "\n");
        return this;
    }

    /** The host a request asked about. */
    public static String host(Request request) {
        for (String pair : String.valueOf(request.query).split("&")) {
            if (pair.startsWith("host=")) return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        return null;
    }

    @Override
    protected Reply answer(Request request) {
        String rating = "/rating".equals(request.path) ? ratings.get(String.valueOf(host(request))) : null;
        return rating == null ? null : new Reply(200, "text/plain", rating.getBytes(StandardCharsets.UTF_8));
    }
}
