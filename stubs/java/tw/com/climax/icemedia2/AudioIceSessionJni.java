/*
 * Stand-in for the camera maker's P2P/ICE library (tw.com.climax.icemedia2): not served by any
 * package registry. Written from the app's callers (camTab/p2pSession/P2PSession,
 * PlayAudioRunnable).
 */
package tw.com.climax.icemedia2;

/**
 * The talk-back channel: 8000 Hz 16-bit mono PCM. Write takes what the microphone records and
 * drops it; Read never blocks and hands out silence at the real rate (960 bytes per 60 ms) once
 * connected, and 0 when nothing is due.
 */
public class AudioIceSessionJni extends IceSession {

    private static final int CHUNK_BYTES = 960;
    private static final long CHUNK_MS = 60;

    private volatile long mNextChunkAt = 0;

    public AudioIceSessionJni(int mode, I_EventSink sink, long depth, byte[] key) {
        super(sink);
    }

    @Override
    void onConnected() {
        mNextChunkAt = System.currentTimeMillis();
    }

    public int Write(byte[] pcm) {
        return isConnected() ? pcm.length : 0;
    }

    public long Read(byte[] buf) {
        if (!isConnected()) {
            return 0;
        }
        long now = System.currentTimeMillis();
        if (now < mNextChunkAt) {
            return 0;
        }
        mNextChunkAt = Math.max(mNextChunkAt + CHUNK_MS, now - CHUNK_MS);
        int size = Math.min(CHUNK_BYTES, buf.length) & ~1;
        java.util.Arrays.fill(buf, 0, size, (byte) 0);
        return size;
    }
}
