// Stand-in for the app's backend (the real one is not available): a small local HTTP server that answers
// get_app_list_paged, get_program_info and add_new_device from stubs/backend/apps.json and serves the placeholder images.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Protocol: POST /?mode=&lt;action&gt;&amp;build=&lt;n&gt; with a form body holding json_data, checksum and version;
 * checksum must be the hex SHA-1 of "salt" + json_data, or the answer is 403. GET /img/icon.png and /img/screen.png
 * serve the images. It reads its files from stubs/backend/ under the working directory (the project root).
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 18765;

    private static final String DATA_DIR = "stubs/backend/";
    private static final String TEXT = "text/plain; charset=utf-8";
    // Devices are kept as system properties, so that every copy of this class (one per Robolectric sandbox) sees them.
    private static final String DEVICE_PREFIX = "backend.BackendServer.device.";

    private final JsonArray apps;

    private BackendServer() throws IOException {
        apps = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA_DIR + "apps.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /** Runs the server until the process is killed. Optional argument: the port (default 18765). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    /**
     * Starts the server on the loopback address in the background. Does nothing when this JVM already started it: a
     * system property marks that, as a Robolectric sandbox may load its own copy of this class.
     */
    public static synchronized void start(int port) {
        String marker = "backend.BackendServer.started." + port;
        if (System.getProperty(marker) != null) {
            return;
        }
        try {
            final BackendServer backend = new BackendServer();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", exchange -> {
                try {
                    backend.handle(exchange);
                } finally {
                    exchange.close();
                }
            });
            server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            System.setProperty(marker, "true");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend on port " + port, e);
        }
    }

    /** Devices recorded by add_new_device so far: deviceId -&gt; notifications_enabled_flag. */
    public static Map<String, String> registeredDevices() {
        Map<String, String> devices = new LinkedHashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(DEVICE_PREFIX)) {
                devices.put(name.substring(DEVICE_PREFIX.length()), System.getProperty(name));
            }
        }
        return devices;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/img/icon.png") || path.equals("/img/screen.png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(DATA_DIR + path.substring(5)).toPath()));
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String json = form.get("json_data");
        if (json == null || !sha1Hex("salt" + json).equals(form.get("checksum"))) {
            send(exchange, 403, TEXT, "bad checksum".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String mode = query.get("mode");
        JsonElement answer;
        if ("get_app_list_paged".equals(mode)) {
            answer = appList(data, base);
        } else if ("get_program_info".equals(mode)) {
            JsonObject app = findProgram(data.get("prog_id").getAsString());
            answer = app != null ? details(app, base, true) : null;
        } else if ("add_new_device".equals(mode)) {
            System.setProperty(DEVICE_PREFIX + data.get("deviceId").getAsString(), data.get("notifications_enabled_flag").getAsString());
            JsonObject ok = new JsonObject();
            ok.addProperty("code", 0);
            answer = ok;
        } else {
            send(exchange, 400, TEXT, "unknown mode".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // An unknown program gets a body that is no JSON object, which the app reports as bad data.
        String body = answer != null ? answer.toString() : "unknown program";
        send(exchange, 200, answer != null ? "application/json; charset=utf-8" : TEXT, body.getBytes(StandardCharsets.UTF_8));
    }

    /** One page of the apps that pass the filter, keyed by package name, in server order. */
    private JsonObject appList(JsonObject data, String base) {
        JsonObject filter = data.getAsJsonObject("filter");
        boolean specialOnly = filter.get("with_unlock_plus_featured").getAsBoolean();
        boolean showExpired = filter.get("show_expired").getAsBoolean();
        int page = data.get("page").getAsInt();
        int limit = data.get("page_limit").getAsInt();
        JsonObject out = new JsonObject();
        int index = 0;
        for (JsonElement element : apps) {
            JsonObject app = element.getAsJsonObject();
            if ((!showExpired && !app.get("freeToday").getAsBoolean()) || (specialOnly && !app.get("featured").getAsBoolean()
                    && app.get("unlockDescription").getAsString().isEmpty())) {
                continue;
            }
            if (index >= (page - 1) * limit && index < page * limit) {
                out.add(app.get("id").getAsString(), details(app, base, false));
            }
            index++;
        }
        return out;
    }

    /** The fields of the app's AppDetails, and with full those of its ProgramInfoResponse. */
    private static JsonObject details(JsonObject app, String base, boolean full) {
        JsonObject o = new JsonObject();
        o.add("appName", app.get("name"));
        o.add("appDescription", app.get("description"));
        o.addProperty("appIcon", base + app.get("icon").getAsString());
        o.add("appStarsRating", app.get("rating"));
        o.add("appAddedDate", app.get("addedDate"));
        o.add("appOldPrice", app.get("oldPrice"));
        o.add("appFeaturedFlag", app.get("featured"));
        o.add("appFreeTodayFlag", app.get("freeToday"));
        o.add("appUnlockDescription", app.get("unlockDescription"));
        o.add("appGiveawayUrl", app.get("giveawayUrl"));
        if (full) {
            o.addProperty("code", 0);
            o.add("appId", app.get("id"));
            JsonArray screens = new JsonArray();
            for (JsonElement screen : app.getAsJsonArray("screens")) {
                screens.add(base + screen.getAsString());
            }
            o.add("appScreens", screens);
            o.add("appVotersCount", app.get("voters"));
            o.add("appDeveloperName", app.get("developer"));
            o.add("appStoreUrl", app.get("storeUrl"));
        }
        return o;
    }

    /** Finds an app by package name or by giveaway URL (either scheme, decoded, without a query). */
    private JsonObject findProgram(String id) throws UnsupportedEncodingException {
        String url = URLDecoder.decode(id, "UTF-8").split("\\?")[0].replaceFirst("^https?://", "");
        for (JsonElement element : apps) {
            JsonObject app = element.getAsJsonObject();
            if (id.equals(app.get("id").getAsString())
                    || url.equals(app.get("giveawayUrl").getAsString().replaceFirst("^https?://", ""))) {
                return app;
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null && text.length() > 0) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
