/*
 * Cloud stand-in, push channel: a socket.io (protocol of socket.io-client 1.x) server over TLS on
 * path /ws/socket.io, served by netty-socketio. A client is accepted only with a live session
 * token in its "token" query parameter; pushes go to every client of the sessions of the account
 * they concern, on the event named by the account's ws_topic.
 */
package standin.cloud;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.corundumstudio.socketio.AuthorizationListener;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

final class PushChannel {
    private final State mState;
    private final SocketIOServer mServer;
    /** Pushes a request makes while its reply is being written: the cloud answers first, then tells the phones. */
    private final ThreadLocal<List<Runnable>> mHeld = new ThreadLocal<>();

    PushChannel(State state, String host, int port, String keystore, String storepass) throws Exception {
        mState = state;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setContext("/ws/socket.io");
        // a new stand-in binds the port while the last one's connections are still in TIME_WAIT
        config.getSocketConfig().setReuseAddress(true);
        config.setTransports(Transport.WEBSOCKET, Transport.POLLING);
        config.setKeyStorePassword(storepass);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(keystore));
        config.setAuthorizationListener(new AuthorizationListener() {
            @Override
            public boolean isAuthorized(HandshakeData data) {
                return mState.session(data.getSingleUrlParam("token")) != null;
            }
        });
        mServer = new SocketIOServer(config);
        mServer.addConnectListener(client -> {
            State.Session session = mState.session(client.getHandshakeData().getSingleUrlParam("token"));
            if (session != null) {
                client.joinRoom(session.account);
            }
            log("connect " + client.getSessionId());
        });
        mServer.addDisconnectListener(client -> log("disconnect " + client.getSessionId()));
    }

    void start() {
        mServer.start();
    }

    void stop() {
        mServer.stop();
    }

    /**
     * Sends a payload to every connected client of the given account, on the account's topic.
     */
    void push(String account, Map<String, Object> payload) {
        String topic = mState.topicOf(account);
        if (topic == null) {
            return;
        }
        if (mHeld.get() != null) {
            mHeld.get().add(() -> push(account, payload));
            return;
        }
        log("push " + account + " " + topic + " " + payload);
        for (SocketIOClient client : mServer.getRoomOperations(account).getClients()) {
            client.sendEvent(topic, payload);
        }
    }

    /**
     * Pushes to every account that may see the panel.
     */
    void pushToPanel(String mac, Map<String, Object> payload) {
        for (String account : mState.accountsOfPanel(mac)) {
            push(account, payload);
        }
    }

    /** Holds this thread's pushes until {@link #release()}. */
    void hold() {
        mHeld.set(new ArrayList<>());
    }

    /** Sends the pushes held since {@link #hold()}. */
    void release() {
        List<Runnable> held = mHeld.get();
        mHeld.remove();
        if (held != null) {
            held.forEach(Runnable::run);
        }
    }

    private static void log(String s) {
        System.out.println("[push] " + s);
    }
}
