/*
 * Every request has its leading slashes stripped and its query and JSON body parsed. The body is
 * recorded under its path before any routing or token check, so rejected calls are kept too, and
 * an unparsable body gives 500 before it is recorded. Recording and routing both run under the
 * object's lock, which also guards the synchronized setup methods, so all maps and lists share one
 * lock. oauth/token issues a random token for any non-empty Basic credential. Paths under files/
 * and scale-dc/ are answered without a token, while the listed service paths need "Bearer" plus an
 * issued token (401 otherwise) and unlisted paths give 404. Service answers share the
 * code/message/data shape with "00000" for success, and one nextId counter numbers programs,
 * products and features alike.
 */
package vendorcloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for the vendor's cloud, which can't be had here: one small HTTP server on a free
 * loopback port, serving the paths of FreshSaasService (licence, MQTT credentials, products,
 * store options, edge reports, app and model versions, downloads), of OauthService and
 * FreshFeatureService (feature library) and of DCService (data collector). Data is kept in memory.
 * It issues no licence: activate and trial answer a licence error, and check reports every licence
 * as not valid (deactivated when it was deactivated here, else not issued for the app).
 * Use: {@code String url = new VendorCloudServer().start();} ... {@code stop()}.
 */
public class VendorCloudServer {
    public static final String SUCCESS = "00000";
    public static final String NOT_FOUND = "A3001";
    public static final String LICENSE_ERROR = "A4000";
    public static final String LICENSE_DEACTIVATION = "A4006";
    public static final String LICENSE_ITEM_APP_KEY_ERROR = "A4007";
    /** Token lifetime in ms, as the clients read expires_in. */
    public static final long TOKEN_LIFETIME = 3_600_000L;

    private static final Set<String> SAAS_PATHS = new HashSet<>(Arrays.asList("device/activate", "device/trial",
            "device/check", "device/deactivate", "license/info", "mqtt/token", "mqtt/password", "store/options",
            "commodity/batch", "commodity", "commodity/selling", "edge/transaction", "edge/stocktaking", "edge/damage",
            "app/version/history", "model/version/history", "app/version/latest", "model/version/latest",
            "app/program/url", "feature/check", "feature", "feature/info", "feature/code"));

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private HttpServer server;
    private String baseUrl;

    private final Set<String> tokens = new HashSet<>();
    private final Set<String> deactivatedLicences = new HashSet<>();
    private final Map<String, JsonObject> licences = new HashMap<>();
    private final Map<String, String> mqttTokens = new HashMap<>();
    private final Map<String, String> mqttPasswords = new HashMap<>();
    private final Map<String, JsonObject> storeOptions = new HashMap<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final List<JsonObject> features = new ArrayList<>();
    private final List<JsonObject> releases = new ArrayList<>();
    private final List<JsonObject> models = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<JsonElement>> received = new HashMap<>();
    private long nextId = 1;

    /** Starts on a free loopback port and returns the base URL, ending in '/'. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- data the vendor's console would hold ----

    /** A licence known to the cloud, with its store; what license/info answers. */
    public synchronized void putLicence(String licenseNo, String storeNo, String storeName, String deviceNo) {
        JsonObject licence = new JsonObject();
        licence.addProperty("licenseNo", licenseNo);
        licence.addProperty("storeNo", storeNo);
        licence.addProperty("storeName", storeName);
        licence.addProperty("deviceNo", deviceNo);
        licences.put(licenseNo, licence);
    }

    /** Sets options of a store, e.g. type "prevent_loss"; values are kept as given. */
    public synchronized void putStoreOptions(String storeNo, String optionType, Map<String, ?> options) {
        storeOptions.put(storeNo + "/" + optionType, gson.toJsonTree(options).getAsJsonObject());
    }

    public synchronized JsonObject storeOptions(String storeNo, String optionType) {
        return options(storeNo, optionType).deepCopy();
    }

