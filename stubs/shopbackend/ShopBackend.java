/*
 * Each request first merges the query string and the form-encoded body into one map, with body
 * values replacing query values of the same name, and then routes on the path. Paths under
 * /downloads/ return the "apk" text of the matching release, and the other known paths build a
 * JSON answer; an unknown path gives 404, any RuntimeException gives 500, and setAvailable(false)
 * turns every request into 503. Login puts a random token in the in-memory sessions map, and
 * shopList and shopOf later read that map. Calls on a shop also need shop_id to be one of that
 * user's shops. Legacy answers use code 1 for success, and public/v1 answers use code 0. Each
 * release entry gets the size and SHA-256 of its apk bytes and a download URL built from
 * baseUrl(), which the /downloads/ route serves again.
 */
package shopbackend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the shop backend the app talks to (a server that can't be had here): a small HTTP
 * server on the loopback address that serves login, the user's shops, each shop's categories and
 * goods, the AI product list, the branding and the app releases with their downloads, all read
 * from a JSON data file (stubs/shopbackend/shop-data.json). Calls on a shop need a token from
 * login and a shop of that user.
 * Run it alone with: java -cp target/classes:gson.jar shopbackend.ShopBackend [dataFile] [port]
 */
public final class ShopBackend {
    public static final String DEFAULT_DATA = "stubs/shopbackend/shop-data.json";

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private volatile boolean available = true;

    private ShopBackend(Path dataFile, int port) throws IOException {
        data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the given port (0 for a free one) with the given data file. */
    public static ShopBackend start(Path dataFile, int port) throws IOException {
        return new ShopBackend(dataFile, port);
    }

    /** The root URL without a trailing slash, as ApiConfig reads it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** While unavailable every call answers 503, as a backend that is down. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : DEFAULT_DATA);
        ShopBackend backend = start(file, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(backend.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!available) {
                send(exchange, 503, "text/plain", "backend unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
            q.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/downloads/")) {
                JsonObject release = release(path.substring("/downloads/".length()));
                if (release == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/vnd.android.package-archive", apk(release));
                }
                return;
            }
            JsonObject answer;
            switch (path) {
                case "/api/user/login":
                    answer = login(q);
                    break;
                case "/api/shop/list":
                    answer = shopList(q);
                    break;
                case "/api/Supermarket/getGrouponGoods1":
                    answer = goods(q);
                    break;
                case "/api/Supermarket/getGrouponCategory":
                    answer = categories(q);
                    break;
                case "/api/weigh/ai-products":
                    answer = aiProducts(q);
                    break;
                case "/api/public/v1/branding":
                    answer = ok0(data.getAsJsonObject("branding"));
                    break;
                case "/api/public/v1/app-releases":
                    answer = releases(q);
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Legacy answers: code 1 is success, msg says why not. */
    private static JsonObject legacy(int code, String msg, JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (payload != null) {
            o.add("data", payload);
        }
        return o;
    }

    /** public/v1 answers: code 0 is success. */
    private static JsonObject ok0(JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("message", "ok");
        o.add("data", payload);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private JsonObject login(Map<String, String> q) {
        String account = q.getOrDefault("phone", "");
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (str(user, "phone").equals(account) && str(user, "password").equals(q.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, user);
                JsonObject userinfo = new JsonObject();
                userinfo.addProperty("token", token);
                userinfo.addProperty("nickname", str(user, "nickname"));
                JsonObject payload = new JsonObject();
                payload.add("userinfo", userinfo);
                return legacy(1, "ok", payload);
            }
        }
        return legacy(0, "wrong account or password", null);
    }

    private JsonObject shopList(Map<String, String> q) {
        JsonObject user = sessions.get(q.getOrDefault("token", ""));
        if (user == null) {
            return legacy(0, "please log in", null);
        }
        JsonArray shops = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("shops")) {
            if (user.getAsJsonArray("shops").contains(e.getAsJsonObject().get("shopuid"))) {
                shops.add(e);
            }
        }
        return legacy(1, "ok", shops);
    }

    /** The shop of the call, or null when the token or the shop is not good. */
    private String shopOf(Map<String, String> q) {
        JsonObject user = sessions.get(q.getOrDefault("token", ""));
        String shop = q.getOrDefault("shop_id", "");
        if (user == null || !user.getAsJsonArray("shops").contains(new com.google.gson.JsonPrimitive(shop))) {
            return null;
        }
        return shop;
    }

    private JsonObject goods(Map<String, String> q) {
        String shop = shopOf(q);
        if (shop == null) {
            return legacy(0, "please log in and choose a shop", null);
        }
        String sn = q.getOrDefault("goods_sn", "");
        String cats = q.getOrDefault("category_ids", "");
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int strip = Integer.parseInt(q.getOrDefault("strip", "20"));
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject();
            boolean inCategory = cats.isEmpty() || Arrays.stream(cats.split(","))
                    .anyMatch(c -> Arrays.asList(str(g, "category_ids").split(",")).contains(c.trim()));
            if (str(g, "shop").equals(shop) && inCategory && str(g, "sn").contains(sn)) {
                JsonObject item = g.deepCopy();
                item.remove("shop");
                found.add(item);
            }
        }
        JsonArray pageItems = new JsonArray();
        for (int i = (page - 1) * strip; i >= 0 && i < Math.min(found.size(), page * strip); i++) {
            pageItems.add(found.get(i));
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("total", found.size());
        payload.addProperty("page", page);
        payload.add("data", pageItems);
        return legacy(1, "ok", payload);
    }

    private JsonObject categories(Map<String, String> q) {
        String shop = shopOf(q);
        if (shop == null) {
            return legacy(0, "please log in and choose a shop", null);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "shop").equals(shop)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(c, "id"));
                item.addProperty("name", str(c, "name"));
                list.add(item);
            }
        }
        return legacy(1, "ok", list);
    }

    private JsonObject aiProducts(Map<String, String> q) {
        String shop = shopOf(q);
        if (shop == null) {
            return legacy(0, "please log in and choose a shop", null);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject();
            if (str(g, "shop").equals(shop) && "weight".equals(str(g, "online_type"))) {
                JsonObject item = new JsonObject();
                item.addProperty("code", str(g, "id"));
                item.addProperty("name", str(g, "title"));
                list.add(item);
            }
        }
        return legacy(1, "ok", list);
    }

    private JsonObject release(String file) {
        for (JsonElement e : data.getAsJsonArray("releases")) {
            if (str(e.getAsJsonObject(), "file").equals(file)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static byte[] apk(JsonObject release) {
        return str(release, "apk").getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject releases(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("releases")) {
            JsonObject r = e.getAsJsonObject();
            if (!str(r, "app").equals(q.get("app"))) {
                continue;
            }
            JsonObject item = r.deepCopy();
            item.remove("app");
            item.remove("apk");
            item.remove("file");
            byte[] apk = apk(r);
            item.addProperty("file_size", apk.length);
            item.addProperty("sha256", sha256(apk));
            item.addProperty("download_url", baseUrl() + "/downloads/" + str(r, "file"));
            list.add(item);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("app_type", q.get("app"));
        payload.add("releases", list);
        return ok0(payload);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
