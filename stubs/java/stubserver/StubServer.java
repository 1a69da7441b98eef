// Stand-in for the telemetry and account server the app talks to, for tests and local runs.
// Everything is kept in memory: HTTPS API (login, refresh, riders, gap-fill) and the TCP telemetry link.
// Plain JDK 17, no dependencies. Run: java stubserver.StubServer [email:password ...]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

public class StubServer {
    public static final String DEFAULT_KEYSTORE = "target/stub-tls.p12";
    public static final String STORE_PASSWORD = "changeit";
    static final String INVALID = "Invalid token", EXPIRED = "Token expired";
    static final String SAN = "dns:rider-portal.example,dns:auth-server.example,dns:telemetry.example,dns:localhost,ip:127.0.0.1";
    static final Pattern GAP_FILL = Pattern.compile("/api/sessions/([^/]+)/gap-fill");
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final int MAX_FRAME = 16 << 20;

    record Rider(int id, String name, boolean isDefault) {
        Map<String, Object> json() { return Json.obj("id", id, "name", name, "is_default", isDefault); }
    }

    // Server state; every access holds the StubServer monitor.
    private final Map<String, String> accounts = new HashMap<>();          // email (lower case) -> password
    private final Map<String, String> refreshTokens = new HashMap<>();     // refresh token -> email
    private final Map<String, List<Rider>> riders = new HashMap<>();       // email -> riders
    private final Map<String, Map<Long, String>> records = new LinkedHashMap<>(); // session uuid -> iT -> JSON
    private final Map<String, String> openSessions = new HashMap<>();      // owner -> session uuid still open
    private final Map<Long, Boolean> rejectMarks = new HashMap<>();        // iT -> permanent?
    private final List<String> tcpMessages = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Set<Conn> conns = new HashSet<>();
    private final byte[] signKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private long accessTokenLifetime = 30L * 24 * 3600;
    private boolean requireToken, gapFillFailing;
    private int nextRiderId = 1, nextClientId = 1;

    private final int httpsPortWanted, tcpPortWanted;
    private HttpsServer https;
    private ExecutorService httpPool;
    private ServerSocket tcp;
    private Thread acceptThread;

    public StubServer(Map<String, String> accounts) { this(accounts, 443, 5555); }

    public StubServer(Map<String, String> accounts, int httpsPort, int tcpPort) {
        accounts.forEach((e, p) -> this.accounts.put(e.toLowerCase(Locale.ROOT), p));
        this.httpsPortWanted = httpsPort;
        this.tcpPortWanted = tcpPort;
        random.nextBytes(signKey);
    }

    // ---- lifecycle ----

