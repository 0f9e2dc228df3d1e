/*
 * Cloud stand-in, state: the whole in-memory state, a JSON tree read from the data file at start
 * (users, panels with their areas, devices, rooms, groups, scenes, rules, events, pin codes,
 * report settings, medical readings, fixed replies), plus the live sessions. All access goes
 * through the one lock of this object.
 */
package standin.cloud;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class State {
    static final ObjectMapper JSON = new ObjectMapper();

    static final class Session {
        final String token;
        final String account;
        String mac;

        Session(String token, String account, String mac) {
            this.token = token;
            this.account = account;
            this.mac = mac;
        }
    }

    final ObjectNode root;
    final String baseUrl;
    private final Map<String, Session> mSessions = new LinkedHashMap<>();
    /** Captcha cookies handed out: cookie value -> account. */
    final Map<String, String> captchaCookies = new LinkedHashMap<>();

    private State(ObjectNode root, String baseUrl) {
        this.root = root;
        this.baseUrl = baseUrl;
    }

    static State load(File file, String baseUrl) throws Exception {
        ObjectNode root = (ObjectNode) JSON.readTree(file);
        State state = new State(root, baseUrl);
        // A panel with "copy_of" takes each field it lacks from that panel, as a copy: its state is its own.
        Iterator<JsonNode> copies = root.path("panels").elements();
        while (copies.hasNext()) {
            ObjectNode copy = (ObjectNode) copies.next();
            Iterator<Map.Entry<String, JsonNode>> from = root.path("panels").path(copy.path("copy_of").asText()).fields();
            while (from.hasNext()) {
                Map.Entry<String, JsonNode> f = from.next();
                if (!copy.has(f.getKey())) {
                    copy.set(f.getKey(), f.getValue().deepCopy());
                }
            }
        }
        // Every device gets the fields the app's parser reads, from device_defaults.
        ObjectNode defaults = (ObjectNode) root.path("device_defaults");
        Iterator<Map.Entry<String, JsonNode>> panels = root.path("panels").fields();
        while (panels.hasNext()) {
            Map.Entry<String, JsonNode> panel = panels.next();
            for (JsonNode device : panel.getValue().path("devices")) {
                ObjectNode d = (ObjectNode) device;
                Iterator<Map.Entry<String, JsonNode>> fields = defaults.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> f = fields.next();
                    if (!d.has(f.getKey())) {
                        d.set(f.getKey(), f.getValue().deepCopy());
                    }
                }
                if (!d.has("mac")) {
                    d.put("mac", panel.getKey());
                }
            }
        }
        return state;
    }

    // ---- users and sessions -------------------------------------------------------------------

    synchronized ObjectNode user(String account) {
        if (account == null) {
            return null;
        }
        for (JsonNode u : root.path("users")) {
            if (account.equals(u.path("account").asText())) {
                return (ObjectNode) u;
            }
        }
        return null;
    }

    synchronized ObjectNode userById(String userId) {
        for (JsonNode u : root.path("users")) {
            if (userId.equals(u.path("user_id").asText()) || userId.equals(u.path("account").asText())) {
                return (ObjectNode) u;
            }
        }
        return null;
    }

    synchronized Session newSession(String account, String mac) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), account, mac);
        mSessions.put(s.token, s);
        return s;
    }

    synchronized Session session(String token) {
        return token == null ? null : mSessions.get(token);
    }

    synchronized void endSession(String token) {
        mSessions.remove(token);
    }

    synchronized String topicOf(String account) {
        ObjectNode u = user(account);
        return u == null ? null : u.path("ws_topic").asText();
    }

    synchronized List<String> accountsOfPanel(String mac) {
        List<String> accounts = new ArrayList<>();
        for (JsonNode u : root.path("users")) {
            for (JsonNode p : u.path("panels")) {
                if (mac.equals(p.asText())) {
                    accounts.add(u.path("account").asText());
                }
            }
        }
        return accounts;
    }

    // ---- panels -------------------------------------------------------------------------------

    synchronized ObjectNode panel(String mac) {
        JsonNode p = root.path("panels").path(mac);
        return p.isObject() ? (ObjectNode) p : null;
    }

    /**
     * The list named key of a panel, created empty when the data file has none.
     */
    synchronized ArrayNode list(ObjectNode panel, String key) {
        JsonNode n = panel.get(key);
        if (n == null || !n.isArray()) {
            return panel.putArray(key);
        }
        return (ArrayNode) n;
    }

    synchronized ObjectNode obj(ObjectNode parent, String key) {
        JsonNode n = parent.get(key);
        if (n == null || !n.isObject()) {
            return parent.putObject(key);
        }
        return (ObjectNode) n;
    }

    /**
     * The first element of the list whose field equals the value (compared as text).
     */
    static ObjectNode find(ArrayNode list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonNode n : list) {
            if (value.equals(n.path(field).asText())) {
                return (ObjectNode) n;
            }
        }
        return null;
    }

    /**
     * The next free numeric id in the list's id field, as text.
     */
    static String nextId(ArrayNode list, String field) {
        int max = 0;
        for (JsonNode n : list) {
            try {
                max = Math.max(max, Integer.parseInt(n.path(field).asText()));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    /**
     * Replaces "{base}" in every text value by the REST base URL, so image URLs point here.
     */
    JsonNode withBase(JsonNode n) {
        if (n == null) {
            return null;
        }
        if (n.isTextual()) {
            String s = n.asText();
            return s.contains("{base}") ? JSON.getNodeFactory().textNode(s.replace("{base}", baseUrl)) : n;
        }
        if (n.isObject()) {
            ObjectNode o = JSON.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> it = n.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                o.set(e.getKey(), withBase(e.getValue()));
            }
            return o;
        }
        if (n.isArray()) {
            ArrayNode a = JSON.createArrayNode();
            for (JsonNode e : n) {
                a.add(withBase(e));
            }
            return a;
        }
        return n;
    }
}
