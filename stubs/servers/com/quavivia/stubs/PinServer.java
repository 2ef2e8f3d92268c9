// Stand-in for the vendor's pin server (BuildVars.CHAMPION_HOST): the project settings of a pin
// (/check_pin/<pin>/) and the app versions of a project (/app_version/<project>/), from pin.json.
package com.quavivia.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class PinServer {

    private static HttpServer server;
    private static JsonObject data;
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    public static synchronized void start() {
        if (server != null) return;
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
            server.createContext("/", PinServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("PinServer did not start: " + e, e);
        }
    }

    /** Stops the server, so that the app meets a network failure. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Reloads pin.json (undoing setVersions) and forgets the requests. */
    public static synchronized void reset() {
        String dir = System.getProperty("stubs.data", "stubs/servers/data");
        try (Reader reader = Files.newBufferedReader(Paths.get(dir, "pin.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        requests.clear();
    }

    /** The paths requested, in order. */
    public static List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Sets the minimal and the current app version published for the project. */
    public static synchronized void setVersions(String project, int min, int current) {
        JsonObject versions = new JsonObject();
        versions.addProperty("min_version", min);
        versions.addProperty("current_version", current);
        data.getAsJsonObject("versions").add(project, versions);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        // "/check_pin/1234/" -> ["", "check_pin", "1234"]
        String[] parts = path.split("/");
        int status = 404;
        JsonObject body;
        synchronized (PinServer.class) {
            JsonElement found = null;
            if (parts.length == 3 && parts[1].equals("check_pin")) {
                found = data.getAsJsonObject("pins").get(parts[2]);
            } else if (parts.length == 3 && parts[1].equals("app_version")) {
                found = data.getAsJsonObject("versions").get(parts[2]);
            }
            if (found != null) {
                status = 200;
                body = new JsonObject();
                body.addProperty("result", "ok");
                for (Map.Entry<String, JsonElement> entry : found.getAsJsonObject().entrySet()) {
                    body.add(entry.getKey(), entry.getValue().deepCopy());
                }
            } else {
                body = new JsonObject();
                body.addProperty("result", "error");
                boolean pin = parts.length > 1 && parts[1].equals("check_pin");
                body.addProperty("reason", pin ? "Неверный пин-код" : "Не найдено: " + path);
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
