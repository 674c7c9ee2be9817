// Stand-in for the firmware and factory server: a small local HTTP server (loopback, port 0, one
// worker thread) in the style of the Parse REST API the screens call. It serves stored records only.
//   ServerStandIn s = ServerStandIn.start();
//   s.addRecord("Firmware", "{\"xpowerNewSdk\":{\"url\":\"" + s.fileUrl("x.zip") + "\",\"versionCode\":5}}");
//   s.putFile("x.zip", bytes);
//   prefs.putString(PreferenceHelper.KEY_SERVER_URL, s.baseUrl());
// GET <base>classes/<Class>                  -> {"results":[every stored record of that class]}
// GET <base>classes/<Class>?where={"k":v,..} -> {"results":[the records whose fields equal all of k:v]}
// GET /files/<name>                          -> the stored bytes, 404 when none
// requests() lists every request line received ("GET /1/classes/Firmware?...").
package com.branolin.ble.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerStandIn implements HttpHandler {
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<String, List<JsonObject>> mClasses = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private int mNextObjectId = 1;

    private ServerStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        mServer.createContext("/", this);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static ServerStandIn start() throws IOException {
        return new ServerStandIn();
    }

    /** The value for the app's server setting (PreferenceHelper.KEY_SERVER_URL). */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/1/";
    }

    public String fileUrl(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/" + name;
    }

    /** Stores one record (a JSON object) of the class; like Parse, it gets an objectId if it has none. */
    public synchronized void addRecord(String className, String json) {
        JsonObject record = new JsonParser().parse(json).getAsJsonObject();
        // Unlike Parse, which also sets createdAt and updatedAt on every stored object, this adds
        // only objectId, so a record lacks those fields unless its JSON gives them.
        if (!record.has("objectId")) {
            record.addProperty("objectId", "obj" + mNextObjectId++);
        }
        List<JsonObject> records = mClasses.get(className);
        if (records == null) {
            records = new CopyOnWriteArrayList<>();
            mClasses.put(className, records);
        }
        records.add(record);
    }

    public void putFile(String name, byte[] data) {
        mFiles.put(name, data);
    }

    public List<String> requests() {
        return Collections.unmodifiableList(mRequests);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // No request header is checked, whereas Parse refuses requests that lack its application
        // id header.
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        mRequests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            int classes = path.indexOf("/classes/");
            if ("GET".equals(exchange.getRequestMethod()) && classes >= 0) {
                JsonArray results = new JsonArray();
                JsonObject where = where(query);
                List<JsonObject> records = mClasses.get(path.substring(classes + "/classes/".length()));
                if (records != null) {
                    for (JsonObject record : records) {
                        if (matches(record, where)) {
                            results.add(record);
                        }
                    }
                }
                JsonObject body = new JsonObject();
                body.add("results", results);
                send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")
                    && mFiles.containsKey(path.substring("/files/".length()))) {
                send(exchange, 200, "application/zip", mFiles.get(path.substring("/files/".length())));
            } else {
                // Every method but GET ends here with 404, including the POST that creates an
                // object in Parse.
                send(exchange, 404, "application/json", "{\"code\":101,\"error\":\"object not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", "{\"code\":102,\"error\":\"invalid query\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Only the where parameter is read; limit, skip, order and count are ignored, so every match
     * comes back, whereas Parse returns at most 100 results by default.
     */
    private static JsonObject where(String rawQuery) throws UnsupportedEncodingException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("where=")) {
                    return new JsonParser().parse(URLDecoder.decode(pair.substring(6), "UTF-8")).getAsJsonObject();
                }
            }
        }
        return new JsonObject();
    }

    private static boolean matches(JsonObject record, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            // Conditions are plain equality of JSON values: Parse operators such as $gt or $in are
            // not evaluated, so such a condition matches only a field that holds that same object.
            if (!condition.getValue().equals(record.get(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
