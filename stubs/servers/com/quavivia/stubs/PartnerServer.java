// Stand-in for the partner server (BuildVars.AUTOMATICA_HOST): an HTTP server on 127.0.0.1:8089
// speaking the protocol of AutomaticaRepository. It serves the static data, the zones and the
// clients of its data file (partner.json, zones.kml), keeps the tickets it is sent (created with
// status "moderation", fixed, cancelled) and the photos uploaded to it, which it then serves.
package com.quavivia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class PartnerServer {
    public static final String BASE = "http://127.0.0.1:8089";

    private static HttpServer server;
    private static JsonObject data;
    private static final List<JsonObject> tickets = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, byte[]> photos = new HashMap<>();
    private static final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private static long nextTicketId;
    private static long nextItemId;
    private static int nextPhotoId;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Partner server cannot listen on 127.0.0.1:8089", e);
        }
        server.createContext("/", PartnerServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Reloads partner.json and forgets the tickets, photos and requests it was sent. */
    public static synchronized void reset() {
        try (Reader reader = Files.newBufferedReader(dataDir().resolve("partner.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read partner.json", e);
        }
        for (JsonElement client : data.getAsJsonArray("clients")) {
            JsonObject c = client.getAsJsonObject();
            c.add("properties", values("client", c.getAsJsonObject("properties")));
            for (JsonElement store : c.getAsJsonArray("stores")) {
                store.getAsJsonObject().add("properties", values("store", store.getAsJsonObject().getAsJsonObject("properties")));
            }
        }
        tickets.clear();
        photos.clear();
        paths.clear();
        nextTicketId = 1;
        nextItemId = 1;
        nextPhotoId = 1;
        for (JsonElement element : data.getAsJsonArray("tickets")) {
            JsonObject ticket = element.getAsJsonObject();
            ticket.add("properties", values("ticket", ticket.getAsJsonObject("properties")));
            for (JsonElement item : ticket.getAsJsonArray("items")) {
                JsonObject i = item.getAsJsonObject();
                i.add("properties", values(i.get("type").getAsString(), i.getAsJsonObject("properties")));
                nextItemId = Math.max(nextItemId, i.get("id").getAsLong() + 1);
            }
            ticket.add("types", types(ticket.getAsJsonArray("items")));
            // The seeded photos get a small generated image each.
            for (JsonElement photo : ticket.getAsJsonArray("photos")) {
                // Seeded photos are not real pictures: every url listed in partner.json serves the
                // same generated single-colour 64×48 JPEG from sampleJpeg.
                photos.put(photoPath(photo.getAsJsonObject().get("url").getAsString()), sampleJpeg());
            }
            nextTicketId = Math.max(nextTicketId, ticket.get("id").getAsLong() + 1);
            tickets.add(ticket);
        }
    }

    /** The kept tickets (the live list): each with "sent" holding the JSON the app sent, if any. */
    public static List<JsonObject> tickets() {
        return tickets;
    }

    /** How many requests whose path contains pathPart were served. */
    public static int requests(String pathPart) {
        synchronized (paths) {
            return (int) paths.stream().filter(p -> p.contains(pathPart)).count();
        }
    }

    /** The bytes kept under a photo url, or null. */
    public static synchronized byte[] photo(String url) {
        return photos.get(photoPath(url));
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("stubs.data", "stubs/servers/data"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            // The raw path without empty parts: an encoded slash ("ticket%2F") stays in its segment.
            String path = "/" + String.join("/", segments(exchange.getRequestURI().getRawPath()));
            paths.add(path);
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (PartnerServer.class) {
                route(exchange, exchange.getRequestMethod(), path, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(exchange, 500, "Внутренняя ошибка: " + e);
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        List<String> s = segments(path);
        if (path.equals("/zones.kml")) {
            send(ex, 200, "application/vnd.google-earth.kml+xml; charset=utf-8",
                    Files.readAllBytes(dataDir().resolve("zones.kml")));
            return;
        }
        if (s.size() == 2 && s.get(0).equals("photos")) {
            byte[] bytes = photos.get(path);
            if (bytes == null) {
                error(ex, 404, "Фото не найдено: " + path);
            } else {
                send(ex, 200, "image/jpeg", bytes);
            }
            return;
        }
        if (s.size() < 4 || !s.get(0).equals("partner")) {
            error(ex, 404, "Неизвестный адрес: " + path);
            return;
        }
        if (!s.get(1).equals(data.get("client_user_id").getAsString())) {
            error(ex, 403, "Пользователь " + s.get(1) + " не подключён к партнёру");
            return;
        }
        if (!s.get(2).equals(data.get("service").getAsString())) {
            error(ex, 404, "Неизвестный сервис: " + s.get(2));
            return;
        }
        List<String> r = s.subList(3, s.size());
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String first = r.get(0);
        if (get && r.size() == 1 && first.equals("static")) {
            JsonObject out = data.getAsJsonObject("static").deepCopy();
            out.addProperty("result", "ok");
            json(ex, 200, out);
        } else if (get && r.size() == 2 && first.equals("client") && r.get(1).equals("search")) {
            searchClients(ex, query(ex.getRequestURI().getRawQuery()));
        } else if (get && r.size() == 2 && first.equals("client") && isNumber(r.get(1))) {
            JsonObject client = find(data.getAsJsonArray("clients"), Long.parseLong(r.get(1)));
            if (client == null) {
                error(ex, 404, "Клиент " + r.get(1) + " не найден");
            } else {
                json(ex, 200, ok("client", client.deepCopy()));
            }
        } else if (get && r.size() == 1 && first.equals("tickets")) {
            listTickets(ex);
        } else if (get && r.size() == 2 && first.equals("ticket") && isNumber(r.get(1))) {
            JsonObject ticket = ticket(r.get(1));
            if (ticket == null) {
                error(ex, 404, "Заявка " + r.get(1) + " не найдена");
            } else {
                JsonObject out = ticket.deepCopy();
                out.remove("sent");
                json(ex, 200, ok("ticket", out));
            }
        } else if (post && r.size() == 2 && first.equals("ticket") && r.get(1).equals("photo")) {
            uploadPhoto(ex, body);
        } else if (post && r.size() == 1 && first.equals("ticket")) {
            saveTicket(ex, null, body);
        } else if (post && r.size() == 2 && first.equals("ticket") && isNumber(r.get(1))) {
            JsonObject ticket = ticket(r.get(1));
            if (ticket == null) {
                error(ex, 404, "Заявка " + r.get(1) + " не найдена");
            } else {
                saveTicket(ex, ticket, body);
            }
        } else if (post && r.size() == 3 && first.equals("ticket") && isNumber(r.get(1)) && r.get(2).equals("cancel")) {
            JsonObject ticket = ticket(r.get(1));
            if (ticket == null) {
                error(ex, 404, "Заявка " + r.get(1) + " не найдена");
            } else {
                ticket.addProperty("status", "canceled");
                ticket.addProperty("updated_at", now());
                json(ex, 200, ok(null, null));
            }
        } else {
            error(ex, 404, "Неизвестный запрос: " + method + " " + path);
        }
    }

    /** client/search: the query key that is a property code name, matched as part (exact=0) or whole. */
    private static void searchClients(HttpExchange ex, Map<String, String> query) throws IOException {
        String field = null;
        for (String key : query.keySet()) {
            if (!key.equals("exact") && !key.equals("fields") && !key.equals("client_version")) {
                field = key;
            }
        }
        if (field == null || property("client", field) == null) {
            error(ex, 400, "Не указано поле поиска");
            return;
        }
        String term = query.get(field).toLowerCase(Locale.ROOT);
        boolean exact = "1".equals(query.get("exact"));
        List<String> fields = query.containsKey("fields") ? List.of(query.get("fields").split(",")) : null;
        JsonArray found = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            String value = value(client.getAsJsonArray("properties"), property("client", field)).toLowerCase(Locale.ROOT);
            if (exact ? !value.equals(term) : !value.contains(term)) {
                continue;
            }
            // A row carries the requested fields only, and no stores.
            JsonObject row = client.deepCopy();
            row.remove("stores");
            JsonArray values = new JsonArray();
            for (JsonElement v : client.getAsJsonArray("properties")) {
                JsonObject p = property(v.getAsJsonObject().get("id").getAsLong());
                if (fields == null || fields.contains(p.get("code_name").getAsString())) {
                    values.add(v.deepCopy());
                }
            }
            row.add("properties", values);
            found.add(row);
        }
        json(ex, 200, ok("clients", found));
    }

    /** tickets: newest first, each row with the ticket's properties and its client item's ones. */
    private static void listTickets(HttpExchange ex) throws IOException {
        JsonArray rows = new JsonArray();
        for (int i = tickets.size() - 1; i >= 0; i--) {
            JsonObject ticket = tickets.get(i);
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "types", "created_at", "updated_at", "status"}) {
                row.add(key, ticket.get(key).deepCopy());
            }
            JsonArray values = ticket.getAsJsonArray("properties").deepCopy();
            for (JsonElement item : ticket.getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("type").getAsString().equals("client")) {
                    values.addAll(item.getAsJsonObject().getAsJsonArray("properties").deepCopy());
                }
            }
            row.add("properties", values);
            rows.add(row);
        }
        json(ex, 200, ok("tickets", rows));
    }

    /**
     * POST ticket/ (ticket == null) or ticket/<id>: checks the sent AutomaticaSendJson and keeps it
     * as a ticket in "moderation"; a refusal is a 400 with its reason as a plain-text body.
     */
    private static void saveTicket(HttpExchange ex, JsonObject ticket, byte[] body) throws IOException {
        JsonObject sent;
        try {
            sent = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            refuse(ex, "Заявка не разобрана: " + e.getMessage());
            return;
        }
        JsonObject t = sent.has("ticket") && sent.get("ticket").isJsonObject() ? sent.getAsJsonObject("ticket") : null;
        if (t == null || !t.has("items") || !t.get("items").isJsonArray()) {
            refuse(ex, "В заявке нет элементов");
            return;
        }
        if (ticket != null && !ticket.get("status").getAsString().equals("need_fix")) {
            refuse(ex, "Заявка " + ticket.get("id").getAsLong() + " не ожидает доработки");
            return;
        }
        JsonArray items = new JsonArray();
        boolean hasClient = false;
        for (JsonElement element : t.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            String type = item.has("type") ? item.get("type").getAsString() : "";
            String action = item.has("action") ? item.get("action").getAsString() : "";
            JsonArray values = item.has("properties") ? item.getAsJsonArray("properties") : new JsonArray();
            hasClient |= type.equals("client");
            String missing = action.equals("create") || action.equals("update") ? missing(type, values) : null;
            if (missing != null) {
                refuse(ex, String.format("%s: не заполнено обязательное поле «%s»",
                        type.equals("client") ? "Клиент" : "Торговая точка", missing));
                return;
            }
            item.add("properties", values);
            items.add(item);
        }
        if (!hasClient) {
            refuse(ex, "В заявке нет клиента");
            return;
        }
        // New items (sent without an id) get one.
        for (JsonElement item : items) {
            if (!item.getAsJsonObject().has("id") || item.getAsJsonObject().get("id").getAsLong() <= 0) {
                item.getAsJsonObject().addProperty("id", nextItemId++);
            }
        }
        if (ticket == null) {
            ticket = new JsonObject();
            ticket.addProperty("id", nextTicketId++);
            ticket.addProperty("created_at", now());
            ticket.add("discussions", new JsonArray());
            tickets.add(ticket);
        }
        // Photos come as "urls" (and a name -> url map "photos"); kept as [{id, url}].
        JsonArray photoList = new JsonArray();
        JsonArray urls = t.has("urls") ? t.getAsJsonArray("urls") : new JsonArray();
        if (urls.isEmpty() && t.has("photos") && t.get("photos").isJsonObject()) {
            t.getAsJsonObject("photos").entrySet().forEach(e -> urls.add(e.getValue()));
        }
        for (JsonElement url : urls) {
            JsonObject photo = new JsonObject();
            photo.addProperty("id", photoList.size() + 1);
            photo.add("url", url);
            photoList.add(photo);
        }
        // Saving always leaves the ticket in moderation, and nothing here moves it on except
        // cancel, which sets canceled; a fix through POST ticket/<id> is therefore accepted only
        // for a ticket seeded in partner.json with status need_fix.
        ticket.addProperty("status", "moderation");
        ticket.addProperty("updated_at", now());
        ticket.add("operator", sent.get("operator"));
        ticket.add("comment", t.get("comment"));
        ticket.add("properties", t.has("properties") ? t.getAsJsonArray("properties") : new JsonArray());
        ticket.add("items", items);
        ticket.add("types", types(items));
        ticket.add("photos", photoList);
        ticket.add("sent", sent);
        json(ex, 200, ok(null, null));
    }

    /** The name of the first required property (can_be_empty false) of the entity the values lack. */
    private static String missing(String entity, JsonArray values) {
        for (JsonElement element : data.getAsJsonObject("static").getAsJsonArray("properties")) {
            JsonObject p = element.getAsJsonObject();
            if (p.get("entity").getAsString().equals(entity) && !p.get("can_be_empty").getAsBoolean()
                    && value(values, p).isEmpty()) {
                return p.get("name").getAsString();
            }
        }
        return null;
    }

    /** ticket/photo/: keeps the multipart field "file" and answers its url. */
    private static void uploadPhoto(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] file = type == null ? null : filePart(type, body);
        if (file == null || file.length == 0) {
            error(ex, 400, "Нет файла в поле file");
            return;
        }
        // Uploads are kept only in memory under /photos/1.jpg, /photos/2.jpg and so on. reset
        // drops them and restarts the numbering at 1, so an old url can later serve a different
        // upload.
        String path = "/photos/" + nextPhotoId++ + ".jpg";
        photos.put(path, file);
        JsonObject out = ok(null, null);
        out.addProperty("url", BASE + path);
        json(ex, 200, out);
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int end = text.indexOf("\r\n" + boundary, start + boundary.length());
            if (end < 0) {
                return null;
            }
            String part = text.substring(start + boundary.length(), end);
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"file\"")) {
                return part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = end + 2;
        }
        return null;
    }

    /** "client_create", "store_update"... for the items that create or update. */
    private static JsonArray types(JsonArray items) {
        JsonArray types = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String action = item.has("action") ? item.get("action").getAsString() : "";
            if (action.equals("create") || action.equals("update")) {
                types.add(item.get("type").getAsString() + "_" + action);
            }
        }
        return types;
    }

    /** A {code_name: value} map of the data file as the wire's [{id, value}] list. */
    private static JsonArray values(String entity, JsonObject map) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            JsonObject p = property(entity, e.getKey());
            if (p == null) {
                throw new IllegalStateException("partner.json: no property " + entity + "." + e.getKey());
            }
            JsonObject v = new JsonObject();
            v.add("id", p.get("id"));
            v.add("value", e.getValue());
            out.add(v);
        }
        return out;
    }

    private static String value(JsonArray values, JsonObject property) {
        for (JsonElement element : values) {
            JsonObject v = element.getAsJsonObject();
            if (v.get("id").getAsLong() == property.get("id").getAsLong() && !v.get("value").isJsonNull()) {
                return v.get("value").getAsString();
            }
        }
        return "";
    }

    private static JsonObject property(String entity, String codeName) {
        for (JsonElement element : data.getAsJsonObject("static").getAsJsonArray("properties")) {
            JsonObject p = element.getAsJsonObject();
            if (p.get("entity").getAsString().equals(entity) && p.get("code_name").getAsString().equals(codeName)) {
                return p;
            }
        }
        return null;
    }

    private static JsonObject property(long id) {
        return find(data.getAsJsonObject("static").getAsJsonArray("properties"), id);
    }

    private static JsonObject find(JsonArray array, long id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject ticket(String id) {
        synchronized (tickets) {
            for (JsonObject ticket : tickets) {
                if (isNumber(id) && ticket.get("id").getAsLong() == Long.parseLong(id)) {
                    return ticket;
                }
            }
        }
        return null;
    }

    private static boolean isNumber(String text) {
        return text.matches("\\d{1,18}");
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                out.add(part);
            }
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String photoPath(String url) {
        return url.startsWith(BASE) ? url.substring(BASE.length()) : url;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static byte[] sampleJpeg() {
        try {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x8BC34A));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject out = new JsonObject();
        out.addProperty("result", "ok");
        if (key != null) {
            out.add(key, value);
        }
        return out;
    }

    private static void refuse(HttpExchange ex, String reason) throws IOException {
        send(ex, 400, "text/plain; charset=utf-8", reason.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String reason) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("result", "error");
        out.addProperty("reason", reason);
        json(ex, status, out);
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
