/*
 * Decodes the P2P session's video stream with the session's MediaCodec in asynchronous mode. The
 * constructor installs a callback, run() starts the codec, and Stop() tears it down. Each
 * input-buffer callback reads one frame from the session's ICE video channel into a reused byte
 * array. It then queues that frame with a flag chosen from the frame's NAL type. Each
 * output-buffer callback renders the decoded frame to the codec's surface and marks the session
 * alive. The mStop and mVideoProcessSuccess flags are shared between the codec's callback thread
 * and whoever calls Stop(), and they are accessed through methods synchronized on this instance.
 */
package com.garlenex.fourSecure.camTab.p2pSession;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.nio.ByteBuffer;

import tw.com.climax.icemedia2.network;

/**
 * Feeds video frames from the P2P session into the session's MediaCodec for display.
 */
public class PlayVideoRunnable implements Runnable {

    /**
     * Set only by Stop(); both buffer callbacks test it first, so a stopped runnable no longer
     * touches the released codec's buffers.
     */
    private boolean mStop = false;
    /**
     * Becomes true at the first rendered frame and is cleared by onError and Stop(), so the
     * first-frame log fires once per run of successful decoding.
     */
    private boolean mVideoProcessSuccess = false;

    /**
     * One 614,400-byte array reused by every input callback; its contents are valid only until the
     * next Read overwrites them.
     */
    private byte[] mReadBuf = new byte[600 * 1024];
    /**
     * One-element arrays serve as out-parameters of Read, giving the frame's timestamp, NAL type
     * and incomplete flag; only mNalType is consulted here.
     */
    private long[] mTimestamp = new long[1];
    private int[] mNalType = new int[1];
    private int[] mInComplete = new int[1];

    private P2PSession mSession = null;
    /**
     * Taken from the session once in the constructor; after Stop() releases it, this object cannot
     * decode again.
     */
    private MediaCodec mMediaCodec;
    private MediaExtractor mediaExtractor = new MediaExtractor();

    private IPCamDevice mDevice;
    /**
     * Only Stop() writes this field, resetting it to P2P_STATE_NONE.
     */
    private int p2pState = 0;
    public static final int P2P_STATE_NONE = 0;
    public static final int P2P_STATE_CONFIG = 1;
    public static final int P2P_STATE_KEYFRAME = 2;

