// Stand-in for the fleet backend the app's Retrofit services call: serves its HTTP endpoints on 127.0.0.1 from data.json.
// Its realtime socket is StubSocket, on the same server.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Arrays;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StubServer {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final MockWebServer server = new MockWebServer();
    private final JsonArray users;
    private final JsonArray alertTypes;
    private final Map<String, JsonObject> sessions = new HashMap<>();      // key -> user
    private final Map<Integer, String> androidTokens = new HashMap<>();    // user id -> push token
    private final JsonObject routes;                                       // vehicle id -> its trips
    private final StubMessaging messaging = new StubMessaging();
    private final StubSocket socket = new StubSocket(messaging);
    private final Map<String, byte[]> carImages = new HashMap<>();         // car id -> uploaded photo

    /** The labels of the vehicle specs, in English: the only language here. */
    private static final String[][] SPEC_LABELS = {
        {"driver", "Driver"}, {"currentFuel", "Fuel"}, {"mileage", "Mileage"}, {"engineHours", "Engine hours"},
        {"makeModel", "Make and model"}, {"year", "Year"}, {"power", "Power"}, {"cubicCapacity", "Engine size"},
        {"weight", "Weight"}, {"emissionClass", "Emission class"}, {"co2Emissions", "CO2 emissions"}, {"vin", "VIN"},
        {"regCertNo", "Registration certificate"}
    };

    private StubServer(JsonObject data) {
        this.users = data.getAsJsonArray("users");
        this.alertTypes = data.getAsJsonArray("alert_types");
        this.routes = data.getAsJsonObject("routes");
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(loadData());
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
        socket.shutdown();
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

    /** The emails of the users whose realtime sockets are open and logged in. */
    public List<String> socketUsers() {
        return socket.users();
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server: " + stub.baseUrl());
        Thread.currentThread().join();
    }

    /** The user's data as the server now keeps it (a copy), or null. */
    public synchronized JsonObject user(String email) {
        JsonObject user = findUser(email);
        return user == null ? null : user.deepCopy();
    }

    private static JsonObject loadData() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/server/data.json")) {
            if (in == null) throw new IOException("stubs/server/data.json not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        Map<String, String> form = "POST".equals(request.getMethod()) && !String.valueOf(request.getHeader("Content-Type")).startsWith("multipart/")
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
                data.addProperty("unread_messages", messaging.unread(user.get("id").getAsInt()));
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
            case "POST /car/set_favorite": return setFavorite(key, form);
            case "GET /car/routes": return carRoutes(key, url);
            case "GET /car/alerts": return carAlerts(key, url);
            case "POST /user/set_alerts_read": return setAlertsRead(key, form);
            case "GET /maintenance/fleet": return withUser(key, this::fleet);
            case "GET /maintenance/services": return withUser(key, user -> services(user, url.queryParameter("car_id")));
            case "POST /maintenance/service_done": return withUser(key, user -> serviceDone(user, form.get("id")));
            case "GET /maintenance/repairs": return withUser(key, user -> repairs(user, url.queryParameter("car_id")));
            case "GET /maintenance/documents": return withUser(key, user -> documents(user, url.queryParameter("car_id")));
            case "GET /maintenance/car": return withUser(key, user -> maintenanceCar(user, url));
            case "POST /maintenance/car_image": return withUser(key, user -> carImage(user, url, request));
            case "GET /maintenance/image": return carImageFile(url.queryParameter("car_id"));
            case "GET /fuel/tanks_summary": return withUser(key, user -> fuelTanksSummary(user, url));
            case "POST /user/logout": return withUser(key, user -> {
                sessions.remove(key);
                return new JsonObject();
            });
            case "GET /user/groups": return withUser(key, user -> wrap("groups", user.get("groups").deepCopy()));
            case "POST /user/set_group_setting": return withUser(key, user -> setGroupSetting(user, form));
            case "POST /user/set_map_setting": return withUser(key, user -> setMapSetting(user, form));
            case "POST /user/set_language": return withUser(key, user -> setLanguage(user, form));
            case "GET /territory/list": return withUser(key, user -> wrap("territories", user.get("territories").deepCopy()));
            case "POST /territory/add": return withUser(key, user -> saveTerritory(user, form, false));
            case "POST /territory/edit": return withUser(key, user -> saveTerritory(user, form, true));
            case "POST /territory/delete": return withUser(key, user -> deleteTerritory(user, form));
            case "GET /notifications/groups": return withUser(key, user -> wrap("groups", user.get("alert_groups").deepCopy()));
            case "POST /notifications/set_group": return withUser(key, user -> setAlertGroup(user, form));
            case "POST /support/report": return withUser(key, user -> problemReport(user, form));
            case "GET /alerts/list": return withUser(key, this::alertList);
            case "GET /alerts/types": return withUser(key, user -> wrap("types", alertTypes.deepCopy()));
            case "GET /alerts/info": return withUser(key, user -> alertInfo(url.queryParameter("type_id")));
            case "POST /alerts/save": return withUser(key, user -> saveAlert(user, form));
            case "GET /socket/get_login_data": return withUser(key, user ->
                    socket.loginData(user, "ws://" + url.host() + ":" + url.port() + "/socket"));
            case "GET /socket": return socket.upgrade();
            case "GET /messaging/workspaces": return messaging(key, messaging::workspaces);
            case "GET /messaging/conversations": return messaging(key, user -> messaging.conversations(user, url.queryParameter("workspace_id")));
            case "GET /messaging/contacts": return messaging(key, messaging::contacts);
            case "GET /messaging/conversation/get": return messaging(key, user -> messaging.get(user, url.queryParameter("conversation_id")));
            case "POST /messaging/conversation/read": return messaging(key, user -> messaging.read(user, form.get("conversation_id")));
            case "POST /messaging/conversation/create": return messaging(key, user -> messaging.create(user, form));
            default:
                return error("unknown", "Unknown endpoint: " + request.getMethod() + " " + path).setResponseCode(404);
        }
    }

    /**
     * The user's fuel changes from "from" to "till" (yyyy-MM-dd HH:mm:ss in the user's time zone), each at
     * its UTC time. data.json dates them by days before today and local time; a positive amount is a refill.
     */
    private static JsonObject fuelTanksSummary(JsonObject user, HttpUrl url) {
        ZoneId zone = ZoneId.of(user.get("timezone").getAsString());
        ZonedDateTime from;
        ZonedDateTime till;
        try {
            from = LocalDateTime.parse(url.queryParameter("from"), DATE_TIME).atZone(zone);
            till = LocalDateTime.parse(url.queryParameter("till"), DATE_TIME).atZone(zone);
        } catch (RuntimeException e) {
            return null;
        }
        Map<String, String> numbers = new HashMap<>();
        for (JsonElement vehicle : user.getAsJsonArray("vehicles")) {
            numbers.put(vehicle.getAsJsonObject().get("id").getAsString(), vehicle.getAsJsonObject().get("number").getAsString());
        }
        JsonArray changes = new JsonArray();
        LocalDate today = LocalDate.now(zone);
        for (JsonElement e : user.getAsJsonArray("fuel_changes")) {
            JsonObject change = e.getAsJsonObject();
            ZonedDateTime at = today.minusDays(change.get("days_ago").getAsLong())
                    .atTime(LocalTime.parse(change.get("time").getAsString())).atZone(zone);
            if (at.isBefore(from) || at.isAfter(till)) continue;
            String carId = change.get("car_id").getAsString();
            double amount = change.get("amount").getAsDouble();
            JsonObject out = new JsonObject();
            out.addProperty("car_id", carId);
            out.addProperty("car_number", numbers.get(carId));
            out.addProperty("gmt", at.withZoneSameInstant(ZoneOffset.UTC).format(DATE_TIME));
            out.addProperty("refill", amount > 0);
            out.addProperty("amount", amount);
            out.add("lat", change.get("lat"));
            out.add("lng", change.get("lng"));
            changes.add(out);
        }
        JsonObject data = new JsonObject();
        data.add("data", changes);
        return data;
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
            for (JsonElement e : carData(user, "car_routes", carId)) {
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
            for (JsonElement e : carData(user, "car_alerts", carId)) alerts.add(e.getAsJsonObject().deepCopy());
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

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(name, value);
        return data;
    }

    private static JsonObject findById(JsonArray items, String field, String id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(field).getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** type "active" (used in the app) or "enabled" (shown on the map), status 1 or 0. */
    private JsonObject setGroupSetting(JsonObject user, Map<String, String> form) {
        JsonObject group = findById(user.getAsJsonArray("groups"), "id", form.getOrDefault("group_id", ""));
        String type = form.getOrDefault("type", "");
        String status = form.getOrDefault("status", "");
        if (group == null || !(type.equals("active") || type.equals("enabled")) || !(status.equals("1") || status.equals("0"))) return null;
        group.addProperty(type, status.equals("1"));
        return group.deepCopy();
    }

    /** Flags "cluster", "territories", "traffic" take "1" or "0"; "type" takes a map type. */
    private JsonObject setMapSetting(JsonObject user, Map<String, String> form) {
        String setting = form.getOrDefault("setting", "");
        String value = form.getOrDefault("value", "");
        boolean valid = setting.equals("type") ? value.matches("normal|satellite|hybrid|terrain")
                : setting.matches("cluster|territories|traffic") && value.matches("[01]");
        if (!valid) return null;
        user.getAsJsonObject("map_settings").addProperty(setting, value);
        JsonObject data = new JsonObject();
        data.addProperty("setting", setting);
        data.addProperty("value", value);
        return data;
    }

    private JsonObject setLanguage(JsonObject user, Map<String, String> form) {
        String language = form.getOrDefault("language", "");
        if (!language.matches("en|lv|ru")) return null;
        user.addProperty("language", language);
        return userJson(user);
    }

    private JsonObject saveTerritory(JsonObject user, Map<String, String> form, boolean edit) {
        JsonArray territories = user.getAsJsonArray("territories");
        String name = form.getOrDefault("name", "").trim();
        double lat;
        double lng;
        int radius;
        try {
            lat = Double.parseDouble(form.get("lat"));
            lng = Double.parseDouble(form.get("lng"));
            radius = Integer.parseInt(form.get("radius"));
        } catch (RuntimeException e) {
            return null;
        }
        if (name.isEmpty() || Math.abs(lat) > 90 || Math.abs(lng) > 180 || radius <= 0) return null;
        JsonObject territory = edit ? findById(territories, "id", form.getOrDefault("id", "")) : new JsonObject();
        if (territory == null) return null;
        if (!edit) {
            int next = 1;
            for (JsonElement e : territories) next = Math.max(next, e.getAsJsonObject().get("id").getAsInt() + 1);
            territory.addProperty("id", String.valueOf(next));
            territories.add(territory);
        }
        territory.addProperty("name", name);
        territory.addProperty("lat", lat);
        territory.addProperty("lng", lng);
        territory.addProperty("radius", radius);
        return territory.deepCopy();
    }

    private JsonObject deleteTerritory(JsonObject user, Map<String, String> form) {
        JsonArray territories = user.getAsJsonArray("territories");
        JsonObject territory = findById(territories, "id", form.getOrDefault("id", ""));
        if (territory == null) return null;
        territories.remove(territory);
        return territory.deepCopy();
    }

    private JsonObject setAlertGroup(JsonObject user, Map<String, String> form) {
        JsonObject group = findById(user.getAsJsonArray("alert_groups"), "group_id", form.getOrDefault("group_id", ""));
        String muted = form.getOrDefault("muted", "");
        if (group == null || !muted.matches("[01]")) return null;
        group.addProperty("muted", muted.equals("1"));
        return group.deepCopy();
    }

    private JsonObject problemReport(JsonObject user, Map<String, String> form) {
        String message = form.getOrDefault("message", "").trim();
        if (message.isEmpty()) return null;
        JsonObject report = new JsonObject();
        for (String field : new String[] {"subject", "message", "package", "version", "version_code"}) {
            report.addProperty(field, form.getOrDefault(field, ""));
        }
        user.getAsJsonArray("problem_reports").add(report);
        JsonObject data = new JsonObject();
        data.addProperty("sent", true);
        return data;
    }

    /** The user's alerts, each with its kind's names (groupname, groupname_translated, alert_type). */
    private JsonObject alertList(JsonObject user) {
        JsonArray alerts = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("alerts")) {
            JsonObject alert = e.getAsJsonObject().deepCopy();
            JsonObject type = findById(alertTypes, "id", alert.get("type_id").getAsString());
            alert.addProperty("alert_type", type.get("id").getAsString());
            alert.addProperty("groupname", type.get("group_title").getAsString());
            alert.addProperty("groupname_translated", type.get("title").getAsString());
            alerts.add(alert);
        }
        return wrap("alerts", alerts);
    }

    private JsonObject alertInfo(String typeId) {
        JsonObject type = typeId == null ? null : findById(alertTypes, "id", typeId);
        if (type == null) return null;
        JsonObject info = new JsonObject();
        info.addProperty("type_id", typeId);
        info.addProperty("title", type.get("title").getAsString());
        info.add("fields", type.get("fields").deepCopy());
        return info;
    }

    /**
     * Creates an alert, or changes the user's alert with the given id. It needs a name, all cars or some
     * of the user's cars, the numbers its kind asks for (above 0), and an address when email is on.
     */
    private JsonObject saveAlert(JsonObject user, Map<String, String> form) {
        JsonObject type = findById(alertTypes, "id", form.getOrDefault("type_id", ""));
        JsonArray alerts = user.getAsJsonArray("alerts");
        String id = form.getOrDefault("id", "");
        JsonObject alert = id.isEmpty() ? new JsonObject() : findById(alerts, "id", id);
        String msg = form.getOrDefault("msg", "").trim();
        boolean allCars = form.getOrDefault("all_cars", "0").equals("1");
        boolean email = form.getOrDefault("email", "0").equals("1");
        String emailTo = form.getOrDefault("email_to", "").trim();
        if (type == null || alert == null || msg.isEmpty() || (email && !emailTo.contains("@"))) return null;
        JsonArray cars = new JsonArray();
        for (String car : form.getOrDefault("cars", "").split(",")) {
            if (car.isEmpty()) continue;
            if (findById(user.getAsJsonArray("vehicles"), "id", car) == null) return null;
            cars.add(car);
        }
        if (!allCars && cars.size() == 0) return null;
        boolean needsSpeed = type.getAsJsonArray("fields").contains(new JsonPrimitive("speed"));
        boolean needsDuration = type.getAsJsonArray("fields").contains(new JsonPrimitive("duration"));
        String speed = form.getOrDefault("speed", "");
        String duration = form.getOrDefault("duration", "");
        if ((needsSpeed && !speed.matches("0*[1-9][0-9]*")) || (needsDuration && !duration.matches("0*[1-9][0-9]*"))) return null;
        if (id.isEmpty()) {
            int next = 1;
            for (JsonElement e : alerts) next = Math.max(next, e.getAsJsonObject().get("id").getAsInt() + 1);
            alert.addProperty("id", next);
            alerts.add(alert);
        }
        alert.addProperty("type_id", type.get("id").getAsString());
        alert.addProperty("msg", msg);
        alert.addProperty("all_cars", allCars);
        alert.add("cars", cars);
        alert.addProperty("speed", needsSpeed ? speed : "");
        alert.addProperty("duration", needsDuration ? Integer.valueOf(duration) : null);
        alert.addProperty("email", email);
        alert.addProperty("email_to", emailTo);
        return alert.deepCopy();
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

    /** The messaging endpoints answer with their own status rather than data or error; an unknown key gets 401. */
    private MockResponse messaging(String key, java.util.function.IntFunction<JsonObject> answer) {
        JsonObject user = key == null ? null : sessions.get(key);
        return user == null ? new MockResponse().setResponseCode(401) : json(answer.apply(user.get("id").getAsInt()));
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

    /** The user's entries of that kind ("car_routes", "car_alerts") for the car, or none. */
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
        for (String field : new String[] {"name", "email", "language", "timezone", "distance_unit", "fuel_unit"}) {
            out.addProperty(field, user.get(field).getAsString());
        }
        return out;
    }

    private static int countOverdue(JsonArray items) {
        int count = 0;
        for (JsonElement item : items) {
            if (dueStatus(item.getAsJsonObject()) == 2) count++;
        }
        return count;
    }

    /** 3 done, 2 overdue (its due date has passed), 1 due within 30 days, 0 planned. */
    private static int dueStatus(JsonObject item) {
        if (item.has("done") && item.get("done").getAsBoolean()) return 3;
        LocalDate due = LocalDate.parse(item.get("due").getAsString());
        LocalDate today = LocalDate.now();
        return due.isBefore(today) ? 2 : due.isBefore(today.plusDays(30)) ? 1 : 0;
    }

    // ---- maintenance ----

    private JsonObject fleet(JsonObject user) {
        JsonArray cars = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("vehicles")) {
            JsonObject vehicle = e.getAsJsonObject();
            JsonObject car = new JsonObject();
            car.add("carId", vehicle.get("id"));
            car.add("carNumber", vehicle.get("number"));
            car.add("carLabel", vehicle.get("label"));
            cars.add(car);
        }
        return dataOf(cars);
    }

    private JsonObject services(JsonObject user, String carId) {
        JsonArray services = new JsonArray();
        for (JsonObject reminder : ofCar(user, "service_reminders", carId)) {
            JsonObject service = rowOf(user, reminder);
            service.add("dueDate", reminder.get("due"));
            int status = dueStatus(reminder);
            service.addProperty("status", status);
            service.addProperty("isDone", status == 3 ? 1 : 0);
            services.add(service);
        }
        return dataOf(services);
    }

    private JsonObject serviceDone(JsonObject user, String id) {
        for (JsonObject reminder : ofCar(user, "service_reminders", null)) {
            if (reminder.get("id").getAsString().equals(id)) {
                reminder.addProperty("done", true);
                JsonObject data = new JsonObject();
                data.addProperty("done", true);
                return data;
            }
        }
        return null;
    }

    private JsonObject repairs(JsonObject user, String carId) {
        JsonArray repairs = new JsonArray();
        for (JsonObject repair : ofCar(user, "repairs", carId)) {
            JsonObject row = rowOf(user, repair);
            row.add("dateRepair", repair.get("date"));
            row.add("cost", repair.get("cost"));
            repairs.add(row);
        }
        return dataOf(repairs);
    }

    private JsonObject documents(JsonObject user, String carId) {
        JsonArray documents = new JsonArray();
        for (JsonObject document : ofCar(user, "documents", carId)) {
            JsonObject row = rowOf(user, document);
            row.add("validTill", document.get("validTill"));
            row.addProperty("expired", LocalDate.parse(document.get("validTill").getAsString()).isBefore(LocalDate.now()));
            documents.add(row);
        }
        return dataOf(documents);
    }

    /** A vehicle's maintenance card: its specs and their labels, where it is and its photo. */
    private JsonObject maintenanceCar(JsonObject user, HttpUrl url) {
        String carId = url.queryParameter("car_id");
        JsonObject vehicle = vehicle(user, carId);
        if (vehicle == null) return null;
        JsonObject specs = user.has("car_specs") && user.getAsJsonObject("car_specs").has(carId)
                ? user.getAsJsonObject("car_specs").getAsJsonObject(carId) : new JsonObject();
        JsonObject car = specs.has("car") ? specs.getAsJsonObject("car").deepCopy() : new JsonObject();
        car.add("number", vehicle.get("number"));
        JsonObject state = new JsonObject();
        state.add("value", vehicle.get("state"));
        state.add("last_checked", specs.get("lastChecked"));
        JsonObject location = new JsonObject();
        location.addProperty("lat", vehicle.get("lat").getAsString());
        location.addProperty("lng", vehicle.get("lng").getAsString());
        location.add("address", specs.get("address"));
        location.add("icon", specs.get("icon"));
        location.add("direction", vehicle.get("direction"));
        location.add("state", state);
        JsonObject translations = new JsonObject();
        for (String[] label : SPEC_LABELS) translations.addProperty(label[0], label[1]);
        JsonObject image = new JsonObject();
        image.addProperty("value", carImages.containsKey(carId) ? carImageUrl(url, carId) : null);
        JsonObject data = new JsonObject();
        data.add("car", car);
        data.add("location", location);
        data.add("translations", translations);
        data.add("image", image);
        return dataOf(data);
    }

    /** Keeps the photo uploaded as the multipart part "file" as the vehicle's photo. */
    private JsonObject carImage(JsonObject user, HttpUrl url, RecordedRequest request) {
        String carId = url.queryParameter("car_id");
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (vehicle(user, carId) == null || !type.contains("boundary=")) return null;
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) continue;
            carImages.put(carId, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            JsonObject data = new JsonObject();
            data.addProperty("src", carImageUrl(url, carId));
            return data;
        }
        return null;
    }

    private MockResponse carImageFile(String carId) {
        byte[] image = carId == null ? null : carImages.get(carId);
        if (image == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(image));
    }

    /** The photo's address; it changes with each upload, so a new photo is not taken from a cache. */
    private String carImageUrl(HttpUrl url, String carId) {
        return "http://" + url.host() + ":" + url.port() + "/maintenance/image?car_id=" + carId + "&v=" + Arrays.hashCode(carImages.get(carId));
    }

    /** The user's vehicle with that id, or null. */
    private static JsonObject vehicle(JsonObject user, String carId) {
        for (JsonElement e : user.getAsJsonArray("vehicles")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(carId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The entries of the user's list that belong to that vehicle, or to any when carId is null. */
    private static List<JsonObject> ofCar(JsonObject user, String list, String carId) {
        List<JsonObject> items = new ArrayList<>();
        if (!user.has(list)) return items;
        for (JsonElement e : user.getAsJsonArray(list)) {
            if (carId == null || e.getAsJsonObject().get("carId").getAsString().equals(carId)) items.add(e.getAsJsonObject());
        }
        return items;
    }

    /** A list row: the entry's id and title, and the number of its vehicle. */
    private static JsonObject rowOf(JsonObject user, JsonObject entry) {
        JsonObject row = new JsonObject();
        row.add("id", entry.get("id"));
        row.add("title", entry.get("title"));
        JsonObject vehicle = vehicle(user, entry.get("carId").getAsString());
        row.add("carNumber", vehicle == null ? null : vehicle.get("number"));
        return row;
    }

    private static JsonObject dataOf(JsonElement data) {
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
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
