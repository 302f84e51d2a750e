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
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Arrays;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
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
    private final JsonObject bookings;                                            // booking units and reservations
    private final JsonArray places;                                               // the places look-up's addresses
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
        this.bookings = data.getAsJsonObject("bookings");
        this.places = data.getAsJsonArray("places");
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

    /** Gives or takes away one of the user's access rights (a key of its "access"), as an administrator does. */
    public synchronized void setAccess(String email, String right, boolean granted) {
        findUser(email).getAsJsonObject("access").addProperty(right, granted);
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
            case "GET /beacon/list": return withUser(key, this::beaconList);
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
            case "GET /driver/list": return withUser(key, StubServer::drivers);
            case "GET /driver/behavior": return withUser(key, user -> behaviorRanking(user, url, "driver"));
            case "GET /car/behavior": return withUser(key, user -> behaviorRanking(user, url, "car"));
            case "GET /driver/behavior_detail": return withUser(key, user -> behaviorDetail(user, url, "driver"));
            case "GET /car/behavior_detail": return withUser(key, user -> behaviorDetail(user, url, "car"));
            case "GET /driver/behavior_events": return withUser(key, user -> behaviorEvents(user, url, "driver"));
            case "GET /car/behavior_events": return withUser(key, user -> behaviorEvents(user, url, "car"));
            case "GET /user/behavior_metrics": return behaviorMetrics(url);
            case "GET /report/routes": return withUser(key, user -> routesReport(user, url));
            case "GET /report/route_stops": return withUser(key, user -> routeStops(user, url));
            case "GET /reservation/calendar": return withUser(key, user -> calendar(user, url));
            case "POST /reservation/save": return withUser(key, user -> saveReservation(user, form));
            case "POST /reservation/delete": return withUser(key, user -> deleteReservation(user, form));
            case "GET /reservation/vehicles": return withUser(key, user -> reservationVehicles(user, url));
            case "POST /reservation/route": return withUser(key, user -> reservationRoute(user, form));
            case "GET /reservation/get": return withUser(key, user -> getReservation(user, url));
            case "GET /user/list": return withUser(key, user -> userList(url));
            case "GET /place/autocomplete": return ok(placesAutocomplete(url));
            case "GET /place/details": return ok(placeDetails(url));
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

    /**
     * The car's routes that overlap from..till (epoch seconds), oldest first, with the stops between them.
     * data.json dates them by day from today (-1 is yesterday) and local time.
     */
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
                long start = routeTime(route, "start");
                long end = routeTime(route, "end");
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

    /** The route's "start" or "end" time of day on its "day" (counted from today), in epoch seconds. */
    private static long routeTime(JsonObject route, String name) {
        return driveDay(route).atTime(LocalTime.parse(route.get(name).getAsString())).atZone(ZoneId.systemDefault()).toEpochSecond();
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

    /** The user's beacons on the live map; a user without any has none. */
    private JsonObject beaconList(JsonObject user) {
        return wrap("beacons", user.has("beacons") ? user.get("beacons").deepCopy() : new JsonArray());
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
        out.addProperty("company_id", user.get("company_id").getAsInt());
        return out;
    }

    private static int countOverdue(JsonArray items) {
        int count = 0;
        for (JsonElement item : items) {
            if (dueStatus(item.getAsJsonObject()) == 2) count++;
        }
        return count;
    }

    // ---- bookings: the calendar of the user's booking units, saving, deleting, free vehicles, routes ----

    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter OFFSET_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** The bookable vehicles and the others, each with its bookings that overlap start..end (the user's zone). */
    private JsonObject calendar(JsonObject user, HttpUrl url) {
        ZoneId zone = ZoneId.of(user.get("timezone").getAsString());
        Instant start = parseLocal(url.queryParameter("start"), zone);
        Instant end = parseLocal(url.queryParameter("end"), zone);
        if (start == null || end == null) return null;
        JsonArray active = new JsonArray();
        JsonArray inactive = new JsonArray();
        for (JsonObject unit : units(user)) {
            JsonObject vehicle = vehicle(user, unit.get("unit_id").getAsString());
            JsonObject home = unit.getAsJsonObject("home");
            JsonObject car = new JsonObject();
            car.addProperty("carNumber", vehicle.get("number").getAsString());
            car.addProperty("carLabel", vehicle.get("label").getAsString());
            car.addProperty("icon", unit.get("icon").getAsString());
            car.addProperty("state", vehicle.get("state").getAsString());
            JsonObject position = new JsonObject();
            for (String field : new String[] {"lat", "lng", "direction"}) position.add(field, vehicle.get(field));
            car.add("position", position);
            JsonObject row = new JsonObject();
            row.addProperty("id", unit.get("unit_id").getAsInt());
            row.add("car", car);
            row.add("homeObject", home.deepCopy());
            row.addProperty("isAtHome", metres(point(vehicle), point(home)) < 200);
            JsonArray reservations = new JsonArray();
            for (JsonElement e : bookings.getAsJsonArray("reservations")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("unit_id").equals(unit.get("unit_id")) && overlaps(r, start, end, zone)) {
                    reservations.add(reservationJson(r, zone, home));
                }
            }
            row.add("reservations", reservations);
            (unit.get("active").getAsBoolean() ? active : inactive).add(row);
        }
        JsonObject calendar = new JsonObject();
        calendar.add("active", active);
        calendar.add("inactive", inactive);
        return wrap(calendar);
    }

    /** Creates a booking, or changes the one named by "id": a bookable vehicle and a start before the end are required. */
    private JsonObject saveReservation(JsonObject user, Map<String, String> form) {
        ZoneId zone = ZoneId.of(user.get("timezone").getAsString());
        JsonObject unit = unit(user, form.get("reservation_unit_id"));
        Instant from = parseLocal(form.get("from"), zone);
        Instant to = parseLocal(form.get("to"), zone);
        if (unit == null || !unit.get("active").getAsBoolean() || from == null || to == null || !from.isBefore(to)) return null;
        JsonObject r;
        if (form.containsKey("id")) {
            r = reservation(user, form.get("id"));
            if (r == null) return null;
        } else {
            r = new JsonObject();
            int id = 1;
            for (JsonElement e : bookings.getAsJsonArray("reservations")) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
            r.addProperty("id", id);
            bookings.getAsJsonArray("reservations").add(r);
        }
        String driver = form.getOrDefault("driver_id", "");
        r.addProperty("unit_id", unit.get("unit_id").getAsString());
        r.addProperty("driver_id", driver.isEmpty() ? user.get("id").getAsInt() : Integer.parseInt(driver));
        r.addProperty("from", form.get("from"));
        r.addProperty("to", form.get("to"));
        r.addProperty("comments", form.getOrDefault("comments", ""));
        r.add("destinations", JsonParser.parseString(form.getOrDefault("destinations", "[]")));
        JsonObject data = new JsonObject();
        data.add("id", r.get("id"));
        return data;
    }

    private JsonObject deleteReservation(JsonObject user, Map<String, String> form) {
        JsonObject r = reservation(user, form.get("id"));
        if (r == null) return null;
        bookings.getAsJsonArray("reservations").remove(r);
        JsonObject data = new JsonObject();
        data.addProperty("deleted", true);
        return data;
    }

    /** The bookable vehicles free from start to end (recommended) and the others; the booking "id" is not counted. */
    private JsonObject reservationVehicles(JsonObject user, HttpUrl url) {
        ZoneId zone = ZoneId.of(user.get("timezone").getAsString());
        Instant start = parseLocal(url.queryParameter("start"), zone);
        Instant end = parseLocal(url.queryParameter("end"), zone);
        if (start == null || end == null) return null;
        String except = url.queryParameter("id");
        JsonArray free = new JsonArray();
        JsonArray busy = new JsonArray();
        for (JsonObject unit : units(user)) {
            if (!unit.get("active").getAsBoolean()) continue;
            boolean taken = false;
            for (JsonElement e : bookings.getAsJsonArray("reservations")) {
                JsonObject r = e.getAsJsonObject();
                taken |= r.get("unit_id").equals(unit.get("unit_id")) && !r.get("id").getAsString().equals(except) && overlaps(r, start, end, zone);
            }
            JsonObject vehicle = vehicle(user, unit.get("unit_id").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("id", unit.get("unit_id").getAsInt());
            item.add("number", vehicle.get("number"));
            item.add("label", vehicle.get("label"));
            item.add("icon", unit.get("icon"));
            item.add("home", unit.get("home").deepCopy());
            (taken ? busy : free).add(item);
        }
        JsonObject vehicles = new JsonObject();
        vehicles.add("recomended", free);
        vehicles.add("other", busy);
        return wrap(vehicles);
    }

    /** The route from a home object through the points and back: its line, length and duration (ms, at 50 km/h). */
    private JsonObject reservationRoute(JsonObject user, Map<String, String> form) {
        JsonObject home = null;
        for (JsonObject unit : units(user)) {
            if (unit.getAsJsonObject("home").get("id").getAsString().equals(form.get("object_id"))) home = unit.getAsJsonObject("home");
        }
        if (home == null) return null;
        List<double[]> path = path(home, JsonParser.parseString(form.getOrDefault("points", "[]")).getAsJsonArray());
        double metres = 0;
        for (int i = 1; i < path.size(); i++) metres += metres(path.get(i - 1), path.get(i));
        JsonObject route = new JsonObject();
        route.addProperty("polyline", encodePolyline(path));
        route.addProperty("distance", String.format(Locale.ROOT, "%.1f km", metres / 1000));
        route.addProperty("duration", Math.round(metres / (50_000.0 / 3_600_000)));
        return wrap(route);
    }

    private JsonObject getReservation(JsonObject user, HttpUrl url) {
        JsonObject r = reservation(user, url.queryParameter("id"));
        if (r == null) return null;
        JsonObject home = unit(user, r.get("unit_id").getAsString()).getAsJsonObject("home");
        JsonObject data = wrap(reservationJson(r, ZoneId.of(user.get("timezone").getAsString()), home));
        data.add("homeObject", home.deepCopy());
        return data;
    }

    /** The users whose name holds the search text, as drivers: id, name and surname. */
    private JsonObject userList(HttpUrl url) {
        String search = url.queryParameter("search") == null ? "" : url.queryParameter("search").toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (JsonElement e : users) {
            String name = e.getAsJsonObject().get("name").getAsString();
            if (!name.toLowerCase(Locale.ROOT).contains(search)) continue;
            int space = name.indexOf(' ');
            JsonObject item = new JsonObject();
            item.add("id", e.getAsJsonObject().get("id"));
            item.addProperty("name", space < 0 ? name : name.substring(0, space));
            item.addProperty("surname", space < 0 ? "" : name.substring(space + 1));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("data", list);
        return data;
    }

    /** The addresses that hold the input, within radius metres of location when it is given, nearest first. */
    private JsonObject placesAutocomplete(HttpUrl url) {
        String input = url.queryParameter("input") == null ? "" : url.queryParameter("input").trim().toLowerCase(Locale.ROOT);
        String location = url.queryParameter("location");
        double[] from = null;
        if (location != null) {
            String[] parts = location.split(",");
            from = new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        }
        double radius = url.queryParameter("radius") == null ? Double.MAX_VALUE : Double.parseDouble(url.queryParameter("radius"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            // Only places within radius metres of location are kept, and the matches are then
            // sorted nearest first. In the Places web service, location and radius only bias the
            // results, and results outside that circle may still be returned.
            boolean near = from == null || metres(from, point(place)) <= radius;
            if (!input.isEmpty() && near && place.get("address").getAsString().toLowerCase(Locale.ROOT).contains(input)) found.add(place);
        }
        if (from != null) {
            double[] origin = from;
            found.sort((a, b) -> Double.compare(metres(origin, point(a)), metres(origin, point(b))));
        }
        JsonArray predictions = new JsonArray();
        for (JsonObject place : found) {
            JsonObject prediction = new JsonObject();
            prediction.add("place_id", place.get("place_id"));
            prediction.add("description", place.get("address"));
            predictions.add(prediction);
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        data.add("predictions", predictions);
        return data;
    }

    private JsonObject placeDetails(HttpUrl url) {
        JsonObject data = new JsonObject();
        data.addProperty("status", "NOT_FOUND");
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            if (!place.get("place_id").getAsString().equals(url.queryParameter("placeid"))) continue;
            JsonObject location = new JsonObject();
            location.add("lat", place.get("lat"));
            location.add("lng", place.get("lng"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            // The result carries only formatted_address and geometry.location. A Places details
            // result carries many more fields.
            JsonObject result = new JsonObject();
            result.add("formatted_address", place.get("address"));
            result.add("geometry", geometry);
            data.addProperty("status", "OK");
            data.add("result", result);
        }
        return data;
    }

    /** A booking as the app reads it: times with their offset, the driver's name, the route from the vehicle's home. */
    private JsonObject reservationJson(JsonObject r, ZoneId zone, JsonObject home) {
        JsonObject out = new JsonObject();
        out.add("id", r.get("id"));
        out.addProperty("from", LocalDateTime.parse(r.get("from").getAsString(), LOCAL_TIME).atZone(zone).format(OFFSET_TIME));
        out.addProperty("to", LocalDateTime.parse(r.get("to").getAsString(), LOCAL_TIME).atZone(zone).format(OFFSET_TIME));
        out.add("comments", r.get("comments"));
        for (JsonElement e : users) {
            if (!e.getAsJsonObject().get("id").equals(r.get("driver_id"))) continue;
            String name = e.getAsJsonObject().get("name").getAsString();
            int space = name.indexOf(' ');
            JsonObject driver = new JsonObject();
            driver.add("id", r.get("driver_id"));
            driver.addProperty("name", space < 0 ? name : name.substring(0, space));
            driver.addProperty("surname", space < 0 ? "" : name.substring(space + 1));
            out.add("driver", driver);
        }
        out.add("destinations", r.get("destinations").deepCopy());
        JsonObject route = new JsonObject();
        route.addProperty("polyline", r.getAsJsonArray("destinations").size() == 0 ? "" : encodePolyline(path(home, r.getAsJsonArray("destinations"))));
        out.add("route", route);
        return out;
    }

    /** The user's booking units: those whose vehicle is one of the user's. */
    private List<JsonObject> units(JsonObject user) {
        List<JsonObject> units = new ArrayList<>();
        for (JsonElement e : bookings.getAsJsonArray("units")) {
            if (vehicle(user, e.getAsJsonObject().get("unit_id").getAsString()) != null) units.add(e.getAsJsonObject());
        }
        return units;
    }

    private JsonObject unit(JsonObject user, String unitId) {
        for (JsonObject unit : units(user)) {
            if (unit.get("unit_id").getAsString().equals(unitId)) return unit;
        }
        return null;
    }

    /** The booking with this id on one of the user's units, or null. */
    private JsonObject reservation(JsonObject user, String id) {
        for (JsonElement e : bookings.getAsJsonArray("reservations")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("id").getAsString().equals(id) && unit(user, r.get("unit_id").getAsString()) != null) return r;
        }
        return null;
    }

    private static boolean overlaps(JsonObject r, Instant start, Instant end, ZoneId zone) {
        Instant from = parseLocal(r.get("from").getAsString(), zone);
        Instant to = parseLocal(r.get("to").getAsString(), zone);
        return from.isBefore(end) && to.isAfter(start);
    }

    private static Instant parseLocal(String text, ZoneId zone) {
        try {
            return text == null ? null : LocalDateTime.parse(text, LOCAL_TIME).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JsonObject wrap(JsonObject inner) {
        JsonObject data = new JsonObject();
        data.add("data", inner);
        return data;
    }

    private static double[] point(JsonObject o) {
        return new double[] {o.get("lat").getAsDouble(), o.get("lng").getAsDouble()};
    }

    /** Home, then each point (lat and lng, as numbers or text), then home again. */
    private static List<double[]> path(JsonObject home, JsonArray points) {
        List<double[]> path = new ArrayList<>();
        path.add(point(home));
        for (JsonElement p : points) path.add(point(p.getAsJsonObject()));
        path.add(point(home));
        return path;
    }

    /** Great-circle distance in metres. */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: each coordinate at 1e-5 degrees, as a difference from the previous one. */
    private static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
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
            if (status == 3) service.addProperty("isDone", 1);   // an open service comes without the flag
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
