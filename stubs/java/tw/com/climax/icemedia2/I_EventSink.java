/*
 * Stand-in for the camera maker's P2P/ICE library (tw.com.climax.icemedia2): not served by any
 * package registry. Written from the app's callers (camTab/p2pSession/P2PSession).
 */
package tw.com.climax.icemedia2;

/**
 * Receives a session's events on the session's own thread. id 0 means connected; any other id
 * means the connection failed.
 */
public class I_EventSink {

    public I_EventSink() {
    }

    public void OnEvent(int type, int id, int arg1, int arg2) {
    }
}
