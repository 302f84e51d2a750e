// Stand-in for the fleet backend the app's Retrofit services call: serves its HTTP endpoints on 127.0.0.1 from data.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StubServer {

    private final MockWebServer server = new MockWebServer();
    private final JsonArray users;
    private final Map<String, JsonObject> sessions = new HashMap<>();      // key -> user
    private final Map<Integer, String> androidTokens = new HashMap<>();    // user id -> push token

    private StubServer(JsonArray users) {
        this.users = users;
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(loadUsers());
        stub.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return stub.handle(request);
            }
        });
        stub.server.start(InetAddress.getByName("127.0.0.1"), port);
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last push token saved through user/set_android_token for that user, or null. */
    public synchronized String androidToken(String email) {
        JsonObject user = findUser(email);
        return user == null ? null : androidTokens.get(user.get("id").getAsInt());
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server: " + stub.baseUrl());
        Thread.currentThread().join();
    }

    private static JsonArray loadUsers() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/server/data.json")) {
            if (in == null) throw new IOException("stubs/server/data.json not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("users");
        }
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        Map<String, String> form = "POST".equals(request.getMethod())
                ? parseForm(request.getBody().readUtf8()) : Map.of();
        String key = form.containsKey("key") ? form.get("key") : url.queryParameter("key");
        switch (request.getMethod() + " " + path) {
            case "POST /user/login": return login(form);
            case "POST /user/reset_password": return resetPassword(form);
            case "GET /user/get": return withUser(key, user -> {
                JsonObject data = new JsonObject();
                data.add("user", userJson(user));
                data.add("access", user.get("access").deepCopy());
                return data;
            });
            case "GET /car/list": return withUser(key, user -> {
                JsonObject data = new JsonObject();
                data.add("units", user.getAsJsonArray("vehicles").deepCopy());
                return data;
            });
            case "POST /user/set_android_token": return setAndroidToken(key, form);
            case "GET /menu/badges": return withUser(key, user -> {
                JsonObject data = new JsonObject();
                data.addProperty("unread_messages", user.get("unread_messages").getAsInt());
                return data;
            });
            case "GET /maintenance/overdue": return withUser(key, user -> {
                JsonObject data = new JsonObject();
                data.addProperty("licences", countOverdue(user.getAsJsonArray("licences")));
                data.addProperty("service_reminders", countOverdue(user.getAsJsonArray("service_reminders")));
                return data;
            });
            case "POST /car/set_favorite": return setFavorite(key, form);
            case "GET /car/routes": return carRoutes(key, url);
            case "GET /car/alerts": return carAlerts(key, url);
            case "POST /user/set_alerts_read": return setAlertsRead(key, form);
            default:
                return error("unknown", "Unknown endpoint: " + request.getMethod() + " " + path).setResponseCode(404);
        }
    }

    private MockResponse login(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return error("invalid_data", "Email and password are required.");
        }
        JsonObject user = findUser(email);
        if (user == null || !user.get("password").getAsString().equals(password)) {
            return error("auth", "Wrong email or password.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        JsonObject data = new JsonObject();
        data.addProperty("key", token);
        data.add("user", userJson(user));
        data.add("access", user.get("access").deepCopy());
        return ok(data);
    }

    private MockResponse resetPassword(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        if (email.isEmpty() || findUser(email) == null) {
            return error("invalid_data", "No user with this email address.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("sent", true);
        return ok(data);
    }

    private MockResponse setAndroidToken(String key, Map<String, String> form) {
        return withUser(key, user -> {
            String token = form.getOrDefault("token", "").trim();
            if (token.isEmpty()) return null;
            androidTokens.put(user.get("id").getAsInt(), token);
            JsonObject data = new JsonObject();
            data.addProperty("saved", true);
            return data;
        });
    }

    private MockResponse setFavorite(String key, Map<String, String> form) {
        return withUser(key, user -> {
            JsonObject car = findVehicle(user, form.get("car_id"));
            if (car == null) return null;
            car.addProperty("favorite", "1".equals(form.get("favorite")));
            JsonObject data = new JsonObject();
            data.add("favorite", car.get("favorite"));
            return data;
        });
    }

    /** The car's routes that overlap from..till (epoch seconds), oldest first, with the stops between them. */
    private MockResponse carRoutes(String key, HttpUrl url) {
        return withUser(key, user -> {
            String carId = url.queryParameter("car_id");
            long from = parseLong(url.queryParameter("from"));
            long till = parseLong(url.queryParameter("till"));
            if (findVehicle(user, carId) == null || from < 0 || till < from) return null;
            JsonArray routes = new JsonArray();
            JsonObject previous = null;
            for (JsonElement e : carData(user, "routes", carId)) {
                JsonObject route = e.getAsJsonObject();
                long start = Instant.parse(route.get("start").getAsString()).getEpochSecond();
                long end = Instant.parse(route.get("end").getAsString()).getEpochSecond();
                if (end <= from || start >= till) continue;
                if (previous != null) routes.add(stop(previous, start));
                JsonObject item = route.deepCopy();
                item.addProperty("type", "route");
                item.addProperty("start", start);
                item.addProperty("end", end);
                item.addProperty("distance", Math.round(distance(route.getAsJsonArray("points"))));
                routes.add(item);
                previous = item;
            }
            JsonObject data = new JsonObject();
            data.add("routes", routes);
            return data;
        });
    }

    /** A page of the car's alerts, newest first. */
    private MockResponse carAlerts(String key, HttpUrl url) {
        return withUser(key, user -> {
            String carId = url.queryParameter("car_id");
            long offset = parseLong(url.queryParameter("offset"));
            long limit = parseLong(url.queryParameter("limit"));
            if (findVehicle(user, carId) == null || offset < 0 || limit <= 0) return null;
            List<JsonObject> alerts = new ArrayList<>();
            for (JsonElement e : carData(user, "alerts", carId)) alerts.add(e.getAsJsonObject().deepCopy());
            alerts.sort(Comparator.comparingLong((JsonObject a) -> a.get("datetime").getAsLong()).reversed());
            JsonArray list = new JsonArray();
            for (int i = (int) offset; i < Math.min(alerts.size(), offset + limit); i++) {
                alerts.get(i).addProperty("car_id", carId);
                list.add(alerts.get(i));
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            return data;
        });
    }

    private MockResponse setAlertsRead(String key, Map<String, String> form) {
        return withUser(key, user -> {
            JsonObject car = findVehicle(user, form.get("car_id"));
            if (car == null) return null;
            car.addProperty("alerts_unread", 0);
            JsonObject data = new JsonObject();
            data.addProperty("alerts_unread", 0);
            return data;
        });
    }

    private interface UserHandler {
        /** Returns the data payload, or null when the input is invalid. */
        JsonObject handle(JsonObject user);
    }

    private MockResponse withUser(String key, UserHandler handler) {
        JsonObject user = key == null ? null : sessions.get(key);
        if (user == null) return error("auth", "Unknown or expired key.");
        JsonObject data = handler.handle(user);
        return data == null ? error("invalid_data", "Missing or invalid input.") : ok(data);
    }

    private JsonObject findUser(String email) {
        if (email == null) return null;
        String wanted = email.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : users) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("email").getAsString().toLowerCase(Locale.ROOT).equals(wanted)) return user;
        }
        return null;
    }

    private static JsonObject findVehicle(JsonObject user, String carId) {
        for (JsonElement e : user.getAsJsonArray("vehicles")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(carId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The user's entries of that kind ("routes", "alerts") for the car, or none. */
    private static JsonArray carData(JsonObject user, String kind, String carId) {
        JsonObject byCar = user.getAsJsonObject(kind);
        return byCar != null && byCar.has(carId) ? byCar.getAsJsonArray(carId) : new JsonArray();
    }

    /** Standing where the route ended, from its end until the next route starts. */
    private static JsonObject stop(JsonObject route, long until) {
        JsonArray points = route.getAsJsonArray("points");
        JsonArray last = points.get(points.size() - 1).getAsJsonArray();
        JsonObject stop = new JsonObject();
        stop.addProperty("type", "stop");
        stop.add("start", route.get("end"));
        stop.addProperty("end", until);
        stop.add("address", route.get("end_address"));
        stop.add("lat", last.get(0));
        stop.add("lng", last.get(1));
        return stop;
    }

    /** Length in metres of the line through the points ([lat, lng] each), on a sphere of the earth's mean radius. */
    private static double distance(JsonArray points) {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            JsonArray a = points.get(i - 1).getAsJsonArray();
            JsonArray b = points.get(i).getAsJsonArray();
            double lat1 = Math.toRadians(a.get(0).getAsDouble());
            double lat2 = Math.toRadians(b.get(0).getAsDouble());
            double dLat = lat2 - lat1;
            double dLng = Math.toRadians(b.get(1).getAsDouble() - a.get(1).getAsDouble());
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            metres += 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
        return metres;
    }

    /** The number, or -1 when it is missing or not a number. */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject out = new JsonObject();
        out.addProperty("id", user.get("id").getAsInt());
        for (String field : new String[] {"name", "email", "language", "timezone"}) {
            out.addProperty(field, user.get(field).getAsString());
        }
        return out;
    }

    private static int countOverdue(JsonArray items) {
        LocalDate today = LocalDate.now();
        int count = 0;
        for (JsonElement item : items) {
            if (LocalDate.parse(item.getAsJsonObject().get("due").getAsString()).isBefore(today)) count++;
        }
        return count;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static MockResponse ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return json(body);
    }

    private static MockResponse error(String code, String msg) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("msg", msg);
        JsonObject body = new JsonObject();
        body.add("error", err);
        return json(body);
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
