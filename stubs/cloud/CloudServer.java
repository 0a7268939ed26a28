// Stand-in for the lock cloud server behind Config.BACKEND_DOMAIN_*, which can't be had here.
// A small HTTP/1.1 server on 127.0.0.1 (any free port), JDK and Gson only, keeping its data in
// memory. It serves only the /api/... endpoints the app's ota/api and cloud_centric classes call,
// in the shapes they send and parse: accounts and e-mail validation codes (each code is printed to
// stdout, where a person trying the app reads it), token sign-in checked on every later call,
// locks claimed by an admin, clients and the events their changes make for the other account,
// logs, backups, Wi-Fi gateway uplink/downlink data and agents, net codes (a stand-in's own
// algorithm: no real one is known), and a catalogue read from catalogue.json next to this file,
// with firmware images and the app file made from its entries. Reason phrases are upper case, as
// the app matches them ("UNAUTHORIZED").
package cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.math.BigInteger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

    /** A validation code stays good this long after it is sent. */
    static final long CODE_LIFETIME_MS = 30 * 60 * 1000;

    static class Account {
        int id;
        String uuid, email, name, password = "", publicKey = "", pushToken, appVersion, accessKey;
        boolean customPassword, backup;
        int loginNumber;
        long loginTime;
    }

    static class Lock {
        String DID, admin, key, name, mac, pairingTime, country, firmwareVersion;
        int rolling, seq, nextSn = 1;
        JsonObject params = new JsonObject();
    }

    static class Client {
        int id, type;
        String DID, uuid, decAccessRight = "", encAccessRight = "", sn, fidKey, tidKey, message = "";
        int state;                    // 0 added, not yet accepted; 1 active; 2 deleted
        boolean suspended;
        long created = System.currentTimeMillis();
        JsonObject credential;
        Map<String, Long> modified = new LinkedHashMap<>();
    }

    static class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, Object body) {
            this(code, (body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    static class Req {
        String method, path, base;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        JsonObject body = new JsonObject();
        Account user;
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();   // Page reads "next": null
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Integer, String> REASONS = new HashMap<>();

    static {
        REASONS.put(200, "OK");
        REASONS.put(201, "CREATED");
        REASONS.put(204, "NO CONTENT");
        REASONS.put(400, "BAD REQUEST");
        REASONS.put(401, "UNAUTHORIZED");
        REASONS.put(403, "FORBIDDEN");
        REASONS.put(404, "NOT FOUND");
        REASONS.put(405, "METHOD NOT ALLOWED");
        REASONS.put(409, "CONFLICT");
        REASONS.put(500, "INTERNAL SERVER ERROR");
    }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloud-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final JsonObject catalogue;

    private final Map<String, Account> accounts = new LinkedHashMap<>();     // by lower-case e-mail
    private final Map<String, String[]> codes = new HashMap<>();             // e-mail -> code, expiry
    private final Map<String, String> tokens = new HashMap<>();              // token -> uuid
    private final Map<String, Lock> locks = new LinkedHashMap<>();           // by upper-case DID
    private final List<Client> clients = new ArrayList<>();
    private final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    private final Map<Integer, String> eventOwner = new HashMap<>();
    private final Map<Integer, JsonObject> logs = new LinkedHashMap<>();
    private final Map<Integer, String> logPoster = new HashMap<>();
    private final Map<Integer, JsonObject> uplinks = new LinkedHashMap<>();
    private final Map<Integer, String> uplinkOwner = new HashMap<>();
    private final List<JsonObject> downlinks = new ArrayList<>();
    private final Map<String, String[]> gateways = new HashMap<>();          // id -> owner uuid, rolling
    private final Map<String, Map<String, Map<String, JsonObject>>> backups = new HashMap<>();
    private int nextId = 1;

    /** Starts on a free port of 127.0.0.1; catalogueFile is the catalogue's JSON data file. */
    public static CloudServer start(String catalogueFile) throws IOException {
        return new CloudServer(catalogueFile);
    }

    private CloudServer(String catalogueFile) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(catalogueFile)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // a failed accept: go on listening
                }
            }
        });
        System.out.println("[cloud] stand-in server listening on " + url());
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The code last sent to this e-mail and not yet used, or null: what the e-mail would carry. */
    public synchronized String validationCode(String email) {
        // The test process reads the pending code here directly, not through any HTTP call. Expiry
        // is not checked, so a code older than CODE_LIFETIME_MS is still returned even though
        // useCode would refuse it.
        String[] c = codes.get(email.trim().toLowerCase(Locale.ROOT));
        return c == null ? null : c[0];
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            Req req = new Req();
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            req.method = line[0];
            String target = line[1];
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) req.headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            // Only a body sized by Content-Length is read. A chunked request body (HTTP/1.1
            // Transfer-Encoding) has no such header, so here it reads as empty and its chunks stay
            // unread until the socket closes. A non-numeric Content-Length throws outside the
            // inner try, so the outer catch drops the connection with no reply at all, where an
            // HTTP/1.1 server would answer 400.
            int length = Integer.parseInt(req.headers.getOrDefault("content-length", "0"));
            byte[] raw = new byte[length];
            for (int n = 0; n < length; ) {
                int r = in.read(raw, n, length - n);
                if (r < 0) break;
                n += r;
            }
            if ("PATCH".equalsIgnoreCase(req.headers.get("x-http-method-override"))) req.method = "PATCH";
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) req.query.put(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
            }
            req.base = url();
            Reply reply;
            try {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    JsonElement json = JsonParser.parseString(text);
                    if (json.isJsonObject()) req.body = json.getAsJsonObject();
                }
                synchronized (this) {
                    reply = route(req);
                }
            } catch (RuntimeException e) {
                reply = new Reply(400, detail("Not valid request: " + e));
            }
            byte[] out = reply.body;
            OutputStream os = sock.getOutputStream();
            // Every reply carries Connection: close, and the try-with-resources closes the socket
            // after it, so each connection serves exactly one request. HTTP/1.1 connections are
            // persistent by default, so a client talking to this server has to open a new
            // connection for each call.
            os.write(("HTTP/1.1 " + reply.code + " " + REASONS.get(reply.code) + "\r\n"
                    + "Content-Type: " + reply.type + "\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("[cloud] connection dropped: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            if (c != '\r') b.write(c);
        return b.toString("ISO-8859-1");
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- routing

    private Matcher m;

    private boolean is(Req r, String method, String regex) {
        if (!r.method.equals(method)) return false;
        m = Pattern.compile("/api/" + regex).matcher(r.path);
        return m.matches();
    }

    Reply route(Req r) {
        String auth = r.headers.get("authorization");
        if (auth != null && auth.startsWith("Token ")) r.user = byUuid(tokens.get(auth.substring(6).trim()));

        // files: the app and the firmware images, fetched without a token
        if (r.method.equals("GET") && r.path.equals("/apk/quaretor.apk")) return appFile();
        if (r.method.equals("GET") && (m = Pattern.compile("/firmware-file/([^/]+)/([^/]+)\\.bin").matcher(r.path)).matches())
            return firmwareFile(m.group(1), m.group(2));
        // signing and public account look-ups: no token
        if (is(r, "POST", "account/validate/send/")) return sendCode(r);
        if (is(r, "POST", "account/validate/")) return signUp(r);
        if (is(r, "POST", "account/sign_in/")) return signIn(r);
        if (is(r, "GET", "account/password/confirm/")) return confirmPassword(r);
        if (is(r, "POST", "account/password/forgot/")) return forgotPassword(r);
        if (is(r, "POST", "account/search/")) return search(r);
        // catalogue
        if (is(r, "GET", "firmware/latest/([^/]+)")) return latestFirmware(r, m.group(1));
        if (is(r, "GET", "firmware_v2/")) return page(r, catalogue.getAsJsonArray("firmware_v2"));
        if (is(r, "GET", "gateway_firmware/")) return new Reply(200, catalogue.get("gateway_firmware"));
        if (is(r, "GET", "manufacturer/")) return new Reply(200, catalogue.get("manufacturers"));
        if (is(r, "GET", "model/")) return new Reply(200, catalogue.get("models"));
        if (is(r, "GET", "util/basic_info/")) return new Reply(200, catalogue.get("basic_info"));
        if (is(r, "GET", "download/apk/latest/")) return latestApk(r);
        // a gateway reports to its owner with its API key
        if (is(r, "POST", "device/uplink-data/") && r.headers.containsKey("x-api-key")) return addUplink(r);

        if (r.user == null) return new Reply(401, detail("Invalid token."));
        Account u = r.user;
        if (is(r, "POST", "account/sign_out/")) {
            tokens.values().remove(u.uuid);
            return new Reply(204, null);
        }
        if (is(r, "POST", "account/update/")) return updateAccount(r, u);
        if (is(r, "POST", "account/access-key/")) return accessKey(r, u);
        // events
        if (is(r, "GET", "event/")) return new Reply(200, eventsOf(u, r.query.get("is_read")));
        if (is(r, "GET", "event/(\\d+)/")) return ownEvent(u, m.group(1), null);
        if (is(r, "PATCH", "event/(\\d+)/")) return ownEvent(u, m.group(1), r.body);
        if (is(r, "POST", "event/")) return postEvent(r, u);
        // locks
        if (is(r, "POST", "lock_admin/claim/")) return claim(r, u);
        if (is(r, "POST", "lock_admin/update/")) return updateLock(r, u);
        if (is(r, "GET", "lock_admin/query/")) return queryLock(r, u, true);
        if (is(r, "GET", "lock_client/query/")) return queryLock(r, u, false);
        // net codes
        if (is(r, "GET", "util/netcode-v2/")) return netcode(u, r.query);
        if (is(r, "POST", "lock_admin/netcode-schedule/")) return netcode(u, strings(r.body));
        // clients, key delivery path
        if (is(r, "POST", "client/")) return createClient(r, u);
        if (is(r, "GET", "client/")) return new Reply(200, clientsOf(u, r.query.get("lock__DID")));
        if (is(r, "POST", "client/sync/")) return syncClients(r, u);
        if (is(r, "POST", "ota/")) return sendCredential(r, u);
        if (is(r, "GET", "ota/(\\d+)/")) return getCredential(u, m.group(1));
        if (is(r, "GET", "ota/(\\d+)/set_received/")) return credentialReceived(r, u, m.group(1));
        if (is(r, "GET", "client/(\\d+)/(set_active|set_inactive)/")) return addClientResult(r, u, m.group(1), m.group(2));
        if (is(r, "GET", "client/([^/]+)/alert_inactive/")) return alertInactive(r, u, m.group(1));
        if (is(r, "GET", "client/(\\d+)/delete-received/")) return deleteReceived(r, u, m.group(1));
        // clients, cloud-centric path
        if (is(r, "POST", "client/add/")) return addClient(r, u);
        if (is(r, "POST", "client/(update|suspend|restore|delete)/")) return changeClient(r, u, m.group(1));
        if (is(r, "POST", "client/report-(updated|suspended|restored|deleted)/")) return report(r, u, m.group(1));
        // logs
        if (is(r, "POST", "log/")) return addLog(r, u);
        if (is(r, "GET", "log/(\\d+)/")) return getLog(u, m.group(1));
        // backups
        if (is(r, "POST", "backup/")) return backupUpload(r, u);
        if (is(r, "GET", "backup/count/")) return backupCount(u);
        if (is(r, "GET", "backup/bpsclient/") && r.query.containsKey("lock__DID")) return bpsClients(r, u);
        if (is(r, "GET", "backup/([a-z_]+)/")) return backupPage(r, u, m.group(1));
        // Wi-Fi gateway data
        if (is(r, "POST", "device/downlink-data/")) return addDownlink(r, u);
        if (is(r, "GET", "device/uplink-data/")) return new Reply(200, uplinksOf(u, r.query.get("is_read")));
        if (is(r, "PATCH", "device/uplink-data/(\\d+)/")) return readUplink(r, u, m.group(1));
        if (is(r, "GET", "device/query-agent/")) return agent(u, r.query.getOrDefault("gateway_id", ""));
        return new Reply(404, detail("Not found."));
    }

    // ---------------------------------------------------------------- accounts

    private Reply sendCode(Req r) {
        String email = str(r.body, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new Reply(400, detail("Not valid email"));
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        codes.put(email.toLowerCase(Locale.ROOT), new String[]{code, Long.toString(System.currentTimeMillis() + CODE_LIFETIME_MS)});
        System.out.println("[cloud] e-mail to " + email + ": your validation code is " + code);
        return new Reply(204, null);
    }

    /** Null when the code is good (and uses it up), else the server's message for it. */
    private String useCode(String email, String code) {
        String[] c = codes.get(email.toLowerCase(Locale.ROOT));
        if (c == null) return "Validation not exists";
        if (System.currentTimeMillis() > Long.parseLong(c[1])) return "Validation expired";
        if (!c[0].equals(code.trim())) return "Validation not correct";
        codes.remove(email.toLowerCase(Locale.ROOT));
        return null;
    }

    private Reply signUp(Req r) {
        String email = str(r.body, "email");
        String bad = useCode(email, str(r.body, "code"));
        if (bad != null) return new Reply(400, detail(bad));
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) return new Reply(409, detail("Account already exists"));
        Account a = new Account();
        a.id = nextId++;
        a.uuid = hex(16);
        a.email = email;
        a.name = str(r.body, "app_username");
        a.password = str(r.body, "password");
        a.customPassword = bool(r.body, "custom_password");
        a.backup = bool(r.body, "backup");
        a.publicKey = str(r.body, "public_key");
        a.pushToken = str(r.body, "push_token");
        a.appVersion = str(r.body, "app_version");
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        return new Reply(201, signedIn(a));
    }

    private Reply signIn(Req r) {
        Account a = accounts.get(str(r.body, "email").toLowerCase(Locale.ROOT));
        if (a == null) return new Reply(404, detail("Account not exists"));
        if (!a.password.equals(str(r.body, "password"))) return new Reply(400, detail("Not valid password"));
        String code = str(r.body, "code");
        if (!code.isEmpty()) {
            String bad = useCode(a.email, code);
            if (bad != null) return new Reply(400, detail(bad));
        }
        if (r.body.has("push_token") && !r.body.get("push_token").isJsonNull()) a.pushToken = str(r.body, "push_token");
        a.appVersion = str(r.body, "app_version");
        return new Reply(200, signedIn(a));
    }

    /** A new login: counts it and gives a fresh token, as PrivateAccount. */
    private JsonObject signedIn(Account a) {
        a.loginNumber++;
        a.loginTime = System.currentTimeMillis() / 1000;
        String token = hex(20);
        tokens.put(token, a.uuid);
        JsonObject o = new JsonObject();
        o.addProperty("uuid", a.uuid);
        o.addProperty("app_username", a.name);
        o.addProperty("email", a.email);
        o.addProperty("login_number", a.loginNumber);
        o.addProperty("publicKey", a.publicKey);
        o.addProperty("token", token);
        o.addProperty("backup", a.backup);
        o.addProperty("access_key", a.accessKey);
        return o;
    }

    private Reply confirmPassword(Req r) {
        Account a = accounts.get(r.query.getOrDefault("email", "").toLowerCase(Locale.ROOT));
        if (a == null) return new Reply(404, detail("Account not exists"));
        if (!a.password.equals(r.query.getOrDefault("password", ""))) return new Reply(403, detail("Not valid password"));
        return new Reply(204, null);
    }

    private Reply forgotPassword(Req r) {
        Account a = accounts.get(str(r.body, "email").toLowerCase(Locale.ROOT));
        if (a == null) return new Reply(404, detail("Account not exists"));
        a.password = hex(4);
        a.customPassword = true;
        // No mail is sent, despite the wording of the printed line. The new password exists only
        // in this console output and in the account, so a test or a person must read it from
        // stdout.
        System.out.println("[cloud] e-mail to " + a.email + ": your new password is " + a.password);
        return new Reply(204, null);
    }

    private Reply search(Req r) {
        JsonArray found = new JsonArray();
        for (String key : new String[]{"emails", "uuids"}) {
            if (!r.body.has(key)) continue;
            for (JsonElement e : r.body.getAsJsonArray(key)) {
                Account a = key.equals("emails") ? accounts.get(e.getAsString().toLowerCase(Locale.ROOT)) : byUuid(e.getAsString());
                if (a != null) found.add(publicInfo(a));
            }
        }
        JsonObject o = new JsonObject();
        o.add("accounts", found);
        return new Reply(200, o);
    }

    private JsonObject publicInfo(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("email", a.email);
        o.addProperty("uuid", a.uuid);
        o.addProperty("app_username", a.name);
        o.addProperty("public_key", a.publicKey);
        o.addProperty("custom_password", a.customPassword);
        JsonObject app = null;                      // the release this account's app reported
        for (JsonElement e : catalogue.getAsJsonArray("apk"))
            if (str(e.getAsJsonObject(), "version").equals(a.appVersion)) app = e.getAsJsonObject();
        o.addProperty("start_version", app == null ? 0 : app.get("start_version").getAsInt());
        o.addProperty("end_version", app == null ? 0 : app.get("end_version").getAsInt());
        return o;
    }

    private Reply updateAccount(Req r, Account a) {
        JsonObject b = r.body;
        if (b.has("new_password")) {
            if (!a.password.equals(str(b, "old_password"))) return new Reply(403, detail("Not valid password"));
            a.password = str(b, "new_password");
            a.customPassword = true;
        }
        if (b.has("password")) {
            a.password = str(b, "password");
            a.customPassword = true;
        }
        if (b.has("backup")) a.backup = bool(b, "backup");
        if (b.has("push_token") && !b.get("push_token").isJsonNull()) a.pushToken = str(b, "push_token");
        if (b.has("app_version")) a.appVersion = str(b, "app_version");
        if (b.has("app_username") && !b.get("app_username").isJsonNull() && !str(b, "app_username").equals(a.name)) {
            a.name = str(b, "app_username");
            for (Lock l : locks.values())              // those who hold this account's locks see the new name
                if (a.uuid.equals(l.admin))
                    for (Client c : clients)
                        if (c.DID.equals(l.DID) && c.state != 2) event(c.uuid, "UPDATE_ACCOUNT", a, l, null);
        }
        JsonObject acc = publicInfo(a);
        acc.addProperty("backup", a.backup);
        acc.addProperty("simple_login_hash", loginHash(a));
        acc.addProperty("login_number", Integer.toString(a.loginNumber));
        acc.addProperty("login_time", Long.toString(a.loginTime));
        JsonObject o = new JsonObject();
        o.add("account", acc);
        return new Reply(200, o);
    }

    /** 32 bytes that name this login (the app hands all 32 to the lock): the SHA-256 of the account id, login number and time. */
    private static String loginHash(Account a) {
        byte[] h = sha256((a.uuid + ":" + a.loginNumber + ":" + a.loginTime).getBytes(StandardCharsets.UTF_8));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 32; i++) s.append(String.format("%02x", h[i]));
        return s.toString();
    }

    private Reply accessKey(Req r, Account a) {
        String action = str(r.body, "action");
        JsonObject o = new JsonObject();
        if (action.equals("generate")) a.accessKey = hex(16);
        else if (action.equals("delete")) a.accessKey = null;
        else return new Reply(400, detail("Not valid action"));
        o.addProperty("access_key", a.accessKey);
        return new Reply(200, o);
    }

    // ---------------------------------------------------------------- events

    /** Files an event for account `to`, sent by `from`, about lock `l`; returns it for more fields. */
    private JsonObject event(String to, String operation, Account from, Lock l, Client c) {
        Account owner = byUuid(to);
        int id = nextId++;
        long now = System.currentTimeMillis();
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("operation", operation);
        e.addProperty("sender", from.id);
        e.addProperty("sender_uuid", from.uuid);
        e.addProperty("sender_name", from.name);
        e.addProperty("sender_email", from.email);
        e.addProperty("account", owner.id);
        e.addProperty("account_uuid", owner.uuid);
        e.addProperty("account_email", owner.email);
        e.addProperty("DID", l == null ? "" : l.DID);
        e.addProperty("lock_name", l == null ? "" : l.name);
        e.addProperty("message", c == null ? "" : c.message);
        e.addProperty("seq_number", l == null ? "0" : Integer.toString(l.seq));
        e.addProperty("roll_number", l == null ? "0" : Integer.toString(l.rolling));
        e.addProperty("version", "1");
        e.addProperty("created_epoch", String.format(Locale.ROOT, "%.3f", now / 1000.0));
        e.addProperty("timestamp_in_millis", now);
        e.addProperty("is_read", false);
        e.addProperty("valid", l == null || lock(l.DID) == l);   // an event about a lock that is gone is void
        events.put(id, e);
        eventOwner.put(id, to);
        return e;
    }

    private JsonArray eventsOf(Account u, String isRead) {
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, JsonObject> e : events.entrySet())
            if (u.uuid.equals(eventOwner.get(e.getKey())) && matchesRead(e.getValue(), isRead)) a.add(e.getValue());
        return a;
    }

    private static boolean matchesRead(JsonObject o, String isRead) {
        return isRead == null || o.get("is_read").getAsBoolean() == Boolean.parseBoolean(isRead.toLowerCase(Locale.ROOT));
    }

    private Reply ownEvent(Account u, String id, JsonObject patch) {
        JsonObject e = events.get(Integer.parseInt(id));
        if (e == null || !u.uuid.equals(eventOwner.get(Integer.parseInt(id)))) return new Reply(404, detail("Not found."));
        if (patch != null && patch.has("is_read")) e.addProperty("is_read", patch.get("is_read").getAsBoolean());
        return new Reply(200, e);
    }

    /** An event the app makes itself goes to the account it names (uuid or e-mail), else to its sender. */
    private Reply postEvent(Req r, Account u) {
        Account to = byUuid(str(r.body, "account_uuid"));
        if (to == null) to = accounts.get(str(r.body, "account_email").toLowerCase(Locale.ROOT));
        JsonObject e = event(to == null ? u.uuid : to.uuid, str(r.body, "operation"), u, lock(str(r.body, "DID")), null);
        for (String k : new String[]{"message", "seq_number", "roll_number", "version", "gateway_id", "timestamp_in_millis"})
            if (r.body.has(k) && !r.body.get(k).isJsonNull()) e.add(k, r.body.get(k));
        return new Reply(201, e);
    }

    // ---------------------------------------------------------------- locks

    private Reply claim(Req r, Account u) {
        String DID = str(r.body, "DID");
        if (DID.isEmpty()) return new Reply(400, detail("DID is required"));
        int rolling;
        try {
            rolling = Integer.parseInt(str(r.body, "rolling_number"));
        } catch (NumberFormatException e) {
            return new Reply(400, detail("Not valid rolling number"));
        }
        String key = str(r.body, "key");
        if (!key.isEmpty() && !key.matches("[0-9a-fA-F]{32}")) return new Reply(400, detail("Not valid key"));
        Lock l = lock(DID);
        if (l != null && l.admin != null) {
            if (rolling == l.rolling) return new Reply(409, detail("Duplicate rolling number"));
            if (rolling < l.rolling) return new Reply(400, detail("Not valid rolling number"));
            if (!l.admin.equals(u.uuid)) {         // claimed again by another account: the old admin hears of it
                event(l.admin, "CLAIM_LOCK", u, l, null).addProperty("roll_number", Integer.toString(rolling));
                for (Client c : clients)
                    if (c.DID.equals(l.DID)) c.state = 2;
            }
        }
        if (l == null) {
            l = new Lock();
            l.DID = DID;
            locks.put(DID.toUpperCase(Locale.ROOT), l);
        }
        l.admin = u.uuid;
        l.rolling = rolling;
        l.key = key.isEmpty() ? l.key : key;
        l.name = str(r.body, "name");
        l.pairingTime = str(r.body, "pairing_time");
        l.mac = str(r.body, "mac_address");
        l.country = str(r.body, "country");
        JsonObject o = new JsonObject();
        o.addProperty("DID", DID);
        o.addProperty("latest_seq_number", l.seq);
        return new Reply(201, o);
    }

    private Reply updateLock(Req r, Account u) {
        Lock l = lock(str(r.body, "DID"));
        if (l == null) return new Reply(404, detail("Lock not exists"));
        if (!u.uuid.equals(l.admin)) return new Reply(403, detail("Not valid owner"));
        boolean renamed = !str(r.body, "name").equals(l.name);
        l.name = str(r.body, "name");
        l.firmwareVersion = str(r.body, "firmware_version");
        l.pairingTime = str(r.body, "pairing_time");
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) l.params.add(e.getKey(), e.getValue());
        if (renamed)
            for (Client c : clients)
                if (c.DID.equals(l.DID) && c.state == 1) event(c.uuid, "UPDATE_LOCK", u, l, null);
        return new Reply(200, lockInfo(l));
    }

    private Reply queryLock(Req r, Account u, boolean asAdmin) {
        Lock l = lock(r.query.getOrDefault("DID", ""));
        if (l == null) return new Reply(404, detail("Lock not exists"));
        boolean allowed = asAdmin ? u.uuid.equals(l.admin) : client(l.DID, u.uuid) != null;
        return allowed ? new Reply(200, lockInfo(l)) : new Reply(403, detail("Not valid owner"));
    }

    private JsonObject lockInfo(Lock l) {
        JsonObject o = new JsonObject();
        o.addProperty("DID", l.DID);
        o.addProperty("name", l.name);
        o.addProperty("country", l.country);
        o.addProperty("mac_address", l.mac);
        o.addProperty("status", l.admin == null ? 0 : 1);
        o.addProperty("firmware_version", l.firmwareVersion);
        o.addProperty("login_hash", l.admin == null ? "" : loginHash(byUuid(l.admin)));
        o.addProperty("rolling_number", Integer.toString(l.rolling));
        return o;
    }

    // ---------------------------------------------------------------- clients

    private JsonObject clientJson(Client c) {
        Account a = byUuid(c.uuid);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("DID", c.DID);
        o.addProperty("account_uuid", a.uuid);
        o.addProperty("account_email", a.email);
        o.addProperty("state", c.state);
        o.addProperty("type", c.type);
        o.addProperty("is_suspended", c.suspended);
        return o;
    }

    private JsonArray clientsOf(Account u, String DID) {
        JsonArray a = new JsonArray();
        for (Client c : clients) {
            Lock l = lock(c.DID);
            if (c.state != 2 && u.uuid.equals(l.admin) && (DID == null || l.DID.equalsIgnoreCase(DID))) a.add(clientJson(c));
        }
        return a;
    }

    /** Reply when u may not act as admin of DID, else null. */
    private Reply notAdmin(Account u, String DID) {
        Lock l = lock(DID);
        if (l == null) return new Reply(404, detail("Lock not exists"));
        return u.uuid.equals(l.admin) ? null : new Reply(403, detail("Not valid owner"));
    }

    private Client newClient(Lock l, Account a, int type) {
        Client c = new Client();
        c.id = nextId++;
        c.DID = l.DID;
        c.uuid = a.uuid;
        c.type = type;
        c.sn = String.format("%04x", l.nextSn++);
        c.fidKey = hex(16);
        c.tidKey = hex(16);
        c.modified.put("state", c.created);
        clients.add(c);
        return c;
    }

    private Reply createClient(Req r, Account u) {
        Reply no = notAdmin(u, str(r.body, "DID"));
        if (no != null) return no;
        Lock l = lock(str(r.body, "DID"));
        Account a = accounts.get(str(r.body, "account").toLowerCase(Locale.ROOT));
        if (a == null) return new Reply(404, detail("Account not exists"));
        if (client(l.DID, a.uuid) != null) return new Reply(409, detail(a.email + " has already been added"));
        Client c = newClient(l, a, 0);
        event(a.uuid, "ADD_CLIENT", u, l, c);
        return new Reply(201, clientJson(c));
    }

    private Reply syncClients(Req r, Account u) {
        Reply no = notAdmin(u, str(r.body, "DID"));
        if (no != null) return no;
        JsonArray active = new JsonArray();
        for (Client c : clients)
            if (c.DID.equals(lock(str(r.body, "DID")).DID) && c.state == 1) active.add(clientJson(c));
        JsonObject o = new JsonObject();
        o.add("active_clients", active);
        return new Reply(200, o);
    }

    /** The admin sends a key (first or updated) to a client: the client gets it as an event. */
    private Reply sendCredential(Req r, Account u) {
        Reply no = notAdmin(u, str(r.body, "DID"));
        if (no != null) return no;
        Lock l = lock(str(r.body, "DID"));
        Account a = accounts.get(str(r.body, "client_email").toLowerCase(Locale.ROOT));
        Client c = a == null ? null : client(l.DID, a.uuid);
        if (c == null) return new Reply(404, detail("Client not exists"));
        String op = str(r.body, "operation");
        if (!op.equals("FIRST_CREDENTIAL") && !op.equals("UPDATE_CREDENTIAL")) return new Reply(400, detail("Not valid operation"));
        if (c.credential != null && str(c.credential, "seq_number").equals(str(r.body, "seq_number"))
                && str(c.credential, "operation").equals(op)) return new Reply(409, detail("OTA already exists"));
        c.credential = r.body.deepCopy();
        c.credential.addProperty("client", c.id);
        c.credential.addProperty("uuid", c.uuid);
        c.credential.addProperty("mac_address", l.mac);   // the lock's, as the client looks for it
        c.type = Integer.parseInt(str(r.body, "client_type").isEmpty() ? "0" : str(r.body, "client_type"));
        c.encAccessRight = str(r.body, "enc_access_right");
        c.decAccessRight = str(r.body, "dec_access_right");
        c.message = str(r.body, "message");
        c.modified.put("dec_access_right", System.currentTimeMillis());
        try {
            l.seq = Math.max(l.seq, Integer.parseInt(str(r.body, "seq_number")));
        } catch (NumberFormatException e) {
            // a key without a number keeps the lock's
        }
        JsonObject e = event(a.uuid, op, u, l, c);
        e.addProperty("seq_number", str(r.body, "seq_number"));
        e.addProperty("roll_number", str(r.body, "rolling_number"));
        e.addProperty("version", str(r.body, "version"));
        e.addProperty("action_url", r.base + "/api/ota/" + c.id + "/");
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        return new Reply(201, o);
    }

    private Client clientById(String id) {
        for (Client c : clients)
            if (c.id == Integer.parseInt(id)) return c;
        return null;
    }

    private Reply getCredential(Account u, String id) {
        Client c = clientById(id);
        if (c == null || c.credential == null || !c.uuid.equals(u.uuid)) return new Reply(404, detail("Not found."));
        return new Reply(200, c.credential);
    }

    private Reply credentialReceived(Req r, Account u, String id) {
        Client c = clientById(id);
        if (c == null || !c.uuid.equals(u.uuid)) return new Reply(404, detail("Not found."));
        if (r.query.containsKey("access_right")) c.decAccessRight = r.query.get("access_right");
        toAdmin(c, "UPDATE_CREDENTIAL_RECEIVED", u, r);
        return new Reply(204, null);
    }

    private Reply addClientResult(Req r, Account u, String id, String how) {
        Client c = clientById(id);
        if (c == null || !c.uuid.equals(u.uuid)) return new Reply(404, detail("Not found."));
        boolean accepted = how.equals("set_active");
        c.state = accepted ? 1 : 2;
        c.modified.put("state", System.currentTimeMillis());
        toAdmin(c, accepted ? "ADD_CLIENT_ACCEPTED" : "ADD_CLIENT_REJECTED", u, r);
        return new Reply(200, clientJson(c));
    }

    /** The admin takes a key back (client named by id or e-mail): the client gets a link to confirm. */
    private Reply alertInactive(Req r, Account u, String who) {
        Account a = accounts.get(decode(who).toLowerCase(Locale.ROOT));
        Client found = null;
        for (Client c : clients)
            if ((Integer.toString(c.id).equals(who) || a != null && c.uuid.equals(a.uuid)) && c.state != 2
                    && u.uuid.equals(lock(c.DID).admin)) found = c;
        if (found == null) return new Reply(404, detail("Client not exists"));
        a = byUuid(found.uuid);
        JsonObject e = event(a.uuid, "DELETE_CLIENT", u, lock(found.DID), found);
        e.addProperty("seq_number", r.query.getOrDefault("seq_number", "0"));
        e.addProperty("roll_number", r.query.getOrDefault("roll_number", "0"));
        e.addProperty("action_url", r.base + "/api/client/" + found.id + "/delete-received/");
        return new Reply(200, clientJson(found));
    }

    private Reply deleteReceived(Req r, Account u, String id) {
        Client c = clientById(id);
        if (c == null || !c.uuid.equals(u.uuid)) return new Reply(404, detail("Not found."));
        c.state = 2;
        c.modified.put("state", System.currentTimeMillis());
        toAdmin(c, "DELETE_CLIENT_RECEIVED", u, r);
        return new Reply(200, clientJson(c));
    }

    private void toAdmin(Client c, String operation, Account from, Req r) {
        Lock l = lock(c.DID);
        if (l.admin == null) return;
        JsonObject e = event(l.admin, operation, from, l, c);
        e.addProperty("seq_number", r.query.getOrDefault("seq_number", "0"));
        e.addProperty("roll_number", r.query.getOrDefault("roll_number", "0"));
    }

    /** Cloud-centric add: the server keeps the client's keys; the client account is notified. */
    private Reply addClient(Req r, Account u) {
        Reply no = notAdmin(u, str(r.body, "DID"));
        if (no != null) return no;
        Lock l = lock(str(r.body, "DID"));
        Account a = accounts.get(str(r.body, "client_email").toLowerCase(Locale.ROOT));
        if (a == null) return new Reply(404, detail("Account not exists"));
        if (client(l.DID, a.uuid) != null) return new Reply(409, detail("The client has already been added"));
        Client c = newClient(l, a, r.body.has("client_type") ? r.body.get("client_type").getAsInt() : 0);
        c.decAccessRight = accessRight(r.body);
        c.message = str(r.body, "message");
        c.modified.put("dec_access_right", c.created);
        notifyClient(c, "NOTIFY_FIRST_CREDENTIAL");
        JsonObject o = new JsonObject();
        o.add("client", bpsClient(c));
        return new Reply(200, o);
    }

    private Reply changeClient(Req r, Account u, String op) {
        Lock l = lock(str(r.body, "DID"));
        Client c = l == null ? null : client(l.DID, str(r.body, "FID"));
        if (c == null) return new Reply(404, detail("Client not exists"));
        if (!u.uuid.equals(l.admin)) return new Reply(403, detail("Not valid owner"));
        long now = System.currentTimeMillis();
        if (op.equals("update")) {
            c.decAccessRight = accessRight(r.body);
            c.modified.put("dec_access_right", now);
            notifyClient(c, "NOTIFY_UPDATE_CREDENTIAL");
        } else if (op.equals("delete")) {
            c.state = 2;
            c.modified.put("state", now);
            notifyClient(c, "NOTIFY_DELETE_CLIENT");
        } else {
            boolean suspend = op.equals("suspend");
            if (c.suspended == suspend) return new Reply(409, detail("The client is already " + (suspend ? "suspended" : "restored")));
            c.suspended = suspend;
            c.modified.put("is_suspended", now);
            notifyClient(c, suspend ? "NOTIFY_SUSPEND_CLIENT" : "NOTIFY_RESTORE_CLIENT");
        }
        JsonObject o = new JsonObject();
        o.add("client", bpsClient(c));
        return new Reply(200, o);
    }

    private static String accessRight(JsonObject b) {
        JsonElement e = b.get("access_right");
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** NOTIFY_* events name the client whose key changed as their sender, as the app reads them. */
    private void notifyClient(Client c, String operation) {
        Account a = byUuid(c.uuid);
        event(a.uuid, operation, a, lock(c.DID), c);
    }

    private Reply report(Req r, Account u, String what) {
        Lock l = lock(str(r.body, "DID"));
        Client c = l == null ? null : client(l.DID, str(r.body, "FID"));
        if (c == null) return new Reply(404, detail("Client not exists"));
        if (!u.uuid.equals(l.admin) && !u.uuid.equals(c.uuid)) return new Reply(403, detail("Not valid owner"));
        c.modified.put("reported_" + what, r.body.has("time_in_ms") ? r.body.get("time_in_ms").getAsLong() : System.currentTimeMillis());
        return new Reply(200, bpsClient(c));
    }

    private JsonObject bpsClient(Client c) {
        Account a = byUuid(c.uuid);
        JsonObject acc = new JsonObject();
        acc.addProperty("uuid", a.uuid);
        acc.addProperty("email", a.email);
        acc.addProperty("name", a.name);
        JsonObject o = clientJson(c);
        o.add("account", acc);
        o.addProperty("auto_DID", c.DID);
        o.addProperty("auto_FID", c.uuid);
        o.addProperty("DID_FID_Key", c.fidKey);
        o.addProperty("DID_FID_SN", c.sn);
        o.addProperty("DID_TID_Key", c.tidKey);
        o.addProperty("enc_access_right", c.encAccessRight);
        o.addProperty("dec_access_right", c.decAccessRight);
        o.addProperty("create_date", c.created / 1000);
        o.addProperty("one_time_used", false);
        JsonArray infos = new JsonArray();
        for (Map.Entry<String, Long> e : c.modified.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("property_name", e.getKey());
            p.addProperty("modified_in_millis", e.getValue());
            infos.add(p);
        }
        o.add("property_infos", infos);
        return o;
    }

    /** Cloud-centric look-up of a lock's clients, for its admin or the client itself. */
    private Reply bpsClients(Req r, Account u) {
        Lock l = lock(r.query.get("lock__DID"));
        JsonArray rows = new JsonArray();
        if (l != null)
            for (Client c : clients) {
                if (!c.DID.equals(l.DID) || !(u.uuid.equals(l.admin) || u.uuid.equals(c.uuid))) continue;
                if (r.query.containsKey("account__FID") && !c.uuid.equalsIgnoreCase(r.query.get("account__FID"))) continue;
                if (r.query.containsKey("account__type") && !Integer.toString(c.type).equals(r.query.get("account__type"))) continue;
                rows.add(bpsClient(c));
            }
        if (rows.size() == 0 && r.query.containsKey("account__FID")) return new Reply(404, detail("Not found."));
        return page(r, rows);
    }

    // ---------------------------------------------------------------- logs

    private Reply addLog(Req r, Account u) {
        Lock l = lock(str(r.body, "DID"));
        if (l == null) return new Reply(400, detail("Lock not exists"));
        int id = nextId++;
        JsonObject log = r.body.deepCopy();
        log.addProperty("id", id);
        logs.put(id, log);
        logPoster.put(id, u.uuid);
        if (l.admin != null && !l.admin.equals(u.uuid))        // a client's unlock is news for the admin
            event(l.admin, "ADD_LOG", u, l, null).addProperty("action_url", r.base + "/api/log/" + id + "/");
        return new Reply(201, log);
    }

    private Reply getLog(Account u, String id) {
        JsonObject log = logs.get(Integer.parseInt(id));
        if (log == null) return new Reply(404, detail("Not found."));
        Lock l = lock(str(log, "DID"));
        if (!u.uuid.equals(logPoster.get(Integer.parseInt(id))) && !u.uuid.equals(l.admin)) return new Reply(403, detail("Not valid owner"));
        return new Reply(200, log);
    }

    // ---------------------------------------------------------------- backups

    private Map<String, Map<String, JsonObject>> backupsOf(Account u) {
        return backups.computeIfAbsent(u.uuid, k -> new LinkedHashMap<>());
    }

    /** A row is known by its id fields, so an update or delete finds the row it means. */
    private static String rowKey(JsonObject o) {
        StringBuilder k = new StringBuilder();
        for (String f : new String[]{"uuid", "auto_DID", "auto_FID", "DID", "FID", "gateway_id", "serial"})
            if (o.has(f) && !o.get(f).isJsonNull()) k.append(f).append('=').append(o.get(f).getAsString()).append(';');
        return k.length() > 0 ? k.toString() : o.toString();
    }

    private Reply backupUpload(Req r, Account u) {
        Map<String, Map<String, JsonObject>> store = backupsOf(u);
        JsonArray results = new JsonArray();
        boolean stopIfError = bool(r.body, "stop_if_error");
        for (JsonElement el : r.body.getAsJsonArray("items")) {
            JsonObject item = el.getAsJsonObject();
            String error = null;
            if (item.has("class_name")) {
                Map<String, JsonObject> rows = store.computeIfAbsent(str(item, "class_name").toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
                JsonObject fields = item.getAsJsonObject("fields");
                String op = str(item, "op"), key = rowKey(fields);
                if (op.equals("create") && rows.containsKey(key)) error = "Already exists";
                else if (op.equals("update") && !rows.containsKey(key)) error = "Not found";
                else if (op.equals("delete")) error = rows.remove(key) == null ? "Not found" : null;
                else if (op.equals("create") || op.equals("update") || op.equals("createOrUpdate")) rows.put(key, fields);
                else error = "Not valid op";
            } else {                                   // a lock with its admin, client and accounts
                String[][] parts = {{"lock", "bpslock"}, {"admin", "bpsadmin"}, {"client", "bpsclient"},
                        {"admin_account", "bpsaccount"}, {"client_account", "bpsaccount"}};
                for (String[] p : parts)
                    if (item.has(p[0]) && item.get(p[0]).isJsonObject())
                        store.computeIfAbsent(p[1], k -> new LinkedHashMap<>()).put(rowKey(item.getAsJsonObject(p[0])), item.getAsJsonObject(p[0]));
            }
            JsonObject res = new JsonObject();
            res.addProperty("num", item.has("num") ? item.get("num").getAsInt() : 0);
            res.addProperty("error", error);
            res.add("exception", null);
            results.add(res);
            if (error != null && stopIfError) break;
        }
        return new Reply(200, results);
    }

    private Reply backupCount(Account u) {
        int n = 0;
        for (Map<String, JsonObject> rows : backupsOf(u).values()) n += rows.size();
        JsonObject o = new JsonObject();
        o.addProperty("total_count", n);
        return new Reply(200, o);
    }

    private Reply backupPage(Req r, Account u, String cls) {
        JsonArray rows = new JsonArray();
        Map<String, JsonObject> stored = backupsOf(u).get(cls);
        String DID = r.query.get("lock__DID");
        if (stored != null)
            for (JsonObject o : stored.values())
                if (DID == null || DID.equalsIgnoreCase(str(o, "auto_DID")) || DID.equalsIgnoreCase(str(o, "DID"))) rows.add(o);
        return page(r, rows);
    }

    /** One page as the app's Page reads it: count, next, previous, results (pages count from 1). */
    private Reply page(Req r, JsonArray all) {
        int size = Integer.parseInt(r.query.getOrDefault("page_size", "100"));
        int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        if (page < 1 || size < 1 || (page - 1) * size > Math.max(all.size() - 1, 0)) return new Reply(404, detail("Invalid page."));
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) results.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.addProperty("next", page * size < all.size() ? pageUrl(r, page + 1) : null);
        o.addProperty("previous", page > 1 ? pageUrl(r, page - 1) : null);
        o.add("results", results);
        return new Reply(200, o);
    }

    private static String pageUrl(Req r, int page) {
        StringBuilder s = new StringBuilder(r.base + r.path + "?page=" + page);
        for (Map.Entry<String, String> e : r.query.entrySet())
            if (!e.getKey().equals("page")) s.append('&').append(e.getKey()).append('=').append(e.getValue());
        return s.toString();
    }

    // ---------------------------------------------------------------- Wi-Fi gateway data

    private Reply addDownlink(Req r, Account u) {
        String gw = str(r.body, "gateway_id"), data = str(r.body, "data"), DID = str(r.body, "DID");
        if (gw.isEmpty() || !data.matches("([0-9a-fA-F]{2})+")) return new Reply(400, detail("invalid code"));
        if (!DID.isEmpty()) {
            Lock l = lock(DID);
            if (l == null || !(u.uuid.equals(l.admin) || client(l.DID, u.uuid) != null)) return new Reply(403, detail("Not valid owner"));
        }
        String[] g = gateways.computeIfAbsent(gw, k -> new String[]{u.uuid, "0"});
        if (!g[0].equals(u.uuid)) return new Reply(403, detail("Not valid owner"));
        JsonObject o = r.body.deepCopy();
        o.addProperty("id", nextId++);
        o.addProperty("rolling_number", g[1]);
        downlinks.add(o);
        return new Reply(200, o);
    }

    /** What a gateway reports goes to the gateway's owner, or else to the lock's admin. */
    private Reply addUplink(Req r) {
        String gw = str(r.body, "gateway_id");
        Lock l = lock(str(r.body, "DID"));
        String[] g = gateways.get(gw);
        String owner = g != null ? g[0] : l != null ? l.admin : null;
        if (owner == null) return new Reply(404, detail("Not valid gateway"));
        int rolling = r.body.has("gateway_rolling") ? r.body.get("gateway_rolling").getAsInt() : 0;
        if (g != null && rolling > Integer.parseInt(g[1])) g[1] = Integer.toString(rolling);
        int id = nextId++;
        JsonObject o = r.body.deepCopy();
        o.addProperty("id", id);
        o.addProperty("is_read", false);
        o.addProperty("create_date", System.currentTimeMillis() / 1000);
        uplinks.put(id, o);
        uplinkOwner.put(id, owner);
        return new Reply(201, o);
    }

    private JsonArray uplinksOf(Account u, String isRead) {
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, JsonObject> e : uplinks.entrySet())
            if (u.uuid.equals(uplinkOwner.get(e.getKey())) && matchesRead(e.getValue(), isRead)) a.add(e.getValue());
        return a;
    }

    private Reply readUplink(Req r, Account u, String id) {
        JsonObject o = uplinks.get(Integer.parseInt(id));
        if (o == null || !u.uuid.equals(uplinkOwner.get(Integer.parseInt(id)))) return new Reply(404, detail("Not found."));
        if (r.body.has("is_read")) o.addProperty("is_read", r.body.get("is_read").getAsBoolean());
        return new Reply(200, o);
    }

    /**
     * The agent behind a gateway id (a gateway, or a Wi-Fi lock by its DID), from what it
     * reported: connect_time is its last report (seconds, 8 hex digits); gateway_status and
     * gateway_status_modified its last status report (command 08: time, mission number); its
     * firmware report (command 04: model, version) picks the catalogue's gateway firmware, ready
     * when newer.
     */
    private Reply agent(Account u, String id) {
        String[] g = gateways.get(id);
        Lock l = lock(id);
        if (g == null ? l == null || !(u.uuid.equals(l.admin) || client(l.DID, u.uuid) != null) : !g[0].equals(u.uuid))
            return new Reply(404, detail("Not found."));
        int first = Integer.MAX_VALUE, status = 0;
        long connect = 0, modified = 0;
        String model = null, version = null;
        for (JsonObject d : downlinks)
            if (id.equals(str(d, "gateway_id"))) first = Math.min(first, d.get("id").getAsInt());
        for (JsonObject up : uplinks.values()) {
            if (!id.equals(str(up, "gateway_id"))) continue;
            first = Math.min(first, up.get("id").getAsInt());
            connect = Math.max(connect, up.get("create_date").getAsLong());
            String d = str(up, "data");
            if (d.length() < 44 || !d.startsWith("00", 28)) continue;      // a gateway's own report
            if (d.startsWith("080005", 38) && d.length() >= 54) {
                modified = Long.parseLong(d.substring(44, 52), 16);
                status = (byte) Integer.parseInt(d.substring(52, 54), 16);
            } else if (d.startsWith("040009", 38) && d.length() >= 62) {
                model = d.substring(46, 54);
                version = d.substring(54, 62);
            }
        }
        if (first == Integer.MAX_VALUE) return new Reply(404, detail("Not found."));
        JsonObject firmware = null;
        for (JsonElement e : catalogue.getAsJsonArray("gateway_firmware"))
            if (str(e.getAsJsonObject(), "model_name").equals(model)) firmware = e.getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("id", first);
        o.addProperty("DID", l == null ? "" : l.DID);
        o.add("gateway", new JsonObject());
        o.addProperty("is_firmware_ready", firmware != null && Long.parseLong(str(firmware, "version"), 16) > Long.parseLong(version, 16));
        o.add("gateway_firmware", firmware);
        o.addProperty("gateway_status", status);
        o.addProperty("gateway_status_modified", modified);
        o.addProperty("connect_time", String.format("%08x", connect));
        return new Reply(200, o);
    }

    // ---------------------------------------------------------------- catalogue

    private Reply latestFirmware(Req r, String model) {
        JsonObject best = null;
        for (JsonElement e : catalogue.getAsJsonArray("firmware")) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "model").equals(model) && (best == null || newer(str(f, "version"), str(best, "version")))) best = f;
        }
        if (best == null) return new Reply(404, detail("Not found."));
        best = best.deepCopy();
        best.addProperty("file_url", r.base + "/firmware-file/" + model + "/" + str(best, "version") + ".bin");
        return new Reply(200, best);
    }

    /**
     * A firmware image of the catalogue, made from its model and version: 192-byte packets as the
     * app sends them to the lock; bytes 0-15 hold the model, 16-31 the version text (where
     * file_stream.getVersion_File reads it), 32-35 the image's length, the rest a SHA-256 chain seeded with both.
     */
    private Reply firmwareFile(String model, String version) {
        for (JsonElement e : catalogue.getAsJsonArray("firmware")) {
            JsonObject f = e.getAsJsonObject();
            if (!str(f, "model").equals(model) || !str(f, "version").equals(version)) continue;
            // Each matching catalogue entry yields an image of the same fixed size, 4 × 192 = 768
            // bytes, and ByteBuffer writes 768 big-endian at bytes 32-35. After the model and
            // version text, the image holds only SHA-256 filler and no program for a lock.
            byte[] image = new byte[4 * 192], h = (model + "/" + version).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(model.getBytes(StandardCharsets.US_ASCII), 0, image, 0, Math.min(model.length(), 16));
            System.arraycopy(version.getBytes(StandardCharsets.US_ASCII), 0, image, 16, Math.min(version.length(), 16));
            ByteBuffer.wrap(image, 32, 4).putInt(image.length);
            for (int at = 36; at < image.length; at += h.length)
                System.arraycopy(h = sha256(h), 0, image, at, Math.min(h.length, image.length - at));
            return new Reply(200, image, "application/octet-stream");
        }
        return new Reply(404, detail("Not found."));
    }

    /** The app file at Config.APK_DOWNLOAD_URL: a stand-in package naming the newest release of the catalogue. */
    private Reply appFile() {
        JsonObject best = null;
        for (JsonElement e : catalogue.getAsJsonArray("apk"))
            if (best == null || newer(str(e.getAsJsonObject(), "version"), str(best, "version"))) best = e.getAsJsonObject();
        // The body is one line of UTF-8 text naming the newest catalogue release, sent under the
        // Android package MIME type. It is not a ZIP archive as an Android package is, so the
        // device cannot install it.
        String text = "Stand-in app package, release " + str(best, "version") + ": " + str(best, "description") + "\n";
        return new Reply(200, text.getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive");
    }

    // ---------------------------------------------------------------- net codes

    /**
     * A net code (GET util/netcode-v2/) or a TAD schedule's code (POST lock_admin/netcode-schedule/)
     * for the lock DID and the time asked. No real server algorithm is known: this stand-in's code
     * is the HMAC-SHA256, under the lock's key (its DID when none), of every setting asked, read as
     * a decimal number of the model's netcode_length digits (8 when the catalogue gives none).
     */
    private Reply netcode(Account u, Map<String, String> p) {
        String DID = p.getOrDefault("DID", "");
        Reply no = notAdmin(u, DID);
        if (no != null) return no;
        if (!p.getOrDefault("mode", "").matches("standard|urm|acc")
                || !p.getOrDefault("type", "").matches("all_time|one_time|one_hour|normal")
                || !p.getOrDefault("start_day", "").matches("\\d{4}-\\d{2}-\\d{2}")
                || p.containsKey("schedule_type") && !p.get("schedule_type").matches("by_day|by_week"))
            return new Reply(400, detail("Not valid net code settings"));
        Lock l = lock(DID);
        int digits = 8;
        for (JsonElement e : catalogue.getAsJsonArray("firmware_v2"))
            if (DID.toLowerCase(Locale.ROOT).startsWith(str(e.getAsJsonObject(), "model_code_name"))
                    && e.getAsJsonObject().has("netcode_length") && e.getAsJsonObject().get("netcode_length").getAsInt() > 0)
                digits = e.getAsJsonObject().get("netcode_length").getAsInt();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((l.key == null ? l.DID : l.key).getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            BigInteger n = new BigInteger(1, mac.doFinal(new TreeMap<>(p).toString().getBytes(StandardCharsets.UTF_8)));
            JsonObject o = new JsonObject();
            o.addProperty("netcode", String.format("%0" + digits + "d", n.mod(BigInteger.TEN.pow(digits))));
            return new Reply(200, o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> strings(JsonObject o) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getValue().isJsonNull()) m.put(e.getKey(), e.getValue().getAsString());
        return m;
    }

    private Reply latestApk(Req r) {
        String have = r.query.getOrDefault("major", "0") + "." + r.query.getOrDefault("minor", "0") + "." + r.query.getOrDefault("patch", "0");
        boolean nfc = "true".equalsIgnoreCase(r.query.get("nfc"));
        JsonObject best = null;
        for (JsonElement e : catalogue.getAsJsonArray("apk")) {
            JsonObject a = e.getAsJsonObject();
            if (bool(a, "nfc") == nfc && newer(str(a, "version"), best == null ? have : str(best, "version"))) best = a;
        }
        return best == null ? new Reply(404, detail("Not found.")) : new Reply(200, best);
    }

    /** Dotted version a is later than b. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    // ---------------------------------------------------------------- helpers

    private Account byUuid(String uuid) {
        if (uuid == null) return null;
        for (Account a : accounts.values())
            if (a.uuid.equalsIgnoreCase(uuid)) return a;
        return null;
    }

    private Lock lock(String DID) {
        return DID == null ? null : locks.get(DID.toUpperCase(Locale.ROOT));
    }

    /** The client of this lock with this account, unless deleted. */
    private Client client(String DID, String uuid) {
        for (Client c : clients)
            if (c.DID.equalsIgnoreCase(DID) && c.uuid.equalsIgnoreCase(uuid) && c.state != 2) return c;
        return null;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject detail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
