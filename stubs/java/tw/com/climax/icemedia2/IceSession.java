/*
 * Stand-in for the camera maker's P2P/ICE library (tw.com.climax.icemedia2): not served by any
 * package registry. Written from the app's callers (camTab/p2pSession).
 */
package tw.com.climax.icemedia2;

/**
 * What the video and audio sessions share: Connect returns at once and reports "connected"
 * (OnEvent with id 0) a moment later on the session's own thread; Disconnect ends it.
 */
abstract class IceSession {

    private static final long CONNECT_DELAY_MS = 1000;

    private final I_EventSink mSink;
    private volatile boolean mConnected = false;
    private volatile Thread mConnectThread;

    IceSession(I_EventSink sink) {
        mSink = sink;
    }

    public int Connect(String host, int port, String name, int flags) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(CONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (mConnectThread != Thread.currentThread()) {
                    return;
                }
                mConnected = true;
                onConnected();
                if (mSink != null) {
                    mSink.OnEvent(0, 0, 0, 0);
                }
            }
        }, "ice-" + name);
        thread.setDaemon(true);
        mConnectThread = thread;
        thread.start();
        return 0;
    }

    public int Disconnect() {
        Thread thread = mConnectThread;
        mConnectThread = null;
        mConnected = false;
        if (thread != null) {
            thread.interrupt();
        }
        return 0;
    }

    public void delete() {
        Disconnect();
    }

    boolean isConnected() {
        return mConnected;
    }

    /** Runs on the session's thread just before the "connected" event. */
    void onConnected() {
    }
}
