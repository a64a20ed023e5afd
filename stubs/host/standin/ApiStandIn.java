package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's API server, which can't be had: a small working server on this machine
 * (the JDK's com.sun.net.httpserver), at the port of the app's api_base_url setting, in the same
 * JVM as the app. It serves the server list, each listed server's OpenVPN config and the app
 * settings from the data files in stubs/api, and keeps the devices and the connection history,
 * first loaded from devices.json and history.json: a device is created on its first post with the
 * free allowance of the settings, read back by its uuid (an unknown uuid is not found), and updated
 * with the bytes left that the app sends; once its bytes left reach zero its trial is used up, and
 * stays so. Nothing is written back to the data files.
 */
public final class ApiStandIn {
    public static final int PORT = 18780;
    private static final Path DATA = Paths.get("stubs", "api");
    private static final double MEGABYTE = 1024 * 1024;
    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static JsonArray servers;
    private static JsonObject settings;
    private static final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private static final List<JsonObject> history = new ArrayList<>();

    /**
     * Starts the server, once in a process, and loads its state from the data files.
     */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/api/", ApiStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        servers = read("servers.json").getAsJsonArray();
        settings = read("settings.json").getAsJsonObject();
        devices.clear();
        for (JsonElement device : read("devices.json").getAsJsonArray()) {
            devices.put(uuidOf(device.getAsJsonObject()), device.getAsJsonObject());
        }
        history.clear();
        for (JsonElement entry : read("history.json").getAsJsonArray()) {
            history.add(entry.getAsJsonObject());
        }
    }

    public static synchronized JsonObject device(String uuid) {
        return devices.get(uuid);
    }

    public static synchronized List<JsonObject> history() {
        return new ArrayList<>(history);
    }

    private static JsonElement read(String file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(DATA.resolve(file)), StandardCharsets.UTF_8));
    }

    private static String uuidOf(JsonObject device) {
        return device.getAsJsonObject("deviceUUID").get("uuid").getAsString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        String request = exchange.getRequestMethod() + " " + path[0];
        synchronized (ApiStandIn.class) {
            switch (request) {
                case "GET servers":
                    send(exchange, 200, servers);
                    return;
                case "GET configs":
                    sendConfig(exchange, path);
                    return;
                case "GET settings":
                    send(exchange, 200, settings);
                    return;
                case "GET devices":
                    JsonObject found = path.length == 2 ? devices.get(path[1]) : null;
                    send(exchange, found == null ? 404 : 200, found);
                    return;
                case "POST devices":
                    send(exchange, 200, createDevice(body(exchange)));
                    return;
                case "PUT devices":
                    JsonObject updated = updateDevice(body(exchange));
                    send(exchange, updated == null ? 404 : 200, updated);
                    return;
                case "POST history":
                    JsonObject entry = body(exchange);
                    history.add(entry);
                    send(exchange, 200, entry);
                    return;
                default:
                    send(exchange, 404, null);
            }
        }
    }

    private static JsonObject createDevice(JsonObject posted) {
        String uuid = uuidOf(posted);
        if (!devices.containsKey(uuid)) {
            JsonObject device = new JsonObject();
            device.add("deviceUUID", posted.get("deviceUUID"));
            device.addProperty("bytesRest", settings.get("freeTrafficMegabytes").getAsDouble() * MEGABYTE);
            device.addProperty("isTrialTrafficExceeded", false);
            devices.put(uuid, device);
        }
        return devices.get(uuid);
    }

    private static JsonObject updateDevice(JsonObject posted) {
        JsonObject device = devices.get(uuidOf(posted));
        if (device != null) {
            double bytesRest = posted.get("bytesRest").getAsDouble();
            device.addProperty("bytesRest", bytesRest);
            if (bytesRest <= 0) {
                device.addProperty("isTrialTrafficExceeded", true);
            }
        }
        return device;
    }

    /**
     * A config is served for a server of the list only, and may be cached by the client.
     */
    private static void sendConfig(HttpExchange exchange, String[] path) throws IOException {
        JsonObject server = new JsonObject();
        server.addProperty("countryCode", path.length == 3 ? path[1] : "");
        server.addProperty("configFile", path.length == 3 ? path[2] : "");
        if (!servers.contains(server)) {
            send(exchange, 404, null);
            return;
        }
        byte[] config = Files.readAllBytes(DATA.resolve("configs").resolve(path[2]));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
        sendBytes(exchange, 200, config);
    }

    private static JsonObject body(HttpExchange exchange) {
        return new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(exchange, status, (body == null ? "{}" : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
