/*
 * Cloud stand-in: a plain local replacement for the home-alarm cloud that the app talks to.
 * It is NOT the real service and holds no code of it. It serves
 *   - the REST API under R.string.base_url (https://127.0.0.1:<port>/api/v2/), JSON in, JSON out,
 *     "token" header, v2 error bodies {result:false, code, message} with an HTTP status; and
 *   - the socket.io push channel under https://<R.string.domain_address>/ws/socket.io, which sends
 *     {"refreshed_type": "MODE_CHANGE" | "DEVICE_STATUS" | "REPORT", ...} on the event named by the
 *     login reply's ws_topic.
 * Its state lives in memory, seeded from a JSON data file (stubs/cloud/data/demo.json); requests
 * change it so that later reads show the change. Built on the JDK's com.sun.net.httpserver (REST,
 * TLS) and netty-socketio (push).
 *
 * Start:  java -cp <classes>:<netty-socketio and its deps> standin.cloud.CloudStandIn
 *           [--host 127.0.0.1] [--port 18443] [--ws-port 18444] [--data stubs/cloud/data/demo.json]
 *           [--keystore stubs/cloud/tls/standin.p12] [--storepass standin] [--plain-http]
 * Prints "CLOUD-STAND-IN READY rest=<base url> ws=<domain address>" once both listen.
 */
package standin.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class CloudStandIn {
    public static final String API_PREFIX = "/api/v2/";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String host = "127.0.0.1";
        int port = 18443;
        int wsPort = 18444;
        String dataFile = "stubs/cloud/data/demo.json";
        String keystore = "stubs/cloud/tls/standin.p12";
        String storepass = "standin";
        boolean plainHttp = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host": host = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--ws-port": wsPort = Integer.parseInt(args[++i]); break;
                case "--data": dataFile = args[++i]; break;
                case "--keystore": keystore = args[++i]; break;
                case "--storepass": storepass = args[++i]; break;
                case "--plain-http": plainHttp = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }

        String baseUrl = (plainHttp ? "http://" : "https://") + host + ":" + port + API_PREFIX;
        State state = State.load(new File(dataFile), baseUrl);
        PushChannel push = new PushChannel(state, host, wsPort, keystore, storepass);
        RestApi api = new RestApi(state, push, baseUrl);

        HttpServer server;
        if (plainHttp) {
            server = HttpServer.create(new InetSocketAddress(host, port), 50);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, storepass)));
            server = https;
        }
        server.createContext("/", api);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // the stand-in of the previous test JVM may still be letting go of the push port
        for (int attempt = 1; ; attempt++) {
            try {
                push.start();
                break;
            } catch (Exception e) {
                push.stop();
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        try {
            standin.camera.CameraStandIn.start(host);
        } catch (java.io.IOException e) {
            System.err.println("camera stand-in not started: " + e);
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            push.stop();
        }));
        System.out.println("CLOUD-STAND-IN READY rest=" + baseUrl + " ws=" + host + ":" + wsPort);
        System.out.flush();
    }

    static SSLContext sslContext(String keystore, String storepass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private CloudStandIn() {
    }
}
