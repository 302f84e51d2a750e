// Stand-in for the fleet backend's messaging: the workspaces, conversations and messages of data.json,
// kept in memory. StubServer serves its HTTP endpoints (workspaces, conversations, contacts, get, read,
// create), StubSocket its socket requests (a page of messages, the changed ones, send). Times are GMT
// "yyyy-MM-dd HH:mm:ss"; a message's status is as the asking user sees it.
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
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StubMessaging {

    private static final int PAGE_SIZE = 20;
    private static final int MAX_LENGTH = 4092;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JsonArray users;
    private final JsonArray workspaces;
    private final JsonArray conversations;

    StubMessaging() {
        try (InputStream in = StubMessaging.class.getResourceAsStream("/stubs/server/data.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            users = data.getAsJsonArray("users");
            workspaces = data.getAsJsonArray("workspaces");
            conversations = data.getAsJsonArray("conversations");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The messages of others in the user's conversations that the user has not read. */
    synchronized int unread(int user) {
        int count = 0;
        for (JsonObject c : conversationsOf(user)) count += unread(c, user);
        return count;
    }

    synchronized JsonObject workspaces(int user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : workspaces) {
            JsonObject w = e.getAsJsonObject();
            if (has(w.getAsJsonArray("members"), user)) list.add(member(w.get("id").getAsInt(), w.get("name").getAsString()));
        }
        return answer("status", "success", "data", list);
    }

    /** A null workspace gives the conversations of every workspace. */
    synchronized JsonObject conversations(int user, String workspace) {
        JsonArray list = new JsonArray();
        for (JsonObject c : conversationsOf(user)) {
            if (workspace == null || c.get("workspace_id").getAsString().equals(workspace)) list.add(conversationJson(c, user));
        }
        return answer("status", "success", "data", list);
    }

    /** The other members of the user's workspaces. */
    synchronized JsonObject contacts(int user) {
        JsonArray list = new JsonArray();
        for (JsonElement e : users) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            for (JsonElement w : workspaces) {
                JsonArray members = w.getAsJsonObject().getAsJsonArray("members");
                if (id != user && has(members, user) && has(members, id)) {
                    list.add(member(id, userName(id)));
                    break;
                }
            }
        }
        return answer("status", "success", "contacts", list);
    }

    synchronized JsonObject get(int user, String id) {
        JsonObject c = conversation(user, id);
        if (c == null) return answer("state", "failed", "message", new JsonPrimitive("Unknown conversation " + id));
        return answer("state", "success", "conversation", conversationJson(c, user));
    }

    /** Marks every message of the conversation read by the user. */
    synchronized JsonObject read(int user, String id) {
        JsonObject c = conversation(user, id);
        if (c == null) return answer("state", "failed", null, null);
        String now = now();
        for (JsonElement e : c.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (!has(m.getAsJsonArray("read_by"), user)) {
                m.getAsJsonArray("read_by").add(user);
                m.addProperty("changed", now);
            }
        }
        return answer("state", "success", null, null);
    }

    /** A conversation of the user and the chosen members in a workspace of theirs, with its first message. */
    synchronized JsonObject create(int user, Map<String, String> form) {
        String workspace = form.get("workspace_id");
        String text = form.getOrDefault("message", "");
        JsonArray members = new JsonArray();
        members.add(user);
        for (String id : form.getOrDefault("members", "").split(",")) {
            if (!id.isEmpty() && !has(members, Integer.parseInt(id))) members.add(Integer.parseInt(id));
        }
        JsonObject w = null;
        for (JsonElement e : workspaces) {
            if (e.getAsJsonObject().get("id").getAsString().equals(workspace)) w = e.getAsJsonObject();
        }
        boolean valid = w != null && members.size() > 1 && !text.isEmpty() && text.length() <= MAX_LENGTH;
        for (JsonElement m : members) valid &= w != null && has(w.getAsJsonArray("members"), m.getAsInt());
        if (!valid) return answer("state", "failed", null, null);
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId(conversations));
        c.addProperty("workspace_id", w.get("id").getAsInt());
        c.add("members", members);
        c.add("messages", new JsonArray());
        conversations.add(c);
        addMessage(c, user, text);
        JsonArray created = new JsonArray();
        created.add(conversationJson(c, user));
        return answer("state", "success", "conversations", created);
    }

    /** messages.getArray: the page of PAGE_SIZE messages before last_message_id (the newest without it). */
    synchronized JsonObject page(int user, JsonObject params) {
        JsonObject c = conversation(user, params.get("conversation_id").getAsString());
        if (c == null) return null;
        List<JsonObject> before = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (!params.has("last_message_id") || m.get("id").getAsInt() < params.get("last_message_id").getAsInt()) before.add(m);
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : before.subList(Math.max(0, before.size() - PAGE_SIZE), before.size())) list.add(messageJson(c, m, user));
        JsonObject re = answer(null, null, "messages", list);
        re.addProperty("has_more", before.size() > PAGE_SIZE);
        return re;
    }

    /** messages.getArrayChanged: the messages from_message_id..to_message_id changed at or after changed_after. */
    synchronized JsonObject changed(int user, JsonObject params) {
        JsonObject c = conversation(user, params.get("conversation_id").getAsString());
        if (c == null) return null;
        int from = params.get("from_message_id").getAsInt(), to = params.get("to_message_id").getAsInt();
        JsonArray list = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            int id = m.get("id").getAsInt();
            if (id >= from && id <= to && changed(m).compareTo(params.get("changed_after").getAsString()) >= 0) list.add(messageJson(c, m, user));
        }
        return answer(null, null, "messages", list);
    }

    /** messages.send: the message as stored; null (refused) outside the user's conversations or past the length. */
    synchronized JsonObject send(int user, JsonObject params) {
        JsonObject c = conversation(user, params.get("conversation_id").getAsString());
        String text = params.has("message") ? params.get("message").getAsString() : "";
        if (c == null || text.isEmpty() || text.length() > MAX_LENGTH) return null;
        return answer(null, null, "message", messageJson(c, addMessage(c, user, text), user));
    }

    private JsonObject addMessage(JsonObject c, int user, String text) {
        int id = 1;
        for (JsonElement e : conversations) id = Math.max(id, nextId(e.getAsJsonObject().getAsJsonArray("messages")));
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("sender", user);
        m.addProperty("text", text);
        m.addProperty("time", now());
        JsonArray readBy = new JsonArray();
        readBy.add(user);
        m.add("read_by", readBy);
        c.getAsJsonArray("messages").add(m);
        return m;
    }

    private List<JsonObject> conversationsOf(int user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : conversations) {
            if (has(e.getAsJsonObject().getAsJsonArray("members"), user)) list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject conversation(int user, String id) {
        for (JsonObject c : conversationsOf(user)) if (c.get("id").getAsString().equals(id)) return c;
        return null;
    }

    private JsonObject conversationJson(JsonObject c, int user) {
        JsonObject out = new JsonObject();
        out.addProperty("id", c.get("id").getAsInt());
        out.addProperty("workspace_id", c.get("workspace_id").getAsInt());
        if (c.has("title")) out.addProperty("title", c.get("title").getAsString());
        JsonArray members = new JsonArray();
        for (JsonElement m : c.getAsJsonArray("members")) members.add(member(m.getAsInt(), userName(m.getAsInt())));
        out.add("members", members);
        out.addProperty("unread", unread(c, user));
        return out;
    }

    /** Own messages are "read" once every other member read them, else "sent"; the others' "read" or "unread". */
    private JsonObject messageJson(JsonObject c, JsonObject m, int user) {
        int sender = m.get("sender").getAsInt();
        JsonArray readBy = m.getAsJsonArray("read_by");
        String status;
        if (sender == user) status = readBy.size() >= c.getAsJsonArray("members").size() ? "read" : "sent";
        else status = has(readBy, user) ? "read" : "unread";
        JsonObject out = new JsonObject();
        out.addProperty("id", m.get("id").getAsInt());
        out.addProperty("sender_id", sender);
        out.addProperty("sender_name", userName(sender));
        out.addProperty("status", status);
        out.addProperty("text", m.get("text").getAsString());
        out.addProperty("time", m.get("time").getAsString());
        out.addProperty("changed", changed(m));
        return out;
    }

    private int unread(JsonObject c, int user) {
        int count = 0;
        for (JsonElement e : c.getAsJsonArray("messages")) {
            if (!has(e.getAsJsonObject().getAsJsonArray("read_by"), user)) count++;
        }
        return count;
    }

    private String userName(int id) {
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("name").getAsString();
        }
        return null;
    }

    private static String changed(JsonObject m) {
        return (m.has("changed") ? m.get("changed") : m.get("time")).getAsString();
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    private static int nextId(JsonArray items) {
        int max = 0;
        for (JsonElement e : items) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    private static boolean has(JsonArray ids, int id) {
        for (JsonElement e : ids) if (e.getAsInt() == id) return true;
        return false;
    }

    private static JsonObject member(int id, String name) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("name", name);
        return out;
    }

    private static JsonObject answer(String statusKey, String status, String key, JsonElement value) {
        JsonObject out = new JsonObject();
        if (statusKey != null) out.addProperty(statusKey, status);
        if (key != null) out.add(key, value);
        return out;
    }
}