    /** A file served without authorisation at the returned URL. */
    public synchronized String putFile(String name, byte[] content) {
        files.put(name, content);
        return baseUrl + "files/" + name;
    }

    /** An app release; its program is served as a file. Returns the program id. */
    public synchronized long addRelease(String productNo, int major, int minor, int build, byte[] program) {
        long id = nextId++;
        putFile("program/" + id, program);
        JsonObject release = new JsonObject();
        release.addProperty("productNo", productNo);
        release.addProperty("majorVersion", major);
        release.addProperty("minorVersion", minor);
        release.addProperty("buildNumber", build);
        release.addProperty("programId", id);
        releases.add(release);
        return id;
    }

    /** A recognition model release; versions compare as text. */
    public synchronized void addModel(String platform, String version, byte[] model) {
        JsonObject release = new JsonObject();
        release.addProperty("platform", platform);
        release.addProperty("version", version);
        release.addProperty("downloadUrl", putFile("model/" + platform + "/" + version, model));
        models.add(release);
    }

    /** MQTT broker password issued to a licence, or null. */
    public synchronized String mqttToken(String licenseNo) {
        return mqttTokens.get(licenseNo);
    }

    /**
     * Bodies received on a path (e.g. "device/check", "edge/damage", "scale-dc/v5/tasks"), oldest
     * first; a request without a body gives JsonNull.
     */
    public synchronized List<JsonElement> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                keep(path, body);
                route(ex, path, query, body, auth == null ? "" : auth);
            }
        } catch (RuntimeException e) {
            send(ex, 500, error("B0001", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q, JsonElement body, String auth) throws IOException {
        if (path.equals("oauth/token")) {
            token(ex, auth);
            return;
        }
        if (path.startsWith("files/")) {
            byte[] content = files.get(path.substring("files/".length()));
            ex.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
            if (content != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(content);
                }
            }
            return;
        }
        if (path.startsWith("scale-dc/")) {
            send(ex, 200, collector(path, body));
            return;
        }
        if (!SAAS_PATHS.contains(path)) {
            send(ex, 404, error(NOT_FOUND, "no such path: " + path));
        } else if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring("Bearer ".length()))) {
            send(ex, 401, error("A1000", "invalid token"));
        } else {
            send(ex, 200, saas(ex.getRequestMethod(), path, q, body));
        }
    }

    /** Client credentials: any non-empty "Basic" credential gets a token. */
    private void token(HttpExchange ex, String auth) throws IOException {
        String credential = auth.startsWith("Basic ") ? auth.substring("Basic ".length()).trim() : "";
        if (credential.isEmpty() || credential.equals("null")) {
            send(ex, 401, error("A1001", "bad client credentials"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME);
        send(ex, 200, answer);
    }

    private JsonObject saas(String method, String path, Map<String, String> q, JsonElement body) {
        switch (path) {
            case "device/activate":
            case "device/trial":
                return error(LICENSE_ERROR, "no licence can be issued to device " + str(body, "deviceNo")
                        + " for " + str(body, "licenseNo"));
            case "device/check": {
                String licenseNo = str(body, "licenseNo");
                if (deactivatedLicences.contains(licenseNo)) {
                    return error(LICENSE_DEACTIVATION, "licence " + licenseNo + " is deactivated");
                }
                return error(LICENSE_ITEM_APP_KEY_ERROR, "licence " + licenseNo + " is not issued for this app");
            }
            case "device/deactivate": {
                String licenseNo = str(body, "licenseNo");
                if (licenseNo == null || licenseNo.isEmpty()) {
                    return error(LICENSE_ERROR, "no licence number");
                }
                deactivatedLicences.add(licenseNo);
                return ok(JsonNull.INSTANCE);
            }
            case "license/info": {
                JsonObject licence = licences.get(q.get("licenseNo"));
                return licence == null ? error(NOT_FOUND, "unknown licence " + q.get("licenseNo")) : ok(licence);
            }
            case "mqtt/token":
                return ok(gson.toJsonTree(mqttTokens.computeIfAbsent(q.get("licenseNo"), k -> UUID.randomUUID().toString())));
            case "mqtt/password":
                return ok(gson.toJsonTree(mqttPasswords.computeIfAbsent(q.get("licenseNo"), k -> UUID.randomUUID().toString())));
            case "store/options":
                if (method.equals("POST")) {
                    JsonObject upload = body.getAsJsonObject();
                    JsonObject kept = options(str(upload, "storeNo"), str(upload, "optionType"));
                    for (Map.Entry<String, JsonElement> e : upload.getAsJsonObject("options").entrySet()) {
                        kept.add(e.getKey(), e.getValue());
                    }
                    return ok(JsonNull.INSTANCE);
                }
                JsonObject options = storeOptions.get(q.get("storeNo") + "/" + q.get("optionType"));
                return ok(options == null ? JsonNull.INSTANCE : options);
            case "commodity/batch":
                for (JsonElement item : body.getAsJsonArray()) {
                    JsonObject product = item.getAsJsonObject().deepCopy();
                    String key = str(product, "storeNo") + "/" + str(product, "plu");
                    JsonObject old = products.get(key);
                    product.addProperty("id", old == null ? nextId++ : old.get("id").getAsLong());
                    product.addProperty("selling", old == null ? 1 : old.get("selling").getAsInt());
                    product.addProperty("updatedTime", System.currentTimeMillis());
                    products.put(key, product);
                }
                return ok(JsonNull.INSTANCE);
            case "commodity": {
                long after = Long.parseLong(q.getOrDefault("updatedAfter", "0"));
                JsonArray list = new JsonArray();
                for (JsonObject product : products.values()) {
                    if (Objects.equals(str(product, "storeNo"), q.get("storeNo")) && product.get("updatedTime").getAsLong() > after) {
                        list.add(product);
                    }
                }
                return ok(list);
            }
            case "commodity/selling": {
                JsonObject product = products.get(q.get("storeNo") + "/" + q.get("productNo"));
                if (product == null) {
                    return error(NOT_FOUND, "unknown product " + q.get("productNo"));
                }
                product.addProperty("selling", Integer.parseInt(q.get("selling")));
                product.addProperty("startSaleTime", q.get("startSaleTime"));
                product.addProperty("updatedTime", System.currentTimeMillis());
                return ok(JsonNull.INSTANCE);
            }
            case "edge/transaction":
            case "edge/stocktaking":
            case "edge/damage":
            case "app/version/history":
            case "model/version/history":
                return ok(JsonNull.INSTANCE);
            case "app/version/latest":
                return ok(latestRelease(q));
            case "model/version/latest":
                return ok(latestModel(q));
            case "app/program/url": {
                String name = "program/" + q.get("programId");
                return files.containsKey(name) ? ok(gson.toJsonTree(baseUrl + "files/" + name)) : error(NOT_FOUND, "unknown program");
            }
            case "feature/check": {
                int count = 0;
                for (JsonObject f : features) {
                    count += Objects.equals(str(f, "storeNo"), str(body, "storeNo")) ? 1 : 0;
                }
                return ok(gson.toJsonTree(count));
            }
            case "feature": {
                JsonObject feature = body.getAsJsonObject().deepCopy();
                feature.addProperty("id", nextId++);
                features.add(feature);
                return ok(JsonNull.INSTANCE);
            }
            case "feature/info": {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (JsonObject f : matching(q)) {
                    counts.merge(str(f, "code"), 1, Integer::sum);
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    JsonObject info = new JsonObject();
                    info.addProperty("code", e.getKey());
                    info.addProperty("count", e.getValue());
                    list.add(info);
                }
                return ok(list);
            }
            case "feature/code": {
                JsonArray list = new JsonArray();
                for (JsonObject f : matching(q)) {
                    if (Objects.equals(str(f, "code"), q.get("code"))) {
                        list.add(f);
                    }
                }
                return ok(list);
            }
            default:
                throw new IllegalStateException(path);
        }
    }

    /** The data collector; its Authorization (a merchant id) is not checked. */
    private JsonObject collector(String path, JsonElement body) {
        switch (path) {
            case "scale-dc/v4/sts": {
                JsonObject sts = new JsonObject();
                sts.addProperty("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""));
                sts.addProperty("accessKeySecret", UUID.randomUUID().toString().replace("-", ""));
                sts.addProperty("securityToken", UUID.randomUUID().toString());
                sts.addProperty("expiration", System.currentTimeMillis() + TOKEN_LIFETIME);
                return ok(sts);
            }
            case "scale-dc/v4/images/obj":
                return ok(gson.toJsonTree("images/" + str(body, "storeNo") + "/" + str(body, "requestId") + "/" + str(body, "originalFilename")));
            case "scale-dc/v4/files/obj":
                return ok(gson.toJsonTree("files/" + str(body, "deviceNo") + "/" + str(body, "originalFilename")));
            case "scale-dc/v5/tasks":
            case "scale-dc/exceptional/v1/tasks":
                return ok(JsonNull.INSTANCE);
            case "scale-dc/v5/options": {
                JsonObject answer = new JsonObject();
                JsonObject kept = options(str(body, "storeNo"), "data_sync");
                for (String flag : new String[]{"syncProduct", "syncTask", "syncImage", "syncSample"}) {
                    answer.addProperty(flag, !kept.has(flag) || kept.get(flag).getAsBoolean());
                }
                return ok(answer);
            }
            default:
                return error(NOT_FOUND, "no such path: " + path);
        }
    }

    private JsonElement latestRelease(Map<String, String> q) {
        int[] asked = {parse(q.get("majorVersion")), parse(q.get("minorVersion")), parse(q.get("buildNumber"))};
        JsonObject best = null;
        for (JsonObject r : releases) {
            int[] v = {r.get("majorVersion").getAsInt(), r.get("minorVersion").getAsInt(), r.get("buildNumber").getAsInt()};
            if (Objects.equals(str(r, "productNo"), q.get("productNo")) && compare(v, asked) > 0
                    && (best == null || compare(v, new int[]{best.get("majorVersion").getAsInt(),
                    best.get("minorVersion").getAsInt(), best.get("buildNumber").getAsInt()}) > 0)) {
                best = r;
            }
        }
        return best == null ? JsonNull.INSTANCE : best;
    }

    private JsonElement latestModel(Map<String, String> q) {
        JsonObject best = null;
        String asked = q.getOrDefault("version", "");
        for (JsonObject m : models) {
            String v = str(m, "version");
            if (Objects.equals(str(m, "platform"), q.get("platform")) && v.compareTo(asked) > 0
                    && (best == null || v.compareTo(str(best, "version")) > 0)) {
                best = m;
            }
        }
        return best == null ? JsonNull.INSTANCE : best;
    }

    /** Features of the asked product and version, and of the store when one is given. */
    private List<JsonObject> matching(Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : features) {
            if (Objects.equals(str(f, "productNo"), q.get("productNo")) && Objects.equals(str(f, "version"), q.get("version"))
                    && (q.get("storeNo") == null || Objects.equals(str(f, "storeNo"), q.get("storeNo")))) {
                list.add(f);
            }
        }
        return list;
    }

    private JsonObject options(String storeNo, String optionType) {
        return storeOptions.computeIfAbsent(storeNo + "/" + optionType, k -> new JsonObject());
    }

    private void keep(String path, JsonElement body) {
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }

    private static int parse(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static String str(JsonElement o, String key) {
        if (o == null || !o.isJsonObject()) {
            return null;
        }
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private JsonObject ok(JsonElement data) {
        JsonObject answer = error(SUCCESS, "success");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("data", JsonNull.INSTANCE);
        return answer;
    }

    private void send(HttpExchange ex, int status, JsonObject answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
