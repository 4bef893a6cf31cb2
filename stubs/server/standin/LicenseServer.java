package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the licence (uniservice), push (TMPN), device (TMMS) and notice (PMAC) servers that
 * the string resources point at: http://127.0.0.1:18089/{uniservice,TMPN,TMMS,pmac}/. A POST body is
 * {"&lt;Call&gt;Request":{...}}; the answer is {"&lt;Call&gt;Response":{"ReturnCode":..,"Response":..}},
 * "0" for success on uniservice and "200" on TMPN/TMMS. The server signs in the accounts it holds
 * and issues auth keys, but grants no licence: an account's licence is "95000515" (none), and the
 * licence activations (RegisterWithExistLicense, SetLicense) are refused.
 */
public class LicenseServer extends StandInServer {
    public static final int PORT = 18089;
    public static final String NO_LICENSE = "95000515";

    /** email -> password of the accounts the server knows */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** issued auth key -> email */
    public final Map<String, String> authKeys = new ConcurrentHashMap<>();
    /** TransactionID -> command that the management side queued for the device */
    public final Map<String, String> commands = new ConcurrentHashMap<>();
    /** UniqueID -> push destination id registered by the device */
    public final Map<String, String> destinations = new ConcurrentHashMap<>();
    /** the notice that GET /pmac/upgrade answers with, or null for none */
    public volatile String pmacNotice = null;

    public LicenseServer() throws IOException {
        super(PORT);
    }

    @Override
    protected Reply answer(Request request) throws IOException {
        String[] parts = request.path.split("/");
        if (parts.length != 3) return null;
        String service = parts[1], call = parts[2];
        try {
            if (service.equals("pmac") && call.equals("upgrade")) {
                return pmacNotice == null ? null
                        : Reply.json(new JSONObject().put("Notification", pmacNotice).put("URL", "http://127.0.0.1:" + PORT + "/pmac/offer").toString());
            }
            JSONObject body = new JSONObject(request.body).getJSONObject(call + "Request");
            boolean uni = !service.equals("TMPN") && !service.equals("TMMS");
            Object response = uni ? uniservice(call, body) : push(call, body);
            String ok = uni ? "0" : "200";
            String code = response instanceof String ? (String) response : ok;
            JSONObject result = new JSONObject().put("ReturnCode", code);
            if (response instanceof JSONObject) result.put("Response", response);
            else if (!code.equals(ok)) result.put("Response", "error " + code);
            return Reply.json(new JSONObject().put(call + "Response", result).toString());
        } catch (JSONException e) {
            return new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer object, or a return code as a string for an error. */
    private Object uniservice(String call, JSONObject body) throws JSONException {
        if (call.equals("GetAuthKey")) {
            String email = body.getString("Account");
            if (!body.getString("Password").equals(accounts.get(email))) return "95000506";
            String key = UUID.randomUUID().toString();
            authKeys.put(key, email);
            return new JSONObject().put("AuthKey", key).put("AccountID", hash(email));
        }
        if (call.equals("GetPopupByEmail")) return new JSONObject().put("NeedPopup", "N");
        String email = authKeys.get(body.optString("AuthKey"));
        if (email == null || !hash(email).equals(body.optString("AccountID"))) return "95000507";
        switch (call) {
            case "GetLicense":
                return noLicense().put("Account", email);
            case "RegisterWithExistAccount":
                return noLicense().put("SuperKey", UUID.randomUUID().toString());
            case "SyncPassword":
                return new JSONObject().put("Password", hash(accounts.get(email)));
            case "ChangeSuperKey":
                return new JSONObject().put("SuperKey", UUID.randomUUID().toString());
            default: // RegisterWithExistLicense, SetLicense
                return NO_LICENSE;
        }
    }

    private Object push(String call, JSONObject body) throws JSONException {
        switch (call) {
            case "RegisterDestinationID":
                destinations.put(body.getString("UniqueID"), body.getString("DestinationID"));
                return "200";
            case "ConfirmCommand":
                String command = commands.get(body.getString("TransactionID"));
                return command == null ? "404" : new JSONObject().put("Command", command);
            default: // AcceptedCommand, UpdateLocation, DeviceUnlock
                return "200";
        }
    }

    private static JSONObject noLicense() throws JSONException {
        return new JSONObject().put("LicenseStatus", NO_LICENSE).put("BizType", "").put("ExpireDate", "0")
                .put("AutoRenew", "N").put("IsTransferable", "N");
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
