/*
 * Stand-in for the app's web service, written for this project so the app can be run and tested
 * here. It is a small working server: users, sessions, memos, files, chat, devices, pairing,
 * weather, navigation reports and releases all live in memory and are computed, not canned.
 * HTTPS on whatever address "cloud-hub.example" resolves to, port 443.
 */
package glance.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GlanceServer {

    static final String HOST = "cloud-hub.example";
    static final String BASE_URL = "https://" + HOST;
    private static final String COOKIE = "glance_session";
    private static final long MAX_FILE = 10L * 1024 * 1024;
    private static final long MAX_BODY = 4L * 1024 * 1024;
    private static final int PAIR_TTL = 600;
    private static final String DEFAULT_MODEL = "glance-mini";
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static GlanceServer instance;

    /* ────────── state ────────── */

    private static final class Session {
        final String id = token(16);
        final String csrf = token(16);
        String phone;
    }

    private static final class User {
        final String phone;
        final byte[] salt;
        final byte[] hash;
        final String createdAt = now();
        final Map<String, String> config = new LinkedHashMap<>();
        String apiKey = "";
        String weatherCity = "";
        String navToken;
        JSONObject navReport;
        int navReports;
        boolean navStopped;
        final List<Memo> memos = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        final List<Device> devices = new ArrayList<>();

        User(String phone, String password) {
            this.phone = phone;
            this.salt = new byte[16];
            RANDOM.nextBytes(salt);
            this.hash = hash(salt, password);
            for (String k : new String[] {"device_name", "model", "model_custom", "wifi_ssid", "wifi_password"}) {
                config.put(k, "");
            }
            config.put("model", DEFAULT_MODEL);
        }

        String modelId() {
            String model = config.get("model");
            return "custom".equals(model) ? config.get("model_custom") : model;
        }
    }

    private static final class Memo {
        int id;
        String kind;
        String title;
        String body = "";
        String filename = "";
        String mime = "";
        byte[] data = new byte[0];
        final String createdAt = now();

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("kind", kind).put("title", title).put("body", body)
                    .put("filename", filename).put("mime", mime).put("size", data.length)
                    .put("created_at", createdAt);
        }
    }

    private static final class Device {
        int id;
        String name;
        String platform;
        String token;
        String createdAt = now();
        String lastSeenAt = now();

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("platform", platform)
                    .put("created_at", createdAt).put("last_seen_at", lastSeenAt).put("revoked", false);
        }
    }

    private record PairCode(String phone, long expiresAt) {
    }

    private record Release(int versionCode, String versionName, String changelog, boolean mandatory, byte[] apk) {
    }

    private final Object lock = new Object();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, PairCode> pairCodes = new HashMap<>();
    private final TreeMap<Integer, Release> releases = new TreeMap<>();
    private int nextId = 1;

    private HttpsServer server;

    private GlanceServer() {
    }

    /* ────────── lifecycle ────────── */

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized GlanceServer start() throws Exception {
        if (instance != null) {
            return instance;
        }
        String path = System.getProperty("glance.keystore");
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("没有设置 -Dglance.keystore（PKCS12 证书库）");
        }
        char[] password = System.getProperty("glance.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        GlanceServer s = new GlanceServer();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(HOST), 443);
        try {
            s.server = HttpsServer.create(address, 0);
        } catch (BindException e) {
            // Also what a second copy of this class (another class loader, same JVM) runs into.
            throw new IllegalStateException("端口已被占用：" + address, e);
        }
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "glance-server");
            t.setDaemon(true);
            return t;
        }));
        s.server.createContext("/", s::handle);
        s.server.start();
        instance = s;
        return s;
    }

    /** Stops the server; a later start() creates a fresh one. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** Forgets every session, user and release. */
    public void reset() {
        synchronized (lock) {
            sessions.clear();
            users.clear();
            pairCodes.clear();
            releases.clear();
            nextId = 1;
        }
    }

    /* ────────── Java-side helpers (tests, start command) ────────── */

    public void publishRelease(int versionCode, String versionName, String changelog, boolean mandatory, byte[] apk) {
        synchronized (lock) {
            releases.put(versionCode, new Release(versionCode, versionName, changelog, mandatory, apk.clone()));
        }
    }

    private <T> T ofUser(String phone, Function<User, T> read, T none) {
        synchronized (lock) {
            User u = users.get(phone);
            return u == null ? none : read.apply(u);
        }
    }

    /** The user's current navigation token, or null. */
    public String navToken(String phone) {
        return ofUser(phone, u -> u.navToken, null);
    }

    /** The last navigation report as plain maps/lists, or null when none arrived. */
    public Map<String, Object> lastNavReport(String phone) {
        return ofUser(phone, u -> u.navReport == null ? null : toMap(u.navReport), null);
    }

    public int navReportCount(String phone) {
        return ofUser(phone, u -> u.navReports, 0);
    }

    public boolean navStopped(String phone) {
        return ofUser(phone, u -> u.navStopped, false);
    }

    /** Same as POST /api/pairing/claim; returns the device token, throws on a bad or expired code. */
    public String claim(String code, String name, String platform) {
        synchronized (lock) {
            Device d = claimLocked(code, name, platform);
            if (d == null) {
                throw new IllegalArgumentException("配对码无效或已过期。");
            }
            return d.token;
        }
    }

    /* ────────── HTTP plumbing ────────── */

    /** A failed request: becomes {"error":{"code","message"}}. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static void failIf(boolean failed, int status, String code, String message) {
        if (failed) {
            throw new ApiError(status, code, message);
        }
    }

    private record Reply(int status, String type, byte[] body) {
    }

    /** One request: the exchange, its session and its body (read before any lock is taken). */
    private final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final byte[] body;
        Session session;
        private JSONObject json;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.body = body;
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }

        JSONObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException e) {
                    throw new ApiError(400, "bad_json", "请求内容不是有效的 JSON。");
                }
            }
            return json;
        }

        String str(String key) {
            Object v = json().opt(key);
            return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
        }

        String query(String key) {
            Matcher m = Pattern.compile("(?:^|&)" + key + "=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
            return m.find() ? m.group(1) : "";
        }

        void setCookie(String value) {
            ex.getResponseHeaders().add("Set-Cookie", value);
        }
    }

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            try {
                long limit = path.equals("/api/files") ? MAX_FILE + 64 * 1024 : MAX_BODY;
                Req r = new Req(ex, readBody(ex, limit));
                Reply reply;
                if (method.equals("POST") && path.equals("/api/chat/stream")) {
                    reply = chatStream(r);
                } else {
                    synchronized (lock) {
                        r.session = findSession(r);
                        reply = route(r);
                    }
                }
                if (reply != null) {
                    send(ex, reply);
                }
            } catch (ApiError e) {
                send(ex, error(e.status, e.code, e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, error(500, "server_error", "服务器内部错误。"));
            }
        } catch (IOException e) {
            // The client went away; nothing more to say.
        } finally {
            System.out.println(method + " " + path + " " + ex.getResponseCode());
            ex.close();
        }
    }

    private static byte[] readBody(HttpExchange ex, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long total = 0;
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[16384];
            // An oversized body is still read (and dropped) so the client gets to see the 413.
            for (int n; (n = in.read(buf)) != -1 && total <= 8 * limit; total += n) {
                if (total + n <= limit) {
                    out.write(buf, 0, n);
                }
            }
        }
        failIf(total > limit, 413, "file_too_large", "内容太大了，不能超过 " + (limit >> 20) + " MB。");
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        if (ex.getResponseCode() != -1) {
            return; // headers already out (a stream that failed half way)
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JSONObject body) {
        return json(200, body);
    }

    private static Reply okTrue() throws JSONException {
        return ok(new JSONObject().put("ok", true));
    }

    private static Reply error(int status, String code, String message) {
        try {
            return json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ────────── sessions and checks ────────── */

    private Session findSession(Req r) {
        for (String header : r.ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) {
                    Session s = sessions.get(p.substring(COOKIE.length() + 1));
                    if (s != null) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    private Session newSession(Req r, String phone) {
        if (r.session != null) {
            sessions.remove(r.session.id);
        }
        Session s = new Session();
        s.phone = phone;
        sessions.put(s.id, s);
        r.session = s;
        r.setCookie(COOKIE + "=" + s.id + "; Path=/; HttpOnly");
        return s;
    }

    private void checkCsrf(Req r) {
        if (r.method.equals("GET")) {
            return;
        }
        failIf(r.session == null || !r.session.csrf.equals(r.header("X-CSRF-Token")),
                403, "csrf_failed", "安全校验失败，请刷新后重试。");
    }

    /** The logged-in user (401 otherwise), with the CSRF check for non-GET requests. */
    private User user(Req r) {
        User u = r.session == null || r.session.phone == null ? null : users.get(r.session.phone);
        failIf(u == null, 401, "auth_required", "请先登录。");
        checkCsrf(r);
        return u;
    }

    /* ────────── routing ────────── */

    private static final Pattern ITEM = Pattern.compile("^/api/(memos|devices|app/download)/(\\d{1,9})$");

    private Reply route(Req r) throws Exception {
        switch (r.method + " " + r.path) {
            case "GET /api/me": return me(r);
            case "POST /api/login": return login(r);
            case "POST /api/register": return register(r);
            case "POST /api/logout": return logout(r);
            case "GET /api/profile": return profile(user(r));
            case "POST /api/profile": return saveProfile(r, user(r));
            case "GET /api/profile/api-key": return ok(new JSONObject().put("api_key", user(r).apiKey));
            case "GET /api/memos": return memos(user(r));
            case "POST /api/memos": return createMemo(r, user(r));
            case "POST /api/files": return upload(r, user(r));
            case "GET /api/messages": return messages(user(r));
            case "DELETE /api/messages":
                user(r).messages.clear();
                return okTrue();
            case "GET /api/devices": return devices(user(r));
            case "POST /api/pairing/code": return pairingCode(user(r));
            case "POST /api/pairing/claim": return claimHttp(r);
            case "POST /api/qr": return qr(r, user(r));
            case "GET /api/weather": return weather(user(r), null);
            case "POST /api/weather": return weather(user(r), r);
            case "POST /api/nav/native-token": return navTokenHttp(user(r));
            case "POST /api/nav/report-native": return navReport(r, false);
            case "POST /api/nav/stop-native": return navReport(r, true);
            case "GET /api/app/latest": return latest(r);
            default: break;
        }
        Matcher m = ITEM.matcher(r.path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            switch (r.method + " " + m.group(1)) {
                case "DELETE memos": return deleteMemo(user(r), id);
                case "DELETE devices": return deleteDevice(user(r), id);
                case "GET app/download": return download(id);
                default: break;
            }
        }
        throw new ApiError(404, "not_found", "接口不存在：" + r.method + " " + r.path);
    }

    /* ────────── auth ────────── */

    private Reply me(Req r) throws JSONException {
        Session s = r.session != null ? r.session : newSession(r, null);
        JSONObject body = new JSONObject().put("authenticated", s.phone != null).put("csrf_token", s.csrf);
        if (s.phone != null) {
            body.put("phone", s.phone);
        }
        return ok(body);
    }

    private Reply loggedIn(Req r, User u, int status) throws JSONException {
        Session s = newSession(r, u.phone);
        return json(status, new JSONObject().put("ok", true).put("csrf_token", s.csrf)
                .put("user", new JSONObject().put("phone", u.phone)));
    }

    private Reply login(Req r) throws JSONException {
        checkCsrf(r);
        String phone = r.str("phone");
        String password = r.json().optString("password", "");
        failIf(phone.isEmpty() || password.isEmpty(), 400, "missing_fields", "请输入手机号和密码。");
        User u = users.get(phone);
        failIf(u == null || !MessageDigest.isEqual(u.hash, hash(u.salt, password)),
                400, "invalid_credentials", "手机号或密码错误。");
        return loggedIn(r, u, 200);
    }

    private Reply register(Req r) throws JSONException {
        checkCsrf(r);
        String phone = r.str("phone");
        String password = r.json().optString("password", "");
        failIf(!phone.matches("1\\d{10}"), 400, "invalid_phone", "手机号格式不正确，应为 11 位数字。");
        failIf(password.length() < 6, 400, "weak_password", "密码至少需要 6 位。");
        failIf(!password.equals(r.json().optString("confirm_password", "")), 400, "password_mismatch", "两次输入的密码不一致。");
        failIf(users.containsKey(phone), 409, "phone_taken", "这个手机号已经注册过了，请直接登录。");
        User u = new User(phone, password);
        users.put(phone, u);
        return loggedIn(r, u, 200);
    }

    private Reply logout(Req r) throws JSONException {
        checkCsrf(r);
        sessions.remove(r.session.id);
        r.setCookie(COOKIE + "=; Path=/; Max-Age=0");
        return okTrue();
    }

    /* ────────── profile ────────── */

    private Reply profile(User u) throws JSONException {
        JSONObject config = new JSONObject();
        for (Map.Entry<String, String> e : u.config.entrySet()) {
            config.put(e.getKey(), e.getValue());
        }
        config.put("model_id", u.modelId());
        return ok(new JSONObject()
                .put("phone", u.phone)
                .put("created_at", u.createdAt)
                .put("counts", new JSONObject().put("memos", u.memos.size())
                        .put("messages", u.messages.size()).put("devices", u.devices.size()))
                .put("config", config)
                .put("has_api_key", !u.apiKey.isEmpty()));
    }

    private Reply saveProfile(Req r, User u) throws JSONException {
        JSONObject body = r.json();
        for (String key : u.config.keySet()) {
            if (body.has(key)) {
                String value = r.str(key);
                failIf(value.length() > 200, 400, "too_long", "“" + key + "”太长了。");
                u.config.put(key, value);
            }
        }
        if (u.config.get("model").isEmpty()) {
            u.config.put("model", DEFAULT_MODEL);
        }
        if (body.has("api_key")) {
            u.apiKey = r.str("api_key");
        }
        return profile(u);
    }

    /* ────────── memos and files ────────── */

    private Memo addMemo(User u, String kind, String title) {
        Memo m = new Memo();
        m.id = nextId++;
        m.kind = kind;
        m.title = title;
        u.memos.add(m);
        return m;
    }

    private Reply memos(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = u.memos.size() - 1; i >= 0; i--) {
            list.put(u.memos.get(i).json());
        }
        return ok(new JSONObject().put("memos", list));
    }

    private Reply createMemo(Req r, User u) throws JSONException {
        String title = r.str("title");
        String body = r.str("body");
        failIf(title.isEmpty() && body.isEmpty(), 400, "empty_memo", "标题和内容不能都为空。");
        if (title.isEmpty()) {
            title = body.lines().findFirst().orElse("");
            title = title.length() > 20 ? title.substring(0, 20) + "…" : title;
        }
        Memo m = addMemo(u, "note", title);
        m.body = body;
        return json(201, new JSONObject().put("memo", m.json()));
    }

    private Reply deleteMemo(User u, int id) throws JSONException {
        failIf(!u.memos.removeIf(m -> m.id == id), 404, "not_found", "这条记录不存在或已删除。");
        return okTrue();
    }

    private Reply upload(Req r, User u) throws JSONException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.header("Content-Type"));
        failIf(!r.header("Content-Type").startsWith("multipart/form-data") || !bm.find(),
                400, "bad_multipart", "请用 multipart/form-data 上传文件。");
        Part part = filePart(r.body, bm.group(1));
        failIf(part == null, 400, "missing_file", "没有收到名为 file 的文件。");
        failIf(part.data.length > MAX_FILE, 413, "file_too_large", "文件太大了，不能超过 10 MB。");
        failIf(part.data.length == 0, 400, "empty_file", "文件是空的。");
        String name = part.filename.isEmpty() ? "upload.bin" : part.filename;
        Memo m = addMemo(u, "file", name);
        m.filename = name;
        m.mime = part.mime.isEmpty() ? "application/octet-stream" : part.mime;
        m.data = part.data;
        return json(201, new JSONObject().put("memo", m.json()));
    }

    private record Part(String filename, String mime, byte[] data) {
    }

    /** Finds the multipart part named "file": its filename, Content-Type and raw bytes. */
    static Part filePart(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
            int headStart = pos + delim.length();
            int headEnd = all.indexOf("\r\n\r\n", headStart);
            int end = headEnd < 0 ? -1 : all.indexOf("\r\n" + delim, headEnd + 4);
            if (end < 0) {
                return null;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)").matcher(head);
            if (param(head, "name").equals("file")) {
                return new Part(param(head, "filename"), type.find() ? type.group(1) : "",
                        all.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = end + 2;
        }
        return null;
    }

    private static String param(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : "";
    }

    /* ────────── chat ────────── */

    private Reply messages(User u) throws JSONException {
        return ok(new JSONObject().put("messages", new JSONArray(u.messages)));
    }

    private static JSONObject message(String role, String content) throws JSONException {
        return new JSONObject().put("role", role).put("content", content).put("created_at", now());
    }

    /** Streams the stand-in assistant's reply as server-sent events; returns null once written. */
    private Reply chatStream(Req r) throws Exception {
        User u;
        String text = "";
        String model;
        boolean keyOk;
        synchronized (lock) {
            r.session = findSession(r);
            u = user(r);
            JSONArray list = r.json().optJSONArray("messages");
            for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
                JSONObject m = list.optJSONObject(i);
                if (m != null && "user".equals(m.optString("role"))) {
                    text = m.optString("content", "").trim();
                    break;
                }
            }
            failIf(text.isEmpty(), 400, "empty_message", "消息不能为空。");
            model = r.str("model").isEmpty() ? u.modelId() : r.str("model");
            keyOk = !u.apiKey.isEmpty() && u.apiKey.equals(r.str("api_key"));
            if (keyOk) {
                u.messages.add(message("user", text));
            }
        }
        r.ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        r.ex.getResponseHeaders().set("Cache-Control", "no-cache");
        r.ex.sendResponseHeaders(200, 0);
        try (OutputStream out = r.ex.getResponseBody()) {
            if (!keyOk) {
                event(out, new JSONObject().put("type", "error").put("message", "API Key 无效，请在设置里检查。"));
                return null;
            }
            event(out, new JSONObject().put("type", "status").put("text", "正在思考…"));
            String reply = answer(text);
            int[] cps = reply.codePoints().toArray();
            int step = Math.max(4, cps.length / 20 + 1);
            for (int i = 0; i < cps.length; i += step) {
                Thread.sleep(30);
                String piece = new String(cps, i, Math.min(step, cps.length - i));
                event(out, new JSONObject().put("type", "delta").put("text", piece));
            }
            synchronized (lock) {
                u.messages.add(message("assistant", reply));
            }
            event(out, new JSONObject().put("type", "done").put("reply", reply).put("model", model));
        }
        return null;
    }

    private static void event(OutputStream out, JSONObject data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static final Pattern SUM = Pattern.compile(
            "^\\s*(-?\\d+(?:\\.\\d+)?)\\s*([-+*/×÷xX])\\s*(-?\\d+(?:\\.\\d+)?)\\s*[=＝]?\\s*[?？]?\\s*$");

    /** The stand-in assistant: a plain rule computed from the message, no model behind it. */
    static String answer(String text) {
        Matcher m = SUM.matcher(text);
        if (m.matches()) {
            java.math.BigDecimal a = new java.math.BigDecimal(m.group(1));
            java.math.BigDecimal b = new java.math.BigDecimal(m.group(3));
            boolean divide = m.group(2).equals("/") || m.group(2).equals("÷");
            if (divide && b.signum() == 0) {
                return "除数不能为 0。";
            }
            java.math.BigDecimal result = switch (m.group(2)) {
                case "+" -> a.add(b);
                case "-" -> a.subtract(b);
                case "/", "÷" -> a.divide(b, 6, java.math.RoundingMode.HALF_UP);
                default -> a.multiply(b);
            };
            return m.group(1) + " " + m.group(2) + " " + m.group(3) + " = " + result.stripTrailingZeros().toPlainString();
        }
        String lower = text.toLowerCase();
        if (lower.contains("你好") || lower.matches("(?s)(hi|hello)\\b.*")) {
            return "你好！我是眼镜助手，可以帮你算算数、记点东西。";
        }
        int count = text.codePointCount(0, text.length());
        String reversed = new StringBuilder(text).reverse().toString();
        return "收到：「" + text + "」。这句话有 " + count + " 个字，倒过来是「" + reversed + "」。";
    }

    /* ────────── devices and pairing ────────── */

    private Reply devices(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : u.devices) {
            list.put(d.json());
        }
        return ok(new JSONObject().put("devices", list));
    }

    private Reply deleteDevice(User u, int id) throws JSONException {
        failIf(!u.devices.removeIf(d -> d.id == id), 404, "not_found", "这个设备不存在或已移除。");
        return okTrue();
    }

    private Reply pairingCode(User u) throws JSONException {
        long nowMs = Instant.now().toEpochMilli(); // wall time, not a test's emulated clock
        pairCodes.values().removeIf(c -> c.phone.equals(u.phone) || c.expiresAt < nowMs);
        String code;
        do {
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (pairCodes.containsKey(code));
        pairCodes.put(code, new PairCode(u.phone, nowMs + PAIR_TTL * 1000L));
        return ok(new JSONObject().put("code", code).put("expires_in", PAIR_TTL));
    }

    private Device claimLocked(String code, String name, String platform) {
        PairCode pc = pairCodes.get(code == null ? "" : code.trim());
        User u = pc == null ? null : users.get(pc.phone);
        if (u == null || pc.expiresAt < Instant.now().toEpochMilli()) {
            return null;
        }
        pairCodes.remove(code.trim());
        Device d = new Device();
        d.id = nextId++;
        d.name = name == null || name.isBlank() ? "智能眼镜" : name.trim();
        d.platform = platform == null ? "" : platform.trim();
        d.token = token(24);
        u.devices.add(d);
        return d;
    }

    private Reply claimHttp(Req r) throws JSONException {
        Device d = claimLocked(r.str("code"), r.str("name"), r.str("platform"));
        failIf(d == null, 400, "invalid_code", "配对码无效或已过期。");
        return json(201, new JSONObject().put("device", d.json()).put("device_token", d.token));
    }

    private Reply qr(Req r, User u) throws Exception {
        failIf(u.apiKey.isEmpty() || !u.apiKey.equals(r.str("api_key")),
                400, "invalid_api_key", "API Key 不正确，请先在设置里保存。");
        JSONObject payload = new JSONObject()
                .put("v", 1)
                .put("server", BASE_URL)
                .put("api_key", u.apiKey)
                .put("label", r.str("label"))
                .put("model", r.str("model"))
                .put("model_custom", r.str("model_custom"))
                .put("wifi_ssid", r.str("wifi_ssid"))
                .put("wifi_password", u.config.get("wifi_password"));
        String text = payload.toString().replace("\\/", "/"); // org.json escapes slashes
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 2));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        return ok(new JSONObject().put("qr", new JSONObject().put("png", dataUrl).put("payload", text)));
    }

    /* ────────── weather ────────── */

    /** GET (r == null) answers for the saved city; POST may set a new one first. */
    private Reply weather(User u, Req r) throws JSONException {
        String city = r == null ? "" : r.str("city");
        if (city.isEmpty()) {
            city = u.weatherCity;
        }
        if (city.isEmpty()) {
            return ok(new JSONObject().put("weather", new JSONObject()
                    .put("status", "empty").put("has_city", false).put("city", "")));
        }
        Weather.City c = Weather.nearest(city);
        String shown = city;
        if (c == null) {
            c = Weather.find(city);
            failIf(c == null, 400, "unknown_city", "暂不支持这个城市：" + city + "。");
            shown = c.name();
        }
        u.weatherCity = shown;
        LocalDate today = LocalDate.now(ZoneOffset.ofHours(8));
        return ok(new JSONObject().put("weather", Weather.compute(c, shown, today, now())));
    }

    /* ────────── navigation ────────── */

    private Reply navTokenHttp(User u) throws JSONException {
        u.navToken = token(24);
        u.navStopped = false;
        return ok(new JSONObject().put("token", u.navToken));
    }

    private Reply navReport(Req r, boolean stop) throws JSONException {
        String token = r.header("X-Nav-Token");
        User u = null;
        for (User x : users.values()) {
            if (!token.isEmpty() && token.equals(x.navToken)) {
                u = x;
            }
        }
        failIf(u == null, 401, "invalid_nav_token", "导航令牌无效或已过期。");
        if (stop) {
            u.navStopped = true;
        } else {
            u.navReport = r.json();
            u.navReports++;
            u.navStopped = false;
        }
        return okTrue();
    }

    /* ────────── releases ────────── */

    private Reply latest(Req r) throws JSONException {
        String platform = r.query("platform");
        if (releases.isEmpty() || !(platform.isEmpty() || platform.equals("android"))) {
            return ok(new JSONObject().put("release", JSONObject.NULL));
        }
        Release rel = releases.lastEntry().getValue();
        return ok(new JSONObject().put("release", new JSONObject()
                .put("version_code", rel.versionCode)
                .put("version_name", rel.versionName)
                .put("url", BASE_URL + "/api/app/download/" + rel.versionCode)
                .put("size", rel.apk.length)
                .put("changelog", rel.changelog)
                .put("mandatory", rel.mandatory)));
    }

    private Reply download(int versionCode) {
        Release rel = releases.get(versionCode);
        failIf(rel == null, 404, "not_found", "没有这个版本的安装包。");
        return new Reply(200, "application/vnd.android.package-archive", rel.apk);
    }

    /* ────────── small helpers ────────── */

    static String now() {
        return TIME.format(Instant.now());
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> toMap(JSONObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, plain(o.opt(k)));
        }
        return map;
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(plain(a.opt(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