    public synchronized void start() throws IOException {
        if (https != null) return;
        InetAddress lo = InetAddress.getLoopbackAddress();   // loopback only
        tcp = new ServerSocket(tcpPortWanted, 50, lo);
        try {
            https = HttpsServer.create(new InetSocketAddress(lo, httpsPortWanted), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ensureKeystore())));
        } catch (IOException e) {
            closeQuietly(tcp);
            if (https != null) https.stop(0);
            https = null; tcp = null;
            throw e;
        }
        https.createContext("/", this::handleHttp);
        https.setExecutor(httpPool = Executors.newCachedThreadPool(r -> daemon(r, "stub-http", false)));
        https.start();
        acceptThread = daemon(this::acceptLoop, "stub-tcp-accept", true);
        event("started: https " + lo.getHostAddress() + ":" + httpsPort() + ", tcp " + lo.getHostAddress() + ":" + tcpPort()
                + ", accounts " + accounts.keySet());
    }

    public void stop() {
        HttpsServer h; ServerSocket t; Thread accepting; List<Conn> open;
        synchronized (this) {
            if (https == null) return;
            h = https; t = tcp; accepting = acceptThread; open = new ArrayList<>(conns);
            https = null; tcp = null; conns.clear();
        }
        h.stop(0);
        httpPool.shutdownNow();
        closeQuietly(t);
        // The port is released only once the thread blocked in accept has left it
        try { accepting.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        open.forEach(c -> closeQuietly(c.socket));
        event("stopped");
    }

    /** Actual bound ports (useful when constructed with port 0). */
    public synchronized int httpsPort() { return https == null ? httpsPortWanted : https.getAddress().getPort(); }
    public synchronized int tcpPort() { return tcp == null ? tcpPortWanted : tcp.getLocalPort(); }

    // ---- test and run helpers ----

    public synchronized List<String> tcpMessages() { return new ArrayList<>(tcpMessages); }
    public synchronized List<String> log() { return new ArrayList<>(log); }
    /** Records per session uuid (iT -> JSON text as received; "" holds TCP telemetry sent outside a session). */
    public synchronized Map<String, Map<Long, String>> records() {
        Map<String, Map<Long, String>> copy = new LinkedHashMap<>();
        records.forEach((k, v) -> copy.put(k, new TreeMap<>(v)));
        return copy;
    }
    public synchronized Map<Long, String> records(String sessionUuid) { return new TreeMap<>(records.getOrDefault(sessionUuid, Map.of())); }
    public synchronized List<Map<String, Object>> riders(String email) {
        return riders.getOrDefault(email.toLowerCase(Locale.ROOT), List.of()).stream().map(Rider::json).toList();
    }
    /** Lifetime of access tokens issued from now on; zero or negative gives already expired tokens. */
    public synchronized void setAccessTokenLifetime(long seconds) { accessTokenLifetime = seconds; }
    /** When true, a TCP hello without a token (version 2) gets auth_error instead of an id. */
    public synchronized void setRequireToken(boolean require) { requireToken = require; }
    /** Gap-fill will reject records with these iT values (permanently or for a retry). */
    public synchronized void markRejected(boolean permanent, long... iTs) { for (long it : iTs) rejectMarks.put(it, permanent); }
    /** When true, gap-fill keeps nothing and answers 200 with status "error", as a server whose store fails does. */
    public synchronized void setGapFillFailing(boolean failing) { gapFillFailing = failing; }
    public synchronized void revokeRefreshToken(String refreshToken) { refreshTokens.remove(refreshToken); }
    public synchronized String issueAccessToken(String email) { return accessToken(email.toLowerCase(Locale.ROOT)); }

    /** Clears riders, records, open sessions, messages, log, rejection marks and gap-fill failing; keeps accounts and tokens. */
    public synchronized void reset() {
        riders.clear(); records.clear(); openSessions.clear(); rejectMarks.clear(); tcpMessages.clear(); log.clear();
        gapFillFailing = false;
    }

    private synchronized void event(String line) { log.add(line); System.out.println("[stub] " + line); }

    // ---- tokens ----

    private String accessToken(String email) {
        long now = System.currentTimeMillis() / 1000;
        String head = b64(Json.write(Json.obj("alg", "HS256", "typ", "JWT")).getBytes(UTF8));
        String body = b64(Json.write(Json.obj("sub", email, "iat", now, "exp", now + accessTokenLifetime,
                "jti", Long.toHexString(random.nextLong()))).getBytes(UTF8));
        return head + "." + body + "." + b64(hmac(head + "." + body));
    }

    /** The account of a valid, unexpired token this server signed; otherwise throws Fail(401, INVALID or EXPIRED). */
    private synchronized String verify(String token) {
        String[] p = token == null ? new String[0] : token.split("\\.", -1);
        if (p.length != 3 || !MessageDigest.isEqual(b64(hmac(p[0] + "." + p[1])).getBytes(UTF8), p[2].getBytes(UTF8)))
            throw new Fail(401, INVALID);
        Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(p[1]), UTF8));
        if (!(claims.get("exp") instanceof Long exp) || !(claims.get("sub") instanceof String sub) || !accounts.containsKey(sub))
            throw new Fail(401, INVALID);
        if (exp <= System.currentTimeMillis() / 1000) throw new Fail(401, EXPIRED);
        return sub;
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(UTF8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    // ---- HTTPS ----

    /** An HTTP error reply: status plus the "detail" text. */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    private void handleHttp(HttpExchange ex) {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Matcher gap = GAP_FILL.matcher(path);
        try {
            if (path.equals("/api/auth/login") && method.equals("POST")) login(ex);
            else if (path.equals("/api/auth/refresh") && method.equals("POST")) refresh(ex);
            else if (path.equals("/api/riders") && (method.equals("GET") || method.equals("POST"))) riders(ex, method);
            else if (gap.matches() && method.equals("POST")) gapFill(ex, gap.group(1));
            else throw new Fail(404, "Not found");
        } catch (Fail | IllegalArgumentException | ClassCastException | ZipException e) {
            Fail f = e instanceof Fail ff ? ff : new Fail(400, "Bad request: " + e.getMessage());
            event("http " + method + " " + path + " -> " + f.status + " " + f.getMessage());
            try { reply(ex, f.status, Json.obj("detail", f.getMessage())); } catch (IOException ignored) { }
        } catch (IOException e) {
            event("http " + method + " " + path + " error: " + e);
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<?, ?> req = (Map<?, ?>) Json.parse(body(ex));
        String email = String.valueOf(req.get("email")).toLowerCase(Locale.ROOT), refresh = UUID.randomUUID().toString(), access;
        synchronized (this) {
            boolean ok = String.valueOf(req.get("password")).equals(accounts.get(email));
            event("login " + (ok ? "ok " : "failed ") + email);
            if (!ok) throw new Fail(401, "Invalid email or password");
            refreshTokens.put(refresh, email);
            access = accessToken(email);
        }
        reply(ex, 200, Json.obj("access_token", access, "refresh_token", refresh, "token_type", "bearer"));
    }

    private void refresh(HttpExchange ex) throws IOException {
        Object token = ((Map<?, ?>) Json.parse(body(ex))).get("refresh_token");
        String access;
        synchronized (this) {
            String email = refreshTokens.get(token);
            if (email == null) throw new Fail(401, "Invalid or revoked refresh token");
            access = accessToken(email);
            event("refresh ok " + email);
        }
        reply(ex, 200, Json.obj("access_token", access, "token_type", "bearer"));
    }

    private void riders(HttpExchange ex, String method) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw new Fail(401, "Not authenticated");
        String email = verify(auth.substring(7).trim());
        if (method.equals("GET")) {
            List<Map<String, Object>> list = riders(email);
            event("riders list " + email + ": " + list.size());
            reply(ex, 200, list);
            return;
        }
        Object n = ((Map<?, ?>) Json.parse(body(ex))).get("name");
        String name = n instanceof String str ? str.trim() : "";
        Rider rider;
        List<Conn> targets;
        synchronized (this) {
            List<Rider> mine = riders.computeIfAbsent(email, k -> new ArrayList<>());
            if (name.isEmpty()) throw new Fail(400, "Rider name is required");
            if (mine.stream().anyMatch(r -> r.name().equalsIgnoreCase(name))) throw new Fail(409, "A rider with that name already exists");
            mine.add(rider = new Rider(nextRiderId++, name, mine.isEmpty()));
            targets = conns.stream().filter(c -> email.equals(c.account)).toList();
        }
        event("rider created " + email + ": " + rider + "; riders_changed to " + targets.size() + " tcp connection(s)");
        reply(ex, 201, rider.json());
        for (Conn c : targets) c.send(Json.obj("type", "riders_changed"));
    }

    private void gapFill(HttpExchange ex, String session) throws IOException {
        List<String> items = Json.elements(body(ex));
        boolean failing;
        synchronized (this) { failing = gapFillFailing; }
        if (failing) {
            event("gap-fill " + session + ": " + items.size() + " received, none kept (status error)");
            reply(ex, 200, Json.obj("status", "error", "detail", "Store unavailable"));
            return;
        }
        List<Object> rejected = new ArrayList<>();
        int accepted = 0, fresh = 0;
        synchronized (this) {
            Map<Long, String> stored = records.computeIfAbsent(session, k -> new TreeMap<>());
            for (String item : items) {
                Object it = Json.parse(item) instanceof Map<?, ?> m ? m.get("iT") : null;
                if (!(it instanceof Long iT) || iT < 0)
                    rejected.add(Json.obj("iTow", it instanceof Long l ? l : -1L, "reason", "missing, negative or non-integer iT", "permanent", true));
                else if (rejectMarks.containsKey(iT))
                    rejected.add(Json.obj("iTow", iT, "reason", "rejected by test mark", "permanent", rejectMarks.get(iT)));
                else { accepted++; if (stored.putIfAbsent(iT, item) == null) fresh++; }
            }
            event("gap-fill " + session + ": " + items.size() + " received, " + accepted + " accepted (" + fresh + " new, "
                    + (accepted - fresh) + " duplicate), " + rejected.size() + " rejected");
        }
        reply(ex, 200, Json.obj("status", "ok", "acceptedCount", accepted, "rejectedCount", rejected.size(), "rejected", rejected));
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return new String(in.readAllBytes(), UTF8);
    }

    private static void reply(HttpExchange ex, int status, Object json) throws IOException {
        byte[] b = Json.write(json).getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    // ---- TLS certificate, made at run time ----

    /** The keystore path: -Djavax.net.ssl.trustStore if set, else target/stub-tls.p12; created with keytool if missing. */
    public static Path ensureKeystore() throws IOException {
        String prop = System.getProperty("javax.net.ssl.trustStore");
        Path path = Path.of(prop == null || prop.isBlank() ? DEFAULT_KEYSTORE : prop).toAbsolutePath();
        if (Files.exists(path)) return path;
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stub telemetry server", "-ext", "SAN=" + SAN, "-storetype", "PKCS12",
                "-keystore", path.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF8);
        try { if (p.waitFor() != 0) throw new IOException("keytool failed: " + out); } catch (InterruptedException e) { throw new IOException(e); }
        System.out.println("[stub] created TLS keystore " + path);
        return path;
    }

    private static SSLContext sslContext(Path keystore) throws IOException {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");   // keytool's PrivateKeyEntry also counts as trusted on the client side
            ks.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("TLS setup failed: " + e, e); }
    }

    // ---- TCP link ----

    /** One TCP client connection; its fields are written by its own thread, account under the server monitor. */
    final class Conn {
        final Socket socket;
        final Writer out;
        String clientId, account, owner, session;
        boolean accepted;   // hello received and allowed
        int telemetry;

        Conn(Socket s) throws IOException { socket = s; out = new OutputStreamWriter(s.getOutputStream(), UTF8); }

        synchronized void send(Map<String, Object> msg) {
            try { out.write(Json.write(msg) + "\n"); out.flush(); } catch (IOException e) { closeQuietly(socket); }
        }
    }

    private void acceptLoop() {
        ServerSocket server;
        synchronized (this) { server = tcp; }
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                synchronized (this) { conns.add(c); }
                daemon(() -> serve(c), "stub-tcp-conn", true);
            } catch (IOException e) {
                if (!server.isClosed()) event("tcp accept error: " + e.getMessage());
            }
        }
    }

    private void serve(Conn c) {
        try (Socket s = c.socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                long len;
                try { len = in.readInt() & 0xFFFFFFFFL; } catch (EOFException eof) { break; }
                if (len > MAX_FRAME) { event("tcp frame too large (" + len + " bytes), closing"); break; }
                byte[] payload = new byte[(int) len];
                in.readFully(payload);
                String text;
                try {
                    text = len > 0 && payload[0] == '{' ? new String(payload, UTF8) : inflate(payload);
                } catch (Exception e) { event("tcp bad frame (" + len + " bytes): " + e.getMessage()); continue; }
                synchronized (this) { tcpMessages.add(text); }
                try {
                    if (!(Json.parse(text) instanceof Map<?, ?> msg)) throw new IllegalArgumentException("not an object");
                    handleTcp(c, msg, text);
                } catch (IllegalArgumentException e) { event("tcp unparsable message: " + e.getMessage()); }
            }
        } catch (IOException e) { // a reset counts as a close
        } finally {
            synchronized (this) { conns.remove(c); }
            event("tcp " + (c.clientId == null ? "connection" : c.clientId) + " closed (" + c.telemetry + " telemetry)");
        }
    }

    private static String inflate(byte[] data) throws IOException {
        return new String(new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes(), UTF8);
    }

    private void handleTcp(Conn c, Map<?, ?> msg, String text) {
        Object type = msg.get("type");
        if ("hello".equals(type)) { hello(c, msg); return; }
        if (!c.accepted) { event("tcp message ignored (no accepted hello): " + abbreviate(text)); return; }
        if ("session_start".equals(type)) {
            String uuid = msg.get("session_uuid") instanceof String u && !u.isBlank() ? u : UUID.randomUUID().toString();
            synchronized (this) {
                c.session = uuid;
                openSessions.put(c.owner, uuid);
                records.computeIfAbsent(uuid, k -> new TreeMap<>());
            }
            event("tcp " + c.clientId + " session_start " + uuid + " rider=" + msg.get("rider"));
            c.send(Json.obj("type", "session_start_ack", "session_uuid", uuid));
        } else if ("session_stop".equals(type)) {
            String uuid = msg.get("session_uuid") instanceof String u && !u.isBlank() ? u : c.session;
            int count;
            synchronized (this) {
                if (uuid != null && uuid.equals(c.session)) c.session = null;
                if (uuid != null) openSessions.remove(c.owner, uuid);
                count = uuid == null ? 0 : records.getOrDefault(uuid, Map.of()).size();
            }
            event("tcp " + c.clientId + " session_stop " + uuid + " (" + count + " records in session)");
            c.send(Json.obj("type", "session_stop_ack", "session_uuid", uuid == null ? "" : uuid));
        } else if (type != null) {
            event("tcp " + c.clientId + " message type=" + type + " kept (no handling)");
        } else if (!(msg.get("iT") instanceof Long iT)) {
            event("tcp " + c.clientId + " telemetry without integer iT dropped: " + abbreviate(text));
        } else {
            String session = c.session == null ? "" : c.session;
            boolean fresh;
            synchronized (this) { fresh = records.computeIfAbsent(session, k -> new TreeMap<>()).putIfAbsent(iT, text) == null; }
            c.telemetry++;
            if (c.telemetry == 1 || c.telemetry % 100 == 0 || !fresh)
                event("tcp " + c.clientId + " telemetry #" + c.telemetry + " session=" + (session.isEmpty() ? "(none)" : session)
                        + " iT=" + iT + (fresh ? "" : " duplicate"));
        }
    }

    private void hello(Conn c, Map<?, ?> msg) {
        Object version = msg.get("version"), token = msg.get("token");
        String rider = String.valueOf(msg.get("rider")), account = null, refusal = null;
        try {
            if (version instanceof Long v && v >= 3) account = verify(token instanceof String t ? t : null);
            else synchronized (this) { if (requireToken) refusal = "Token required"; }
        } catch (RuntimeException e) { refusal = e instanceof Fail ? e.getMessage() : INVALID; }
        if (refusal != null) {
            c.accepted = false;
            event("tcp hello v" + version + " rider=" + rider + " refused: " + refusal);
            c.send(refusal.equals(EXPIRED) ? Json.obj("type", "token_expired") : Json.obj("type", "auth_error", "reason", refusal));
            return;
        }
        synchronized (this) {
            c.accepted = true;
            c.account = account;
            c.clientId = "c" + nextClientId++;
            c.owner = account != null ? account : "rider:" + rider;
            c.session = openSessions.get(c.owner);   // the client does not resend session_start after a reconnect
        }
        event("tcp hello v" + version + " rider=" + rider + " account=" + (account == null ? "(none)" : account)
                + " -> " + c.clientId + (c.session == null ? "" : " continuing session " + c.session));
        c.send(Json.obj("type", "assign_id", "client_id", c.clientId));
    }

    static String abbreviate(String s) { return s.length() <= 80 ? s : s.substring(0, 77) + "..."; }

    static Thread daemon(Runnable r, String name, boolean start) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        if (start) t.start();
        return t;
    }

    static void closeQuietly(Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double, null -> null ----

    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Map<String, Object> obj(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
            return m;
        }

        static Object parse(String s) { Json j = new Json(s); Object v = j.value(); j.end(); return v; }

        /** The source text of each element of a top-level array. */
        static List<String> elements(String s) {
            Json j = new Json(s);
            List<String> out = new ArrayList<>();
            j.expect('[');
            if (j.peek() == ']') j.i++;
            else do { int start = j.pos(); j.value(); out.add(s.substring(start, j.i)); } while (j.sep(']'));
            j.end();
            return out;
        }

        private Object value() {
            switch (peek()) {
                case '{' -> {
                    i++;
                    Map<String, Object> m = new LinkedHashMap<>();
                    if (peek() == '}') { i++; return m; }
                    do {
                        if (peek() != '"') throw err("key expected");
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } while (sep('}'));
                    return m;
                }
                case '[' -> {
                    i++;
                    List<Object> l = new ArrayList<>();
                    if (peek() == ']') { i++; return l; }
                    do l.add(value()); while (sep(']'));
                    return l;
                }
                case '"' -> { return string(); }
                case 't' -> { return word("true", Boolean.TRUE); }
                case 'f' -> { return word("false", Boolean.FALSE); }
                case 'n' -> { return word("null", null); }
                default -> { return number(); }
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\' || i >= s.length()) { b.append(c); continue; }
                switch (c = s.charAt(i++)) {
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f'); case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r'); case 't' -> b.append('\t');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, Math.min(i + 4, s.length())), 16)); i += 4; }
                    default -> b.append(c);
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.isEmpty()) throw err("unexpected character");
            return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t); // NumberFormatException is an IllegalArgumentException
        }

        private Object word(String w, Object v) { if (!s.startsWith(w, i)) throw err("unexpected word"); i += w.length(); return v; }

        private boolean sep(char close) {
            char c = peek();
            if (c != ',' && c != close) throw err("',' or '" + close + "' expected");
            i++;
            return c == ',';
        }
        private void expect(char c) { if (peek() != c) throw err("'" + c + "' expected"); i++; }
        private void end() { if (pos() != s.length()) throw err("trailing text"); }
        private char peek() { if (pos() >= s.length()) throw err("unexpected end"); return s.charAt(i); }
        private int pos() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }
        private IllegalArgumentException err(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        static String write(Object v) {
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> j.add(quote(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof Collection<?> l) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                l.forEach(x -> j.add(write(x)));
                return j.toString();
            }
            return v instanceof String str ? quote(str) : String.valueOf(v);
        }

        private static String quote(String str) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new LinkedHashMap<>();
        for (String a : args) {
            int colon = a.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("expected email:password, got " + a);
            accounts.put(a.substring(0, colon), a.substring(colon + 1));
        }
        if (accounts.isEmpty()) accounts.put("rider@example.com", "ride1234");
        StubServer server = new StubServer(accounts);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        Thread.currentThread().join();
    }
}
