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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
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
            case "GET /driver/list": return withUser(key, StubServer::drivers);
            case "GET /driver/behavior": return withUser(key, user -> behaviorRanking(user, url, "driver"));
            case "GET /car/behavior": return withUser(key, user -> behaviorRanking(user, url, "car"));
            case "GET /driver/behavior_detail": return withUser(key, user -> behaviorDetail(user, url, "driver"));
            case "GET /car/behavior_detail": return withUser(key, user -> behaviorDetail(user, url, "car"));
            case "GET /driver/behavior_events": return withUser(key, user -> behaviorEvents(user, url, "driver"));
            case "GET /car/behavior_events": return withUser(key, user -> behaviorEvents(user, url, "car"));
            case "GET /user/behavior_metrics": return behaviorMetrics(url);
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
        for (String field : new String[] {"name", "email", "language", "timezone"}) {
            out.addProperty(field, user.get(field).getAsString());
        }
        out.addProperty("company_id", user.get("company_id").getAsInt());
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

    // Driving behaviour, computed from the user's drives in data.json ("day" counts from today, -1 is
    // yesterday). A score is 100 less 10 for each event per 100 km (never below 0), graded A from 90,
    // B from 80, C from 70, D from 60, else E; only vehicles and drivers that drove in a period rank.

    private static JsonObject behavior(JsonObject user) {
        return user.has("behavior") ? user.getAsJsonObject("behavior")
                : JsonParser.parseString("{\"metrics\": [], \"drivers\": [], \"drives\": []}").getAsJsonObject();
    }

    private static JsonObject drivers(JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("drivers", behavior(user).getAsJsonArray("drivers").deepCopy());
        return data;
    }

    /** The drivers, or the vehicles ("car") with their number and "number (label)" as name. */
    private static List<JsonObject> entities(JsonObject user, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : type.equals("car") ? user.getAsJsonArray("vehicles") : behavior(user).getAsJsonArray("drivers")) {
            JsonObject entity = e.getAsJsonObject().deepCopy();
            if (type.equals("car")) entity.addProperty("name", carName(entity));
            out.add(entity);
        }
        return out;
    }

    private static String carName(JsonObject car) {
        return car.get("number").getAsString() + " (" + car.get("label").getAsString() + ")";
    }

    /** The first and last day of the start and end parameters ("yyyy-MM-dd HH:mm:ss"), or null. */
    private static LocalDate[] period(HttpUrl url) {
        try {
            return new LocalDate[] {LocalDate.parse(url.queryParameter("start").substring(0, 10)),
                    LocalDate.parse(url.queryParameter("end").substring(0, 10))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalDate driveDay(JsonObject drive) {
        return LocalDate.now().plusDays(drive.get("day").getAsInt());
    }

    /** The drives of one vehicle or driver (of all when id is null) between the two days. */
    private static List<JsonObject> drives(JsonObject user, String type, String id, LocalDate from, LocalDate to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : behavior(user).getAsJsonArray("drives")) {
            JsonObject drive = e.getAsJsonObject();
            LocalDate day = driveDay(drive);
            if ((id == null || drive.get(type).getAsString().equals(id)) && !day.isBefore(from) && !day.isAfter(to)) {
                out.add(drive);
            }
        }
        return out;
    }

    /** Distance, minutes and events per metric of the drives, and their value and grade if any distance. */
    private static JsonObject score(JsonObject user, List<JsonObject> drives) {
        double km = 0;
        int minutes = 0;
        int events = 0;
        Map<String, Integer> counts = new HashMap<>();
        for (JsonObject drive : drives) {
            km += drive.get("km").getAsDouble();
            minutes += drive.get("minutes").getAsInt();
            for (JsonElement event : drive.getAsJsonArray("events")) {
                counts.merge(event.getAsJsonObject().get("metric").getAsString(), 1, Integer::sum);
                events++;
            }
        }
        JsonArray metrics = new JsonArray();
        for (JsonElement m : behavior(user).getAsJsonArray("metrics")) {
            JsonObject metric = m.getAsJsonObject();
            JsonObject count = new JsonObject();
            count.add("id", metric.get("id"));
            count.add("title", metric.get("title"));
            count.addProperty("value", counts.getOrDefault(metric.get("id").getAsString(), 0));
            metrics.add(count);
        }
        JsonObject score = new JsonObject();
        score.addProperty("distance", km);
        score.addProperty("minutes", minutes);
        score.add("metrics", metrics);
        if (km > 0) {
            double value = Math.round(Math.max(0, 100 - 1000 * events / km) * 10) / 10.0;
            score.addProperty("value", value);
            score.addProperty("grade", value >= 90 ? "A" : value >= 80 ? "B" : value >= 70 ? "C" : value >= 60 ? "D" : "E");
        }
        return score;
    }

    /** The vehicles or drivers that drove between the two days, best first, with their place. */
    private static List<JsonObject> ranking(JsonObject user, String type, LocalDate from, LocalDate to) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject entity : entities(user, type)) {
            String id = entity.get("id").getAsString();
            JsonObject row = score(user, drives(user, type, id, from, to));
            if (!row.has("grade")) continue;
            row.addProperty("id", id);
            row.add("name", entity.get("name"));
            rows.add(row);
        }
        rows.sort(Comparator.comparingDouble((JsonObject row) -> row.get("value").getAsDouble()).reversed());
        for (int i = 0; i < rows.size(); i++) rows.get(i).addProperty("place", i + 1);
        return rows;
    }

    private static JsonObject behaviorRanking(JsonObject user, HttpUrl url, String type) {
        LocalDate[] period = period(url);
        if (period == null) return null;
        List<JsonObject> rows = ranking(user, type, period[0], period[1]);
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        JsonObject data = new JsonObject();
        data.add(type.equals("car") ? "cars" : "drivers", list);
        if (!rows.isEmpty()) {
            JsonObject company = score(user, drives(user, type, null, period[0], period[1]));
            company.addProperty("id", "company");
            company.addProperty("name", "Company");
            data.add("company", company);
            data.add("best", rows.get(0));
            data.add("worst", rows.get(rows.size() - 1));
        }
        return data;
    }

    /** One vehicle's or driver's period, with the grades of the three periods of the same length before it. */
    private static JsonObject behaviorDetail(JsonObject user, HttpUrl url, String type) {
        LocalDate[] period = period(url);
        String id = url.queryParameter("id");
        JsonObject entity = entities(user, type).stream()
                .filter(e -> e.get("id").getAsString().equals(id)).findFirst().orElse(null);
        if (period == null || entity == null) return null;
        List<JsonObject> drives = drives(user, type, id, period[0], period[1]);
        JsonObject score = score(user, drives);
        long days = ChronoUnit.DAYS.between(period[0], period[1]) + 1;
        JsonArray history = new JsonArray();
        for (int i = 3; i >= 0; i--) {
            LocalDate from = period[0].minusDays(days * i);
            JsonObject earlier = score(user, drives(user, type, id, from, period[1].minusDays(days * i)));
            JsonObject grade = new JsonObject();
            grade.addProperty("title", from.format(DateTimeFormatter.ofPattern("dd.MM")));
            grade.add("grade", earlier.get("grade"));
            grade.addProperty("value", earlier.has("value") ? earlier.get("value").getAsDouble() : 0);
            history.add(grade);
        }
        Set<String> driven = new LinkedHashSet<>();
        for (JsonObject drive : drives) {
            String other = type.equals("car") ? "driver" : "car";
            entities(user, other).stream().filter(e -> e.get("id").equals(drive.get(other)))
                    .forEach(e -> driven.add(e.get("name").getAsString()));
        }
        JsonArray drivenList = new JsonArray();
        driven.forEach(drivenList::add);
        JsonObject performance = new JsonObject();
        performance.add("distance", score.get("distance"));
        performance.add("minutes", score.get("minutes"));
        JsonObject periodData = new JsonObject();
        periodData.add("metrics", score.get("metrics"));
        periodData.add(type.equals("car") ? "driven_drivers" : "driven_cars", drivenList);
        periodData.add("grade", score.get("grade"));
        periodData.add("value", score.get("value"));
        ranking(user, type, period[0], period[1]).stream().filter(r -> r.get("id").getAsString().equals(id))
                .forEach(r -> periodData.add("place", r.get("place")));
        periodData.add("performance", performance);
        JsonObject overall = new JsonObject();
        overall.addProperty("driver_count", ranking(user, "driver", period[0], period[1]).size());
        overall.addProperty("vehicle_count", ranking(user, "car", period[0], period[1]).size());
        JsonObject behavior = new JsonObject();
        behavior.add("overall", overall);
        behavior.add("grade_history", history);
        behavior.add("period", periodData);
        JsonObject data = new JsonObject();
        data.add("fullname", entity.get(type.equals("car") ? "number" : "name"));
        data.add("phone", entity.get("phone"));
        data.add("behavior", behavior);
        return data;
    }

    /** One vehicle's or driver's routes and events between two days, the events grouped by metric. */
    private static JsonObject behaviorEvents(JsonObject user, HttpUrl url, String type) {
        LocalDate[] period = period(url);
        String id = url.queryParameter("id");
        if (period == null || id == null) return null;
        List<JsonObject> drives = drives(user, type, id, period[0], period[1]);
        JsonArray routes = new JsonArray();
        Map<String, JsonArray> byMetric = new HashMap<>();
        for (int d = 0; d < drives.size(); d++) {
            JsonObject drive = drives.get(d);
            JsonObject route = new JsonObject();
            route.add("coords", coords(drive.getAsJsonArray("route")));
            routes.add(route);
            JsonArray events = drive.getAsJsonArray("events");
            for (int e = 0; e < events.size(); e++) {
                JsonObject event = events.get(e).getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("id", d + "-" + e);
                out.addProperty("time", driveDay(drive) + " " + event.get("time").getAsString() + ":00");
                out.add("coords", coords(event.getAsJsonArray("at")));
                byMetric.computeIfAbsent(event.get("metric").getAsString(), k -> new JsonArray()).add(out);
            }
        }
        JsonArray groups = new JsonArray();
        for (JsonElement m : behavior(user).getAsJsonArray("metrics")) {
            JsonObject metric = m.getAsJsonObject();
            JsonArray events = byMetric.get(metric.get("id").getAsString());
            if (events == null) continue;
            JsonObject group = new JsonObject();
            group.add("id", metric.get("id"));
            group.add("color", metric.get("color"));
            group.add("events", events);
            groups.add(group);
        }
        JsonObject data = new JsonObject();
        data.add("groups", groups);
        data.add("score_board", drives.isEmpty() ? new JsonArray() : score(user, drives).get("metrics"));
        if (!drives.isEmpty()) {
            JsonObject base = new JsonObject();
            base.addProperty("color", "1E6FD9");
            base.add("base_events", routes);
            data.add("base", base);
        }
        return data;
    }

    private static JsonArray coords(JsonArray points) {
        JsonArray out = new JsonArray();
        for (JsonElement p : points) {
            JsonObject point = new JsonObject();
            point.add("lat", p.getAsJsonArray().get(0));
            point.add("lng", p.getAsJsonArray().get(1));
            out.add(point);
        }
        return out;
    }

    /** The metrics that the behaviour score counts, for a user's vehicle or driver. */
    private MockResponse behaviorMetrics(HttpUrl url) {
        String type = url.queryParameter("type");
        for (JsonElement e : users) {
            JsonObject user = e.getAsJsonObject();
            if (!user.get("id").getAsString().equals(url.queryParameter("user_id")) || type == null
                    || !(type.equals("car") || type.equals("driver"))) continue;
            JsonObject data = new JsonObject();
            data.add("metrics", behavior(user).getAsJsonArray("metrics").deepCopy());
            return ok(data);
        }
        return error("invalid_data", "Unknown user or type.");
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
