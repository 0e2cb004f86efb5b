// Stand-in for the app's web API server (the real backend is not available): a small local HTTP server that answers
// get_app_list_paged, get_program_info and add_new_device from stubs/backend/apps.json and serves placeholder images.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Protocol: POST /?mode=&lt;action&gt;&amp;build=&lt;n&gt; with a form body holding json_data, checksum and version.
 * checksum must be the lowercase hex SHA-1 of "salt" + json_data, or the answer is 403. Unknown mode: 400.
 * GET /img/icon.png and /img/screen.png serve the placeholder images.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 18765;

    private static final String DATA_DIR = "stubs/backend/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer server;
    private static final Map<String, String> devices = new LinkedHashMap<String, String>();

    private final List<JsonObject> apps;
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();

    private BackendServer() throws IOException {
        apps = loadApps(new File(DATA_DIR + "apps.json"));
        images.put("/img/icon.png", Files.readAllBytes(new File(DATA_DIR + "icon.png").toPath()));
        images.put("/img/screen.png", Files.readAllBytes(new File(DATA_DIR + "screen.png").toPath()));
    }

    /** Runs the server until the process is killed. Optional argument: the port (default 18765). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend listening on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    /**
     * Starts the server on 127.0.0.1:port in the background and returns. Does nothing if this JVM already started it
     * on that port.
     * Its threads are daemon threads, so they do not keep a test JVM alive.
     */
    public static synchronized void start(int port) {
        // The system property also covers copies of this class in other class loaders (e.g. Robolectric sandboxes).
        String marker = "backend.BackendServer.started." + port;
        if (server != null || System.getProperty(marker) != null) {
            return;
        }
        try {
            final BackendServer backend = new BackendServer();
            final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    backend.handle(exchange);
                }
            });
            s.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-worker");
                    t.setDaemon(true);
                    return t;
                }
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    s.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.setProperty(marker, "true");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start backend on port " + port + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting backend", e);
        }
    }

    /** Devices recorded by add_new_device so far: deviceId -&gt; notifications_enabled_flag. */
    public static Map<String, String> registeredDevices() {
        synchronized (devices) {
            return new LinkedHashMap<String, String>(devices);
        }
    }

    private static List<JsonObject> loadApps(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(text);
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (root.isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray()) {
                list.add(e.getAsJsonObject());
            }
        } else {
            for (Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                JsonObject app = e.getValue().getAsJsonObject();
                if (!app.has("id")) {
                    app.addProperty("id", e.getKey());
                }
                list.add(app);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path != null && path.startsWith("/img/")) {
                byte[] image = images.get(path);
                if (image == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found");
                } else {
                    send(exchange, 200, "image/png", image);
                }
            } else {
                api(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", "server error");
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain; charset=utf-8", "POST only");
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String json = form.get("json_data");
        String checksum = form.get("checksum");
        if (json == null || checksum == null || !checksum.equals(sha1Hex("salt" + json))) {
            send(exchange, 403, "text/plain; charset=utf-8", "bad checksum");
            return;
        }
        JsonObject data;
        try {
            data = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain; charset=utf-8", "bad json_data");
            return;
        }
        String mode = query.get("mode");
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.length() == 0) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        if ("get_app_list_paged".equals(mode)) {
            sendJson(exchange, appList(data, host));
        } else if ("get_program_info".equals(mode)) {
            JsonObject app = findProgram(string(data, "prog_id"));
            if (app == null) {
                send(exchange, 200, "text/plain; charset=utf-8", "unknown program");
            } else {
                sendJson(exchange, programInfo(app, host));
            }
        } else if ("add_new_device".equals(mode)) {
            String deviceId = string(data, "deviceId");
            if (deviceId != null) {
                synchronized (devices) {
                    devices.put(deviceId, string(data, "notifications_enabled_flag"));
                }
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("code", 0);
            sendJson(exchange, ok);
        } else {
            send(exchange, 400, "text/plain; charset=utf-8", "unknown mode");
        }
    }

    private JsonObject appList(JsonObject data, String host) {
        int page = Math.max(1, integer(data, "page", 1));
        int limit = integer(data, "page_limit", 20);
        if (limit <= 0) {
            limit = 20;
        }
        JsonObject filter = data.has("filter") && data.get("filter").isJsonObject()
                ? data.getAsJsonObject("filter") : new JsonObject();
        boolean withUnlockPlusFeatured = bool(filter, "with_unlock_plus_featured");
        boolean showExpired = bool(filter, "show_expired");

        List<JsonObject> matching = new ArrayList<JsonObject>();
        for (JsonObject app : apps) {
            if (!showExpired && !bool(app, "freeToday")) {
                continue;
            }
            if (withUnlockPlusFeatured && !bool(app, "featured") && isEmpty(string(app, "unlockDescription"))) {
                continue;
            }
            matching.add(app);
        }
        JsonObject out = new JsonObject();
        long from = (long) (page - 1) * limit;
        for (long i = from; i < from + limit && i < matching.size(); i++) {
            JsonObject app = matching.get((int) i);
            out.add(string(app, "id"), summary(app, host));
        }
        return out;
    }

    private static JsonObject summary(JsonObject app, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("appName", string(app, "name"));
        o.addProperty("appDescription", string(app, "description"));
        o.addProperty("appIcon", absolute(string(app, "icon"), host));
        o.add("appStarsRating", app.get("rating"));
        o.add("appAddedDate", app.get("addedDate"));
        o.addProperty("appOldPrice", string(app, "oldPrice"));
        o.addProperty("appFeaturedFlag", bool(app, "featured"));
        o.addProperty("appFreeTodayFlag", bool(app, "freeToday"));
        o.addProperty("appUnlockDescription", nonNull(string(app, "unlockDescription")));
        o.addProperty("appGiveawayUrl", string(app, "giveawayUrl"));
        return o;
    }

    private static JsonObject programInfo(JsonObject app, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("appId", string(app, "id"));
        o.addProperty("appName", string(app, "name"));
        o.addProperty("appDescription", string(app, "description"));
        o.addProperty("appIcon", absolute(string(app, "icon"), host));
        JsonArray screens = new JsonArray();
        if (app.has("screens") && app.get("screens").isJsonArray()) {
            for (JsonElement screen : app.getAsJsonArray("screens")) {
                screens.add(absolute(screen.getAsString(), host));
            }
        }
        o.add("appScreens", screens);
        o.add("appStarsRating", app.get("rating"));
        o.add("appVotersCount", app.get("voters"));
        o.addProperty("appDeveloperName", string(app, "developer"));
        o.addProperty("appStoreUrl", string(app, "storeUrl"));
        o.add("appAddedDate", app.get("addedDate"));
        o.addProperty("appOldPrice", string(app, "oldPrice"));
        o.addProperty("appFeaturedFlag", bool(app, "featured"));
        o.addProperty("appFreeTodayFlag", bool(app, "freeToday"));
        o.addProperty("appUnlockDescription", nonNull(string(app, "unlockDescription")));
        o.addProperty("appGiveawayUrl", string(app, "giveawayUrl"));
        return o;
    }

    /** Finds an app by package name, or by giveaway URL (decoded, without query string, scheme or trailing "/"). */
    private JsonObject findProgram(String progId) {
        if (isEmpty(progId)) {
            return null;
        }
        for (JsonObject app : apps) {
            if (progId.equals(string(app, "id"))) {
                return app;
            }
        }
        String wanted = normalizeUrl(progId);
        if (wanted.length() == 0) {
            return null;
        }
        for (JsonObject app : apps) {
            String url = string(app, "giveawayUrl");
            if (url != null && wanted.equals(normalizeUrl(url))) {
                return app;
            }
        }
        return null;
    }

    private static String normalizeUrl(String url) {
        String s = url.trim();
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            // keep it undecoded
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        int cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        s = s.toLowerCase(Locale.US);
        if (s.startsWith("http://")) {
            s = s.substring(7);
        } else if (s.startsWith("https://")) {
            s = s.substring(8);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static String absolute(String path, String host) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return "http://" + host + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        String s = e.getAsString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static int integer(JsonObject o, String name, int fallback) {
        try {
            JsonElement e = o.get(name);
            return e == null || e.isJsonNull() ? fallback : e.getAsInt();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.length() == 0) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(json));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
