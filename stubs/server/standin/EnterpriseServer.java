package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the enterprise (MDM) server, at the address that enrolment and the policy store
 * (ENTERPRISE_REGISTER_SHARED, POLICY_SHARED). It takes the device's log uploads (cgiOsmaLog.dll:
 * {"AT","ID",&lt;section&gt;} answered with {"GlobalResponse":{"ReturnCode":"0"},&lt;section&gt;:
 * {"ReturnCode":"0"}}) and answers the command calls of /api/v1/device/mdms; the enrolment block
 * below answers enrolment, unregistering, device info and the product package.
 */
public class EnterpriseServer extends StandInServer {
    /** DER certificates that command 536 hands out as the MITM check's trusted CAs */
    public final List<byte[]> mitmCas = new CopyOnWriteArrayList<>();
    /** the return code of the log uploads' sections, "0" for accepted */
    public volatile String logReturnCode = "0";

    public EnterpriseServer() throws IOException {
        super(0);
    }

    @Override
    protected Reply answer(Request request) throws IOException {
        try {
            Reply enrolment = enrolment(request);
            if (enrolment != null) return enrolment;
            if (request.path.equals("/officescan/PLS_TMMS_CGI/cgiOsmaLog.dll")) return logUpload(request);
            if (request.path.equals("/api/v1/device/mdms")) {
                JSONObject command = new JSONObject(request.body);
                if (command.getInt("command") == 536) return mitmCaList();
            }
        } catch (JSONException e) {
            return new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private Reply logUpload(Request request) throws JSONException {
        JSONObject body = new JSONObject(request.body);
        JSONObject reply = new JSONObject().put("GlobalResponse", new JSONObject().put("ReturnCode", "0"));
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("AT") && !key.equals("ID")) reply.put(key, new JSONObject().put("ReturnCode", logReturnCode));
        }
        return Reply.json(reply.toString());
    }

    private Reply mitmCaList() throws JSONException {
        JSONArray list = new JSONArray();
        for (byte[] der : mitmCas) list.put(Base64.getEncoder().encodeToString(der));
        return Reply.json(new JSONObject().put("error_code", 1)
                .put("body", new JSONObject().put("mitm_check_trust_ca_list", list)).toString());
    }

    /** The log section of each upload received, by name. */
    public JSONObject upload(String section) throws JSONException {
        for (Request r : requests) {
            if (r.path.endsWith("cgiOsmaLog.dll") && new JSONObject(r.body).has(section)) return new JSONObject(r.body);
        }
        return null;
    }

    // ---- enrolment: certificate policy, CA, CCS 581/582/583, register, unregister, device info, product
    /** the enrolment key that the server accepts; any other one is invalid (10033) */
    public volatile String enrollmentKey = "ek-valid";
    /** "0" enrolment key, "1" directory account (command 583) */
    public volatile String enrollMethod = "0";
    /** the certificate policy: verify level, whether the CA is to be downloaded, and the CA itself */
    public volatile int policyLevel = 0, needDownloadCa = 0;
    public volatile byte[] ca = new byte[0];
    /** the RC of the unregister call: 1 done, 501 wipe, 502 keep */
    public volatile String unregisterRc = "1";
    /** the package of the product update, served at any path that ends in .apk */
    public volatile byte[] productPackage = new byte[0];

    private Reply enrolment(Request request) throws JSONException {
        switch (request.path) {
            case "/officescan/certpolicy":
                return Reply.json(new JSONObject().put("body", new JSONObject().put("policy_level", policyLevel)
                        .put("need_download_ca", needDownloadCa)).toString());
            case "/api/v1/device/ca":
                return new Reply(200, "application/x-x509-ca-cert", ca);
            case "/api/v1/device/ccs":
                return ccs(new JSONObject(request.body));
            case "/officescan/pls_tmms_mobile/agreement.html":
                return new Reply(200, "text/html", "<html><div id=\"eula_content\">Terms of use</div></html>".getBytes(StandardCharsets.UTF_8));
            case "/officescan/PLS_TMMS_CGI/cgiOsmaOnStart.dll":
                return register(query(request.query));
            case "/officescan/PLS_TMMS_CGI/cgiOsmaOnUnInst.dll":
                return text("RC=" + unregisterRc);
            case "/officescan/PLS_TMMS_CGI/cgiOsmaDeviceInfo.dll":
                return text("RC=1");
            default:
                return request.path.endsWith(".apk") ? new Reply(200, "application/vnd.android.package-archive", productPackage) : null;
        }
    }

    private Reply ccs(JSONObject command) throws JSONException {
        JSONObject body = new JSONObject();
        int code = 1;
        switch (command.getInt("command")) {
            case 581: // the server of an email's domain: this one
                body.put("host", "127.0.0.1").put("http_port", port()).put("https_port", port());
                break;
            case 582:
                code = enrollmentKey.equals(command.getJSONObject("body").getString("data")) ? 1 : 10033;
                break;
            case 583:
                body.put("enroll_method", enrollMethod);
                break;
            default:
                return null;
        }
        return Reply.json(new JSONObject().put("error_code", code).put("body", body).toString());
    }

    /** RC 1 with a licence of a year (AC_Code: 10 fields, the AV and encryption expiry in epoch seconds) and a key; 10033 for a wrong key */
    private Reply register(java.util.Map<String, String> query) {
        if (!enrollmentKey.equals(query.get("EK"))) return text("RC=10033");
        long expiry = System.currentTimeMillis() / 1000 + 365L * 86400;
        return text("RC=1\nAC_Code=1, 5.0, 1, 8, 0, " + expiry + ", 0, 0, " + expiry + ", 0\nPublic_RSA_Key="
                + Base64.getEncoder().encodeToString("stand-in public key".getBytes(StandardCharsets.UTF_8)) + "\n");
    }

    private static Reply text(String properties) {
        return new Reply(200, "text/plain", properties.getBytes(StandardCharsets.UTF_8));
    }

    /** The query's parameters, decoded. */
    public static java.util.Map<String, String> query(String query) {
        java.util.Map<String, String> values = new java.util.HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            values.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
