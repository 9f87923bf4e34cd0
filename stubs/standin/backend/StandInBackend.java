// Stands in for the app's backend server (REST on port 8080, socket.io 0.9 on port 3000, both over
// TLS) and for Twitter's OAuth 1.0a and statuses/update endpoints (under /twitter/ on port 8080).
// In memory, JDK HTTP server plus Gson; start() resets all data. Not the real server: it implements
// what the app's *ServiceApi interfaces send and what its response classes read.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in backend. {@link #main} runs it alone; tests call {@link #start()} / {@link #stop()}.
 * Ports can be changed with system properties standin.restPort / standin.socketPort, and the base
 * of returned photo URLs with standin.publicBase (default https://app-server.example:8080).
 * Both ports speak TLS with the key in standin.keyStore (PKCS12, password "standin"; the build makes
 * target/standin-tls.p12 for app-server.example, and the tests trust it).
 */
public final class StandInBackend implements HttpHandler {

    public static final int REST_PORT = Integer.getInteger("standin.restPort", 8080);
    public static final int SOCKET_PORT = Integer.getInteger("standin.socketPort", 3000);
    public static final String PUBLIC_BASE = System.getProperty("standin.publicBase", "https://app-server.example:" + REST_PORT);
    static final String KEY_STORE = System.getProperty("standin.keyStore", "target/standin-tls.p12");

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int POSTS_PAGE = 20, USERS_PAGE = 100, SEARCH_PAGE = 20;
    static final double NEARBY_KM = 50.0;

    // ------------------------------------------------------------------ lifecycle

    private static StandInBackend instance;
    private static HttpServer restServer;
    private static SocketIo socketIo;
    private static ExecutorService executor;
    /** REST exchanges being answered; stop() lets them finish so no answer is cut short. */
    private static final java.util.concurrent.atomic.AtomicInteger answering = new java.util.concurrent.atomic.AtomicInteger();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Feelic stand-in backend: REST on " + REST_PORT + ", socket.io on " + SOCKET_PORT
                + ", Twitter stand-in under /twitter/ (photo URLs " + PUBLIC_BASE + ")");
        Thread.currentThread().join();
    }

    /** Starts both servers with empty data; if already running, restarts them (data reset). */
    public static synchronized void start() {
        stop();
        try {
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                int n;

                public synchronized Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "standin-backend-" + (++n));
                    t.setDaemon(true);
                    return t;
                }
            });
            instance = new StandInBackend();
            socketIo = new SocketIo();
            instance.socket = socketIo;
            SSLContext tls = tls();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(REST_PORT), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            restServer = https;
            restServer.createContext("/", instance);
            restServer.setExecutor(executor);
            restServer.start();
            socketIo.start(SOCKET_PORT, executor, tls);
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stand-in backend could not start: " + e, e);
        }
    }

    /** TLS context with the stand-in's key, loaded once per start for both servers. */
    static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "standin".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void stop() {
        if (socketIo != null) {
            socketIo.stop();
            socketIo = null;
        }
        if (restServer != null) {
            for (int i = 0; i < 100 && answering.get() > 0; i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            restServer.stop(0);
            restServer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        instance = null;
    }

    // ------------------------------------------------------------------ read accessors for tests

    /** Snapshot of every account: id, pseudo, name, email, password, facebookId, picture, gender, lang,
     *  feelMeterVisibility, mapVisibility, latitude, longitude, devices, friends (ids), fbFriends. */
    public static List<Map<String, Object>> users() {
        StandInBackend b = current();
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if (b == null) return out;
        synchronized (b) {
            for (User u : b.users.values()) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("id", u.id);
                m.put("pseudo", u.pseudo);
                m.put("name", u.name);
                m.put("email", u.email);
                m.put("password", u.rawPassword);
                m.put("facebookId", u.facebookId);
                m.put("picture", u.picture);
                m.put("gender", u.gender);
                m.put("lang", u.lang);
                m.put("feelMeterVisibility", u.feelMeterVisibility);
                m.put("mapVisibility", u.mapVisibility);
                m.put("latitude", u.lat);
                m.put("longitude", u.lon);
                m.put("devices", new ArrayList<String>(u.devices));
                m.put("friends", new ArrayList<String>(b.friendsOf(u.id)));
                m.put("fbFriends", new ArrayList<String>(u.fbFriends));
                out.add(m);
            }
        }
        return out;
    }

    /** Snapshot of every feel: id, userId, feelState, feelKey, status, visibility, locationName,
     *  withFriends, privateFriends, feedbacks (user ids), comments (bodies), time (ms). */
    public static List<Map<String, Object>> posts() {
        StandInBackend b = current();
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if (b == null) return out;
        synchronized (b) {
            for (Post p : b.posts.values()) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("id", p.id);
                m.put("userId", p.userId);
                m.put("feelState", p.feelState);
                m.put("feelKey", p.feelKey);
                m.put("status", p.status);
                m.put("visibility", p.visibility);
                m.put("locationName", p.locationName);
                m.put("withFriends", new ArrayList<String>(p.withFriends));
                m.put("privateFriends", new ArrayList<String>(p.privateFriends));
                m.put("feedbacks", new ArrayList<String>(p.feedbacks));
                List<String> bodies = new ArrayList<String>();
                for (Comment c : p.comments) bodies.add(c.body);
                m.put("comments", bodies);
                m.put("time", p.time);
                out.add(m);
            }
        }
        return out;
    }

    /** Texts posted to the Twitter stand-in's statuses/update.json, oldest first. */
    public static List<String> twitterStatuses() {
        StandInBackend b = current();
        if (b == null) return new ArrayList<String>();
        synchronized (b) {
            return new ArrayList<String>(b.tweets);
        }
    }

    /** User ids sent with registerSocket by the open socket.io sessions. */
    public static List<String> socketUsers() {
        SocketIo s;
        synchronized (StandInBackend.class) {
            s = socketIo;
        }
        return s == null ? new ArrayList<String>() : s.users();
    }

    /** Password recoveries asked for, as "type:input" (only those that matched an account). */
    public static List<String> passwordRecoveries() {
        StandInBackend b = current();
        if (b == null) return new ArrayList<String>();
        synchronized (b) {
            return new ArrayList<String>(b.recoveries);
        }
    }

    private static synchronized StandInBackend current() {
        return instance;
    }

    // ------------------------------------------------------------------ data

    static final class User {
        String id, pseudo, email, name, picture, gender, lang = "en", rawPassword, token, facebookId;
        String feelMeterVisibility = "public", mapVisibility = "public";
        Double lat, lon;
        final Set<String> devices = new LinkedHashSet<String>();
        final Set<String> fbFriends = new LinkedHashSet<String>();
    }

    static final class Post {
        String id, userId, feelKey, status, locationName, visibility;
        int feelState;
        double lat, lon;
        long time;
        final List<String> withFriends = new ArrayList<String>();
        final List<String> privateFriends = new ArrayList<String>();
        final Set<String> feedbacks = new LinkedHashSet<String>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Comment {
        String userId, body;
        long time;
    }

    static final class Notif {
        String toUserId, type, postId, aboutUserId;
        final List<String> fromUsers = new ArrayList<String>();
        long time;
        boolean read;
    }

    static final class Quote {
        String id, lang, content, author;
        final Set<String> likes = new LinkedHashSet<String>();
        final List<String> shares = new ArrayList<String>();
    }

    static final class Photo {
        byte[] data;
        String type;
    }

    static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private SocketIo socket;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private long idCounter;
    private long clock; // makes successive posts strictly ordered

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    private final Set<String> invitations = new LinkedHashSet<String>(); // from + "\n" + to
    private final Set<String> blocks = new LinkedHashSet<String>(); // blocker + "\n" + blocked
    private final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    private final List<Notif> notifs = new ArrayList<Notif>();
    private final Map<String, Quote> quotes = new LinkedHashMap<String, Quote>();
    private final Map<String, Photo> photos = new HashMap<String, Photo>();
    private final List<String> recoveries = new ArrayList<String>();
    // Twitter stand-in
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>(); // token -> {secret, callback, verifier}
    private final Map<String, String[]> accessTokens = new HashMap<String, String[]>(); // token -> {secret, userId, screenName}
    private final List<String> tweets = new ArrayList<String>();
    private long tweetId = 1000000000000000000L;

    private StandInBackend() {
        loadQuotes("en");
        loadQuotes("ar");
    }

    private String newId(int kind) {
        idCounter++;
        return String.format("%08x%016x", 0x5fee1c00 + kind, idCounter);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private long now() {
        long t = System.currentTimeMillis();
        if (t <= clock) t = clock + 1;
        clock = t;
        return t;
    }

    // ------------------------------------------------------------------ quotes file

    private void loadQuotes(String lang) {
        String name = "quotes_" + lang + ".txt";
        InputStream in = StandInBackend.class.getResourceAsStream("/standin/backend/" + name);
        try {
            if (in == null) {
                File f = new File("stubs/standin/backend/" + name);
                if (f.isFile()) in = new FileInputStream(f);
            }
            if (in == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF8));
            String line;
            int n = 0;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                int bar = line.lastIndexOf('|');
                Quote q = new Quote();
                q.lang = lang;
                q.id = "quote-" + lang + "-" + (++n);
                q.content = bar < 0 ? line : line.substring(0, bar).trim();
                q.author = bar < 0 ? "Feelic" : line.substring(bar + 1).trim();
                quotes.put(q.id, q);
            }
            r.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        answering.incrementAndGet();
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase();
            if (path.startsWith("/twitter/")) {
                twitter(ex, path, method);
                return;
            }
            if (method.equals("GET") || method.equals("HEAD")) {
                serveFile(ex, path);
                return;
            }
            byte[] body = SocketIo.readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Object result;
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
                result = upload(path, body, ct);
            } else {
                Map<String, List<String>> form = parseForm(new String(body, UTF8));
                mergeQuery(form, ex.getRequestURI().getRawQuery());
                synchronized (this) {
                    result = route(path, form);
                }
            }
            sendJson(ex, 200, result);
        } catch (HttpError e) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("message", e.getMessage());
            sendJson(ex, e.code, m);
        } catch (Throwable t) {
            t.printStackTrace();
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("message", String.valueOf(t));
            try {
                sendJson(ex, 500, m);
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
            answering.decrementAndGet();
        }
    }

    private void sendJson(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", gson.toJson(o).getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : (b.length == 0 ? -1 : b.length));
        if (!head && b.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        }
    }

    static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
        mergeQuery(m, s);
        return m;
    }

    static void mergeQuery(Map<String, List<String>> m, String s) {
        if (s == null || s.length() == 0) return;
        for (String pair : s.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = dec(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : dec(pair.substring(eq + 1));
            List<String> l = m.get(k);
            if (l == null) m.put(k, l = new ArrayList<String>());
            l.add(v);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String f(Map<String, List<String>> form, String k) {
        List<String> l = form.get(k);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    static String req(Map<String, List<String>> form, String k) {
        String v = f(form, k);
        if (v == null || v.length() == 0) throw new HttpError(400, "missing " + k);
        return v;
    }

    static List<String> all(Map<String, List<String>> form, String k) {
        List<String> out = new ArrayList<String>();
        List<String> l = form.get(k);
        if (l != null) for (String v : l) if (v != null && v.length() > 0 && !out.contains(v)) out.add(v);
        // also accept "k[]" as some clients send it
        l = form.get(k + "[]");
        if (l != null) for (String v : l) if (v != null && v.length() > 0 && !out.contains(v)) out.add(v);
        return out;
    }

    static double num(Map<String, List<String>> form, String k, double dflt) {
        String v = f(form, k);
        if (v == null || v.length() == 0) return dflt;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad number " + k);
        }
    }

    static int intNum(Map<String, List<String>> form, String k, int dflt) {
        return (int) Math.max(0, Math.round(num(form, k, dflt)));
    }

    static Map<String, Object> msg(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("message", message);
        return m;
    }

    // ------------------------------------------------------------------ files (photos, smileys)

    private static final byte[] PNG_1X1 = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private void serveFile(HttpExchange ex, String path) throws IOException {
        SocketIo.readAll(ex.getRequestBody());
        if (path.startsWith("/photos/")) {
            Photo p;
            synchronized (this) {
                p = photos.get(path.substring("/photos/".length()));
            }
            if (p != null) {
                send(ex, 200, p.type, p.data);
                return;
            }
        } else if (path.startsWith("/smiley/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", PNG_1X1);
            return;
        } else if (path.equals("/") || path.equals("")) {
            send(ex, 200, "text/plain; charset=UTF-8", "Feelic stand-in backend\n".getBytes(UTF8));
            return;
        }
        send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(UTF8));
    }

    private Object upload(String path, byte[] body, String contentType) {
        if (!path.equals("/users/uploadPhoto") && !path.equals("/users/1.1/uploadPhoto")) throw new HttpError(404, "no such path " + path);
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) throw new HttpError(400, "no boundary");
        String boundary = "--" + bm.group(1);
        String all = new String(body, Charset.forName("ISO-8859-1"));
        int pos = all.indexOf(boundary);
        while (pos >= 0) {
            int headStart = pos + boundary.length();
            if (all.startsWith("--", headStart)) break;
            int headEnd = all.indexOf("\r\n\r\n", headStart);
            if (headEnd < 0) break;
            String headers = all.substring(headStart, headEnd);
            int next = all.indexOf("\r\n" + boundary, headEnd + 4);
            if (next < 0) break;
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (nm.find() && nm.group(1).equals("files")) {
                byte[] data = all.substring(headEnd + 4, next).getBytes(Charset.forName("ISO-8859-1"));
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                String type = tm.find() ? tm.group(1).trim() : "image/jpeg";
                String ext = ".jpg";
                if (fm.find()) {
                    String fn = fm.group(1);
                    int dot = fn.lastIndexOf('.');
                    if (dot >= 0 && fn.length() - dot <= 5) ext = fn.substring(dot).toLowerCase().replaceAll("[^.a-z0-9]", "");
                }
                if (type.equals("application/octet-stream") && (ext.equals(".jpg") || ext.equals(".jpeg"))) type = "image/jpeg";
                if (type.equals("application/octet-stream") && ext.equals(".png")) type = "image/png";
                Photo p = new Photo();
                p.data = data;
                p.type = type;
                String name;
                synchronized (this) {
                    name = newId(9) + ext;
                    photos.put(name, p);
                }
                Map<String, Object> m = msg("uploaded");
                m.put("path", PUBLIC_BASE + "/photos/" + name);
                return m;
            }
            pos = next + 2;
        }
        throw new HttpError(400, "no part named files");
    }

    // ------------------------------------------------------------------ routing

    private Object route(String path, Map<String, List<String>> f) {
        // accounts (LoginServiceApi)
        if (path.equals("/users/checkRegisterwithEmail")) return checkPseudo(f);
        if (path.equals("/users/registerwithEmailNew")) return registerEmail(f);
        if (path.equals("/users/loginwithPseudo")) return loginPseudo(f);
        if (path.equals("/users/loginbyId")) return self(auth(f));
        if (path.equals("/users/registerwithFb")) return registerFb(f);
        if (path.equals("/users/loginwithFbNew")) return loginFb(f);
        if (path.equals("/users/editProfileNew")) return editProfile(f);
        if (path.equals("/users/linkFacebook")) return linkFacebook(f);
        if (path.equals("/users/removeFacebook")) {
            auth(f).facebookId = null;
            return msg("facebook removed");
        }
        if (path.equals("/users/editSettings")) return editSettings(f);
        if (path.equals("/users/registerDevice")) {
            auth(f).devices.add(req(f, "deviceToken"));
            return msg("device registered");
        }
        if (path.equals("/users/removeDevice")) {
            User u = users.get(req(f, "userId"));
            if (u != null && f(f, "deviceToken") != null) u.devices.remove(f(f, "deviceToken"));
            return msg("device removed");
        }
        if (path.equals("/users/recoverPassword")) return recoverPassword(f);
        if (path.equals("/users/editLanguage")) {
            User u = auth(f);
            u.lang = req(f, "lang");
            return msg("language changed");
        }
        if (path.equals("/users/editLocalisation")) {
            User u = auth(f);
            u.lat = num(f, "locationlat", 0);
            u.lon = num(f, "locationlon", 0);
            return msg("location saved");
        }
        if (path.equals("/users/getIP")) {
            Map<String, Object> m = msg("ok");
            m.put("ip", PUBLIC_BASE.replaceAll(":\\d+$", ""));
            return m;
        }
        // users and friends (UserServiceApi)
        if (path.equals("/users/getUsers")) return suggestions(auth(f), all(f, "fbFriends"), intNum(f, "fromIndex", 0));
        if (path.equals("/users/getSuggestions")) {
            User u = auth(f);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("people", suggestions(u, all(f, "fbFriends"), 0));
            m.put("nearby", nearby(u, 0));
            m.put("friends", new ArrayList<Object>());
            m.put("invitationsReceived", new ArrayList<Object>());
            return m;
        }
        if (path.equals("/users/getAllUsers")) return allUsers(auth(f), intNum(f, "fromIndex", 0));
        if (path.equals("/users/getNearbyUsers")) return nearby(auth(f), intNum(f, "fromIndex", 0));
        if (path.equals("/users/searchUsers") || path.equals("/users/searchActiveUsers"))
            return search(auth(f), f(f, "searchKey"), intNum(f, "fromIndex", 0));
        if (path.equals("/users/getUserProfile") || path.equals("/users/1.1/getUserProfile")) return profile(auth(f), target(f, "forUserId"));
        if (path.equals("/posts/getAllNotificationsCount")) {
            User u = auth(f);
            Map<String, Object> m = msg("ok");
            int g = unreadCount(u.id);
            m.put("globalCount", g);
            m.put("invitationsCount", invitationsTo(u.id).size());
            m.put("count", g + invitationsTo(u.id).size());
            return m;
        }
        if (path.equals("/posts/getInvitationsNotificationsCount")) {
            Map<String, Object> m = msg("ok");
            m.put("count", invitationsTo(auth(f).id).size());
            return m;
        }
        if (path.equals("/posts/getNotificationsCount")) {
            Map<String, Object> m = msg("ok");
            m.put("count", unreadCount(auth(f).id));
            return m;
        }
        if (path.equals("/posts/getNotifications")) return notifications(auth(f));
        if (path.equals("/posts/removeNotifications")) {
            User u = auth(f);
            for (Iterator<Notif> it = notifs.iterator(); it.hasNext(); ) if (it.next().toUserId.equals(u.id)) it.remove();
            return msg("notifications removed");
        }
        if (path.equals("/users/sendInvitation")) return sendInvitation(auth(f), target(f, "touserId"));
        if (path.equals("/users/cancelInvitation")) {
            User u = auth(f);
            invitations.remove(u.id + "\n" + target(f, "touserId").id);
            return msg("invitation cancelled");
        }
        if (path.equals("/users/acceptInvitation")) return acceptInvitation(auth(f), target(f, "fromuserId"));
        if (path.equals("/users/rejectInvitation")) {
            User u = auth(f);
            if (!invitations.remove(target(f, "fromuserId").id + "\n" + u.id)) throw new HttpError(404, "no such invitation");
            return msg("invitation rejected");
        }
        if (path.equals("/users/blockUser")) return block(auth(f), target(f, "touserId"));
        if (path.equals("/users/removeFriend")) {
            User u = auth(f);
            User o = target(f, "touserId");
            unfriend(u.id, o.id);
            return msg("friend removed");
        }
        if (path.equals("/users/getFriends")) {
            User u = auth(f);
            return briefs(usersOf(friendsOf(u.id)), u);
        }
        if (path.equals("/users/getMyFriends")) {
            User u = auth(f);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("friends", briefs(usersOf(friendsOf(u.id)), u));
            m.put("invitationsReceived", briefs(usersOf(invitationsTo(u.id)), u));
            m.put("people", new ArrayList<Object>());
            m.put("nearby", new ArrayList<Object>());
            return m;
        }
        if (path.equals("/users/getInvitations")) {
            User u = auth(f);
            return briefs(usersOf(invitationsTo(u.id)), u);
        }
        if (path.equals("/users/1.1/getUserFriends")) {
            User u = auth(f);
            User o = target(f, "forUserId");
            return briefs(visibleUsers(usersOf(friendsOf(o.id)), u), u);
        }
        if (path.equals("/users/1.1/getUserCommonFriends")) {
            User u = auth(f);
            return briefs(usersOf(common(u.id, target(f, "forUserId").id)), u);
        }
        // feels (PostServiceApi)
        if (path.equals("/posts/post")) return sendPost(auth(f), f);
        if (path.equals("/posts/getFeelDetail") || path.equals("/posts/1.1/getFeelDetail")) {
            User u = auth(f);
            Post p = visiblePost(u, f);
            markRead(u.id, p.id);
            return postJson(p, u, true);
        }
        if (path.equals("/posts/getFeeline")) return feeline(auth(f), intNum(f, "fromIndex", 0));
        if (path.equals("/posts/getUserPosts")) {
            User u = auth(f);
            User o = target(f, "forUserId");
            List<Post> l = new ArrayList<Post>();
            for (Post p : newestFirst()) if (p.userId.equals(o.id) && canSee(u.id, p)) l.add(p);
            return postList(page(l, intNum(f, "fromIndex", 0), POSTS_PAGE), u);
        }
        if (path.equals("/posts/search")) return hashtag(auth(f), req(f, "hashtag"), intNum(f, "fromIndex", 0));
        if (path.equals("/posts/1.1/getFeelFeedBacks")) {
            User u = auth(f);
            return briefs(usersOf(visiblePost(u, f).feedbacks), u);
        }
        if (path.equals("/posts/1.1/getFeelComments")) {
            User u = auth(f);
            List<Object> l = new ArrayList<Object>();
            for (Comment c : visiblePost(u, f).comments) l.add(commentJson(c, u));
            return l;
        }
        if (path.equals("/posts/feedback")) return feedback(auth(f), f);
        if (path.equals("/posts/comment")) return comment(auth(f), f);
        if (path.equals("/posts/editPostVisibility")) {
            User u = auth(f);
            Post p = ownPost(u, f);
            p.visibility = normVisibility(req(f, "visibility"));
            return msg("visibility changed");
        }
        if (path.equals("/posts/deletePost")) {
            User u = auth(f);
            Post p = ownPost(u, f);
            posts.remove(p.id);
            for (Iterator<Notif> it = notifs.iterator(); it.hasNext(); ) if (p.id.equals(it.next().postId)) it.remove();
            return msg("feel deleted");
        }
        if (path.equals("/posts/1.1/getFeelMeter")) return globalMeter(auth(f), auth(f), f);
        if (path.equals("/posts/1.1/getUserFeelMeter")) {
            User u = auth(f);
            return globalMeter(u, shared(u, target(f, "forUserId"), true), f);
        }
        if (path.equals("/posts/getFeelMeter")) return meter(auth(f).id, offsetMs(f));
        if (path.equals("/posts/getUserFeelMeter")) {
            User u = auth(f);
            return meter(shared(u, target(f, "forUserId"), true).id, offsetMs(f));
        }
        if (path.equals("/posts/getCalendarMeter")) return calendar(auth(f).id, offsetMs(f));
        if (path.equals("/posts/getUserCalendarMeter")) {
            User u = auth(f);
            return calendar(shared(u, target(f, "forUserId"), true).id, offsetMs(f));
        }
        if (path.equals("/posts/getMapStats")) return feelMap(auth(f).id);
        if (path.equals("/posts/getUserMapStats")) {
            User u = auth(f);
            return feelMap(shared(u, target(f, "forUserId"), false).id);
        }
        // quotes (QuoteServiceApi)
        if (path.equals("/quotes/getQuotes")) return getQuotes(auth(f), f(f, "lang"));
        if (path.equals("/quotes/feedback")) {
            User u = auth(f);
            Quote q = quote(f);
            boolean liked;
            if (q.likes.contains(u.id)) {
                q.likes.remove(u.id);
                liked = false;
            } else {
                q.likes.add(u.id);
                liked = true;
            }
            Map<String, Object> m = msg(liked ? "liked" : "unliked");
            m.put("count", q.likes.size());
            return m;
        }
        if (path.equals("/quotes/feedbackPost")) {
            User u = auth(f);
            Quote q = quote(f);
            q.shares.add(u.id);
            Map<String, Object> m = msg("shared");
            m.put("count", q.shares.size());
            return m;
        }
        throw new HttpError(404, "no such path " + path);
    }

    // ------------------------------------------------------------------ accounts

    private User auth(Map<String, List<String>> f) {
        String id = f(f, "userId");
        String pw = f(f, "password");
        User u = id == null ? null : users.get(id);
        if (u == null || pw == null || !(pw.equals(u.token) || pw.equals(u.rawPassword))) throw new HttpError(401, "bad credentials");
        return u;
    }

    private User target(Map<String, List<String>> f, String key) {
        User u = users.get(req(f, key));
        if (u == null) throw new HttpError(404, "no such user");
        return u;
    }

    private User byPseudo(String pseudo) {
        if (pseudo == null) return null;
        for (User u : users.values()) if (u.pseudo != null && u.pseudo.equalsIgnoreCase(pseudo.trim())) return u;
        return null;
    }

    private User byEmail(String email) {
        if (email == null || email.length() == 0) return null;
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private User byFacebook(String fb) {
        if (fb == null || fb.length() == 0) return null;
        for (User u : users.values()) if (fb.equals(u.facebookId)) return u;
        return null;
    }

    private Object checkPseudo(Map<String, List<String>> f) {
        String pseudo = req(f, "pseudo");
        if (byPseudo(pseudo) != null) throw new HttpError(401, "pseudo already taken");
        return msg("pseudo available");
    }

    private User newUser(Map<String, List<String>> f) {
        String pseudo = req(f, "pseudo").trim();
        if (byPseudo(pseudo) != null) throw new HttpError(401, "pseudo already taken");
        User u = new User();
        u.id = newId(1);
        u.pseudo = pseudo;
        u.rawPassword = req(f, "password");
        u.token = randomHex(16);
        u.name = f(f, "name") != null && f(f, "name").length() > 0 ? f(f, "name") : pseudo;
        u.picture = emptyToNull(f(f, "picture"));
        u.gender = emptyToNull(f(f, "gender"));
        if (f(f, "lang") != null && f(f, "lang").length() > 0) u.lang = f(f, "lang");
        return u;
    }

    private Object registerEmail(Map<String, List<String>> f) {
        String email = emptyToNull(f(f, "email"));
        if (byPseudo(f(f, "pseudo")) == null && email != null && byEmail(email) != null) throw new HttpError(409, "email already used");
        User u = newUser(f);
        u.email = email;
        users.put(u.id, u);
        return self(u);
    }

    private Object registerFb(Map<String, List<String>> f) {
        String fb = req(f, "facebookId");
        User u = newUser(f);
        if (byFacebook(fb) != null) throw new HttpError(409, "facebook account already registered");
        u.facebookId = fb;
        u.fbFriends.addAll(all(f, "Fbfriends"));
        users.put(u.id, u);
        return self(u);
    }

    private Object loginPseudo(Map<String, List<String>> f) {
        User u = byPseudo(f(f, "pseudo"));
        String pw = f(f, "password");
        if (u == null || pw == null || !pw.equals(u.rawPassword)) throw new HttpError(401, "bad credentials");
        return self(u);
    }

    private Object loginFb(Map<String, List<String>> f) {
        User u = byFacebook(f(f, "facebookId"));
        if (u == null) throw new HttpError(401, "facebook account not registered");
        u.fbFriends.addAll(all(f, "Fbfriends"));
        if (u.gender == null) u.gender = emptyToNull(f(f, "gender"));
        return self(u);
    }

    private Object editProfile(Map<String, List<String>> f) {
        User u = auth(f);
        String email = emptyToNull(f(f, "email"));
        if (email != null) {
            User other = byEmail(email);
            if (other != null && other != u) throw new HttpError(409, "email already used");
            u.email = email;
        }
        if (emptyToNull(f(f, "name")) != null) u.name = f(f, "name");
        if (emptyToNull(f(f, "picture")) != null) u.picture = f(f, "picture");
        if (emptyToNull(f(f, "gender")) != null) u.gender = f(f, "gender");
        if (emptyToNull(f(f, "newPassword")) != null) u.rawPassword = f(f, "newPassword");
        return self(u);
    }

    private Object linkFacebook(Map<String, List<String>> f) {
        User u = auth(f);
        String fb = req(f, "facebookId");
        User other = byFacebook(fb);
        if (other != null && other != u) throw new HttpError(409, "facebook account linked to another user");
        u.facebookId = fb;
        return msg("facebook linked");
    }

    private Object editSettings(Map<String, List<String>> f) {
        User u = auth(f);
        if (emptyToNull(f(f, "feelMeterVisibility")) != null) u.feelMeterVisibility = f(f, "feelMeterVisibility");
        if (emptyToNull(f(f, "mapVisibility")) != null) u.mapVisibility = f(f, "mapVisibility");
        return self(u);
    }

    private Object recoverPassword(Map<String, List<String>> f) {
        String input = req(f, "input");
        String type = f(f, "type");
        User u = "email".equalsIgnoreCase(type) ? byEmail(input) : byPseudo(input);
        if (u == null && type == null) u = byEmail(input);
        if (u == null) throw new HttpError(404, "no such account");
        recoveries.add((type == null ? "pseudo" : type) + ":" + input);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("_id", u.id);
        m.put("pseudo", u.pseudo);
        m.put("email", u.email);
        m.put("message", "recovery sent");
        return m;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    // ------------------------------------------------------------------ relations

    private Set<String> friendsOf(String id) {
        Set<String> s = friends.get(id);
        if (s == null) friends.put(id, s = new LinkedHashSet<String>());
        return s;
    }

    private boolean areFriends(String a, String b) {
        return friendsOf(a).contains(b);
    }

    private boolean blockedEither(String a, String b) {
        return blocks.contains(a + "\n" + b) || blocks.contains(b + "\n" + a);
    }

    private void unfriend(String a, String b) {
        friendsOf(a).remove(b);
        friendsOf(b).remove(a);
    }

    private List<String> invitationsTo(String id) {
        List<String> out = new ArrayList<String>();
        for (String k : invitations) {
            int nl = k.indexOf('\n');
            if (k.substring(nl + 1).equals(id)) out.add(k.substring(0, nl));
        }
        return out;
    }

    private List<String> common(String a, String b) {
        List<String> out = new ArrayList<String>();
        for (String x : friendsOf(a)) if (friendsOf(b).contains(x)) out.add(x);
        return out;
    }

    private String status(String viewer, String other) {
        if (viewer.equals(other)) return "me";
        if (blockedEither(viewer, other)) return "blocked";
        if (areFriends(viewer, other)) return "friend";
        if (invitations.contains(viewer + "\n" + other)) return "invitationSent";
        if (invitations.contains(other + "\n" + viewer)) return "invitationReceived";
        return "none";
    }

    private List<User> usersOf(Collection<String> ids) {
        List<User> out = new ArrayList<User>();
        for (String id : ids) {
            User u = users.get(id);
            if (u != null) out.add(u);
        }
        return out;
    }

    /** Drops users who blocked the viewer. */
    private List<User> visibleUsers(List<User> l, User viewer) {
        List<User> out = new ArrayList<User>();
        for (User u : l) if (!blocks.contains(u.id + "\n" + viewer.id)) out.add(u);
        return out;
    }

    private Object sendInvitation(User u, User o) {
        if (u == o) throw new HttpError(400, "cannot invite yourself");
        if (blockedEither(u.id, o.id)) throw new HttpError(403, "blocked");
        if (areFriends(u.id, o.id)) return msg("already friends");
        if (invitations.contains(o.id + "\n" + u.id)) return acceptInvitation(u, o);
        invitations.add(u.id + "\n" + o.id);
        socket.emit(Collections.singletonList(o.id), null, "friends", payload("userId", u.id));
        return msg("invitation sent");
    }

    private Object acceptInvitation(User u, User from) {
        if (!invitations.remove(from.id + "\n" + u.id)) {
            if (areFriends(u.id, from.id)) return msg("already friends");
            throw new HttpError(404, "no such invitation");
        }
        invitations.remove(u.id + "\n" + from.id);
        friendsOf(u.id).add(from.id);
        friendsOf(from.id).add(u.id);
        Notif n = new Notif();
        n.toUserId = from.id;
        n.type = "invitationAccepted";
        n.aboutUserId = u.id;
        n.fromUsers.add(u.id);
        n.time = now();
        notifs.add(n);
        socket.emit(Collections.singletonList(from.id), null, "friends", payload("userId", u.id));
        return msg("invitation accepted");
    }

    private Object block(User u, User o) {
        if (u == o) throw new HttpError(400, "cannot block yourself");
        blocks.add(u.id + "\n" + o.id);
        unfriend(u.id, o.id);
        invitations.remove(u.id + "\n" + o.id);
        invitations.remove(o.id + "\n" + u.id);
        return msg("user blocked");
    }

    private List<Object> suggestions(User u, List<String> fbIds, int from) {
        Set<String> fb = new LinkedHashSet<String>(fbIds);
        fb.addAll(u.fbFriends);
        List<User> picked = new ArrayList<User>();
        for (User o : users.values()) // Facebook friends on the app, both directions
            if (candidate(u, o) && ((o.facebookId != null && fb.contains(o.facebookId)) || (u.facebookId != null && o.fbFriends.contains(u.facebookId))))
                picked.add(o);
        final Map<String, Integer> commonCount = new HashMap<String, Integer>();
        List<User> fof = new ArrayList<User>();
        for (User o : users.values()) {
            if (!candidate(u, o) || picked.contains(o)) continue;
            int c = common(u.id, o.id).size();
            if (c > 0) {
                commonCount.put(o.id, c);
                fof.add(o);
            }
        }
        Collections.sort(fof, new Comparator<User>() {
            public int compare(User a, User b) {
                return commonCount.get(b.id) - commonCount.get(a.id);
            }
        });
        picked.addAll(fof);
        return briefs(page(picked, from, SEARCH_PAGE), u);
    }

    /** Someone the viewer might add: not self, not a friend, not blocking the viewer. */
    private boolean candidate(User viewer, User o) {
        return o != viewer && !areFriends(viewer.id, o.id) && !blocks.contains(o.id + "\n" + viewer.id);
    }

    private List<Object> allUsers(User u, int from) {
        List<User> l = new ArrayList<User>();
        for (User o : users.values()) if (candidate(u, o)) l.add(o);
        return briefs(page(l, from, USERS_PAGE), u);
    }

    private List<Object> nearby(final User u, int from) {
        List<User> l = new ArrayList<User>();
        if (u.lat == null || u.lon == null) return new ArrayList<Object>();
        final Map<String, Double> dist = new HashMap<String, Double>();
        for (User o : users.values()) {
            if (!candidate(u, o) || o.lat == null || o.lon == null) continue;
            double d = km(u.lat, u.lon, o.lat, o.lon);
            if (d <= NEARBY_KM) {
                dist.put(o.id, d);
                l.add(o);
            }
        }
        Collections.sort(l, new Comparator<User>() {
            public int compare(User a, User b) {
                return Double.compare(dist.get(a.id), dist.get(b.id));
            }
        });
        return briefs(page(l, from, SEARCH_PAGE), u);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<Object> search(User u, String key, int from) {
        List<User> l = new ArrayList<User>();
        String k = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        if (k.length() > 0) {
            for (User o : users.values()) {
                if (o == u || blocks.contains(o.id + "\n" + u.id)) continue;
                if ((o.name != null && o.name.toLowerCase(Locale.ROOT).contains(k)) || (o.pseudo != null && o.pseudo.toLowerCase(Locale.ROOT).contains(k)))
                    l.add(o);
            }
        }
        return briefs(page(l, from, SEARCH_PAGE), u);
    }

    static <T> List<T> page(List<T> l, int from, int size) {
        if (from >= l.size()) return new ArrayList<T>();
        return new ArrayList<T>(l.subList(from, Math.min(l.size(), from + size)));
    }

    // ------------------------------------------------------------------ JSON of users

    private Map<String, Object> self(User u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("_id", u.id);
        m.put("password", u.token);
        m.put("pseudo", u.pseudo);
        m.put("email", u.email);
        m.put("name", u.name);
        m.put("picture", u.picture);
        m.put("gender", u.gender == null ? "null" : u.gender); // the app reads the text "null" as no gender (HomeActivity, EditProfileActivity)
        m.put("lang", u.lang);
        m.put("facebookId", u.facebookId);
        m.put("feelMeterVisibility", u.feelMeterVisibility);
        m.put("mapVisibility", u.mapVisibility);
        m.put("status", "me");
        m.put("friendsCount", friendsOf(u.id).size());
        return m;
    }

    private Map<String, Object> brief(User o, User viewer) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("_id", o.id);
        m.put("name", o.name);
        m.put("pseudo", o.pseudo);
        m.put("picture", o.picture);
        m.put("gender", o.gender);
        if (viewer != null) {
            String st = status(viewer.id, o.id);
            m.put("status", st);
            m.put("isFriend", st.equals("friend"));
            m.put("isInvited", st.equals("invitationSent"));
            m.put("isBlocked", st.equals("blocked"));
        }
        m.put("friendsCount", friendsOf(o.id).size());
        return m;
    }

    private List<Object> briefs(List<User> l, User viewer) {
        List<Object> out = new ArrayList<Object>();
        for (User o : l) out.add(brief(o, viewer));
        return out;
    }

    private Object profile(User viewer, User o) {
        if (viewer == o) {
            Map<String, Object> m = self(o);
            m.remove("password");
            m.put("friends", briefs(usersOf(friendsOf(o.id)), viewer));
            m.put("commonFriends", new ArrayList<Object>());
            m.put("commonFriendsCount", 0);
            return m;
        }
        Map<String, Object> m = brief(o, viewer);
        List<User> fr = usersOf(friendsOf(o.id));
        List<User> cf = usersOf(common(viewer.id, o.id));
        m.put("friends", briefs(visibleUsers(fr, viewer), viewer));
        m.put("friendsCount", fr.size());
        m.put("commonFriends", briefs(cf, viewer));
        m.put("commonFriendsCount", cf.size());
        m.put("feelMeterVisibility", o.feelMeterVisibility);
        m.put("mapVisibility", o.mapVisibility);
        m.put("facebookId", o.facebookId);
        return m;
    }

    static Map<String, Object> payload(String k, String v) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(k, v);
        return m;
    }

    // ------------------------------------------------------------------ feels

    static String normVisibility(String v) {
        if (v == null) return "public";
        String s = v.trim().toLowerCase(Locale.ROOT);
        if (s.equals("onlyme") || s.equals("only me") || s.equals("me") || s.equals("\u0627\u0646\u0627 \u0641\u0642\u0637")) return "me";
        if (s.equals("friends") || s.equals("\u0627\u0644\u0623\u0635\u062f\u0642\u0627\u0621")) return "friends";
        if (s.equals("private")) return "private";
        if (s.equals("public") || s.equals("\u0627\u0644\u0639\u0627\u0645\u0629")) return "public";
        throw new HttpError(400, "bad visibility " + v);
    }

    private boolean canSee(String viewer, Post p) {
        if (p.userId.equals(viewer)) return true;
        if (blockedEither(viewer, p.userId)) return false;
        if (p.visibility.equals("public")) return true;
        if (p.visibility.equals("friends")) return areFriends(viewer, p.userId) || p.withFriends.contains(viewer);
        if (p.visibility.equals("private")) return p.privateFriends.contains(viewer) || p.withFriends.contains(viewer);
        return false; // "me"
    }

    /** Users who can see the post, the author excluded. */
    private Set<String> audience(Post p) {
        Set<String> out = new LinkedHashSet<String>();
        if (p.visibility.equals("public") || p.visibility.equals("friends")) out.addAll(friendsOf(p.userId));
        if (p.visibility.equals("private")) out.addAll(p.privateFriends);
        if (!p.visibility.equals("me")) out.addAll(p.withFriends);
        for (Iterator<String> it = out.iterator(); it.hasNext(); ) {
            String id = it.next();
            if (id.equals(p.userId) || !canSee(id, p)) it.remove();
        }
        return out;
    }

    private Post visiblePost(User u, Map<String, List<String>> f) {
        Post p = posts.get(req(f, "postId"));
        if (p == null || !canSee(u.id, p)) throw new HttpError(404, "no such feel");
        return p;
    }

    private Post ownPost(User u, Map<String, List<String>> f) {
        Post p = visiblePost(u, f);
        if (!p.userId.equals(u.id)) throw new HttpError(403, "not your feel");
        return p;
    }

    private List<Post> newestFirst() {
        List<Post> l = new ArrayList<Post>(posts.values());
        Collections.reverse(l);
        return l;
    }

    private Object sendPost(User u, Map<String, List<String>> f) {
        Post p = new Post();
        p.id = newId(2);
        p.userId = u.id;
        p.feelState = (int) num(f, "feelState", 1);
        if (p.feelState < 0 || p.feelState > 2) throw new HttpError(400, "feelState must be 0, 1 or 2");
        p.feelKey = f(f, "feelKey");
        p.status = f(f, "status") == null ? "" : f(f, "status");
        p.locationName = emptyToNull(f(f, "locationName")) == null ? "none" : f(f, "locationName");
        p.lat = num(f, "locationlat", 0);
        p.lon = num(f, "locationlon", 0);
        p.visibility = normVisibility(f(f, "visibility"));
        for (String id : all(f, "withFriends")) if (users.containsKey(id) && !id.equals(u.id) && !blockedEither(id, u.id)) p.withFriends.add(id);
        if (p.visibility.equals("private"))
            for (String id : all(f, "privateFriends")) if (users.containsKey(id) && !id.equals(u.id) && !blockedEither(id, u.id)) p.privateFriends.add(id);
        p.time = now();
        posts.put(p.id, p);
        for (String id : p.withFriends) {
            if (!canSee(id, p)) continue;
            Notif n = new Notif();
            n.toUserId = id;
            n.type = "tag";
            n.postId = p.id;
            n.fromUsers.add(u.id);
            n.time = p.time;
            notifs.add(n);
        }
        Set<String> aud = audience(p);
        if (!aud.isEmpty()) socket.emit(aud, null, "post", payload("userId", u.id));
        Map<String, Object> m = msg("feel posted");
        m.put("_id", p.id);
        return m;
    }

    private Object feeline(User u, int from) {
        List<Post> l = new ArrayList<Post>();
        for (Post p : newestFirst()) {
            boolean mine = p.userId.equals(u.id);
            boolean involved = areFriends(u.id, p.userId) || p.withFriends.contains(u.id) || p.privateFriends.contains(u.id);
            if (mine || (involved && canSee(u.id, p))) l.add(p);
        }
        return postList(page(l, from, POSTS_PAGE), u);
    }

    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    private Object hashtag(User u, String tag, int from) {
        String t = tag.trim();
        while (t.startsWith("#")) t = t.substring(1);
        t = t.toLowerCase(Locale.ROOT);
        List<Post> l = new ArrayList<Post>();
        for (Post p : newestFirst()) {
            if (!canSee(u.id, p) || p.status == null) continue;
            Matcher m = HASHTAG.matcher(p.status);
            while (m.find()) {
                if (m.group(1).toLowerCase(Locale.ROOT).equals(t)) {
                    l.add(p);
                    break;
                }
            }
        }
        return postList(page(l, from, POSTS_PAGE), u);
    }

    private List<Object> postList(List<Post> l, User viewer) {
        List<Object> out = new ArrayList<Object>();
        for (Post p : l) out.add(postJson(p, viewer, false));
        return out;
    }

    static String fmtDate(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t));
    }

    static double since(long t) {
        return Math.max(0, (System.currentTimeMillis() - t) / 1000.0);
    }

    private Map<String, Object> postJson(Post p, User viewer, boolean withComments) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("_id", p.id);
        m.put("status", p.status);
        m.put("visibility", p.visibility);
        m.put("feelState", p.feelState);
        m.put("feelKey", p.feelKey);
        m.put("postDate", fmtDate(p.time));
        m.put("currentTimeSpent", since(p.time));
        m.put("isFeedback", viewer != null && p.feedbacks.contains(viewer.id));
        boolean owner = viewer != null && viewer.id.equals(p.userId);
        m.put("isCommentNotified", owner && hasUnread(viewer.id, p.id, "comment"));
        m.put("isFeedbackNotified", owner && hasUnread(viewer.id, p.id, "feedback"));
        m.put("feedbackCount", p.feedbacks.size());
        m.put("commentsCount", p.comments.size());
        m.put("locationName", p.locationName);
        m.put("latitude", p.lat);
        m.put("longitude", p.lon);
        m.put("withFriends", briefs(usersOf(p.withFriends), viewer));
        m.put("feedBacks", briefs(usersOf(p.feedbacks), viewer));
        if (p.visibility.equals("private")) m.put("privateFriends", briefs(usersOf(p.privateFriends), viewer));
        List<Object> cs = new ArrayList<Object>();
        if (withComments) for (Comment c : p.comments) cs.add(commentJson(c, viewer));
        m.put("comments", cs);
        m.put("user", brief(users.get(p.userId), viewer));
        return m;
    }

    private Map<String, Object> commentJson(Comment c, User viewer) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("body", c.body);
        m.put("date", fmtDate(c.time));
        m.put("currentTimeSpent", since(c.time));
        User cu = users.get(c.userId);
        m.put("user", cu == null ? payload("_id", c.userId) : brief(cu, viewer));
        return m;
    }

    private Object feedback(User u, Map<String, List<String>> f) {
        Post p = visiblePost(u, f);
        boolean given;
        if (p.feedbacks.remove(u.id)) {
            given = false;
            Notif n = findNotif(p.userId, "feedback", p.id);
            if (n != null) {
                n.fromUsers.remove(u.id);
                if (n.fromUsers.isEmpty()) notifs.remove(n);
            }
        } else {
            p.feedbacks.add(u.id);
            given = true;
            if (!u.id.equals(p.userId)) notify(p.userId, "feedback", p.id, u.id);
        }
        socket.emit(Collections.singletonList(p.userId), p.id, "feedback", payload("postId", p.id));
        Map<String, Object> m = msg(given ? "feedback given" : "feedback removed");
        m.put("count", p.feedbacks.size());
        return m;
    }

    private Object comment(User u, Map<String, List<String>> f) {
        Post p = visiblePost(u, f);
        String body = f(f, "body");
        if (body == null || body.trim().length() == 0) throw new HttpError(400, "empty comment");
        Set<String> earlier = new LinkedHashSet<String>();
        for (Comment c : p.comments) earlier.add(c.userId);
        Comment c = new Comment();
        c.userId = u.id;
        c.body = body;
        c.time = now();
        p.comments.add(c);
        if (!u.id.equals(p.userId)) notify(p.userId, "comment", p.id, u.id);
        for (String other : earlier)
            if (!other.equals(u.id) && !other.equals(p.userId) && canSee(other, p)) notify(other, "commentRespond", p.id, u.id);
        socket.emit(Collections.singletonList(p.userId), p.id, "comment", payload("postId", p.id));
        Map<String, Object> m = msg("comment added");
        m.put("count", p.comments.size());
        return m;
    }

    // ------------------------------------------------------------------ notifications

    private Notif findNotif(String to, String type, String postId) {
        for (Notif n : notifs) if (n.toUserId.equals(to) && n.type.equals(type) && postId.equals(n.postId)) return n;
        return null;
    }

    /** One notification per (recipient, type, feel); later actors join its fromUsers and make it unread again. */
    private void notify(String to, String type, String postId, String from) {
        Notif n = findNotif(to, type, postId);
        if (n == null) {
            n = new Notif();
            n.toUserId = to;
            n.type = type;
            n.postId = postId;
            notifs.add(n);
        }
        n.fromUsers.remove(from);
        n.fromUsers.add(from);
        n.time = now();
        n.read = false;
    }

    private int unreadCount(String id) {
        int c = 0;
        for (Notif n : notifs) if (n.toUserId.equals(id) && !n.read) c++;
        return c;
    }

    private boolean hasUnread(String id, String postId, String type) {
        for (Notif n : notifs)
            if (n.toUserId.equals(id) && !n.read && postId.equals(n.postId) && n.type.equals(type)) return true;
        return false;
    }

    private void markRead(String id, String postId) {
        for (Notif n : notifs) if (n.toUserId.equals(id) && postId.equals(n.postId)) n.read = true;
    }

    private Object notifications(User u) {
        List<Notif> mine = new ArrayList<Notif>();
        for (Notif n : notifs) if (n.toUserId.equals(u.id)) mine.add(n);
        Collections.sort(mine, new Comparator<Notif>() {
            public int compare(Notif a, Notif b) {
                return Long.compare(b.time, a.time);
            }
        });
        List<Object> out = new ArrayList<Object>();
        for (Notif n : mine) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            List<User> from = usersOf(n.fromUsers);
            m.put("type", n.type);
            m.put("date", fmtDate(n.time));
            m.put("currentTimeSpent", since(n.time));
            m.put("fromUsers", briefs(from, u));
            Map<String, Object> action;
            if (n.type.equals("invitationAccepted")) {
                User a = users.get(n.aboutUserId);
                if (a == null) continue;
                action = new LinkedHashMap<String, Object>();
                action.put("userId", a.id);
                action.put("name", a.name);
                action.put("picture", a.picture);
            } else {
                Post p = posts.get(n.postId);
                if (p == null || !canSee(u.id, p)) continue;
                action = postJson(p, u, false);
            }
            m.put("action", action);
            m.put("body", body(n, from, u));
            out.add(m);
            n.read = true;
        }
        return out;
    }

    private String body(Notif n, List<User> from, User to) {
        String names = from.isEmpty() ? "Someone" : from.get(from.size() - 1).name;
        if (from.size() == 2) names = from.get(1).name + " and " + from.get(0).name;
        else if (from.size() > 2) names = from.get(from.size() - 1).name + " and " + (from.size() - 1) + " others";
        boolean ar = "ar".equalsIgnoreCase(to.lang);
        if (n.type.equals("invitationAccepted")) return ar ? names + " \u0642\u0628\u0644 \u062f\u0639\u0648\u062a\u0643" : names + " accepted your invitation";
        if (n.type.equals("feedback")) return ar ? names + " \u062a\u0641\u0627\u0639\u0644 \u0645\u0639 \u0634\u0639\u0648\u0631\u0643" : names + " reacted to your feel";
        if (n.type.equals("comment")) return ar ? names + " \u0639\u0644\u0642 \u0639\u0644\u0649 \u0634\u0639\u0648\u0631\u0643" : names + " commented on your feel";
        if (n.type.equals("commentRespond")) return ar ? names + " \u0639\u0644\u0642 \u0623\u064a\u0636\u0627" : names + " also commented on a feel";
        if (n.type.equals("tag")) return ar ? names + " \u0630\u0643\u0631\u0643 \u0641\u064a \u0634\u0639\u0648\u0631" : names + " tagged you in a feel";
        return names;
    }

    // ------------------------------------------------------------------ feel meter and map

    /** The user whose meter (or map) the viewer asks for, or 401 if not shared with the viewer. */
    private User shared(User viewer, User o, boolean meter) {
        if (viewer == o) return o;
        String v = meter ? o.feelMeterVisibility : o.mapVisibility;
        String vis;
        try {
            vis = normVisibility(v);
        } catch (HttpError e) {
            vis = "me";
        }
        boolean ok = !blockedEither(viewer.id, o.id)
                && (vis.equals("public") || (vis.equals("friends") && areFriends(viewer.id, o.id)));
        if (!ok) throw new HttpError(401, "not shared");
        return o;
    }

    private static long offsetMs(Map<String, List<String>> f) {
        return Math.round(num(f, "utcoffset", 0) * 3600000.0);
    }

    private static Calendar utc(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(ms);
        return c;
    }

    private List<Post> postsOf(String userId) {
        List<Post> l = new ArrayList<Post>();
        for (Post p : posts.values()) if (p.userId.equals(userId)) l.add(p);
        return l;
    }

    private static List<Object> item(double[] sum, int[] count) {
        // index 0 = whole period, 1.. = buckets
        List<Object> vals = new ArrayList<Object>();
        for (int i = 1; i < sum.length; i++) vals.add(count[i] == 0 ? -1.0 : sum[i] / count[i]);
        List<Object> it = new ArrayList<Object>();
        it.add(count[0] == 0 ? -1.0 : sum[0] / count[0]);
        it.add(vals);
        return it;
    }

    private Map<String, Object> meter(String userId, long off) {
        Calendar now = utc(System.currentTimeMillis() + off);
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH), day = now.get(Calendar.DAY_OF_YEAR);
        Calendar weekStart = utc(System.currentTimeMillis() + off);
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        int dow = (weekStart.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0
        weekStart.add(Calendar.DAY_OF_MONTH, -dow);
        long ws = weekStart.getTimeInMillis();
        double[] dS = new double[5], wS = new double[8], mS = new double[5], yS = new double[13];
        int[] dC = new int[5], wC = new int[8], mC = new int[5], yC = new int[13];
        for (Post p : postsOf(userId)) {
            long local = p.time + off;
            Calendar c = utc(local);
            double v = p.feelState / 2.0;
            if (c.get(Calendar.YEAR) == year) {
                int b = c.get(Calendar.MONTH) + 1;
                yS[0] += v; yC[0]++; yS[b] += v; yC[b]++;
                if (c.get(Calendar.MONTH) == month) {
                    b = Math.min((c.get(Calendar.DAY_OF_MONTH) - 1) / 7, 3) + 1;
                    mS[0] += v; mC[0]++; mS[b] += v; mC[b]++;
                }
                if (c.get(Calendar.DAY_OF_YEAR) == day) {
                    b = c.get(Calendar.HOUR_OF_DAY) / 6 + 1;
                    dS[0] += v; dC[0]++; dS[b] += v; dC[b]++;
                }
            }
            if (local >= ws && local < ws + 7L * 86400000L) {
                int b = (int) ((local - ws) / 86400000L) + 1;
                wS[0] += v; wC[0]++; wS[b] += v; wC[b]++;
            }
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("today", item(dS, dC));
        m.put("week", item(wS, wC));
        m.put("month", item(mS, mC));
        m.put("year", item(yS, yC));
        return m;
    }

    private List<Object> calendar(String userId, long off) {
        TreeMap<String, double[]> days = new TreeMap<String, double[]>();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Post p : postsOf(userId)) {
            String d = df.format(new Date(p.time + off));
            double[] a = days.get(d);
            if (a == null) days.put(d, a = new double[2]);
            a[0] += p.feelState / 2.0;
            a[1]++;
        }
        List<Object> out = new ArrayList<Object>();
        for (Map.Entry<String, double[]> e : days.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("calendarCheckin", (int) e.getValue()[1]);
            m.put("calendarDate", e.getKey());
            m.put("calendarPerc", e.getValue()[0] / e.getValue()[1]);
            out.add(m);
        }
        return out;
    }

    private Object globalMeter(User viewer, User o, Map<String, List<String>> f) {
        long off = offsetMs(f);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("meter", meter(o.id, off));
        m.put("calendar", calendar(o.id, off));
        return m;
    }

    private List<Object> feelMap(String userId) {
        Map<String, List<Post>> places = new LinkedHashMap<String, List<Post>>();
        for (Post p : postsOf(userId)) {
            if (p.locationName == null || p.locationName.equalsIgnoreCase("none")) continue;
            String key = p.locationName + "@" + Math.round(p.lat * 1000) + "," + Math.round(p.lon * 1000);
            List<Post> l = places.get(key);
            if (l == null) places.put(key, l = new ArrayList<Post>());
            l.add(p);
        }
        List<Object> out = new ArrayList<Object>();
        for (List<Post> l : places.values()) {
            double sum = 0;
            long last = 0;
            for (Post p : l) {
                sum += p.feelState / 2.0;
                last = Math.max(last, p.time);
            }
            List<Object> pt = new ArrayList<Object>();
            pt.add(l.get(0).lat);
            pt.add(l.get(0).lon);
            pt.add(sum / l.size());
            pt.add(l.size());
            pt.add(fmtDate(last));
            pt.add(since(last));
            out.add(pt);
        }
        return out;
    }

    // ------------------------------------------------------------------ quotes

    private Quote quote(Map<String, List<String>> f) {
        Quote q = quotes.get(req(f, "quoteId"));
        if (q == null) throw new HttpError(404, "no such quote");
        return q;
    }

    private Object getQuotes(User u, String lang) {
        String l = lang == null ? u.lang : lang.trim().toLowerCase(Locale.ROOT);
        if (l.startsWith("\u0627\u0644\u0639\u0631\u0628\u064a\u0629") || l.startsWith("arab")) l = "ar";
        boolean any = false;
        for (Quote q : quotes.values()) if (q.lang.equals(l)) any = true;
        if (!any) l = "en";
        List<Object> out = new ArrayList<Object>();
        for (Quote q : quotes.values()) {
            if (!q.lang.equals(l)) continue;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("_id", q.id);
            m.put("author", q.author);
            m.put("content", q.content);
            m.put("likeCount", q.likes.size());
            m.put("postCount", q.shares.size());
            m.put("isLiked", q.likes.contains(u.id));
            m.put("likes", new ArrayList<String>(q.likes));
            m.put("posts", new ArrayList<String>(q.shares));
            out.add(m);
        }
        return out;
    }

    // ------------------------------------------------------------------ Twitter stand-in

    private static Map<String, String> oauthParams(HttpExchange ex, Map<String, List<String>> form) {
        Map<String, String> m = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : form.entrySet()) if (!e.getValue().isEmpty()) m.put(e.getKey(), e.getValue().get(0));
        Headers h = ex.getRequestHeaders();
        String a = h.getFirst("Authorization");
        if (a != null && a.trim().toLowerCase(Locale.ROOT).startsWith("oauth")) {
            Matcher mm = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"").matcher(a);
            while (mm.find()) m.put(mm.group(1), dec(mm.group(2)));
        }
        return m;
    }

    private void twitter(HttpExchange ex, String path, String method) throws IOException {
        byte[] body = SocketIo.readAll(ex.getRequestBody());
        Map<String, List<String>> form = parseForm(new String(body, UTF8));
        mergeQuery(form, ex.getRequestURI().getRawQuery());
        Map<String, String> oa = oauthParams(ex, form);
        String p = path.substring("/twitter".length());
        synchronized (this) {
            if (p.equals("/oauth/request_token")) {
                String token = "rt" + randomHex(12), secret = randomHex(16);
                String cb = oa.get("oauth_callback");
                requestTokens.put(token, new String[]{secret, cb == null ? "oob" : cb, null});
                text(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
                return;
            }
            if (p.equals("/oauth/authorize") || p.equals("/oauth/authenticate")) {
                String token = oa.get("oauth_token");
                String[] rt = token == null ? null : requestTokens.get(token);
                if (rt == null) {
                    text(ex, 401, "unknown oauth_token");
                    return;
                }
                if (rt[2] == null) rt[2] = "v" + randomHex(10);
                if (rt[1].equals("oob")) {
                    send(ex, 200, "text/html; charset=UTF-8", ("<html><body><p>PIN: <code>" + rt[2] + "</code></p></body></html>").getBytes(UTF8));
                    return;
                }
                String loc = rt[1] + (rt[1].contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(rt[2]);
                ex.getResponseHeaders().set("Location", loc);
                send(ex, 302, "text/html; charset=UTF-8", ("<html><body><a href=\"" + loc + "\">continue</a></body></html>").getBytes(UTF8));
                return;
            }
            if (p.equals("/oauth/access_token")) {
                String token = oa.get("oauth_token");
                String[] rt = token == null ? null : requestTokens.get(token);
                String verifier = oa.get("oauth_verifier");
                if (rt == null || rt[2] == null || (verifier != null && !verifier.equals(rt[2]))) {
                    text(ex, 401, "invalid request token or verifier");
                    return;
                }
                requestTokens.remove(token);
                long uid = 100000 + accessTokens.size() + 1;
                String at = uid + "-" + randomHex(12), secret = randomHex(16), screen = "feelic_user" + (accessTokens.size() + 1);
                accessTokens.put(at, new String[]{secret, String.valueOf(uid), screen});
                text(ex, 200, "oauth_token=" + at + "&oauth_token_secret=" + secret + "&user_id=" + uid + "&screen_name=" + screen);
                return;
            }
            if (p.equals("/1.1/statuses/update.json") && method.equals("POST")) {
                String status = oa.get("status");
                if (status == null || status.length() == 0) {
                    send(ex, 403, "application/json; charset=UTF-8", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}".getBytes(UTF8));
                    return;
                }
                tweets.add(status);
                Map<String, Object> st = new LinkedHashMap<String, Object>();
                long id = ++tweetId;
                st.put("created_at", twitterDate(System.currentTimeMillis()));
                st.put("id", id);
                st.put("id_str", String.valueOf(id));
                st.put("text", status);
                st.put("source", "Feelic");
                st.put("truncated", false);
                st.put("user", twitterUser(oa.get("oauth_token")));
                st.put("retweet_count", 0);
                st.put("favorite_count", 0);
                st.put("favorited", false);
                st.put("retweeted", false);
                st.put("lang", "en");
                send(ex, 200, "application/json; charset=UTF-8", gson.toJson(st).getBytes(UTF8));
                return;
            }
            if (p.equals("/1.1/account/verify_credentials.json")) {
                send(ex, 200, "application/json; charset=UTF-8", gson.toJson(twitterUser(oa.get("oauth_token"))).getBytes(UTF8));
                return;
            }
        }
        text(ex, 404, "not found");
    }

    private Map<String, Object> twitterUser(String token) {
        String[] at = token == null ? null : accessTokens.get(token);
        long uid = at == null ? 100000 : Long.parseLong(at[1]);
        String screen = at == null ? "feelic_user" : at[2];
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        u.put("id", uid);
        u.put("id_str", String.valueOf(uid));
        u.put("name", screen);
        u.put("screen_name", screen);
        u.put("created_at", twitterDate(0));
        return u;
    }

    static String twitterDate(long ms) {
        SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(ms));
    }

    private static void text(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, "text/plain; charset=UTF-8", s.getBytes(UTF8));
    }
}
