/*
 * Runs a singleton Socket.IO client that listens on one topic and turns each message into a data
 * refresh or a listener callback. setTopic has to come before init, because init subscribes using
 * mTopic. Device-status messages make DevicesCenter reload one device, and the result is fanned
 * out through mDevicesCenterListener to the registered device-status listeners. Mode-change
 * messages reload the panel through PanelCenter and fan out to the mode-change listeners. Report
 * messages call the report listeners directly, and deInit closes the socket and discards the
 * singleton.
 */
package com.garlenex.fourSecure.websocket;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.PanelCenter;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketReceiver extends DataChangeListener {
    private static WebsocketReceiver websocketReceiver = null;
    /**
     * Creates the instance lazily on first call, checking a second time inside the class lock.
     */
    public static WebsocketReceiver getInstance() {
        if (websocketReceiver == null) {
            synchronized (com.garlenex.fourSecure.websocket.WebsocketReceiver.class) {
                if (websocketReceiver == null) {
                    websocketReceiver = new WebsocketReceiver();
                }
            }
        }
        return websocketReceiver;
    }

    private String mTopic;
    /**
     * Read only by init when it subscribes, so changing the topic later does not affect a socket
     * that is already open.
     */
    public void setTopic(String topic){
        mTopic = topic;
    }

    /**
     * Acts only when a socket exists. Clearing the singleton means the next getInstance returns a
     * new receiver with empty listener maps.
     */
    public void deInit(){
        if(mSocket != null){
            mSocket.connected();
            mSocket.close();
            mSocket = null;
            websocketReceiver = null;
        }
    }

    private io.socket.client.Socket mSocket;
    public void init(){
        try {
            // Restricts the client to the websocket transport, without a polling fallback.
            String[] options = { "websocket" };
            IO.Options opts = new IO.Options();
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");

                // null trust managers select the platform's default certificate validation
                try {
                    sslContext.init(null, null, null);
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            opts.transports = options;
            // The session token is sent as a query parameter and is read once, when init runs.
            opts.query = "token=" + GlobalInfo.INSTANCE.getSToken();
            opts.path = "/ws/socket.io";
            // The host comes from the domain_address string resource, and the client connects at
            // the path set above.
            mSocket = IO.socket("https://" + UIHelper.INSTANCE.getResString(R.string.domain_address), opts);
        } catch (URISyntaxException e) {
            LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][URISyntaxException]" + e);
        }

        // Handlers are attached before connect is called, so events from the first connection
        // reach them.
        mSocket.on(mTopic, onNewMessage);
        LogUtils.INSTANCE.i("climax.4secure", "WebsocketReceiver topic = " + mTopic);

        // The connect, connect-error, disconnect and error handlers only log.
        mSocket.on(io.socket.client.Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][connected]");
            }
        });
        mSocket.on(io.socket.client.Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][connect_error]");
            }
        });
        mSocket.on(io.socket.client.Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][disconnect]");
            }
        });
        mSocket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][error]");
            }
        });

        mSocket.connect();

        // Handed to DevicesCenter with each device request; it forwards every outcome to all
        // device-status listeners registered at that moment.
        mDevicesCenterListener = new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                for (String from : mDevicesStatusListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mDevicesStatusListener.get(from);
                    if (listener != null) {
                        listener.onDataUpdatedSuccessful();
                    }
                }
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {
                for (String from : mDevicesStatusListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mDevicesStatusListener.get(from);
                    if (listener != null) {
                        listener.onDataUpdatedSuccessfulForControl();
                    }
                }
            }

            @Override
            public void onDataUpdatedFailed() {
                for (String from : mDevicesStatusListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mDevicesStatusListener.get(from);
                    if (listener != null) {
                        listener.onDataUpdatedFailed();
                    }
                }
            }
        };

        // Handed to PanelCenter; it forwards success and failure to the mode-change listeners.
        mPanelStatusListener = new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                for (String from : mModeChangeListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mModeChangeListener.get(from);
                    if (listener != null) {
                        listener.onDataUpdatedSuccessful();
                    }
                }
            }

            // The control-success callback is not forwarded to mode-change listeners.
            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {
                for (String from : mModeChangeListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mModeChangeListener.get(from);
                    if (listener != null) {
                        listener.onDataUpdatedFailed();
                    }
                }
            }
        };
    }

    protected DataCenter.OnDataCenterUpdatedListener mDevicesCenterListener;
    protected DataCenter.OnDataCenterUpdatedListener mPanelStatusListener;

    /**
     * Parses the first argument's string form as JSON and branches on refreshed_type. Unknown
     * types fall through without action. A JSONException, such as a missing data or device_id, is
     * printed and the message is dropped.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][onNewMessage]");

            LogUtils.INSTANCE.w("climax.4secure", args[0].toString());


            try {
                JSONObject messageInJsonFormat = new JSONObject(args[0].toString());
                switch (messageInJsonFormat.getString("refreshed_type")) {
                    case DATA_TYPE_ALARM: {
                        break;
                    }

                    case DATA_TYPE_DAVICE_STATUS: {
                        JSONObject jsonData = messageInJsonFormat.getJSONObject("data");
                        String deviceID = jsonData.getString("device_id");
                        // status_type is optional; when it is absent the empty default sends the
                        // request down the plain requestDataUpdate path.
                        String messageType = "";
                        try {
                            messageType = jsonData.getString("status_type");
                        }catch (JSONException ex) {

                        }
                        // For example, data {"device_id":"7","status_type":"CONTROL"} builds
                        // {"deviceId":"7"}. The check ignores case, so this message calls
                        // requestDataUpdateForControl.
                        JSONObject deviceToUpdate = new JSONObject();
                        try {
                            deviceToUpdate.put("deviceId", deviceID);
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }
                        if (messageType.compareToIgnoreCase("control") == 0) {
                            DevicesCenter.getInstace().requestDataUpdateForControl(deviceToUpdate, mDevicesCenterListener);
                        } else {
                            DevicesCenter.getInstace().requestDataUpdate(deviceToUpdate, mDevicesCenterListener);
                        }
                        break;
                    }

                    case DATA_TYPE_MODE_CHANGE: {
                        // Passes null as the request object and reports the outcome through
                        // mPanelStatusListener.
                        PanelCenter.Companion.getInstace().requestDataUpdate(null, mPanelStatusListener);
                        break;
                    }

                    case DATA_TYPE_PANEL_ONLINE: {
                        break;
                    }

                    case DATA_TYPE_REPORT: {
                        // Listeners are notified without any fetch, and the message contents are
                        // not passed to them.
                        for(Object key : mEventDataChangeListener.keySet()) {
                            OnDataChangeListener listener = mEventDataChangeListener.get(key);
                            if (listener != null)
                                listener.onDataChanged();
                        }
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
