/*
 * Turns each server endpoint into a blocking call that returns the parsed JSON object or throws
 * ApiException, all against one base URL held by a process-wide instance. Every request is built
 * by open(), which attaches the remembered session cookie and CSRF token; send() then writes an
 * optional JSON body, records any new session cookie and maps status 400 or higher to a failure
 * read from the error body. Calls other than GET first run ensureCsrf(), which fetches /api/me
 * only while no token is held, so the token is learned lazily. Blocking methods run on the
 * caller's thread, while streamChat runs on a small pool and posts each parsed server-sent event
 * to the main thread.
 */
package com.selrofen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal HTTP client for the Glance web endpoints that power the native
 * screens (session, profile, memos, messages, devices, pairing, QR, weather).
 *
 * Session model:
 *  - one glance_session cookie per base URL, captured from Set-Cookie and
 *    replayed on every request, persisted so the session survives a restart;
 *  - one CSRF token per session, learned from /api/me (and login/register)
 *    and sent back as X-CSRF-Token on every request once known.
 *
 * Error responses of the form {"error":{"code","message"}} are turned into
 * an ApiException carrying the server's message.
 */
public final class ApiClient {

    /**
     * Name of the preferences file; it holds one cookie entry per base URL, keyed by keyFor().
     */
    private static final String PREFS = "glance_session";
    private static final String COOKIE_NAME = "glance_session";
    /**
     * Connect timeout of 10 seconds; the read timeout below allows 20 seconds per blocking read,
     * so a chat stream that sends nothing for longer fails with SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // One client per base URL; switching server rebuilds it
    // (and the shared cookie slot follows the active base URL).
    private static volatile ApiClient current;

    /**
     * Fixed for the instance's lifetime and compared by exact string in of(), so two spellings of
     * the same server get separate clients and separate cookie entries.
     */
    private final String baseUrl;
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper so StreamListener callbacks run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only streamChat submits work here; of() shuts this pool down when the client is replaced.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);

    /**
     * Holds the full "glance_session=value" pair as sent in the Cookie header; "" means no
     * session. Volatile because requests may run on different threads.
     */
    private volatile String cookie;
    /**
     * An empty token means unknown, which makes ensureCsrf() call /api/me before the next write.
     */
    private volatile String csrf = "";

    private ApiClient(Context context, String baseUrl) {
        this.baseUrl = baseUrl;
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Restores the cookie saved for this exact base URL, or "" if none; the CSRF token is not
        // persisted, so the first write after a restart fetches it again.
        this.cookie = prefs.getString(keyFor(baseUrl), "");
    }

    /**
     * Callbacks are posted through the main Handler; onDone receives the whole done event object.
     */
    public interface StreamListener {
        void onStatus(String text);

        void onDelta(String text);

        void onDone(JSONObject data);

        void onError(String message);
    }

    /** A terminal API failure with the server's message already extracted. */
    public static final class ApiException extends Exception {
        /**
         * The HTTP status of the failed response.
         */
        public final int status;
        /**
         * Server error code, a status-based fallback from readFailure, or "" for upload failures.
         */
        public final String code;

        ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        /** True when the login session is gone and re-login is required. */
        public boolean isAuthExpired() {
            // The code check covers a server that reports auth_required under another status;
            // uploadFile passes an empty code, so there only status 401 counts.
            return status == 401 || "auth_required".equals(code);
        }
    }

    /**
     * Synchronized so two callers cannot each build a client. Passing a different base URL
     * replaces the current client, and get() then returns the new one. The old client's pool
     * finishes its tasks and then ends its threads.
     */
    public static synchronized ApiClient of(Context context, String baseUrl) {
        // A repeated call with the same string returns the existing client; any other string
        // builds a fresh one with that URL's stored cookie.
        if (current == null || !current.baseUrl.equals(baseUrl)) {
            // shutdown() rejects new streams but lets already queued ones run with the old
            // client's cookie and token.
            if (current != null) current.io.shutdown();
            current = new ApiClient(context, baseUrl);
        }
        return current;
    }

    /** The active client, or null if none has been created this process. */
    public static synchronized ApiClient get() {
        return current;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String url(String path) {
        return ServerAddress.resolve(baseUrl, path);
    }

    private static String keyFor(String baseUrl) {
        return "cookie:" + baseUrl;
    }

    /* ────────── session ────────── */

    /** Refresh the CSRF token from /api/me. */
    public JSONObject syncSession() throws ApiException, IOException, JSONException {
        // GET skips ensureCsrf(), which keeps ensureCsrf -> syncSession -> send from recursing.
        JSONObject session = send("GET", "/api/me", null);
        // Overwritten even with "" when the reply has no token, so the next write will sync again.
        csrf = session.optString("csrf_token", "");
        return session;
    }

    /** Best-effort login probe (never throws). */
    public boolean isLoggedIn() {
        try {
            // Any failure, including a network error, is reported as not logged in.
            return syncSession().optBoolean("authenticated", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /* ────────── auth ────────── */

    public JSONObject login(String phone, String password) throws ApiException, IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("password", password);
        JSONObject result = send("POST", "/api/login", body);
        // Keeps the current token if the reply carries none.
        csrf = result.optString("csrf_token", csrf);
        return result;
    }

    public JSONObject register(String phone, String password, String confirmPassword)
            throws ApiException, IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("password", password);
        body.put("confirm_password", confirmPassword);
        JSONObject result = send("POST", "/api/register", body);
        csrf = result.optString("csrf_token", csrf);
        return result;
    }

    public void logout() throws ApiException, IOException, JSONException {
        try {
            // An empty JSON object still sends a JSON body with its Content-Type.
            send("POST", "/api/logout", new JSONObject());
        } finally {
            // Runs whether or not the request succeeded, so local state is cleared even when the
            // server is unreachable; the exception still propagates.
            cookie = "";
            csrf = "";
            prefs.edit().remove(keyFor(baseUrl)).apply();
        }
    }

    /** Drop the stored session locally without a logout round-trip. */
    public void forgetSession() {
        cookie = "";
        csrf = "";
        prefs.edit().remove(keyFor(baseUrl)).apply();
    }

    /* ────────── data ────────── */

    public JSONObject profile() throws ApiException, IOException, JSONException {
        return send("GET", "/api/profile", null);
    }

    public JSONObject saveProfile(JSONObject body) throws ApiException, IOException, JSONException {
        return send("POST", "/api/profile", body);
    }

    /** The stored API key, or "" when the response has none. */
    public String apiKey() throws ApiException, IOException, JSONException {
        // optString's default gives "" when api_key is absent.
        return send("GET", "/api/profile/api-key", null).optString("api_key", "");
    }

    public JSONObject memos() throws ApiException, IOException, JSONException {
        return send("GET", "/api/memos", null);
    }

    public JSONObject createMemo(String title, String content)
            throws ApiException, IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("title", title);
        // The memo text goes under the key "body".
        body.put("body", content);
        return send("POST", "/api/memos", body);
    }

    public void deleteMemo(int id) throws ApiException, IOException, JSONException {
        // The id is appended to the path; the reply body is discarded.
        send("DELETE", "/api/memos/" + id, null);
    }

    public JSONObject messages() throws ApiException, IOException, JSONException {
        return send("GET", "/api/messages", null);
    }

    public void clearMessages() throws ApiException, IOException, JSONException {
        send("DELETE", "/api/messages", null);
    }

    public JSONObject devices() throws ApiException, IOException, JSONException {
        return send("GET", "/api/devices", null);
    }

    public void revokeDevice(int id) throws ApiException, IOException, JSONException {
        send("DELETE", "/api/devices/" + id, null);
    }

    public JSONObject newPairingCode() throws ApiException, IOException, JSONException {
        return send("POST", "/api/pairing/code", new JSONObject());
    }

    public JSONObject issueQr(JSONObject body) throws ApiException, IOException, JSONException {
        return send("POST", "/api/qr", body);
    }

    public JSONObject weather() throws ApiException, IOException, JSONException {
        return send("GET", "/api/weather", null);
    }

    /** Refresh weather, for the supplied city when one is given. */
    public JSONObject refreshWeather(String city) throws ApiException, IOException, JSONException {
        JSONObject body = new JSONObject();
        // Null or whitespace-only cities are left out; a given city is trimmed, so " Paris " is
        // sent as "Paris".
        if (city != null && !city.trim().isEmpty()) {
            body.put("city", city.trim());
        }
        // The refresh flag is always set, with or without a city.
        body.put("refresh", true);
        return send("POST", "/api/weather", body);
    }

    /** A server-issued token for the embedded nav view, or "" when none is returned. */
    public String nativeNavToken() throws ApiException, IOException, JSONException {
        return send("POST", "/api/nav/native-token", new JSONObject()).optString("token", "");
    }

    /**
     * multipart/form-data upload of a single file to POST /api/files.
     */
    public JSONObject uploadFile(byte[] bytes, String filename, String mimeType)
            throws ApiException, IOException, JSONException {
        // Must run before open(), because open() copies the token into the headers at that moment.
        ensureCsrf();
        // The boundary is the fixed prefix plus nanoTime in hex, e.g. 255 gives "----glanceff".
        String boundary = "----glance" + Long.toHexString(System.nanoTime());
        HttpURLConnection connection = null;
        try {
            connection = open("POST", "/api/files");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Null or empty names become "upload.bin"; double quotes turn into underscores so the
            // quoted header value stays intact, e.g. a"b.txt becomes a_b.txt.
            String safeName = filename == null || filename.isEmpty() ? "upload.bin" : filename.replace("\"", "_");
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n"
                    + "Content-Type: " + (mimeType == null || mimeType.isEmpty()
                    ? "application/octet-stream" : mimeType) + "\r\n\r\n";
            // Layout: opening boundary line, part headers, a blank line, the raw bytes, then the
            // closing boundary with trailing "--".
            body.write(head.getBytes(UTF_8));
            body.write(bytes);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));

            // The whole body is buffered in memory so its exact length is known for fixed-length
            // streaming.
            byte[] payload = body.toByteArray();
            connection.setFixedLengthStreamingMode(payload.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(payload);
                output.flush();
            } finally {
                output.close();
            }

            int status = connection.getResponseCode();
            if (status >= 400) {
                // Passes an empty code, so only the status and the extracted message reach the
                // caller.
                throw new ApiException(status, "", readError(connection, status));
            }
            String text = readAll(connection.getInputStream());
            // An empty reply becomes an empty object rather than a parse error.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /* ────────── chat stream ────────── */

    /**
     * Stream from POST /api/chat/stream on a background thread. All listener
     * callbacks arrive on the main thread.
     */
    public void streamChat(final JSONObject body, final StreamListener listener) {
        // Returns at once; all network work, including the CSRF sync, happens on a pool thread.
        io.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    ensureCsrf();
                    connection = open("POST", "/api/chat/stream");
                    connection.setRequestProperty("Accept", "text/event-stream");
                    connection.setDoOutput(true);
                    writeBody(connection, body.toString());

                    int status = connection.getResponseCode();
                    // Only 200 is accepted here, whereas send() accepts any status below 400.
                    if (status != HttpURLConnection.HTTP_OK) {
                        final String message = readError(connection, status);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(message);
                            }
                        });
                        // Returning still runs the finally block, which disconnects.
                        return;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), UTF_8));
                    String line;
                    // Each "data:" line is parsed as a standalone JSON event; event:, comment and
                    // blank lines are skipped, e.g. data: {"type":"delta","text":"Hi"} leads to
                    // onDelta("Hi").
                    while ((line = reader.readLine()) != null) {
                        if (!line.startsWith("data:")) {
                            continue;
                        }
                        JSONObject event;
                        try {
                            event = new JSONObject(line.substring("data:".length()).trim());
                        } catch (JSONException ignored) {
                            // Lines whose payload is not JSON are dropped without a callback.
                            continue;
                        }
                        dispatch(event, listener);
                    }
                    // The loop ends when the server closes the stream; no callback marks that end
                    // apart from a done event the server sent.
                    reader.close();
                } catch (final Exception error) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(describe(error));
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Events are posted in read order and the main Handler runs them in that order, so deltas
     * arrive in sequence.
     */
    private void dispatch(final JSONObject event, final StreamListener listener) {
        final String type = event.optString("type", "");
        main.post(new Runnable() {
            @Override
            public void run() {
                if ("delta".equals(type)) {
                    listener.onDelta(event.optString("text", ""));
                } else if ("status".equals(type)) {
                    listener.onStatus(event.optString("text", ""));
                } else if ("done".equals(type)) {
                    listener.onDone(event);
                } else if ("error".equals(type)) {
                    // Event types other than these four are ignored.
                    listener.onError(event.optString("message", "AI 服务暂时不可用。"));
                }
            }
        });
    }

    /* ────────── transport ────────── */

    private void ensureCsrf() throws ApiException, IOException, JSONException {
        if (csrf == null || csrf.isEmpty()) {
            syncSession();
        }
    }

    private JSONObject send(String method, String path, JSONObject body)
            throws ApiException, IOException, JSONException {
        // Reads never trigger the CSRF sync; every other method gets a token first.
        if (!"GET".equals(method)) {
            ensureCsrf();
        }
        HttpURLConnection connection = null;
        try {
            connection = open(method, path);
            if (body != null) {
                connection.setDoOutput(true);
                writeBody(connection, body.toString());
            }
            int status = connection.getResponseCode();
            // Cookies are recorded before the status check, so an error reply that sets or clears
            // the session still updates it.
            rememberCookies(connection);
            if (status >= 400) {
                Failure failure = readFailure(connection, status);
                throw new ApiException(status, failure.code, failure.message);
            }
            String text = readAll(connection.getInputStream());
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", Http.userAgent());
        // Empty values are not sent as headers, so requests before login or before the first sync
        // carry neither header.
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (csrf != null && !csrf.isEmpty()) {
            connection.setRequestProperty("X-CSRF-Token", csrf);
        }
        return connection;
    }

    private void writeBody(HttpURLConnection connection, String text) throws IOException {
        // Set before the body is written.
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = text.getBytes(UTF_8);
        // Fixed-length mode must be set before getOutputStream(), and the count must match the
        // UTF-8 byte length, not the character count.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream output = connection.getOutputStream();
        try {
            output.write(bytes);
            output.flush();
        } finally {
            output.close();
        }
    }

    private void rememberCookies(HttpURLConnection connection) {
        // HttpURLConnection puts the status line under a null key, which the loop below skips.
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are matched case-insensitively.
            if (header.getKey() == null
                    || !"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String raw : header.getValue()) {
                // Only the session cookie is kept; other cookies in the reply are ignored.
                if (raw == null || !raw.startsWith(COOKIE_NAME + "=")) {
                    continue;
                }
                String value = raw;
                // Cookie attributes are stripped, e.g. "glance_session=abc; Path=/; HttpOnly"
                // becomes "glance_session=abc".
                int semicolon = value.indexOf(';');
                if (semicolon > 0) {
                    value = value.substring(0, semicolon);
                }
                // The in-memory pair is replaced even when its value is empty.
                cookie = value;
                // The value after "=", used only to decide whether to store or remove the saved
                // entry.
                String stored = value.substring(COOKIE_NAME.length() + 1);
                if (stored.isEmpty()) {
                    // An empty session value clears the session — drop our copy with it.
                    prefs.edit().remove(keyFor(baseUrl)).apply();
                } else {
                    // Saving it per base URL lets the session survive an app restart.
                    prefs.edit().putString(keyFor(baseUrl), value).apply();
                }
            }
        }
    }

    /* ────────── error bodies ────────── */

    private static final class Failure {
        final String code;
        final String message;

        Failure(String code, String message) {
            // A null code becomes "" so callers can compare it without a null check.
            this.code = code == null ? "" : code;
            this.message = message;
        }
    }

    /**
     * Extract a terminal failure from an error response. The backend answers
     * {"error":{"code":...,"message":...}}; a short status summary is used
     * when a body is missing, not JSON or has no message.
     */
    private Failure readFailure(HttpURLConnection connection, int status) {
        try {
            // A missing error stream reads as "", which fails JSON parsing and falls through to
            // the fallbacks.
            String text = readAll(connection.getErrorStream());
            JSONObject error = new JSONObject(text).optJSONObject("error");
            if (error != null) {
                String message = error.optString("message", "");
                // A reply whose error object has a code but no message still uses the status
                // fallback.
                if (!message.isEmpty()) {
                    return new Failure(error.optString("code", ""), message);
                }
            }
        } catch (Exception ignored) {
            // Fall through to the status-based summary below.
        }
        // Status fallbacks: 401, 403 and 429 get fixed codes; 500 or above gets server_error with
        // the status in its message, e.g. 502; anything else, such as 404, gets an empty code.
        if (status == 401) {
            return new Failure("auth_required", "登录状态已失效，请重新登录。");
        }
        if (status == 403) {
            return new Failure("forbidden", "这个操作被拒绝了（CSRF 或权限）。");
        }
        if (status == 429) {
            return new Failure("rate_limited", "操作太频繁，请稍后再试。");
        }
        if (status >= 500) {
            return new Failure("server_error", "服务器暂时不可用（HTTP " + status + "）。");
        }
        return new Failure("", "请求失败（HTTP " + status + "）。");
    }

    /**
     * Keeps only the message, dropping the code.
     */
    private String readError(HttpURLConnection connection, int status) {
        return readFailure(connection, status).message;
    }

    /**
     * Null input returns "". Reads in 8 KB chunks until end of stream and decodes UTF-8 once at
     * the end, so multibyte characters split across chunks still decode; the stream is closed in
     * every case.
     */
    static String readAll(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * Map a transport / parse failure to a short actionable Chinese sentence.
     */
    static String describe(Throwable error) {
        if (error instanceof ApiException) {
            // ApiException messages already come from readFailure, so they are passed through
            // unchanged.
            return error.getMessage();
        }
        String text = error.getMessage();
        // The known network types are mapped only when the exception has a non-blank message;
        // otherwise the class-name sentence is returned, e.g. one naming SocketTimeoutException.
        if (text != null && !text.trim().isEmpty()) {
            if (error instanceof UnknownHostException) {
                return "找不到服务器，检查地址或网络。";
            }
            if (error instanceof SocketTimeoutException) {
                return "连接超时，服务器可能没有响应。";
            }
            if (error instanceof ConnectException) {
                return "连不上服务器，确认它已经启动。";
            }
            // Other exceptions with a message return that message as is.
            return text;
        }
        return "网络异常（" + error.getClass().getSimpleName() + "）";
    }
}
