package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the enterprise (MDM) server, at the address that enrolment and the policy sync
 * store (ENTERPRISE_REGISTER_SHARED, POLICY_SHARED). It takes the device's log uploads (cgiOsmaLog.dll:
 * {"AT","ID",&lt;section&gt;} answered with {"GlobalResponse":{"ReturnCode":"0"},&lt;section&gt;:
 * {"ReturnCode":"0"}}) and answers the command calls of /api/v1/device/mdms. It serves the policy
 * package (a zip of the INI files a test gives), holds the commands for the long poll, and answers
 * the other CGIs (reports, location, admin removal) with an empty 200; the enrolment block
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
            if (pushedFiles.containsKey(request.path)) return new Reply(200, "application/octet-stream", pushedFiles.get(request.path));
            Reply enrolment = enrolment(request);
            if (enrolment != null) return enrolment;
            if (request.path.equals("/officescan/PLS_TMMS_CGI/cgiOsmaLog.dll")) return logUpload(request);
            Reply policyReply = policyCall(request);
            if (policyReply != null) return policyReply;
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
    /** the enrolment keys that the server holds, as a test gives them; any other one is invalid (10033) */
    public final java.util.Set<String> enrollmentKeys = ConcurrentHashMap.newKeySet();
    /** the e-mail addresses whose domain this server serves (command 581), as a test gives them */
    public final java.util.Set<String> emails = ConcurrentHashMap.newKeySet();
    /** "0" enrolment key, "1" directory account (command 583) */
    public volatile String enrollMethod = "0";
    /** the certificate policy: verify level, whether the CA is to be downloaded, and the CA itself */
    public volatile int policyLevel = 0, needDownloadCa = 0;
    public volatile byte[] ca = new byte[0];
    /** the RC of the unregister call: 1 done, 501 wipe, 502 keep */
    public volatile String unregisterRc = "1";
    /** the package of the product update, served at any path that ends in .apk; none (404) until a test gives one */
    public volatile byte[] productPackage;

    private Reply enrolment(Request request) throws JSONException {
        switch (request.path) {
            case "/officescan/certpolicy":
                return Reply.json(new JSONObject().put("body", new JSONObject().put("policy_level", policyLevel)
                        .put("need_download_ca", needDownloadCa)).toString());
            case "/api/v1/device/ca":
                return new Reply(200, "application/x-x509-ca-cert", ca);
            case "/api/v1/device/ccs":
                return ccs(new JSONObject(request.body));
            case "/officescan/PLS_TMMS_CGI/cgiOsmaOnStart.dll":
                return register(query(request.query));
            case "/officescan/PLS_TMMS_CGI/cgiOsmaOnUnInst.dll":
                return text("RC=" + unregisterRc);
            case "/officescan/PLS_TMMS_CGI/cgiOsmaDeviceInfo.dll":
                return text("RC=1");
            default:
                return request.path.endsWith(".apk") && productPackage != null ? new Reply(200, "application/vnd.android.package-archive", productPackage) : null;
        }
    }

    private Reply ccs(JSONObject command) throws JSONException {
        JSONObject body = new JSONObject();
        int code = 1;
        switch (command.getInt("command")) {
            case 581: // the server of an email's domain: this one for the addresses it serves
                if (!emails.contains(command.getJSONObject("body").getString("email"))) code = 0;
                else body.put("host", "127.0.0.1").put("http_port", port()).put("https_port", port());
                break;
            case 582:
                code = enrollmentKeys.contains(command.getJSONObject("body").getString("data")) ? 1 : 10033;
                break;
            case 583:
                body.put("enroll_method", enrollMethod);
                break;
            default:
                return null;
        }
        return Reply.json(new JSONObject().put("error_code", code).put("body", body).toString());
    }

    /** RC 1 with no activation code (this server holds no licence) and the server's public key; 10033 for a wrong key */
    private Reply register(java.util.Map<String, String> query) {
        if (!enrollmentKeys.contains(query.get("EK"))) return text("RC=10033");
        return text("RC=1\nAC_Code=\nPublic_RSA_Key=" + publicRsaKey() + "\n");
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

    // ---- policies and commands: the policy package, the long-poll command channel, 200s for the reports ----

    /** The policy package: INI files by entry name (global.ini, individual.ini ...), served with the server's address. */
    public final Map<String, String> policy = new ConcurrentHashMap<>();
    /** Commands waiting for the device's long poll, each the command bytes of the magic format. */
    public final Queue<byte[]> commands = new ConcurrentLinkedQueue<>();
    private final KeyPair commandKey = rsaKeyPair();
    private int commandSn = 0;

    private static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(888); // 111-byte blocks, as the device decrypts them
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply policyCall(Request request) throws IOException {
        if (!request.path.startsWith("/officescan/PLS_TMMS_CGI/")) return null;
        String cgi = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (cgi.equals("cgiOsmaRqINI.dll")) {
            Map<String, String> files = new java.util.HashMap<>(policy);
            String global = files.getOrDefault("global.ini", "");
            // global.ini always names the server's own address, where the test's one does not
            if (!global.contains("[INTERNET]")) files.put("global.ini", "[INTERNET]\r\nip=127.0.0.1\r\nhttp_type=1\r\nhttp_port=" + port() + "\r\n" + global);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (Map.Entry<String, String> ini : files.entrySet()) {
                    out.putNextEntry(new ZipEntry(ini.getKey()));
                    out.write(ini.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            return new Reply(200, "application/zip", zip.toByteArray());
        }
        if (cgi.equals("cgiOsmaGetCmd.dll")) {
            byte[] command = commands.poll();
            if (command == null) return text("RC=2\r\n");
            return text("RC=1\r\nSN=" + (++commandSn) + "\r\nType=1\r\nIsAsync=0\r\nContent="
                    + commandMessage(param(request, "ID"), command) + "\r\nDst=\r\n");
        }
        return text("");
    }

    /** A query parameter of a request, decoded. */
    public static String param(Request request, String name) {
        return query(request.query).get(name);
    }

    /** The public key of the command messages as enrolment and global.ini [SMS] Public_RSA_Key hand it out. */
    public String publicRsaKey() {
        RSAPublicKey key = (RSAPublicKey) commandKey.getPublic();
        byte[] modulus = unsigned(key.getModulus());
        int exponent = key.getPublicExponent().intValue();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) blob.write(exponent >> (8 * i));
        blob.write(modulus.length);
        blob.write(modulus.length >> 8);
        blob.write(modulus, 0, modulus.length);
        return Base64.getEncoder().encodeToString(blob.toByteArray());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /**
     * A command message (SMS text or long-poll Content) to the device of this GUID: the caller id
     * that the GUID folds into, then the commands, signed with the private key in one block.
     */
    public String commandMessage(String deviceGuid, byte[] command) {
        int unit = deviceGuid.length() / 4;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write((unit + 1) / 2);
        for (int i = 0; i < unit; i += 2) {
            int low = callerDigit(deviceGuid, unit, i);
            plain.write(low | (i + 1 < unit ? callerDigit(deviceGuid, unit, i + 1) : 0xF) << 4);
        }
        plain.write(command, 0, command.length);
        byte[] payload = plain.toByteArray();
        RSAPrivateKey key = (RSAPrivateKey) commandKey.getPrivate();
        int size = unsigned(key.getModulus()).length;
        byte[] block = new byte[size];
        block[1] = 1;
        Arrays.fill(block, 2, size - payload.length - 1, (byte) 0xFF);
        System.arraycopy(payload, 0, block, size - payload.length, payload.length);
        byte[] signed = unsigned(new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()));
        byte[] cipher = new byte[size];
        System.arraycopy(signed, 0, cipher, size - signed.length, signed.length);
        return "2" + "0@#$%#OSCE#" + Base64.getEncoder().encodeToString(cipher);
    }

    private static int callerDigit(String guid, int unit, int i) {
        int sum = (guid.charAt(i) + guid.charAt(unit + i) + guid.charAt(2 * unit + i) + guid.charAt(3 * unit + i)) & 0xFF;
        return (sum > 127 ? 256 - sum : sum) % 10;
    }

    /** One command of the magic format: its id and its arguments (flag 0). */
    public static byte[] command(int id, byte... args) {
        byte[] command = new byte[3 + args.length];
        command[0] = (byte) command.length;
        command[1] = (byte) id;
        System.arraycopy(args, 0, command, 3, args.length);
        return command;
    }

    /** The control command (id 21) with its 4-byte code and the code's arguments. */
    public static byte[] control(int code, byte... args) {
        byte[] word = ByteBuffer.allocate(4 + args.length).putInt(code).put(args).array();
        return command(21, word);
    }

    // ---- magic SMS: the registration notice that the server texts to a device before enrolment ----

    /**
     * The registration SMS (protocol 2) that points the device at this server's HTTP port: the enrolment
     * key in front, then the notice's checksum, the address, no phone number and a server token.
     */
    public String registrationMessage(String enrollmentKey) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5")
                    .digest("1357%@#$%VERIFY REGISTRATION NOTIFICATION".getBytes(StandardCharsets.US_ASCII));
            body.writeBytes(String.format("%032X", new BigInteger(1, md5)).getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] host = "127.0.0.1".getBytes(StandardCharsets.US_ASCII);
        body.writeBytes(new byte[] {4, (byte) (port() >> 8), (byte) port(), 0, 0, (byte) host.length});
        body.writeBytes(host);
        body.writeBytes(new byte[] {0, 4, 's', 'r', 'v', '1'});
        return "EK=" + enrollmentKey + " 20@#$%#OSCE#" + Base64.getEncoder().encodeToString(body.toByteArray()) + "@REG";
    }

    /** The requests to one CGI of the policy server. */
    public List<Request> calls(String cgi) {
        List<Request> calls = new ArrayList<>();
        for (Request r : requests) if (r.path.endsWith("/" + cgi)) calls.add(r);
        return calls;
    }

    // ---- app push: the files of the apps and web clips that the app-control policy pushes ----

    /** Files by path (/officescan/PLS_TMMS_Mobile/appfiles/x.apk, .../images/x.png). */
    public final Map<String, byte[]> pushedFiles = new ConcurrentHashMap<>();
}
