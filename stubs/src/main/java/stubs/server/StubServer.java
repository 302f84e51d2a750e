// Stand-in for the fleet backend the app's Retrofit services call: serves its HTTP endpoints on 127.0.0.1 from data.json.
// Its realtime socket is StubSocket, on the same server.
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
    private final StubMessaging messaging = new StubMessaging();
    private final StubSocket socket = new StubSocket(messaging);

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
                data.addProperty("unread_messages", messaging.unread(user.get("id").getAsInt()));
                return data;
            });
            case "GET /maintenance/overdue": return withUser(key, user -> {
                JsonObject data = new JsonObject();
                data.addProperty("licences", countOverdue(user.getAsJsonArray("licences")));
                data.addProperty("service_reminders", countOverdue(user.getAsJsonArray("service_reminders")));
                return data;
            });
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
