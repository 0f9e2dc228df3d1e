package com.garlenex.fourSecure.camTab.p2pSession;

import android.media.AudioTrack;

import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import tw.com.climax.icemedia2.network;

/**
 * Plays the audio received over the session's audio ICE channel: 8000 Hz 16-bit mono PCM read
 * from the channel is written to the session's AudioTrack until stop is called.
 */
public class PlayAudioRunnable implements Runnable {

    /**
     * Read by the worker loop and set from another thread, so it is volatile.
     */
    private volatile boolean stop = false;
    /**
     * 960 bytes = 480 16-bit mono samples = 60 ms at 8000 Hz, the size the talk-back sends.
     */
    private byte[] recv_buf = new byte[960];
    private P2PSession mSession;

    public PlayAudioRunnable(P2PSession session) {
        mSession = session;
    }

    public void stop() {
        stop = true;
    }

    @Override
    public void run() {
        network.check_pj_thread("check_playAudioRunnable");

        AudioTrack audioTrack = mSession.getAudioTrack();
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P] PlayAudioRunnable: audio track not initialized");
            return;
        }
        audioTrack.play();

        while (!stop) {
            try {
                // Read never blocks: it returns the byte count of one received chunk, or 0 or less
                // when none is ready.
                long size = mSession.getIce_session_audio().Read(recv_buf);
                if (size > 0) {
                    audioTrack.write(recv_buf, 0, (int) size);
                } else {
                    Thread.sleep(10);
                }
            } catch (final Exception e) {
                Helper.logExecptionStackTrace(e);
                break;
            }
        }
        LogUtils.INSTANCE.d("climax.4secure", "[P2P] PlayAudioRunnable stopped");
    }
}
