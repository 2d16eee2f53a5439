/*
 * Stand-in for the app's servers, for tests and local runs; the real ones cannot be reached here.
 * One JDK HttpServer on 127.0.0.1:80 and one HttpsServer on :443 answer every host the app names
 * (a JVM hosts file points those names here; a trust store holds this server's certificate),
 * routing on the Host header and the path:
 *   the cloud API hosts (cloud-server.example, songs-cloud.example, ...): /api/app/... and /bgv/...
 *   remote-rooms.example, sing-room.example: the room server (/api/room/...) and a phone page
 *   api.themoviedb.org: /3/... from the stand-in's own catalogue; image.tmdb.org: its pictures.
 * Everything is answered from the plain files in data/ and the clips in media/ (see each file),
 * with MIDI songs, SoundFonts, pictures, zips and the SQLite song database made by Media at start.
 * System properties: standin.dir (default stubs/server), standin.keystore (default
 * target/standin/server.p12), standin.keystorePassword (changeit), standin.httpPort (80),
 * standin.httpsPort (443; -1 for none), standin.bind (127.0.0.1), standin.latestVersionCode,
 * standin.log (true prints each request), standin.drop (a path pattern, read on every request: a request whose
 * path matches it is dropped unanswered, as by an unreachable server; ".*" is offline).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Set once the servers run in this JVM (a system property: Robolectric reloads classes per sandbox). */
    public static final String STARTED_PROPERTY = "standin.started";

    static final Set<String> APP_HOSTS = Set.of("cloud-server.example", "songs-cloud.example", "songserver.example",
        "songs.example", "soundfont-host.example", "cloud.example", "downloads.example", "bgv-files.example",
        "karaoke.example", "localhost", "127.0.0.1");
    static final Set<String> ROOM_HOSTS = Set.of("remote-rooms.example", "sing-room.example");
    static final int TMDB_PAGE = 20;

    static final class Song {
        int code;
        String ext, title, singer, language, style, source, lyrics;
        byte[] bytes;
        String filename() { return code + "." + ext; }
    }

    static final class SoundFont {
        int id, sortOrder;
        String name, description, filename;
        boolean isDefault, isActive;
        byte[] bytes;
    }

    static final class Room {
        String name = "";
        Object state = new LinkedHashMap<>();
        long lastSync;
        final Deque<Object> commands = new ArrayDeque<>();
    }

    private final Path dir;
    private final Properties settings = new Properties();
    private final List<Song> songs = new ArrayList<>();
    private final Map<String, Song> songFiles = new HashMap<>();
    private final List<SoundFont> fonts = new ArrayList<>();
    private final Map<String, String> bgv = new LinkedHashMap<>();
    private final Map<String, byte[]> clips = new HashMap<>();
    private final List<Map<String, Object>> titles = new ArrayList<>();
    private final Map<String, Object> liveTv;
    private final Map<String, Integer> pictureSeeds = new HashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Set<String> closedRooms = new java.util.HashSet<>();
    private final byte[] database, bgvPackage;
    private final boolean log = Boolean.getBoolean("standin.log");

    /** Starts the servers once per JVM; later calls (from any class loader) return at once. */
    public static void ensureStarted() {
        ClassLoader app = ClassLoader.getSystemClassLoader();
        if (StandInServer.class.getClassLoader() != app) {
            // Loaded by a Robolectric sandbox, whose instrumentation turns native methods (sqlite-jdbc's)
            // into stubs: run the application class loader's copy, shared by every sandbox.
            try {
                Class.forName(StandInServer.class.getName(), true, app).getMethod("ensureStarted").invoke(null);
                return;
            } catch (ClassNotFoundException e) {
                // not on the application class path: start this copy
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("stand-in server did not start", e.getCause() != null ? e.getCause() : e);
            }
        }
        synchronized (System.getProperties()) {
            if (Boolean.getBoolean(STARTED_PROPERTY)) return;
            try {
                new StandInServer(Path.of(System.getProperty("standin.dir", "stubs/server"))).start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start: " + e, e);
            }
            System.setProperty(STARTED_PROPERTY, "true");
        }
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        Thread.currentThread().join();
    }

    StandInServer(Path dir) throws Exception {
        this.dir = dir;
        try (Reader r = Files.newBufferedReader(dir.resolve("data/app.properties"))) {
            settings.load(r);
        }
        for (String[] f : rows("songs.txt", 8)) {
            Song s = new Song();
            s.code = Integer.parseInt(f[0]);
            s.ext = f[1].toLowerCase(Locale.ROOT);
            s.title = f[2]; s.singer = f[3]; s.language = f[4]; s.style = f[5]; s.source = f[6]; s.lyrics = f[7];
            s.bytes = s.ext.equals("mid") || s.ext.equals("kar") ? Media.karaokeMidi(s) : clip(s.source);
            if (songFiles.put(s.filename().toLowerCase(Locale.ROOT), s) != null) throw new IllegalArgumentException("song code twice: " + s.code);
            songs.add(s);
        }
        songs.sort(Comparator.comparingInt(s -> s.code));
        for (String[] f : rows("soundfonts.txt", 9)) {
            SoundFont sf = new SoundFont();
            sf.id = Integer.parseInt(f[0]);
            sf.name = f[1]; sf.description = f[2]; sf.filename = f[3];
            sf.bytes = Media.soundFont(sf.name, f[4].split("\\s*,\\s*"), Double.parseDouble(f[5]));
            sf.isDefault = Boolean.parseBoolean(f[6]); sf.isActive = Boolean.parseBoolean(f[7]); sf.sortOrder = Integer.parseInt(f[8]);
            fonts.add(sf);
        }
        fonts.sort(Comparator.<SoundFont>comparingInt(f -> f.sortOrder).thenComparing(f -> f.name));
        Map<String, byte[]> pack = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dir.resolve("data/bgv.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] kv = line.split("\\s*=\\s*", 2);
            bgv.put(kv[0].trim(), kv[1].trim());
            pack.put(kv[0].trim(), clip(kv[1].trim()));
        }
        bgvPackage = Media.zip(pack);
        @SuppressWarnings("unchecked")
        Map<String, Object> cat = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("data/catalogue.json")));
        for (String type : List.of("movies", "tv")) {
            for (Object o : (List<?>) cat.get(type)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> t = (Map<String, Object>) o;
                t.put("media_type", type.equals("tv") ? "tv" : "movie");
                titles.add(t);
                pictureSeeds.put("/poster-" + t.get("id") + ".png", num(t.get("id")).intValue());
                pictureSeeds.put("/backdrop-" + t.get("id") + ".png", num(t.get("id")).intValue() * 31);
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> tv = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("data/livetv.json")));
        liveTv = tv;
        database = Media.songDatabase(songs, fonts, Long.parseLong(settings.getProperty("database_min_size", "0")));
    }

    private List<String[]> rows(String file, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        List<String> lines = Files.readAllLines(dir.resolve("data").resolve(file));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != fields) throw new IllegalArgumentException(file + ":" + (i + 1) + ": " + fields + " fields expected");
            for (int j = 0; j < f.length; j++) f[j] = f[j].trim();
            out.add(f);
        }
        return out;
    }

    private byte[] clip(String name) throws IOException {
        byte[] b = clips.get(name);
        if (b == null) clips.put(name, b = Files.readAllBytes(dir.resolve("media").resolve(name)));
        return b;
    }

    void start() throws Exception {
        String bind = System.getProperty("standin.bind", "127.0.0.1");
        int httpPort = Integer.getInteger("standin.httpPort", 80), httpsPort = Integer.getInteger("standin.httpsPort", 443);
        var pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create();
        HttpsServer https = httpsPort >= 0 ? HttpsServer.create() : null;
        if (https != null) https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        for (HttpServer s : https == null ? List.of(http) : List.of(http, (HttpServer) https)) {
            int port = s == http ? httpPort : httpsPort;
            try {
                s.bind(new InetSocketAddress(bind, port), 64);
            } catch (BindException e) {
                throw new BindException("stand-in: cannot listen on " + bind + ":" + port + " (" + e.getMessage()
                    + "; ports below 1024 need root, and only one stand-in may run)");
            }
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
        System.err.printf("stand-in server on %s:%d%s: %d songs, %d SoundFonts, %d movie database titles, %s%n", bind,
            httpPort, https == null ? "" : " and :" + httpsPort, songs.size(), fonts.size(), titles.size(), dir.toAbsolutePath());
    }

    /** A SunJSSE context for the server; made while Robolectric's Conscrypt provider is set aside (see BUILD.md). */
    private static SSLContext tlsContext() throws Exception {
        Path store = Path.of(System.getProperty("standin.keystore", "target/standin/server.p12"));
        char[] pass = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
        if (!Files.exists(store)) throw new IOException("no key store " + store + " (stubs/server/certs.sh makes it)");
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            return ctx;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
    }

    // ── Routing ──────────────────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (log) System.err.println("stand-in: " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
            String drop = System.getProperty("standin.drop");
            if (drop != null && path.matches(drop)) return; // closed with no answer
            boolean read = ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD");
            if (ROOM_HOSTS.contains(host)) rooms(ex, path);
            else if (!read) sendJson(ex, 405, error("method not allowed"));
            else if (host.equals("api.themoviedb.org")) tmdb(ex, path, q);
            else if (host.equals("image.tmdb.org")) picture(ex, path);
            else if (APP_HOSTS.contains(host)) app(ex, path, q, base(ex));
            else sendJson(ex, 404, error("the stand-in does not serve host " + host));
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, error(e.toString()));
            } catch (IOException ignored) {
                // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    private static String base(HttpExchange ex) {
        return (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
    }

    // ── The app's cloud API ──────────────────────────────────────────────────────────────────────

    private void app(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
        String octets = "application/octet-stream";
        switch (path) {
            case "/api/app/manifest":
                sendJson(ex, 200, Json.obj("status", "success", "server", "stand-in",
                    "latest_version_code", latestVersion(), "resources", Json.obj(
                        "database", Json.obj("size", database.length, "songs", songs.size(), "max_code", maxCode(),
                            "url", base + "/api/app/download/database"),
                        "soundfont", Json.obj("size", defaultFont().bytes.length, "url", base + "/api/app/download/soundfont"),
                        "default_bgv", Json.obj("size", defaultBgv().length, "url", base + "/api/app/download/default_bgv"),
                        "bgv_package", Json.obj("size", bgvPackage.length, "url", base + "/api/app/download/bgv_package"))));
                return;
            case "/api/app/update": {
                Integer current = intParam(q, "current_version", 0);
                if (current == null) { sendJson(ex, 400, error("current_version must be a number")); return; }
                int latest = latestVersion();
                sendJson(ex, 200, Json.obj("status", "success", "has_update", latest > current,
                    "current_version_code", current, "latest_version_code", latest,
                    "latest_version_name", settings.getProperty("latest_version_name", String.valueOf(latest)),
                    "download_url", base + "/api/app/download/apk", "release_notes", settings.getProperty("release_notes", ""),
                    "apk_size", apk().length, "app_type", settings.getProperty("app_type", "karaoke")));
                return;
            }
            case "/api/app/download/apk": sendBytes(ex, apk(), "application/vnd.android.package-archive"); return;
            case "/api/app/download/database": sendBytes(ex, database, octets); return;
            case "/api/app/download/soundfont": sendBytes(ex, defaultFont().bytes, octets); return;
            case "/api/app/download/default_bgv": sendBytes(ex, defaultBgv(), "video/mp4"); return;
            case "/api/app/download/bgv_package": sendBytes(ex, bgvPackage, "application/zip"); return;
            case "/api/app/soundfonts":
                sendJson(ex, 200, Json.obj("status", "success", "soundfonts", fonts.stream().filter(f -> f.isActive)
                    .map(f -> Json.obj("id", f.id, "name", f.name, "description", f.description, "filename", f.filename,
                        "file_size", f.bytes.length, "is_default", f.isDefault, "sort_order", f.sortOrder,
                        "download_url", base + "/api/app/download/soundfont/" + f.id))
                    .collect(Collectors.toList())));
                return;
            case "/api/app/songs/updates": songUpdates(ex, q, base); return;
            case "/api/app/livetv": liveTv(ex, base); return;
            default:
        }
        String rest;
        if ((rest = after(path, "/api/app/download/soundfont/")) != null) {
            String id = rest;
            SoundFont f = fonts.stream().filter(x -> x.isActive && String.valueOf(x.id).equals(id)).findFirst().orElse(null);
            if (f == null) sendJson(ex, 404, error("no SoundFont " + id));
            else sendBytes(ex, f.bytes, octets);
        } else if ((rest = after(path, "/api/app/songs/file/")) != null) {
            Song s = songFiles.get(rest.toLowerCase(Locale.ROOT));
            if (s == null) sendJson(ex, 404, error("no song file " + rest));
            else sendBytes(ex, s.bytes, s.ext.equals("mp4") ? "video/mp4" : "audio/midi");
        } else if ((rest = after(path, "/api/app/livetv/stream/")) != null) {
            Map<String, Object> ch = channel(rest.replaceFirst("\\.mp4$", ""));
            if (ch == null) sendJson(ex, 404, error("no channel " + rest));
            else sendBytes(ex, clip((String) ch.get("clip")), "video/mp4");
        } else if ((rest = after(path, "/api/app/livetv/logo/")) != null) {
            Map<String, Object> ch = channel(rest.replaceFirst("\\.png$", ""));
            if (ch == null) sendJson(ex, 404, error("no channel " + rest));
            else sendBytes(ex, pictures.computeIfAbsent("logo" + rest, k -> Media.png(256, 256, num(ch.get("id")).intValue() * 7919)), "image/png");
        } else if ((rest = after(path, "/bgv/")) != null) {
            String file = rest;
            String key = bgv.keySet().stream().filter(k -> k.equalsIgnoreCase(file)).findFirst().orElse(null);
            if (key == null) sendJson(ex, 404, error("no background video " + file));
            else sendBytes(ex, clip(bgv.get(key)), "video/mp4");
        } else {
            sendJson(ex, 404, error("no route " + path));
        }
    }

    /** Songs above last_code in code order, one page (updates_page_size, or ?limit=) at a time. */
    private void songUpdates(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Integer last = intParam(q, "last_code", null);
        Integer limit = intParam(q, "limit", Integer.parseInt(settings.getProperty("updates_page_size", "200")));
        if (last == null || limit == null || limit < 1) {
            sendJson(ex, 400, error("last_code (a number) is required; limit must be a positive number"));
            return;
        }
        List<Song> above = songs.stream().filter(s -> s.code > last).collect(Collectors.toList());
        List<Object> page = above.stream().limit(limit).map(s -> Json.obj("code", s.code, "title", s.title,
                "singer", s.singer, "filename", s.filename(), "ext", s.ext, "size", s.bytes.length,
                "language", s.language, "style", s.style, "download_url", base + "/api/app/songs/file/" + s.filename()))
            .collect(Collectors.toList());
        sendJson(ex, 200, Json.obj("status", "success", "has_updates", !page.isEmpty(), "last_code", last,
            "server_max_code", maxCode(), "count", page.size(), "has_more", above.size() > page.size(), "songs", page));
    }

    private void liveTv(HttpExchange ex, String base) throws IOException {
        List<Map<String, Object>> active = channels().stream().filter(c -> !Boolean.FALSE.equals(c.get("is_active")))
            .sorted(Comparator.comparingLong(c -> num(c.get("sort_order")).longValue())).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : active) {
            out.add(Json.obj("id", c.get("id"), "name", c.get("name"), "category", c.get("category"),
                "stream_url", base + "/api/app/livetv/stream/" + c.get("id") + ".mp4", "stream_type", "mp4",
                "logo_url", base + "/api/app/livetv/logo/" + c.get("id") + ".png", "sort_order", c.get("sort_order"),
                "is_active", true));
        }
        List<Object> categories = ((List<?>) liveTv.get("categories")).stream()
            .filter(cat -> active.stream().anyMatch(c -> cat.equals(c.get("category")))).collect(Collectors.toList());
        sendJson(ex, 200, Json.obj("status", "success", "categories", categories, "channels", out));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> channels() {
        return (List<Map<String, Object>>) liveTv.get("channels");
    }

    private Map<String, Object> channel(String id) {
        return channels().stream().filter(c -> String.valueOf(c.get("id")).equals(id) && !Boolean.FALSE.equals(c.get("is_active")))
            .findFirst().orElse(null);
    }

    private int maxCode() {
        return songs.isEmpty() ? 0 : songs.get(songs.size() - 1).code;
    }

    private SoundFont defaultFont() {
        return fonts.stream().filter(f -> f.isActive && f.isDefault).findFirst()
            .orElseGet(() -> fonts.stream().filter(f -> f.isActive).findFirst().orElseThrow());
    }

    private byte[] defaultBgv() throws IOException {
        return clip(bgv.get(settings.getProperty("default_bgv")));
    }

    private int latestVersion() {
        return Integer.getInteger("standin.latestVersionCode", Integer.parseInt(settings.getProperty("latest_version_code", "1")));
    }

    /** The update's package: a zip standing in for an APK of the latest version. */
    private byte[] apk() throws IOException {
        String text = "Stand-in package for app version " + latestVersion() + " ("
            + settings.getProperty("latest_version_name", "") + "); not an installable app.\n";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: stand-in\n".getBytes(StandardCharsets.UTF_8));
        entries.put("standin.txt", text.getBytes(StandardCharsets.UTF_8));
        return Media.zip(entries);
    }

    // ── The room server ──────────────────────────────────────────────────────────────────────────

    private void rooms(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] p = path.split("/");
        if (path.equals("/remote") || path.startsWith("/r/")) {
            String pin = path.equals("/remote") ? q.getOrDefault("pin", "") : path.substring(3);
            if (!pin.matches("\\d{4}")) { sendJson(ex, 404, error("no room " + pin)); return; }
            sendBytes(ex, phonePage(pin).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        if (path.equals("/api/room/create") && method.equals("POST")) {
            Map<String, Object> body = body(ex);
            if (body == null) { sendJson(ex, 400, error("a JSON object body is required")); return; }
            String pin = String.valueOf(body.get("pin"));
            String name = body.get("name") == null ? "Room" : String.valueOf(body.get("name"));
            synchronized (rooms) {
                // a malformed PIN, or one of a closed room, gets a new one: the app adopts the PIN it is given
                if (!pin.matches("\\d{4}") || closedRooms.contains(pin)) {
                    Random r = new Random();
                    do pin = String.valueOf(1000 + r.nextInt(9000)); while (rooms.containsKey(pin) || closedRooms.contains(pin));
                }
                rooms.computeIfAbsent(pin, k -> new Room()).name = name;
            }
            sendJson(ex, 200, Json.obj("status", "success", "pin", pin, "name", name,
                "remote_url", "https://remote-rooms.example/remote?pin=" + pin));
            return;
        }
        if (p.length < 4 || !p[1].equals("api") || !p[2].equals("room")) { sendJson(ex, 404, error("no route " + path)); return; }
        Room room;
        synchronized (rooms) {
            room = rooms.get(p[3]);
        }
        if (room == null) { sendJson(ex, 404, error("room not found")); return; }
        String action = p.length == 5 ? p[4] : "";
        if (action.isEmpty() && method.equals("DELETE")) {
            // closes the room, as the room server drops one: its syncs then fail and its PIN is not given out again
            synchronized (rooms) {
                rooms.remove(p[3]);
                closedRooms.add(p[3]);
            }
            sendJson(ex, 200, Json.obj("status", "closed", "pin", p[3]));
        } else if (action.equals("sync") && method.equals("POST")) {
            // the TV posts its state and takes the commands queued since its last sync
            Map<String, Object> body = body(ex);
            List<Object> commands;
            synchronized (rooms) {
                if (body != null && body.containsKey("state")) room.state = body.get("state");
                room.lastSync = System.currentTimeMillis();
                commands = new ArrayList<>(room.commands);
                room.commands.clear();
            }
            sendJson(ex, 200, Json.obj("status", "success", "commands", commands));
        } else if (action.equals("command") && method.equals("POST")) {
            // a phone queues one command: {"action":"dial","code":10001,"mode":"reserve"}, {"action":"control","command":"next"}, ...
            Map<String, Object> body = body(ex);
            if (body == null || String.valueOf(body.getOrDefault("action", "")).isBlank()) {
                sendJson(ex, 400, error("a JSON object with an action is required"));
                return;
            }
            int pending;
            synchronized (rooms) {
                if (room.commands.size() >= 100) room.commands.removeFirst();
                room.commands.addLast(body);
                pending = room.commands.size();
            }
            sendJson(ex, 200, Json.obj("status", "queued", "pending", pending));
        } else if (action.isEmpty() && method.equals("GET")) {
            synchronized (rooms) {
                sendJson(ex, 200, Json.obj("status", "success", "pin", p[3], "name", room.name, "state", room.state,
                    "pending", room.commands.size(), "last_sync", room.lastSync));
            }
        } else {
            sendJson(ex, 404, error("no route " + method + " " + path));
        }
    }

    private static String phonePage(String pin) {
        return "<!doctype html><meta name=viewport content=\"width=device-width\"><title>Room " + pin + "</title>\n"
            + "<h1>Room " + pin + "</h1><p>Stand-in phone remote.</p>\n"
            + "<input id=c inputmode=numeric placeholder=\"song code\">\n"
            + "<button onclick=\"send({action:'dial',code:c.value,mode:'reserve'})\">Reserve</button>\n"
            + "<button onclick=\"send({action:'dial',code:c.value,mode:'play'})\">Play</button>\n"
            + "<p><button onclick=\"send({action:'control',command:'play_pause'})\">Play/Pause</button>\n"
            + "<button onclick=\"send({action:'control',command:'next'})\">Next</button>\n"
            + "<button onclick=\"send({action:'control',command:'stop'})\">Stop</button></p><p id=s></p>\n"
            + "<script>function send(c){fetch('/api/room/" + pin + "/command',{method:'POST',headers:{'Content-Type':"
            + "'application/json'},body:JSON.stringify(c)}).then(r=>r.json()).then(j=>s.textContent=JSON.stringify(j))}</script>\n";
    }

    // ── The movie database ───────────────────────────────────────────────────────────────────────

    private void tmdb(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        // Unlike the movie database's API, which answers 401 without a valid key, no api_key or
        // bearer token is checked here, the version segment p[1] is never read, and a language or
        // region parameter changes nothing: every title comes back as written in catalogue.json.
        String[] p = path.split("/");
        Integer page = intParam(q, "page", 1);
        if (page == null || page < 1 || page > 500) {
            sendJson(ex, 400, Json.obj("success", false, "status_code", 22,
                "status_message", "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer."));
            return;
        }
        if (p.length == 5 && p[2].equals("trending") && p[3].matches("all|movie|tv") && p[4].matches("day|week")) {
            // The day and week windows give the same popularity order, and "all" holds only movies
            // and series, while the real trending lists change with the window and also carry
            // people.
            sendPage(ex, filter(t -> p[3].equals("all") || p[3].equals(t.get("media_type")), "popularity.desc"), page, true);
        } else if (p.length == 4 && p[2].equals("tv") && p[3].equals("popular")) {
            sendPage(ex, filter(t -> t.get("media_type").equals("tv"), "popularity.desc"), page, false);
        } else if (p.length == 4 && p[2].equals("search") && p[3].equals("multi")) {
            // Search looks at titles only, keeping a title when every query word is a substring of
            // it, ignoring case. The real multi search also returns people, which this never does.
            // An empty query splits to one empty word and so matches nothing.
            String[] words = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            sendPage(ex, filter(t -> words[0].length() > 0 && java.util.Arrays.stream(words)
                .allMatch(w -> String.valueOf(t.get("title")).toLowerCase(Locale.ROOT).contains(w)), "popularity.desc"), page, true);
        } else if (p.length == 4 && p[2].equals("discover") && p[3].matches("movie|tv")) {
            String type = p[3];
            String year = q.getOrDefault(type.equals("tv") ? "first_air_date_year" : "primary_release_year", q.get("year"));
            String genres = q.get("with_genres"), lang = q.get("with_original_language");
            // Only the year, genre and original-language filters are applied; any other discover
            // parameter, such as a vote or runtime bound, is ignored. A sort_by field that filter
            // does not know, such as revenue.desc, sorts by popularity instead.
            sendPage(ex, filter(t -> t.get("media_type").equals(type)
                && (year == null || String.valueOf(t.get("date")).startsWith(year + "-"))
                && (lang == null || lang.equals(t.get("lang")))
                && (genres == null || hasGenres((List<?>) t.get("genres"), genres)),
                q.getOrDefault("sort_by", "popularity.desc")), page, false);
        } else if (p.length == 6 && p[2].equals("tv") && p[4].equals("season")) {
            season(ex, p[3], p[5]);
        } else {
            sendJson(ex, 404, Json.obj("success", false, "status_code", 34,
                "status_message", "The resource you requested could not be found."));
        }
    }

    /** "28,12": every genre; "28|12": any of them. */
    private static boolean hasGenres(List<?> ids, String spec) {
        Predicate<String> has = g -> ids.stream().anyMatch(id -> String.valueOf(id).equals(g.trim()));
        return spec.contains("|") ? java.util.Arrays.stream(spec.split("\\|")).anyMatch(has)
            : java.util.Arrays.stream(spec.split(",")).allMatch(has);
    }

    private List<Map<String, Object>> filter(Predicate<Map<String, Object>> keep, String sortBy) {
        String field = sortBy.replaceFirst("\\.(asc|desc)$", "");
        String key = field.equals("vote_average") ? "vote" : field.matches(".*date") ? "date"
            : field.matches("title|original_title|name|original_name") ? "title" : "popularity";
        Comparator<Map<String, Object>> order = key.equals("date") || key.equals("title")
            ? Comparator.comparing(t -> String.valueOf(t.get(key))) : Comparator.comparingDouble(t -> num(t.get(key)).doubleValue());
        if (!sortBy.endsWith(".asc")) order = order.reversed();
        return titles.stream().filter(keep).sorted(order.thenComparingLong(t -> num(t.get("id")).longValue()))
            .collect(Collectors.toList());
    }

    private void sendPage(HttpExchange ex, List<Map<String, Object>> all, int page, boolean withType) throws IOException {
        List<Object> results = all.stream().skip((page - 1L) * TMDB_PAGE).limit(TMDB_PAGE)
            .map(t -> tmdbItem(t, withType)).collect(Collectors.toList());
        sendJson(ex, 200, Json.obj("page", page, "results", results,
            "total_pages", Math.max(1, (all.size() + TMDB_PAGE - 1) / TMDB_PAGE), "total_results", all.size()));
    }

    private static Map<String, Object> tmdbItem(Map<String, Object> t, boolean withType) {
        boolean tv = t.get("media_type").equals("tv");
        Object id = t.get("id");
        // vote_count is derived rather than counted: popularity × 10, rounded, so a popularity of
        // 12.34 gives 123. adult and video are always false and origin_country always empty, where
        // the real service gives each title's own values.
        Map<String, Object> m = Json.obj("adult", false, "backdrop_path", "/backdrop-" + id + ".png",
            "genre_ids", t.get("genres"), "id", id, "original_language", t.get("lang"),
            tv ? "original_name" : "original_title", t.get("title"), "overview", t.get("overview"),
            "popularity", t.get("popularity"), "poster_path", "/poster-" + id + ".png",
            tv ? "first_air_date" : "release_date", t.get("date"), tv ? "name" : "title", t.get("title"),
            "vote_average", t.get("vote"), "vote_count", Math.round(num(t.get("popularity")).doubleValue() * 10));
        if (tv) m.put("origin_country", List.of());
        else m.put("video", false);
        if (withType) m.put("media_type", t.get("media_type"));
        return m;
    }

    private void season(HttpExchange ex, String id, String number) throws IOException {
        Map<String, Object> show = titles.stream()
            .filter(t -> t.get("media_type").equals("tv") && String.valueOf(t.get("id")).equals(id)).findFirst().orElse(null);
        List<?> seasons = show == null ? List.of() : (List<?>) show.get("seasons");
        int n = number.matches("\\d{1,3}") ? Integer.parseInt(number) : 0;
        if (n < 1 || n > seasons.size()) {
            sendJson(ex, 404, Json.obj("success", false, "status_code", 34,
                "status_message", "The resource you requested could not be found."));
            return;
        }
        // Episodes are made up from the show's entry rather than stored. Season n starts n − 1
        // years after the show's date, with one episode a week, a fixed 45-minute runtime, no
        // still and the show's own rating. For show 12, season 2, episode 3 the id is 12 × 10000 +
        // 200 + 3 = 120203. The real service gives each episode's own data.
        LocalDate start = LocalDate.parse(String.valueOf(show.get("date"))).plusYears(n - 1);
        List<Object> episodes = new ArrayList<>();
        for (int e = 1; e <= num(seasons.get(n - 1)).intValue(); e++) {
            episodes.add(Json.obj("air_date", start.plusWeeks(e - 1).toString(), "episode_number", e,
                "id", Long.parseLong(id) * 10000 + n * 100 + e, "name", "Episode " + e,
                "overview", "Episode " + e + " of season " + n + " of " + show.get("title") + ".",
                "runtime", 45, "season_number", n, "still_path", null, "vote_average", show.get("vote")));
        }
        sendJson(ex, 200, Json.obj("_id", id + "-" + n, "air_date", start.toString(), "episodes", episodes,
            "name", "Season " + n, "overview", "", "id", Long.parseLong(id) * 100 + n,
            "poster_path", "/poster-" + id + ".png", "season_number", n, "vote_average", show.get("vote")));
    }

    /** /t/p/{w500|w780|h632|original}/{poster-ID.png|backdrop-ID.png}, drawn at the asked width. */
    private void picture(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/", 5);
        Integer seed = p.length == 5 && p[1].equals("t") && p[2].equals("p") ? pictureSeeds.get("/" + p[4]) : null;
        if (seed == null || !p[3].matches("original|[wh]\\d{2,4}")) {
            sendJson(ex, 404, error("no picture " + path));
            return;
        }
        boolean poster = p[4].startsWith("poster");
        double aspect = poster ? 1.5 : 9 / 16.0;
        int w = p[3].equals("original") ? (poster ? 600 : 1280)
            : p[3].startsWith("w") ? Integer.parseInt(p[3].substring(1)) : (int) (Integer.parseInt(p[3].substring(1)) / aspect);
        int width = Math.min(Math.max(w, 16), 2000);
        sendBytes(ex, pictures.computeIfAbsent(path, k -> Media.png(width, (int) Math.round(width * aspect), seed)), "image/png");
    }

    // ── HTTP helpers ─────────────────────────────────────────────────────────────────────────────

    /** The whole body, or one byte range of it: 206 with Content-Range, 416 when it starts past the end. */
    private static void sendBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        var h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        long len = data.length, from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)")) {
            String spec = range.substring(6);
            int dash = spec.indexOf('-');
            if (dash == 0) {
                from = Math.max(0, len - Long.parseLong(spec.substring(1)));
            } else {
                from = Long.parseLong(spec.substring(0, dash));
                if (dash < spec.length() - 1) to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
            }
            if (from >= len || from > to) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        send(ex, status, data, (int) from, (int) (to - from + 1));
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        send(ex, status, b, 0, b.length);
    }

    private static void send(HttpExchange ex, int status, byte[] data, int off, int len) throws IOException {
        if (ex.getRequestMethod().equals("HEAD") || len == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, len);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, off, len);
        }
    }

    private static Map<String, Object> error(String message) {
        return Json.obj("status", "error", "message", message);
    }

    /** The request body as a JSON object, or null when it is not one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        byte[] b = ex.getRequestBody().readNBytes(65536);
        try {
            Object v = Json.parse(new String(b, StandardCharsets.UTF_8));
            return v instanceof Map ? (Map<String, Object>) v : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The parameter as a number; its fallback when absent; null when it is not a number. */
    private static Integer intParam(Map<String, String> q, String name, Integer fallback) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String after(String path, String prefix) {
        return path.startsWith(prefix) && path.length() > prefix.length() ? path.substring(prefix.length()) : null;
    }

    private static Number num(Object o) {
        return o instanceof Number ? (Number) o : Double.valueOf(String.valueOf(o));
    }
}
