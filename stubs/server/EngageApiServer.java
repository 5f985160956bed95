package stubserver;

/*
 * A stand-in of the Engage web API for runs and tests.
 *
 * JDK only: com.sun.net.httpserver plus a tiny JSON encoder/parser at the bottom of this file.
 * It keeps real in-memory state (users, passwords, tokens with expiry, oauth2 codes, friendships,
 * locations, recon units, trips, Facebook shares) and checks it on every call; nothing is canned.
 *
 *   java stubs/server/EngageApiServer.java PORT [trips-file]
 *
 * The trips file is a JSON array of trips in the shape GET /me/trips.json lists them, each with an
 * optional "runs" array (segment_type, duration, max_speed, vertical, distance, speed[], altitude[]);
 * every account starts with its own copy of them.
 *
 * In-process use (tests): EngageApiServer s = EngageApiServer.start(0); s.getPort(); ... s.stop();
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class EngageApiServer {

    static final long DEFAULT_TOKEN_LIFETIME_SEC = 3600L * 24 * 14;
    /** A friend counts as "online" while his last location arrived less than this long ago. */
    static final long ONLINE_WINDOW_MS = 10 * 60 * 1000L;
    static final long OAUTH_CODE_LIFETIME_MS = 10 * 60 * 1000L;
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    static final Pattern FRIEND_ACTION = Pattern.compile("^/me/friends/([^/]+)/(invite|remove|accept|reject)\\.json$");
    static final Pattern TRIP = Pattern.compile("^/me/trips/([^/]+?)(/meta|/runs)?\\.json$");
    static final Pattern HERO = Pattern.compile("^/trips/hero/([^/]+)\\.jpg$");
    static final Pattern PICTURE = Pattern.compile("^/users/([0-9]{1,9})/picture\\.jpg$");
    /** Fields a posted trip must have; the others (resort, city, polyline, media, ratios...) are optional. */
    static final List<String> TRIP_FIELDS = List.of("trip_day_first_timestamp", "trip_time_zone_id", "trip_duration",
            "trip_num_segments", "trip_max_speed", "trip_total_vertical", "trip_total_distance", "trip_max_alt", "trip_num_jumps");
    static final Map<String, String> SHARE_TEXT = Map.of("total_distance", "New all-time distance: %s",
            "max_altitude", "New all-time max altitude: %s", "max_speed", "New all-time max speed: %s",
            "total_vert", "New all-time vertical: %s", "max_air_time", "New all-time max air time: %s", "trip", "Just finished a %s trip");

    // ------------------------------------------------------------------ state

    static class Account {
        int id;
        String email, password, firstName = "", lastName = "", units = "metric";
        boolean buddyTracking = true, stealth = false;
        String facebookToken, deviceToken, deviceType;
        long changedMs;                       // last profile change (names, tracking, stealth)
        Loc loc;                              // last posted location, or null
        final List<String> reconUnits = new ArrayList<>(); // id_string values of uploaded ID_FILEs
        List<Map<String, Object>> trips;      // null until first used: then the trips file's trips
        final Set<String> tripIds = new HashSet<>(); // every trip id held, deleted ones too
        final List<String> shares = new ArrayList<>(); // share_msg of each Facebook share
    }

    static class Loc {
        String provider;
        double latitude, longitude, accuracy;
        long locationTimeSec;                 // as posted by the client
        long receivedMs;                      // server time it arrived (drives deltas and online state)
    }

    static class Token { String access, refresh; int userId; long expiresSec; }

    static class OAuthCode { int userId; String clientId, redirectUri; long expiresMs; }

    /** Relation between two users, stored once per pair. */
    enum RelState { PENDING, FRIEND, REMOVED, REJECTED }

    static class Relation {
        RelState state;
        int from;      // PENDING: requester; REMOVED: who ended it; REJECTED: the rejected requester
        long changedMs;
    }

    private final Map<Integer, Account> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();          // by access token
    private final Map<String, OAuthCode> oauthCodes = new HashMap<>();
    private final Map<String, Relation> relations = new HashMap<>();    // key "minId:maxId"
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();
    private int nextUserId = 1;
    private long tokenLifetimeSec = DEFAULT_TOKEN_LIFETIME_SEC;
    private volatile long delayMillis;
    private volatile boolean verbose;
    /** Path of the trips file given as args[1] (or set by a test); read by the trip endpoints. */
    volatile String tripsFile;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService pool;

    // ------------------------------------------------------------------ public API

    private EngageApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "engage-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the given port (0 = any free port). */
    public static EngageApiServer start(int port) {
        try {
            return new EngageApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start Engage API stand-in on port " + port, e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Forgets all state: users (with their trips), tokens, codes, relations, locations, recorded requests, delay, trips file. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        oauthCodes.clear();
        relations.clear();
        lastRequests.clear();
        nextUserId = 1;
        tokenLifetimeSec = DEFAULT_TOKEN_LIFETIME_SEC;
        delayMillis = 0;
        tripsFile = null;
    }

    /** Every answer waits this long before being computed and sent. */
    public void setDelayMillis(long millis) { delayMillis = Math.max(0, millis); }

    /** Lifetime of tokens issued from now on (default 14 days); lets a test make tokens expire. */
    public synchronized void setTokenLifetimeSeconds(long seconds) { tokenLifetimeSec = seconds; }

    public void setTripsFile(String path) { tripsFile = path; }

    /** Last request body received on that path (for a GET without a body: its raw query string), or null. */
    public String lastRequest(String path) { return lastRequests.get(path); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        EngageApiServer s = start(port);
        s.verbose = true;
        if (args.length > 1) s.tripsFile = args[1];
        System.out.println("Engage API stand-in listening on " + s.getPort());
        // HttpServer's dispatcher thread is not a daemon, so the JVM stays up.
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One parsed request: params = query + form fields; bearer = token from the header or the access_token field. */
    static class Req { String method, path, host, body, bearer; final Map<String, String> params = new LinkedHashMap<>(); }

    /** One answer. */
    static class Resp {
        final int code;
        final String body, contentType;
        String location;
        final byte[] bytes;   // a binary body instead of body
        Resp(int code, String body, String contentType) { this.code = code; this.body = body; this.contentType = contentType; bytes = null; }
        Resp(int code, byte[] bytes, String contentType) { this.code = code; this.body = ""; this.contentType = contentType; this.bytes = bytes; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host != null && !host.isEmpty() ? host : "localhost:" + getPort();
            String query = ex.getRequestURI().getRawQuery();
            try (InputStream in = ex.getRequestBody()) {
                r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            parseForm(query, r.params);
            parseForm(r.body, r.params);   // form fields win over query fields
            lastRequests.put(r.path, !r.body.isEmpty() || query == null ? r.body : query);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.bearer = auth.substring(7).trim();
            else r.bearer = r.params.get("access_token");

            long delay = delayMillis;
            if (delay > 0) Thread.sleep(delay);

            Resp resp;
            try {
                synchronized (this) { resp = route(r); }
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = error(500, "Internal error: " + e);
            }
            if (verbose) System.out.println(r.method + " " + r.path + " -> " + resp.code);
            byte[] out = resp.bytes != null ? resp.bytes : resp.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", resp.contentType);
            if (resp.location != null) ex.getResponseHeaders().set("Location", resp.location);
            ex.sendResponseHeaders(resp.code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) { /* malformed escape: skip the field */ }
        }
    }

    static Resp json(int code, Object value) { return new Resp(code, Json.write(value), "application/json"); }

    static Resp error(int code, Object message) { return json(code, obj("error", message)); }

    static Resp success() { return json(200, obj("success", true)); }

    /** Builds an ordered JSON object from key/value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ------------------------------------------------------------------ router

    private Resp route(Req r) {
        String p = r.path, m = r.method;
        boolean get = m.equals("GET"), post = m.equals("POST"), put = m.equals("PUT") || post;
        switch (p) {   // no token needed
            case "/register.json":          return post ? register(r) : notAllowed();
            case "/login.json":             return post ? login(r) : notAllowed();
            case "/facebook_connect.json":  return post ? facebookConnect(r) : notAllowed();
            case "/oauth2/": case "/oauth2": return get ? oauthAuthorize(r) : notAllowed();
            case "/oauth2/access_token":    return post ? oauthAccessToken(r) : notAllowed();
            default: break;
        }
        Matcher hero = HERO.matcher(p);
        if (hero.matches()) return get ? heroImage(hero.group(1), "1".equals(r.params.get("resort"))) : notAllowed();
        Matcher picture = PICTURE.matcher(p);
        if (picture.matches()) return get ? userPicture(Integer.parseInt(picture.group(1))) : notAllowed();
        Function<Account, Resp> h;   // token needed: pick the handler, then check the token
        Matcher fa = FRIEND_ACTION.matcher(p);
        switch (p) {
            case "/me.json":                    h = me -> get ? json(200, userJson(r, me, null)) : put ? updateMe(r, me) : notAllowed(); break;
            case "/me/change_password.json":    h = me -> put ? changePassword(r, me) : notAllowed(); break;
            case "/logout.json":                h = me -> get || post ? logout(r) : notAllowed(); break;
            case "/me/friends/locations.json":  h = me -> get ? friendLocations(r, me) : notAllowed(); break;
            case "/users.json":                 h = me -> get ? searchUsers(r, me) : notAllowed(); break;
            case "/me/locations.json":          h = me -> post ? postLocation(r, me) : notAllowed(); break;
            case "/recon_units.json":           h = me -> post ? reconUnits(r, me) : notAllowed(); break;
            case "/me/trips.json":              h = me -> get ? listTrips(me) : post ? postTrip(r, me) : notAllowed(); break;
            case "/trips/share.json":           h = me -> post ? share(r, me) : notAllowed(); break;
            default:
                Matcher tm = TRIP.matcher(p);
                if (fa.matches()) h = me -> put ? friendAction(me, fa.group(1), fa.group(2)) : notAllowed();
                else if (tm.matches()) h = me -> tripAction(r, me, tm.group(1), tm.group(2));
                else return error(404, "Not found.");
        }
        Account me = authUser(r);
        return me == null ? error(401, "Invalid token") : h.apply(me);
    }

    static Resp notAllowed() { return error(405, "Method not allowed."); }

    // ------------------------------------------------------------------ helpers on state

    long nowSec() { return System.currentTimeMillis() / 1000; }

    String randomToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** The account of a valid, unexpired token, or null. Expired tokens are dropped. */
    Account authUser(Req r) {
        if (r.bearer == null || r.bearer.isEmpty()) return null;
        Token t = tokens.get(r.bearer);
        if (t == null) return null;
        if (t.expiresSec <= nowSec()) { tokens.remove(t.access); return null; }
        return users.get(t.userId);
    }

    Token issueToken(Account a) {
        Token t = new Token();
        t.access = randomToken();
        t.refresh = randomToken();
        t.userId = a.id;
        t.expiresSec = nowSec() + tokenLifetimeSec;
        tokens.put(t.access, t);
        return t;
    }

    Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : users.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    Account newAccount(String email, String password) {
        Account a = new Account();
        a.id = nextUserId++;
        a.email = email.trim();
        a.password = password;
        a.changedMs = System.currentTimeMillis();
        users.put(a.id, a);
        return a;
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static boolean validEmail(String s) { return s != null && EMAIL.matcher(s.trim()).matches(); }

    /** Client credentials: both must be present (the stand-in accepts any values). */
    static Resp checkClient(Req r) {
        return blank(r.params.get("client_id")) || blank(r.params.get("client_secret"))
                ? error(400, "Missing client_id or client_secret.") : null;
    }

    void storeDevice(Account a, Req r) {
        String dt = r.params.get("device_token");
        if (!blank(dt)) { a.deviceToken = dt; a.deviceType = r.params.getOrDefault("device_type", "android"); }
    }

    String pictureUrl(Req r, Account a) { return "http://" + r.host + "/users/" + a.id + "/picture.jpg"; }

    /** {"User":{...},"UserProfile":{...}} plus, when t != null, the token fields at top level. */
    Map<String, Object> userJson(Req r, Account a, Token t) {
        Map<String, Object> u = obj("id", a.id, "first_name", a.firstName, "last_name", a.lastName, "email", a.email,
                "units", a.units, "buddy_tracking", a.buddyTracking, "buddy_tracking_stealth_mode", a.stealth);
        if (a.facebookToken != null) u.put("facebook_access_token", a.facebookToken);
        Map<String, Object> out = obj("User", u, "UserProfile", obj("picture", pictureUrl(r, a)));
        if (t != null) {
            out.put("access_token", t.access);
            out.put("token_type", "bearer");
            out.put("expires", t.expiresSec);
            out.put("refresh_token", t.refresh);
        }
        return out;
    }

    /** Parses the "json" form field; returns its "User" object, or null when absent/invalid. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> userField(Req r) {
        try {
            Object o = Json.parse(r.params.get("json"));
            Object u = o instanceof Map ? ((Map<String, Object>) o).get("User") : null;
            return u instanceof Map ? (Map<String, Object>) u : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Boolean bool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        if (o instanceof String) {
            String s = ((String) o).trim().toLowerCase(Locale.ROOT);
            if (s.equals("true") || s.equals("1")) return true;
            if (s.equals("false") || s.equals("0")) return false;
        }
        return null;
    }

    // ------------------------------------------------------------------ auth endpoints

    private Resp register(Req r) {
        Resp bad = checkClient(r);
        if (bad != null) return bad;
        String email = r.params.get("email"), password = r.params.get("password");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (!validEmail(email)) errors.put("email", List.of("Please enter a valid email address."));
        else if (byEmail(email) != null) errors.put("email", List.of("This email is already registered."));
        if (password == null || password.length() < 6) errors.put("password", List.of("Password must be at least 6 characters."));
        if (!errors.isEmpty()) return error(400, errors);
        Account a = newAccount(email, password);
        a.firstName = r.params.getOrDefault("data[User][first_name]", "");
        a.lastName = r.params.getOrDefault("data[User][last_name]", "");
        storeDevice(a, r);
        return json(200, userJson(r, a, issueToken(a)));
    }

    private Resp login(Req r) {
        Resp bad = checkClient(r);
        if (bad != null) return bad;
        Account a = byEmail(r.params.get("email"));
        String pw = r.params.get("password");
        if (a == null || pw == null || !pw.equals(a.password)) return error(401, "Invalid email or password.");
        storeDevice(a, r);
        return json(200, userJson(r, a, issueToken(a)));
    }

    private Resp facebookConnect(Req r) {
        Resp bad = checkClient(r);
        if (bad != null) return bad;
        String fb = r.params.get("facebook_access_token");
        if (blank(fb)) return error(400, "Invalid Facebook token.");
        for (Account a : users.values()) {
            if (fb.equals(a.facebookToken)) {
                storeDevice(a, r);
                return json(200, userJson(r, a, issueToken(a)));
            }
        }
        String email = "fb_" + sha256Hex(fb).substring(0, 16) + "@facebook.local";
        if (byEmail(email) != null) email = "fb_" + sha256Hex(fb).substring(0, 16) + "_" + nextUserId + "@facebook.local";
        Account a = newAccount(email, null);   // no password until the app sets one (old password "")
        a.firstName = "Facebook";
        a.lastName = "User";
        a.facebookToken = fb;
        storeDevice(a, r);
        return json(201, userJson(r, a, issueToken(a)));
    }

    static String sha256Hex(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET /oauth2/: checks email/password and redirects to redirect_uri?code=...; without credentials, a login form. */
    private Resp oauthAuthorize(Req r) {
        Map<String, String> q = r.params;
        if (!"code".equals(q.get("response_type"))) return error(400, "Unsupported response type.");
        if (blank(q.get("client_id")) || blank(q.get("redirect_uri"))) return error(400, "Missing client_id or redirect_uri.");
        if (q.get("email") == null && q.get("password") == null) {
            StringBuilder f = new StringBuilder("<html><body><form method=\"get\" action=\"/oauth2/\">");
            for (String k : new String[]{"response_type", "client_id", "client_secret", "scope", "redirect_uri"}) {
                f.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"")
                 .append(q.getOrDefault(k, "").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\">");
            }
            f.append("Email <input name=\"email\"> Password <input type=\"password\" name=\"password\"> <input type=\"submit\"></form></body></html>");
            return new Resp(200, f.toString(), "text/html; charset=utf-8");
        }
        Account a = byEmail(q.get("email"));
        if (a == null || a.password == null || !a.password.equals(q.get("password"))) return error(401, "Invalid email or password.");
        OAuthCode c = new OAuthCode();
        c.userId = a.id;
        c.clientId = q.get("client_id");
        c.redirectUri = q.get("redirect_uri");
        c.expiresMs = System.currentTimeMillis() + OAUTH_CODE_LIFETIME_MS;
        String code = randomToken();
        oauthCodes.put(code, c);
        Resp resp = new Resp(302, "", "text/plain");
        resp.location = c.redirectUri + (c.redirectUri.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        return resp;
    }

    /** POST /oauth2/access_token: grant_type authorization_code (single-use code) or refresh_token. */
    private Resp oauthAccessToken(Req r) {
        Resp bad = checkClient(r);
        if (bad != null) return bad;
        String grant = r.params.get("grant_type");
        if ("refresh_token".equals(grant)) {
            String rt = r.params.get("refresh_token");
            for (Token t : tokens.values()) {
                if (rt != null && rt.equals(t.refresh)) {
                    tokens.remove(t.access);
                    Account a = users.get(t.userId);
                    return json(200, userJson(r, a, issueToken(a)));
                }
            }
            return error(400, "Invalid refresh token.");
        }
        if (!"authorization_code".equals(grant)) return error(400, "Unsupported grant type.");
        OAuthCode c = oauthCodes.remove(r.params.getOrDefault("code", ""));
        if (c == null || c.expiresMs < System.currentTimeMillis() || !c.clientId.equals(r.params.get("client_id"))
                || !c.redirectUri.equals(r.params.get("redirect_uri")) || !users.containsKey(c.userId)) {
            return error(400, "Invalid authorization code.");
        }
        Account a = users.get(c.userId);
        return json(200, userJson(r, a, issueToken(a)));
    }

    private Resp updateMe(Req r, Account me) {
        Map<String, Object> u = userField(r);
        if (u == null) return error(400, "Invalid request: form field json must hold {\"User\":{...}}.");
        if (u.containsKey("email")) {
            String email = String.valueOf(u.get("email"));
            if (!validEmail(email)) return error(400, "Please enter a valid email address.");
            Account other = byEmail(email);
            if (other != null && other != me) return error(400, "This email is already registered.");
        }
        if (u.containsKey("units") && !"metric".equals(u.get("units")) && !"imperial".equals(u.get("units"))) {
            return error(400, "Units must be metric or imperial.");
        }
        Boolean tracking = u.containsKey("buddy_tracking") ? bool(u.get("buddy_tracking")) : Boolean.valueOf(me.buddyTracking);
        Boolean stealth = u.containsKey("buddy_tracking_stealth_mode") ? bool(u.get("buddy_tracking_stealth_mode")) : Boolean.valueOf(me.stealth);
        if (tracking == null || stealth == null) return error(400, "Invalid buddy tracking setting.");
        if (u.containsKey("email")) me.email = String.valueOf(u.get("email")).trim();
        if (u.containsKey("units")) me.units = (String) u.get("units");
        if (u.get("first_name") != null) me.firstName = String.valueOf(u.get("first_name"));
        if (u.get("last_name") != null) me.lastName = String.valueOf(u.get("last_name"));
        me.buddyTracking = tracking;
        me.stealth = stealth;
        me.changedMs = System.currentTimeMillis();
        return json(200, userJson(r, me, null));
    }

    private Resp changePassword(Req r, Account me) {
        Map<String, Object> u = userField(r);
        if (u == null) return error(400, "Invalid request: form field json must hold {\"User\":{...}}.");
        Object oldPw = u.get("old_password"), newPw = u.get("new_password"), confirm = u.get("confirm_password");
        if (!(me.password == null ? "" : me.password).equals(oldPw)) return error(400, "Old password is incorrect.");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (!(newPw instanceof String) || ((String) newPw).length() < 6) errors.put("new_password", List.of("Password must be at least 6 characters."));
        if (!Objects.equals(newPw, confirm)) errors.put("confirm_password", List.of("Passwords do not match."));
        if (!errors.isEmpty()) return error(400, errors);
        me.password = (String) newPw;
        tokens.values().removeIf(t -> t.userId == me.id);   // every old token of this user stops working
        return json(200, userJson(r, me, issueToken(me)));
    }

    private Resp logout(Req r) {
        tokens.remove(r.bearer);
        return success();
    }

    // ------------------------------------------------------------------ friends

    static String pairKey(int a, int b) { return Math.min(a, b) + ":" + Math.max(a, b); }

    /** The relation as seen by `me`: the group names User.RELATIONSHIP parses, or "none". */
    String relationName(Account me, Relation rel) {
        if (rel == null) return "none";
        switch (rel.state) {
            case FRIEND:   return "Friend";
            case PENDING:  return rel.from == me.id ? "FriendRequesting" : "FriendRequest";
            case REMOVED:  return "FriendRemoved";
            default:       return "FriendRejected";
        }
    }

    void setRelation(Account a, Account b, RelState state, int from) {
        Relation rel = new Relation();
        rel.state = state;
        rel.from = from;
        rel.changedMs = System.currentTimeMillis();
        relations.put(pairKey(a.id, b.id), rel);
    }

    private Resp friendAction(Account me, String idText, String action) {
        Account other;
        try {
            other = users.get(Integer.parseInt(idText));
        } catch (NumberFormatException e) {
            other = null;
        }
        if (other == null) return error(404, "User not found.");
        if (other == me) return error(400, "You cannot do that with yourself.");
        Relation rel = relations.get(pairKey(me.id, other.id));
        RelState st = rel == null ? null : rel.state;
        boolean pendingToMe = st == RelState.PENDING && rel.from == other.id;
        boolean pendingFromMe = st == RelState.PENDING && rel.from == me.id;
        switch (action) {
            case "invite":
                if (st == RelState.FRIEND) return error(400, "You are already friends.");
                if (pendingFromMe) return error(400, "Friend request already sent.");
                if (pendingToMe) setRelation(me, other, RelState.FRIEND, me.id);   // both asked: friends
                else setRelation(me, other, RelState.PENDING, me.id);
                return success();
            case "accept":
                if (!pendingToMe) return error(400, "No pending friend request from this user.");
                setRelation(me, other, RelState.FRIEND, me.id);
                return success();
            case "reject":
                if (!pendingToMe) return error(400, "No pending friend request from this user.");
                setRelation(me, other, RelState.REJECTED, other.id);
                return success();
            default: // remove: ends a friendship or withdraws/drops a pending request
                if (st != RelState.FRIEND && st != RelState.PENDING) return error(400, "You are not friends.");
                setRelation(me, other, RelState.REMOVED, me.id);
                return success();
        }
    }

    boolean online(Account a, long nowMs) {
        return a.buddyTracking && !a.stealth && a.loc != null && nowMs - a.loc.receivedMs < ONLINE_WINDOW_MS;
    }

    /** GET /me/friends/locations.json?delta_since=N */
    private Resp friendLocations(Req r, Account me) {
        long since;
        try {
            since = Long.parseLong(r.params.getOrDefault("delta_since", "0").trim());
        } catch (NumberFormatException e) {
            return error(400, "Invalid delta_since.");
        }
        long nowMs = System.currentTimeMillis(), sinceMs = since * 1000;
        Map<String, Object> out = obj("epoch", nowMs / 1000);
        List<String> groups = List.of("Friend", "FriendRequest", "FriendRequesting", "FriendRemoved", "FriendRejected");
        for (String g : groups) out.put(g, new ArrayList<>());
        for (Account other : users.values()) {
            if (other == me) continue;
            Relation rel = relations.get(pairKey(me.id, other.id));
            if (rel == null) continue;
            boolean friend = rel.state == RelState.FRIEND;
            boolean changed = since <= 0 || rel.changedMs >= sinceMs || other.changedMs >= sinceMs;
            if (friend && other.loc != null && !changed) {
                long rx = other.loc.receivedMs;   // new location, or the moment it went stale (online -> offline)
                changed = rx >= sinceMs || (rx + ONLINE_WINDOW_MS >= sinceMs && rx + ONLINE_WINDOW_MS <= nowMs);
            }
            if (!changed) continue;
            Map<String, Object> u = obj("id", other.id, "first_name", other.firstName, "last_name", other.lastName);
            if (friend) {
                u.put("buddy_state", online(other, nowMs) ? "online" : "offline");
                if (other.loc != null && other.buddyTracking && !other.stealth) {
                    Loc l = other.loc;
                    u.put("UserLocation", obj("provider", l.provider, "latitude", l.latitude, "longitude", l.longitude,
                            "accuracy", l.accuracy, "location_time", l.locationTimeSec));
                }
            }
            u.put("UserProfile", obj("picture", pictureUrl(r, other)));
            @SuppressWarnings("unchecked") List<Object> list = (List<Object>) out.get(relationName(me, rel));
            list.add(u);
        }
        return json(200, out);
    }

    /** GET /users.json?name=..&limit=..&offset=.. [&relation_state=..] */
    private Resp searchUsers(Req r, Account me) {
        String name = r.params.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        String wanted = r.params.get("relation_state");
        int limit, offset;
        try {
            limit = Integer.parseInt(r.params.getOrDefault("limit", "20").trim());
            offset = Integer.parseInt(r.params.getOrDefault("offset", "0").trim());
        } catch (NumberFormatException e) {
            return error(400, "Invalid limit or offset.");
        }
        if (limit <= 0) limit = 20;
        if (offset < 0) offset = 0;
        List<Object> out = new ArrayList<>();
        int skipped = 0;
        for (Account other : users.values()) {
            if (other == me) continue;
            boolean match = other.firstName.toLowerCase(Locale.ROOT).contains(name)
                    || other.lastName.toLowerCase(Locale.ROOT).contains(name)
                    || (other.firstName + " " + other.lastName).toLowerCase(Locale.ROOT).contains(name)
                    || other.email.toLowerCase(Locale.ROOT).contains(name);
            String state = relationName(me, relations.get(pairKey(me.id, other.id)));
            if (!match || (!blank(wanted) && !wanted.equals(state))) continue;
            if (skipped++ < offset) continue;
            if (out.size() >= limit) break;
            out.add(obj("relation_state", state,
                    "User", obj("id", other.id, "first_name", other.firstName, "last_name", other.lastName),
                    "UserProfile", obj("picture", pictureUrl(r, other))));
        }
        return json(200, out);
    }

    /** POST /me/locations.json: latitude, longitude, provider, accuracy, location_time (seconds). */
    private Resp postLocation(Req r, Account me) {
        Loc l = new Loc();
        try {
            l.latitude = Double.parseDouble(r.params.get("latitude").trim());
            l.longitude = Double.parseDouble(r.params.get("longitude").trim());
            String acc = r.params.get("accuracy"), time = r.params.get("location_time");
            l.accuracy = blank(acc) ? 0 : Double.parseDouble(acc.trim());
            l.locationTimeSec = blank(time) ? nowSec() : Long.parseLong(time.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return error(400, "Invalid location: latitude and longitude are required numbers.");
        }
        if (Math.abs(l.latitude) > 90 || Math.abs(l.longitude) > 180 || l.accuracy < 0) return error(400, "Invalid location: out of range.");
        l.provider = blank(r.params.get("provider")) ? "unknown" : r.params.get("provider");
        l.receivedMs = System.currentTimeMillis();
        me.loc = l;
        return success();
    }

    /** POST /recon_units.json: id_string = Base64 (no wrap) of the HUD's ID_FILE. */
    private Resp reconUnits(Req r, Account me) {
        String id = r.params.get("id_string");
        if (blank(id)) return error(400, "Missing id_string.");
        try {
            if (Base64.getDecoder().decode(id.trim()).length == 0) return error(400, "Empty id_string.");
        } catch (IllegalArgumentException e) {
            return error(400, "id_string is not valid Base64.");
        }
        if (!me.reconUnits.contains(id.trim())) me.reconUnits.add(id.trim());
        return success();
    }

    // ------------------------------------------------------------------ trips

    /** The account's trips, loaded from the trips file (a JSON array of trips) on first use. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> trips(Account a) {
        if (a.trips == null) {
            a.trips = new ArrayList<>();
            try {
                if (tripsFile != null) for (Object t : (List<Object>) Json.parse(Files.readString(Path.of(tripsFile)))) a.trips.add((Map<String, Object>) t);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Map<String, Object> t : a.trips) a.tripIds.add(String.valueOf(t.get("trip_id")));
        }
        return a.trips;
    }

    /** A trip as listed: all but its runs. */
    static Map<String, Object> listed(Map<String, Object> trip) {
        Map<String, Object> t = new LinkedHashMap<>(trip);
        t.remove("runs");
        return t;
    }

    /** GET /me/trips.json: newest first. */
    private Resp listTrips(Account me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : trips(me)) out.add(listed(t));
        out.sort(Comparator.comparingLong((Map<String, Object> t) -> Long.parseLong(String.valueOf(t.get("trip_day_first_timestamp")))).reversed());
        return json(200, out);
    }

    /** POST /me/trips.json: trip_id, trip_data (the trip as JSON). 409 for an id the account holds or held. */
    @SuppressWarnings("unchecked")
    private Resp postTrip(Req r, Account me) {
        String id = r.params.get("trip_id");
        if (blank(id)) return error(400, "Missing trip_id.");
        trips(me);
        if (me.tripIds.contains(id)) return error(409, "Trip already synced.");
        Object data;
        try {
            data = Json.parse(r.params.get("trip_data"));
        } catch (IllegalArgumentException e) {
            return error(400, "trip_data is not valid JSON.");
        }
        if (!(data instanceof Map)) return error(400, "trip_data is not a trip.");
        Map<String, Object> t = (Map<String, Object>) data;
        for (String k : TRIP_FIELDS) if (!t.containsKey(k)) return error(400, "Missing " + k + ".");
        t.put("trip_id", id);
        me.trips.add(t);
        me.tripIds.add(id);
        return json(201, listed(t));
    }

    /** DELETE /me/trips/{id}.json, GET /me/trips/{id}/meta.json, GET /me/trips/{id}/runs.json?size=N */
    @SuppressWarnings("unchecked")
    private Resp tripAction(Req r, Account me, String id, String part) {
        Map<String, Object> trip = null;
        for (Map<String, Object> t : trips(me)) if (id.equals(String.valueOf(t.get("trip_id")))) trip = t;
        if (trip == null) return error(404, "Trip not found.");
        if (part == null) {
            if (!r.method.equals("DELETE")) return notAllowed();
            me.trips.remove(trip);
            return success();
        }
        if (!r.method.equals("GET")) return notAllowed();
        int size;
        try {
            size = Integer.parseInt(r.params.getOrDefault("size", "100").trim());
        } catch (NumberFormatException e) {
            size = 0;
        }
        if (size <= 0) return error(400, "Invalid size.");
        List<Object> metas = new ArrayList<>(), runs = new ArrayList<>();
        for (Object o : (List<Object>) trip.getOrDefault("runs", List.of())) {
            Map<String, Object> meta = new LinkedHashMap<>((Map<String, Object>) o);
            List<Object> speed = (List<Object>) meta.remove("speed"), alt = (List<Object>) meta.remove("altitude");
            metas.add(meta);
            runs.add(obj("meta", meta, "speed", samples(speed, size), "altitude", samples(alt, size)));
        }
        return json(200, part.equals("/meta") ? obj("trip_id", id, "runs", metas) : runs);
    }

    /** At most size values, evenly spaced. */
    static List<Object> samples(List<Object> values, int size) {
        if (values == null) return List.of();
        if (values.size() <= size) return values;
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < size; i++) out.add(values.get((int) ((long) i * values.size() / size)));
        return out;
    }

    /** GET /trips/hero/{id}.jpg?resort=0|1: a picture for a trip (resort=0) or a resort id (resort=1) some account has. */
    private Resp heroImage(String id, boolean resort) {
        boolean known = false;
        for (Account a : users.values())
            for (Map<String, Object> t : trips(a)) known |= id.equals(String.valueOf(t.get(resort ? "trip_resort_id" : "trip_id")));
        if (!known) return error(404, "No such trip or resort.");
        return jpeg(320, 180, id.hashCode());
    }

    /** GET /users/{id}/picture.jpg: a user's profile picture (the URL UserProfile.picture gives). */
    private Resp userPicture(int id) {
        return users.containsKey(id) ? jpeg(64, 64, id * 0x2f4b7d) : error(404, "User not found.");
    }

    /** A plain JPEG picture of one colour. */
    static Resp jpeg(int width, int height, int rgb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Resp(200, out.toByteArray(), "image/jpeg");
    }

    /** POST /trips/share.json: share_type, value or activity_type, timestamp; posts to the linked Facebook account. */
    private Resp share(Req r, Account me) {
        if (me.facebookToken == null) return error(400, "No Facebook account is linked.");
        String type = r.params.get("share_type"), text = type == null ? null : SHARE_TEXT.get(type);
        if (text == null) return error(400, "Invalid share_type.");
        String value = r.params.get(type.equals("trip") ? "activity_type" : "value");
        if (blank(value) || blank(r.params.get("timestamp"))) return error(400, "Missing value or timestamp.");
        me.shares.add(String.format(text, value));
        return json(200, obj("fb_id", me.id + "_" + me.shares.size(), "share_msg", String.format(text, value)));
    }

    // ------------------------------------------------------------------ tiny JSON

    /** Writes Map/Collection/String/Number/Boolean/null as JSON; parses JSON into the same types (numbers as Long or Double). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) sb.append("null");
            else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) sb.append(v);
            else if (v instanceof Number) sb.append(Double.isFinite(((Number) v).doubleValue()) ? String.valueOf(((Number) v).doubleValue()) : "null");
            else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    sep = ",";
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof Collection) {
                sb.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) { sb.append(sep); sep = ","; write(sb, o); }
                sb.append(']');
            } else quote(sb, v.toString());
        }

        private static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }

        /** Parses a JSON text; throws IllegalArgumentException when it is not valid JSON. */
        static Object parse(String text) {
            if (text == null) throw new IllegalArgumentException("no JSON");
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.fail("trailing characters");
            return v;
        }

        private IllegalArgumentException fail(String why) { return new IllegalArgumentException("Bad JSON at " + i + ": " + why); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!eat(c)) throw fail("expected '" + c + "'"); }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail("unexpected end");
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw fail("expected a key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do { l.add(value()); } while (eat(','));
                expect(']');
                return l;
            }
            if (s.charAt(i) == '"') return string();
            for (Object lit : new Object[]{true, false, null}) {
                if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            try {
                return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw fail("bad value");
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            for (i++; i < s.length(); ) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                if (e == 'u') {
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (RuntimeException x) {
                        throw fail("bad \\u escape");
                    }
                    i += 4;
                } else {
                    int k = "ntrbf".indexOf(e);
                    sb.append(k >= 0 ? "\n\t\r\b\f".charAt(k) : e);  // \" \\ \/ stand for themselves
                }
            }
            throw fail("unterminated string");
        }
    }
}
