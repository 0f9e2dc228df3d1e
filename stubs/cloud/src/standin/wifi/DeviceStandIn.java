/*
 * Wi-Fi device stand-in: a plain local replacement for the HTTP API a panel or camera serves on
 * its own access point during the Wi-Fi setup wizard (not any real device's code). The phone
 * reaches it at the gateway of the joined network: the tests' stand-in Wi-Fi reports this machine
 * (127.0.0.1) as gateway, so it listens on 127.0.0.1:80 under /commands/ and /v2/commands/.
 *   wlsitesurveylist | wireless/actions/wlsitesurvey -> {"result":1,"aps":[...the networks it sees]}
 *   wlconnect, wlpost, dolearn, reset (and their v2 paths) -> {"result":1}, each request kept in
 *   requests() ("path form-or-query") for the tests to read.
 */
package standin.wifi;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public final class DeviceStandIn {
    private static HttpServer sServer;
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    /** Starts once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 20);
        sServer.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            REQUESTS.add(path.replaceFirst("^/(v2/)?commands/", "") + " " + body);
            String reply = path.endsWith("wlsitesurvey") || path.endsWith("wlsitesurveylist")
                    ? "{\"result\":1,\"aps\":["
                    + "{\"ssid\":\"HomeNet\",\"auth_mode\":\"WPA2PSK\",\"encryp_type\":\"AES\",\"signal_level\":\"90\"},"
                    + "{\"ssid\":\"Neighbour\",\"auth_mode\":\"WPAPSK\",\"encryp_type\":\"TKIP\",\"signal_level\":\"40\"}]}"
                    : "{\"result\":1}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        sServer.start();
    }

    public static List<String> requests() {
        return REQUESTS;
    }

    private DeviceStandIn() {
    }
}