    public PlayVideoRunnable(P2PSession session, IPCamDevice device) {
        network.check_pj_thread("check_play_video_runnable");
        mSession = session;
        mDevice = device;
        mMediaCodec = mSession.getCodec();

        // The callback is installed in the constructor, before run() calls start(), so the codec's
        // first buffer events already reach these handlers.
        mMediaCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                if(!isStop()) {
                    try {
                        ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(index);

                        // Read returns the frame length, and a result of zero or less means no
                        // frame was available for this buffer.
                        long size = mSession.getIce_session_video().Read(mReadBuf, mTimestamp, mNalType, mInComplete);
                        if (size > 0) {
                            inputBuffer.put(mReadBuf, 0, (int) size);

                            // NAL types 1 and 2 are queued as codec configuration data, 3 as a key
                            // frame, and any other type with no flag. For example, a 1,200-byte
                            // read with mNalType[0] == 3 queues this index with size 1200 and
                            // BUFFER_FLAG_KEY_FRAME. The presentation time is always 0, so
                            // mTimestamp is never passed to the codec.
                            switch (mNalType[0]) {
                                case 1: {
                                    mMediaCodec.queueInputBuffer(index, 0, (int) size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                    break;
                                }

                                case 2: {
                                    mMediaCodec.queueInputBuffer(index, 0, (int) size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                    break;
                                }
                                case 3: {
                                    mMediaCodec.queueInputBuffer(index, 0, (int) size, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                    break;
                                }

                                default:
                                    mMediaCodec.queueInputBuffer(index, 0, (int) size, 0, 0);
                                    break;
                            }
                        } else {
                            // With no data, the index is still queued empty; otherwise the codec
                            // would keep waiting on a buffer that is never returned.
                            mMediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
                        }
                    } catch (Exception e) {
                        Helper.logExecptionStackTrace(e);
                        // Hand the index back empty so the codec keeps offering input buffers.
                        try {
                            // queueInputBuffer can itself throw if the codec is no longer in a
                            // running state, so this second failure is only logged.
                            mMediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
                        } catch (Exception ex) {
                            Helper.logExecptionStackTrace(ex);
                        }
                    }

                } else {
                    // After Stop() the index is neither filled nor queued.
                    LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onInputBufferAvailable stopped");
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                if(!isStop()) {
                    try {
                        // The returned buffer is not read; decoded frames reach the screen only
                        // through releaseOutputBuffer with render set to true.
                        mMediaCodec.getOutputBuffer(index);

                        // Every rendered frame tells the session its video is still arriving.
                        mSession.setIsAlive(true);
                        // Render the decoded frame to the output surface
                        mMediaCodec.releaseOutputBuffer(index, true);

                        // Check-then-set, so only the first rendered frame after a start or an
                        // error logs.
                        if (!isVideoProcessSuccess()){
                            setVideoProcessSuccess(true);
                            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] PlayVideoRunnable onOutputBufferAvailable on thread " + Thread.currentThread());
                            LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputBufferAvailable: Video first frame");
                        }
                    } catch (Exception e) {
                        Helper.logExecptionStackTrace(e);
                    }

                } else {
                    LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputBufferAvailable stopped");
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable:" + PlayVideoRunnable.this + " onOutputFormatChanged: " + format.toString());
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Helper.logExecptionStackTrace(e);
                LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] [MediaCodec] PlayVideoRunnable: " + PlayVideoRunnable.this +" onError: " + e.getDiagnosticInfo()
                        + " isRecoverable = "+e.isRecoverable()
                        +" isTransient = "+e.isTransient()
                        +", error code = "+e.getDiagnosticInfo());
                // Resume the session while retries remain, unless stopped on purpose
                if(!isStop()) {
                    LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "]  [MediaCodec]media mMediaCodec on error");
                    // Each error spends one retry before resuming. For example, with mRetryTimes
                    // at 2, the first two errors call resumeSession() and later errors only log.
                    if(mSession.mRetryTimes > 0) {
                        mSession.mRetryTimes--;
                        mSession.resumeSession();
                    }
                }
                // Clearing the flag lets the next successful frame log as a first frame again.
                if(isVideoProcessSuccess()) {
                    setVideoProcessSuccess(false);
                }
            }
        });
    }

    /**
     * Synchronized on the same monitor as Stop(), so a callback that calls this while Stop() runs
     * waits for teardown to finish and then sees true.
     */
    public synchronized boolean isStop() {
        return mStop;
    }

    public synchronized boolean isVideoProcessSuccess() {
        return mVideoProcessSuccess;
    }

    public synchronized void setVideoProcessSuccess(boolean videoProcessSuccess) {
        this.mVideoProcessSuccess = videoProcessSuccess;
    }

    /**
     * The flags are set before the codec is reset and released, so callbacks that run afterward
     * skip the codec. mIsCodecStopped then tells the session this codec is gone.
     */
    public synchronized void Stop() {
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] try to mStop PlayVideoRunnable");
        mStop = true;
        mVideoProcessSuccess = false;
        p2pState = P2P_STATE_NONE;

        mMediaCodec.reset();
        mMediaCodec.release();
        mSession.mIsCodecStopped = true;
        LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] PlayVideoRunnable: " + this + " mMediaCodec stopped on thread " + Thread.currentThread());
    }

    @Override
    public void run() {
        // Raises the calling thread to display priority before starting the codec.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        try {
            LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE "+ mDevice.getDeviceData().getZone() + "] PlayVideoRunnable:" + this + " mMediaCodec decodes on thread " + Thread.currentThread());
            // start() hands all further work to the codec callbacks, so run() returns right after;
            // a failure to start is only logged.
            mMediaCodec.start();

        } catch (Exception e) {
            Helper.logExecptionStackTrace(e);
        }
    }
}
