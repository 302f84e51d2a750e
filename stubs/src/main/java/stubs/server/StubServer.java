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
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
    private JsonObject routes;                                             // vehicle id -> its trips

    private StubServer(JsonArray users) {
        this.users = users;
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(loadUsers());
        stub.routes = loadData().getAsJsonObject("routes");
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
        return loadData().getAsJsonArray("users");
    }

    private static JsonObject loadData() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/server/data.json")) {
            if (in == null) throw new IOException("stubs/server/data.json not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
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
            case "GET /report/routes": return withUser(key, user -> routesReport(user, url));
            case "GET /report/route_stops": return withUser(key, user -> routeStops(user, url));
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

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int STOPS_PAGE = 10;

    /** A trip of a vehicle; after it the vehicle stands at its address until its next trip. */
    private static final class Trip {
        final LocalDateTime start;
        final LocalDateTime end;
        final JsonObject json;

        Trip(JsonObject json) {
            LocalDate day = LocalDate.now().minusDays(json.get("days_ago").getAsLong());
            this.start = day.atTime(LocalTime.parse(json.get("start").getAsString()));
            this.end = day.atTime(LocalTime.parse(json.get("end").getAsString()));
            this.json = json;
        }
    }

    /** The vehicle's trips in time order. */
    private List<Trip> trips(String vehicleId) {
        List<Trip> trips = new ArrayList<>();
        JsonArray list = routes.getAsJsonArray(vehicleId);
        if (list != null) list.forEach(e -> trips.add(new Trip(e.getAsJsonObject())));
        trips.sort((a, b) -> a.start.compareTo(b.start));
        return trips;
    }

    /** The stop after trip i: from its end until the next trip starts, at most until till; null if it ends after till. */
    private static LocalDateTime[] stopAfter(List<Trip> trips, int i, LocalDateTime till) {
        LocalDateTime start = trips.get(i).end;
        if (!start.isBefore(till)) return null;
        LocalDateTime end = i + 1 < trips.size() && trips.get(i + 1).start.isBefore(till) ? trips.get(i + 1).start : till;
        return new LocalDateTime[] {start, end};
    }

    /**
     * One row per vehicle of the user, for its trips that start in the period: distances summed
     * (distance is the CAN one where a trip has it, else the GPS one), average fuel in l/100 km,
     * driving time and the time stood after those trips, and the drivers.
     */
    private JsonObject routesReport(JsonObject user, HttpUrl url) {
        LocalDateTime from = parseDateTime(url.queryParameter("from"));
        LocalDateTime till = parseDateTime(url.queryParameter("till"));
        if (from == null || till == null) return null;
        JsonArray rows = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("vehicles")) {
            JsonObject vehicle = e.getAsJsonObject();
            List<Trip> trips = trips(vehicle.get("id").getAsString());
            double can = 0, gps = 0, distance = 0, fuel = 0;
            long driven = 0, stopped = 0;
            Set<String> drivers = new LinkedHashSet<>();
            for (int i = 0; i < trips.size(); i++) {
                Trip trip = trips.get(i);
                if (trip.start.isBefore(from) || trip.start.isAfter(till)) continue;
                double tripCan = trip.json.get("distance_can").getAsDouble();
                double tripGps = trip.json.get("distance_gps").getAsDouble();
                can += tripCan;
                gps += tripGps;
                distance += tripCan > 0 ? tripCan : tripGps;
                fuel += trip.json.get("fuel").getAsDouble();
                driven += Duration.between(trip.start, trip.end).getSeconds();
                LocalDateTime[] stop = stopAfter(trips, i, till);
                if (stop != null) stopped += Duration.between(stop[0], stop[1]).getSeconds();
                drivers.add(trip.json.get("driver").getAsString());
            }
            JsonObject row = new JsonObject();
            row.addProperty("car_id", vehicle.get("id").getAsInt());
            row.addProperty("avg_fuel", distance > 0 ? round(fuel / distance * 100) : 0);
            row.addProperty("avg_fuel_source", vehicle.get("fuel_source").getAsString());
            row.addProperty("distance", round(distance));
            row.addProperty("distance_can", round(can));
            row.addProperty("distance_gps", round(gps));
            row.addProperty("time_driven", driven);
            row.addProperty("time_stopped", stopped);
            JsonArray names = new JsonArray();
            drivers.forEach(names::add);
            row.add("drivers", names);
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("data", rows);
        return data;
    }

    /** The stops after the vehicle's trips that start in the period, STOPS_PAGE a page (page counts from 0). */
    private JsonObject routeStops(JsonObject user, HttpUrl url) {
        LocalDateTime from = parseDateTime(url.queryParameter("from"));
        LocalDateTime till = parseDateTime(url.queryParameter("till"));
        String carId = url.queryParameter("car_id");
        int page;
        try {
            page = Integer.parseInt(url.queryParameter("page"));
        } catch (NumberFormatException e) {
            return null;
        }
        boolean own = false;
        for (JsonElement e : user.getAsJsonArray("vehicles")) {
            own |= e.getAsJsonObject().get("id").getAsString().equals(carId);
        }
        if (from == null || till == null || !own || page < 0) return null;
        List<Trip> trips = trips(carId);
        JsonArray stops = new JsonArray();
        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            LocalDateTime[] stop = stopAfter(trips, i, till);
            if (trip.start.isBefore(from) || trip.start.isAfter(till) || stop == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", carId + "-" + i);
            for (String field : new String[] {"lat", "lng", "address"}) item.add(field, trip.json.get(field));
            item.addProperty("start", DATE_TIME.format(stop[0]));
            item.addProperty("end", DATE_TIME.format(stop[1]));
            item.addProperty("duration", Duration.between(stop[0], stop[1]).getSeconds());
            stops.add(item);
        }
        JsonArray pageItems = new JsonArray();
        for (int i = page * STOPS_PAGE; i < Math.min(stops.size(), (page + 1) * STOPS_PAGE); i++) pageItems.add(stops.get(i));
        JsonObject data = new JsonObject();
        data.add("stops", pageItems);
        data.addProperty("has_more", (page + 1) * STOPS_PAGE < stops.size());
        return data;
    }

    private static LocalDateTime parseDateTime(String text) {
        try {
            return text == null ? null : LocalDateTime.parse(text, DATE_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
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

    private static JsonObject userJson(JsonObject user) {
        JsonObject out = new JsonObject();
        out.addProperty("id", user.get("id").getAsInt());
        for (String field : new String[] {"name", "email", "language", "timezone", "distance_unit", "fuel_unit"}) {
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
