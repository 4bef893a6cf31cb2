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
 * {"ReturnCode":"0"}}) and answers the command calls of /api/v1/device/mdms.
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
}
