/*
 * Cloud stand-in, REST side: answers the app's commands (paths of command/HomePortalCommands.kt)
 * under /api/v2/. Params are read from the query string, a JSON body or a form body alike.
 * Replies: {"result": true, "code": "000", "message": "...", "data": ...}; failures carry an HTTP
 * status and {"result": false, "code": "0xx", "message": "..."} as the app's v2 error handling
 * reads them. A missing or unknown token gives 401.
 */
package standin.cloud;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class RestApi implements HttpHandler {

    // ---- request / reply ----------------------------------------------------------------------

    static final class Req {
        String method;
        String path;
        String[] seg;
        ObjectNode params = State.JSON.createObjectNode();
        JsonNode body;
        String token;
        String cookie;
        State.Session session;
        ObjectNode user;
        ObjectNode panel;

        String p(String key) {
            JsonNode n = params.get(key);
            return n == null || n.isNull() ? null : n.isValueNode() ? n.asText() : n.toString();
        }

        String p(String key, String fallback) {
            String v = p(key);
            return v == null ? fallback : v;
        }
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();
    }

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final boolean needsToken;
        final Handler handler;

        Route(String method, String pattern, boolean needsToken, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.needsToken = needsToken;
            this.handler = handler;
        }

        /**
         * Fewer wildcards and a named method win over more general routes.
         */
        int score() {
            int wild = 0;
            for (String p : pattern) {
                if (p.equals("*")) {
                    wild++;
                }
            }
            return wild * 2 + (method.equals("*") ? 1 : 0);
        }

        boolean matches(Req r) {
            if (!method.equals("*") && !method.equals(r.method)) {
                return false;
            }
            if (pattern.length != r.seg.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(r.seg[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private final State mState;
    private final PushChannel mPush;
    private final String mBaseUrl;
    private final List<Route> mRoutes = new ArrayList<>();

    RestApi(State state, PushChannel push, String baseUrl) {
        mState = state;
        mPush = push;
        mBaseUrl = baseUrl;
        Routes.register(this);
    }

    void route(String method, String pattern, Handler handler) {
        mRoutes.add(new Route(method, pattern, true, handler));
    }

    void open(String method, String pattern, Handler handler) {
        mRoutes.add(new Route(method, pattern, false, handler));
    }

    State state() {
        return mState;
    }

    PushChannel push() {
        return mPush;
    }

    String baseUrl() {
        return mBaseUrl;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req r = new Req();
        mPush.hold();       // what a request pushes goes out once its reply is written
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            String rawPath = ex.getRequestURI().getRawPath();
            if (!rawPath.startsWith(CloudStandIn.API_PREFIX)) {
                reply = fail(404, "404", "not found");
            } else {
                r.path = URLDecoder.decode(rawPath.substring(CloudStandIn.API_PREFIX.length()), "UTF-8");
                while (r.path.endsWith("/")) {
                    r.path = r.path.substring(0, r.path.length() - 1);
                }
                r.seg = r.path.split("/");
                r.token = ex.getRequestHeaders().getFirst("token");
                r.cookie = ex.getRequestHeaders().getFirst("Cookie");
                readParams(r, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"),
                        ex.getRequestBody());
                reply = dispatch(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, "500", String.valueOf(e));
        }
        System.out.println("[rest] " + r.method + " " + r.path + " " + r.params + " -> " + reply.status);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
        mPush.release();
    }

    private Reply dispatch(Req r) throws Exception {
        Route best = null;
        for (Route route : mRoutes) {
            if (route.matches(r) && (best == null || route.score() < best.score())) {
                best = route;
            }
        }
        if (best != null) {
            Route route = best;
            synchronized (mState) {
                if (route.needsToken) {
                    r.session = mState.session(r.token);
                    if (r.session == null) {
                        return fail(401, "999", "token invalid");
                    }
                    r.user = mState.user(r.session.account);
                    r.panel = mState.panel(r.session.mac);
                }
                return route.handler.handle(r);
            }
        }
        System.out.println("[rest] no route for " + r.method + " " + r.path);
        return fail(404, "404", "no such command: " + r.method + " " + r.path);
    }

    private static void readParams(Req r, String rawQuery, String contentType, InputStream in) throws IOException {
        if (rawQuery != null) {
            parseForm(r.params, rawQuery);
        }
        byte[] bytes = in.readAllBytes();
        if (bytes.length == 0) {
            return;
        }
        if (contentType != null && contentType.startsWith("multipart/")) {
            r.params.put("multipart_bytes", bytes.length);
            return;
        }
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (contentType != null && contentType.contains("x-www-form-urlencoded") && !text.startsWith("{")) {
            parseForm(r.params, text);
            return;
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            r.body = State.JSON.readTree(text);
            if (r.body.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> it = r.body.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    r.params.set(e.getKey(), e.getValue());
                }
            }
        } else if (text.contains("=")) {
            parseForm(r.params, text);
        }
    }

    private static void parseForm(ObjectNode into, String form) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (k.endsWith("[]")) {
                JsonNode old = into.get(k);
                (old instanceof ArrayNode ? (ArrayNode) old : into.putArray(k)).add(v);
            } else {
                into.put(k, v);
            }
        }
    }

    // ---- reply helpers ------------------------------------------------------------------------

    Reply ok(JsonNode data) {
        ObjectNode o = State.JSON.createObjectNode();
        o.put("result", true);
        o.put("code", "000");
        o.put("message", "success");
        if (data != null) {
            o.set("data", mState.withBase(data));
        }
        return json(200, o);
    }

    Reply ok() {
        return ok(null);
    }

    static Reply json(int status, JsonNode body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    static Reply fail(int status, String code, String message) {
        ObjectNode o = State.JSON.createObjectNode();
        o.put("result", false);
        o.put("code", code);
        o.put("message", message);
        return json(status, o);
    }

    /**
     * A refused command answered with HTTP 200 and result false, as the code checks in
     * checkCommandResponseAndShowServerErrorToast.
     */
    static Reply refused(String code, String message) {
        return fail(200, code, message);
    }

    static Reply png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Reply reply = new Reply();
        reply.contentType = "image/png";
        reply.body = out.toByteArray();
        return reply;
    }

    static BufferedImage picture(String text, int w, int h, Color bg) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 3)));
        g.drawString(text, 8, h * 2 / 3);
        g.dispose();
        return img;
    }

    static String newCookie() {
        return "captcha_session=" + UUID.randomUUID().toString().replace("-", "");
    }

    static ObjectNode obj() {
        return State.JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return State.JSON.createArrayNode();
    }
}
