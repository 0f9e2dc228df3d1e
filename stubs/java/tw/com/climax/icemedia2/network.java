/*
 * Stand-in for the camera maker's P2P/ICE library (tw.com.climax.icemedia2, a JNI library over
 * libnetwork_jni.so): not served by any package registry. Plain Java, written from the app's
 * callers (camTab/p2pSession, MainActivity, gcm/IncomingDoorbellActivity); no network traffic.
 */
package tw.com.climax.icemedia2;

/**
 * Process-wide setup of the P2P stack.
 */
public class network {

    private static volatile String sDefaultStunServer = "";

    /**
     * Called once when the app starts, after libnetwork_jni is loaded. Nothing to set up here.
     */
    public static void p2p_init_globals() {
    }

    /**
     * Kept for the sessions made after it; the stand-in sessions never contact it.
     */
    public static void set_default_stun_server(String address) {
        sDefaultStunServer = address;
    }

    /**
     * Lets any thread call into the sessions. Java threads need no registration here.
     */
    public static void check_pj_thread(String tag) {
    }
}
