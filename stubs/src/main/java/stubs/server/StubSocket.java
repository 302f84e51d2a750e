// Stand-in for the fleet backend's realtime socket, a WebSocket on StubServer: it logs a socket in
// with the login data that socket/get_login_data hands out, answers each request under its id, and
// sends the positions of the subscribed vehicles as events, the driving ones moving along their
// direction, and answers the messaging requests through StubMessaging. Frames are JSON: requests
// {id, name, params}, replies {id, data} or {id, error}, events {id: -1, data}; data is an sdk struct
// with its "_t" (the messaging replies are plain objects).
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

final class StubSocket {

    private static final long TICK_MILLIS = 500;
    private static final double METRES_PER_SECOND = 15;
    private static final double METRES_PER_DEGREE = 111_320;

    private final Map<String, JsonObject> hashes = new HashMap<>();   // login hash -> user
    private final List<Connection> connections = new ArrayList<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final long start = System.currentTimeMillis();
    private final StubMessaging messaging;

    StubSocket(StubMessaging messaging) {
        this.messaging = messaging;
        ticker.scheduleAtFixedRate(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** GetLoginDataRe: the socket's address and the user's login data under a new hash. */
    synchronized JsonObject loginData(JsonObject user, String address) {
        String hash = UUID.randomUUID().toString().replace("-", "");
        hashes.put(hash, user);
        JsonObject data = struct(1117);
        data.addProperty("uid", user.get("id").getAsInt());
        data.addProperty("ts", System.currentTimeMillis() / 1000);
        data.addProperty("hash", hash);
        JsonObject re = struct(1154);
        re.addProperty("ws", address);
        re.add("data", data);
        return re;
    }

    MockResponse upgrade() {
        return new MockResponse().withWebSocketUpgrade(new Connection());
    }

    /** The emails of the users whose sockets are open and logged in. */
    synchronized List<String> users() {
        List<String> emails = new ArrayList<>();
        for (Connection c : connections) if (c.user != null) emails.add(c.user.get("email").getAsString());
        return emails;
    }

    void shutdown() {
        ticker.shutdownNow();
    }

    private synchronized void tick() {
        for (Connection c : connections) {
            for (JsonObject vehicle : c.subscribed) c.send(-1, "data", position(vehicle));
        }
    }

    private synchronized void handle(Connection c, JsonObject frame) {
        int id = frame.get("id").getAsInt();
        JsonObject params = frame.getAsJsonObject("params");
        switch (frame.get("name").getAsString()) {
            case "socket.login": c.send(id, "data", login(c, params)); break;
            case "socket.ping": c.send(id, "data", new JsonObject()); break;
            case "event.subscribe": subscribe(c, id, params.get("cid").getAsString()); break;
            case "messages.getArray": messaging(c, id, user -> messaging.page(user, params)); break;
            case "messages.getArrayChanged": messaging(c, id, user -> messaging.changed(user, params)); break;
            case "messages.send": messaging(c, id, user -> messaging.send(user, params)); break;
            default: c.send(id, "error", new JsonPrimitive("Unknown request"));
        }
    }

    /** A messaging reply for the logged-in user; refused when there is none or the request is. */
    private void messaging(Connection c, int id, java.util.function.IntFunction<JsonObject> answer) {
        JsonObject data = c.user == null ? null : answer.apply(c.user.get("id").getAsInt());
        if (data == null) c.send(id, "error", new JsonPrimitive("Refused"));
        else c.send(id, "data", data);
    }

    /** LoginRe: ok when the hash was handed out for this user id. */
    private JsonObject login(Connection c, JsonObject params) {
        JsonObject user = hashes.get(params.get("hash").getAsString());
        boolean ok = user != null && user.get("id").getAsInt() == params.get("uid").getAsInt();
        if (ok) c.user = user;
        JsonObject re = struct(1119);
        re.addProperty("ok", ok);
        return re;
    }

    /** Replies with the vehicle's active route (GetActiveRe), then sends its position now and on every tick. */
    private void subscribe(Connection c, int id, String cid) {
        JsonObject vehicle = null;
        if (c.user != null) {
            for (JsonElement e : c.user.getAsJsonArray("vehicles")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(cid)) vehicle = e.getAsJsonObject();
            }
        }
        if (vehicle == null) {
            c.send(id, "error", new JsonPrimitive("Unknown vehicle " + cid));
            return;
        }
        if (!c.subscribed.contains(vehicle)) c.subscribed.add(vehicle);
        JsonObject re = struct(1191);
        if (driving(vehicle)) {
            JsonObject route = struct(1148);
            route.addProperty("id", vehicle.get("id").getAsLong());
            route.addProperty("path", encode(new double[] {lat(vehicle), lng(vehicle)}, where(vehicle)));
            re.add("route", route);
        } else {
            re.add("route", JsonNull.INSTANCE);
        }
        c.send(id, "data", re);
        c.send(-1, "data", position(vehicle));
    }

    /** Pos: where the vehicle is now. */
    private JsonObject position(JsonObject vehicle) {
        double[] at = where(vehicle);
        JsonObject pos = struct(1121);
        pos.addProperty("cid", vehicle.get("id").getAsInt());
        pos.addProperty("lat", at[0]);
        pos.addProperty("lng", at[1]);
        return pos;
    }

    /** A driving vehicle has moved from its data's position along its direction since the server started. */
    private double[] where(JsonObject vehicle) {
        double lat = lat(vehicle), lng = lng(vehicle);
        if (!driving(vehicle)) return new double[] {lat, lng};
        double metres = METRES_PER_SECOND * (System.currentTimeMillis() - start) / 1000;
        double direction = Math.toRadians(vehicle.get("direction").getAsDouble());
        return new double[] {
            lat + metres * Math.cos(direction) / METRES_PER_DEGREE,
            lng + metres * Math.sin(direction) / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)))
        };
    }

    private static boolean driving(JsonObject vehicle) {
        return "driving".equals(vehicle.get("state").getAsString());
    }

    private static double lat(JsonObject vehicle) {
        return vehicle.get("lat").getAsDouble();
    }

    private static double lng(JsonObject vehicle) {
        return vehicle.get("lng").getAsDouble();
    }

    private static JsonObject struct(int type) {
        JsonObject struct = new JsonObject();
        struct.addProperty("_t", type);
        return struct;
    }

    /** The points as an encoded polyline (coordinates in 1e-5 degrees, each a delta from the last). */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    private final class Connection extends WebSocketListener {
        private WebSocket socket;
        private JsonObject user;
        private final List<JsonObject> subscribed = new ArrayList<>();

        void send(int id, String key, JsonElement value) {
            JsonObject frame = new JsonObject();
            frame.addProperty("id", id);
            frame.add(key, value);
            socket.send(ByteString.encodeUtf8(frame.toString()));
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (StubSocket.this) {
                socket = webSocket;
                connections.add(this);
            }
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
            handle(this, JsonParser.parseString(bytes.utf8()).getAsJsonObject());
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed();
        }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed();
        }

        private void closed() {
            synchronized (StubSocket.this) {
                connections.remove(this);
            }
        }
    }
}
