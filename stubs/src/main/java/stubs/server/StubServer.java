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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StubServer {

    private final MockWebServer server = new MockWebServer();
    private final JsonArray users;
    private final Map<String, JsonObject> sessions = new HashMap<>();      // key -> user
    private final Map<Integer, String> androidTokens = new HashMap<>();    // user id -> push token
    private final Map<String, byte[]> carImages = new HashMap<>();         // car id -> uploaded photo

    /** The labels of the vehicle specs, in English: the only language here. */
    private static final String[][] SPEC_LABELS = {
        {"driver", "Driver"}, {"currentFuel", "Fuel"}, {"mileage", "Mileage"}, {"engineHours", "Engine hours"},
        {"makeModel", "Make and model"}, {"year", "Year"}, {"power", "Power"}, {"cubicCapacity", "Engine size"},
        {"weight", "Weight"}, {"emissionClass", "Emission class"}, {"co2Emissions", "CO2 emissions"}, {"vin", "VIN"},
        {"regCertNo", "Registration certificate"}
    };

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
                data.addProperty("unread_messages", user.get("unread_messages").getAsInt());
                return data;
            });
            case "GET /maintenance/overdue": return withUser(key, user -> {
                JsonObject data = new JsonObject();
                data.addProperty("licences", countOverdue(user.getAsJsonArray("licences")));
                data.addProperty("service_reminders", countOverdue(user.getAsJsonArray("service_reminders")));
                return data;
            });
            case "GET /maintenance/fleet": return withUser(key, this::fleet);
            case "GET /maintenance/services": return withUser(key, user -> services(user, url.queryParameter("car_id")));
            case "POST /maintenance/service_done": return withUser(key, user -> serviceDone(user, form.get("id")));
            case "GET /maintenance/repairs": return withUser(key, user -> repairs(user, url.queryParameter("car_id")));
            case "GET /maintenance/documents": return withUser(key, user -> documents(user, url.queryParameter("car_id")));
            case "GET /maintenance/car": return withUser(key, user -> maintenanceCar(user, url.queryParameter("car_id")));
            case "POST /maintenance/car_image": return withUser(key, user -> carImage(user, url.queryParameter("car_id"), request));
            case "GET /maintenance/image": return carImageFile(url.queryParameter("car_id"));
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
    private JsonObject maintenanceCar(JsonObject user, String carId) {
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
        image.addProperty("value", carImages.containsKey(carId) ? carImageUrl(carId) : null);
        JsonObject data = new JsonObject();
        data.add("car", car);
        data.add("location", location);
        data.add("translations", translations);
        data.add("image", image);
        return dataOf(data);
    }

    /** Keeps the photo uploaded as the multipart part "file" as the vehicle's photo. */
    private JsonObject carImage(JsonObject user, String carId, RecordedRequest request) {
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (vehicle(user, carId) == null || !type.contains("boundary=")) return null;
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) continue;
            carImages.put(carId, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            JsonObject data = new JsonObject();
            data.addProperty("src", carImageUrl(carId));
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
    private String carImageUrl(String carId) {
        return baseUrl() + "maintenance/image?car_id=" + carId + "&v=" + Arrays.hashCode(carImages.get(carId));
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
