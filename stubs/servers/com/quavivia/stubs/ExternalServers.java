// Stand-in for the outside HTTPS services the app calls: the Kontur Focus API (/api3), the Yandex
// geocoder (/1.x) and Mercury (/mercury/v1). One HTTPS server on 127.0.0.1:443 answers for all three
// names (stubs/servers/hosts maps them to it); data: kontur.json, yandex.json, mercury.json.
package com.quavivia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ExternalServers {

    private static final char[] PASSWORD = "changeit".toCharArray();
    // A point: "lon,lat", for example "37.600000,55.700000".
    private static final Pattern POINT = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private static HttpsServer server;
    private static JsonObject kontur, yandex, mercury;
    // Mercury operations started: id -> checks answered so far.
    private static final Map<String, Integer> operations = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static volatile int pendingChecks = 1;

    private record Reply(int status, JsonElement body) {}

    public static synchronized void start() {
        if (server != null) return;
        reset();
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", ExternalServers::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("ExternalServers did not start: " + e, e);
        }
    }

    /** Reloads the data files and forgets the requests and operations. */
    public static synchronized void reset() {
        kontur = load("kontur.json");
        yandex = load("yandex.json");
        mercury = load("mercury.json");
        operations.clear();
        requests.clear();
        pendingChecks = 1;
    }

    /** The requests received, as "METHOD /path?query" (query decoded). */
    public static List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** How many checks of a Mercury operation answer "in_process" before "done" (1 by default). */
    public static void setPendingChecks(int checks) {
        pendingChecks = checks;
    }

    private static JsonObject load(String name) {
        String dir = System.getProperty("stubs.data", "stubs/servers/data");
        try (Reader reader = Files.newBufferedReader(Paths.get(dir, name))) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + decode(query)));
            Map<String, String> params = params(query);
            if (path.startsWith("/api3/")) reply = kontur(path, params);
            else if (path.equals("/1.x") || path.equals("/1.x/")) reply = yandex(params);
            else if (path.startsWith("/mercury/v1/")) reply = mercury(exchange, path.substring(12).split("/"), params);
            else reply = new Reply(404, error("not-found", "Нет такого метода: " + path));
        } catch (Exception e) {
            reply = new Reply(500, error("internal-error", String.valueOf(e)));
        }
        byte[] body = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Kontur: req gives the registry card without the sole trader's address; egrDetails gives it.
    private static Reply kontur(String path, Map<String, String> params) {
        if (!kontur.get("key").getAsString().equals(params.get("key"))) {
            return new Reply(401, error("unauthorized", "Неверный ключ API"));
        }
        boolean details = path.equals("/api3/egrDetails");
        if (!details && !path.equals("/api3/req")) return new Reply(404, error("not-found", path));
        String inn = params.get("inn"), ogrn = params.get("ogrn");
        if (inn == null && ogrn == null) return new Reply(400, error("bad-request", "Нужен inn или ogrn"));
        JsonArray found = new JsonArray();
        for (JsonElement element : kontur.getAsJsonArray("companies")) {
            JsonObject company = element.getAsJsonObject().deepCopy();
            if (inn != null && !inn.equals(company.get("inn").getAsString())) continue;
            if (ogrn != null && !ogrn.equals(company.get("ogrn").getAsString())) continue;
            if (details) company.remove("briefReport");
            else if (company.has("IP")) company.getAsJsonObject("IP").remove("shortenedAddress");
            found.add(company);
        }
        return new Reply(200, found);
    }

    // Yandex geocoder: a "lon,lat" point gives the nearest addresses, a text the addresses holding
    // all its words (ignoring case).
    private static Reply yandex(Map<String, String> params) {
        if (!yandex.get("key").getAsString().equals(params.get("apikey"))) {
            return new Reply(403, error("Forbidden", "Invalid api key"));
        }
        String geocode = params.getOrDefault("geocode", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : yandex.getAsJsonArray("addresses")) found.add(element.getAsJsonObject());
        Matcher point = POINT.matcher(geocode);
        if (point.matches()) {
            double lon = Double.parseDouble(point.group(1));
            double lat = Double.parseDouble(point.group(2));
            // Reverse geocoding here only ranks the fixed addresses of yandex.json by squared
            // planar distance (see distance) and keeps the 5 nearest, ignoring any results
            // parameter; for the point 37.6,55.7 an address at "37.61 55.7" scores (0.01·cos
            // 55.7°)² ≈ 0.0000318.
            found.sort(Comparator.comparingDouble(address -> distance(address, lon, lat)));
            found = found.subList(0, Math.min(5, found.size()));
        } else {
            // Text search is a case-insensitive substring test of every word against each fixed
            // address text, capped at 10, not a real geocoder search; an empty geocode splits into
            // one empty word, which every text contains, so the first 10 addresses come back.
            String[] words = geocode.toLowerCase(Locale.ROOT).split("[\\s,.]+");
            found.removeIf(address -> {
                String text = address.get("text").getAsString().toLowerCase(Locale.ROOT);
                for (String word : words) if (!text.contains(word)) return true;
                return false;
            });
            found = found.subList(0, Math.min(10, found.size()));
        }
        JsonArray members = new JsonArray();
        for (JsonObject address : found) {
            JsonObject object = new JsonObject();
            object.add("name", address.get("name"));
            object.add("description", address.get("description"));
            object.add("metaDataProperty", wrap("GeocoderMetaData", wrap("text", address.get("text"))));
            object.add("Point", wrap("pos", address.get("pos")));
            members.add(wrap("GeoObject", object));
        }
        JsonObject responseMeta = new JsonObject();
        responseMeta.addProperty("request", geocode);
        // Unlike the real geocoder, where found is the total number of matches next to a results
        // field, found here is the number actually returned after the cut to 5 or 10, and no
        // results field is sent.
        responseMeta.addProperty("found", String.valueOf(members.size()));
        JsonObject collection = wrap("metaDataProperty", wrap("GeocoderResponseMetaData", responseMeta));
        collection.add("featureMember", members);
        // The answer is always JSON whatever the format parameter says, while the real geocoder
        // answers XML unless format=json is asked for.
        return new Reply(200, wrap("response", wrap("GeoObjectCollection", collection)));
    }

    private static double distance(JsonObject address, double lon, double lat) {
        String[] pos = address.get("pos").getAsString().split(" ");
        double dx = (Double.parseDouble(pos[0]) - lon) * Math.cos(Math.toRadians(lat));
        double dy = Double.parseDouble(pos[1]) - lat;
        return dx * dx + dy * dy;
    }

    // Mercury: entities of an INN, the update-locations operation and its status, locations.
    private static Reply mercury(HttpExchange exchange, String[] parts, Map<String, String> params) throws IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return new Reply(401, error("unauthorized", "Неверный логин или пароль"));
        }
        boolean get = exchange.getRequestMethod().equals("GET");
        if (get && parts.length == 1 && parts[0].equals("entities")) {
            String inn = params.get("clientQuery.inn");
            if (inn == null || inn.isEmpty()) return new Reply(400, error("bad-request", "Не задан clientQuery.inn"));
            JsonArray items = new JsonArray();
            for (JsonElement element : mercury.getAsJsonArray("entities")) {
                JsonObject entity = element.getAsJsonObject();
                if (!inn.equals(entity.get("inn").getAsString())) continue;
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "name", "active"}) item.add(key, entity.get(key));
                items.add(item);
            }
            return new Reply(200, wrap("items", items));
        }
        if (get && parts.length == 3 && parts[0].equals("entities") && parts[2].equals("locations")) {
            JsonObject entity = entity(parts[1]);
            if (entity == null) return unknown(parts[1]);
            return new Reply(200, wrap("items", entity.get("locations")));
        }
        if (!get && parts.length == 1 && parts[0].equals("operations")) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = JsonParser.parseString(text).getAsJsonObject();
            if (!body.has("type") || !"enterprises:update-locations".equals(body.get("type").getAsString())) {
                return new Reply(400, error("bad-request", "Неизвестный тип операции"));
            }
            JsonObject options = body.getAsJsonObject("options");
            String entityId = options == null || !options.has("entityId") ? "" : options.get("entityId").getAsString();
            if (entity(entityId) == null) return unknown(entityId);
            String id = UUID.randomUUID().toString();
            // Starting the operation changes no data: the locations served afterwards stay those
            // of mercury.json.
            operations.put(id, 0);
            JsonObject operation = wrap("id", new JsonPrimitive(id));
            operation.add("type", body.get("type"));
            return new Reply(200, operation);
        }
        if (get && parts.length == 2 && parts[0].equals("operations")) {
            Integer checks = operations.computeIfPresent(parts[1], (id, count) -> count + 1);
            if (checks == null) return new Reply(404, error("not-found", "Нет операции " + parts[1]));
            JsonObject operation = wrap("id", new JsonPrimitive(parts[1]));
            // Completion is simulated by polling alone: each check counts itself, so with the
            // default pendingChecks of 1 the first check gives 1 (in_process) and the second gives
            // 2 (done).
            operation.addProperty("status", checks > pendingChecks ? "done" : "in_process");
            return new Reply(200, operation);
        }
        return new Reply(404, error("not-found", "Нет такого метода"));
    }

    private static boolean authorized(String header) {
        if (header == null || !header.trim().startsWith("Basic ")) return false;
        byte[] decoded = Base64.getDecoder().decode(header.trim().substring(6));
        String credentials = new String(decoded, StandardCharsets.UTF_8);
        return credentials.equals(mercury.get("userId").getAsString() + ":" + mercury.get("password").getAsString());
    }

    private static JsonObject entity(String id) {
        for (JsonElement element : mercury.getAsJsonArray("entities")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    // Mercury's answer to an unknown code.
    private static Reply unknown(String id) {
        return new Reply(400, error("bad-request", "Неизвестный идентификатор: " + id));
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject error(String code, String message) {
        JsonObject object = wrap("code", new JsonPrimitive(code));
        object.addProperty("message", message);
        return object;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
