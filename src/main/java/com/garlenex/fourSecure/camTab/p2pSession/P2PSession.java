/*
 * Runs one camera viewing session, either live or recorded playback, over two native ICE
 * connections: one for H.264 video and one for audio. The video and audio connection results
 * arrive in the observers' OnEvent. A video connection, or a later surfaceChanged, leads to
 * resume(), which configures a MediaCodec on the view's surface, starts the video play thread, and
 * may start a timer chain that waits for audio before starting audio playback. A keep-alive Timer
 * counts session time, sends keep-alive and connection-check requests through Volley, and tears
 * the session down on timeout, lost liveness or a busy reply. pause() stops the worker threads and
 * leaves the connections open. stop() then frees the native sessions and audio devices, and it
 * runs at most once because it sets mSessionKey to null.
 */
package com.garlenex.fourSecure.camTab.p2pSession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.climax.icemedia2.AudioIceSessionJni;
import tw.com.climax.icemedia2.H264IceSessionJni;
import tw.com.climax.icemedia2.I_EventSink;
import tw.com.climax.icemedia2.network;

/**
 * Holds the native sessions, audio devices, decoder and worker threads of one session. mSessionKey
 * doubles as the stopped flag: stop() sets it to null, and the keep-alive task ends itself when it
 * sees null.
 */
public class P2PSession {
	private static String P2P_RECORDED_VIDEO_CONTROL_PLAY = "play";
	private static String P2P_RECORDED_VIDEO_CONTROL_RESUME = "resume";
	private static String P2P_RECORDED_VIDEO_CONTROL_PAUSE = "pause";
	private static String P2P_RECORDED_VIDEO_CONTROL_STOP = "stop";


	/**
	 * Tick period of the keep-alive timer. Each tick adds it to both mCumulativePeriodicCheckMs
	 * and mTotalSessionTimeMs.
	 */
	private final long PERIODIC_CHECK_PERIOD_MS = 10000L; //ms

	/**
	 * The view can be garbage-collected while the session lives, so readers take it through get(),
	 * which returns null once that has happened.
	 */
	public WeakReference<SurfaceView> mSurfaceViewWeakReference = null;
	public String mChannel = ""; 						// this current channel 
	/**
	 * Gets the suffixes "video" and "audio" to name the two ICE sessions in Connect.
	 */
	public String mSessionKey = ""; 				// this current session_key 
	public String mMac = ""; 
	private String mTagString = "";

	private SurfaceHolder.Callback mHolderCallback = null;
	public IPCamDevice mDevice;
		
	/**
	 * Set only by the video observer when its event id is 0. It is cleared on a failure event and
	 * by stopICEVideoSession, and resume() does nothing while it is false.
	 */
	private boolean mIceVideoConnected = false;
	/**
	 * volatile because the audio observer's OnEvent writes it while the CheckAudioConnection task
	 * polls it on its Timer thread.
	 */
	public volatile boolean mIceAudioConnected = false;
	/**
	 * While true, surfaceChanged neither starts the keep-alive timer nor resumes. setSurfaceView
	 * clears it.
	 */
	public boolean   mFragmentGoesToBackground;

	private VolleyClient mVolleyClient;
	private H264IceSessionJni ice_session_video;
	private AudioIceSessionJni ice_session_audio;
	
	public boolean mIsCodecStopped = false;
	private boolean mIsPlayBack = false;
	/**
	 * Non-null means video decoding is running. resume() checks it so it does not start a second
	 * decoder, pause() joins it and sets it to null, and isRunning and the liveness check read it.
	 */
	private Thread playVideo_thread = null;
	private PlayVideoRunnable play_video = null;

	private Thread playAudio_thread = null;
	private PlayAudioRunnable play_audio = null;

	private AudioRecord audioRecorder;
	private AcousticEchoCanceler mEchoCanceler = null;
	private AudioTrack audioTrack;
	private MediaCodec codec;
	private int audio_read_buf_size;
	private boolean audioTurnOn = false;
	private Thread capture_audio_thread = null;
	private CaptureAudioRunnable capture_audio = null;
	/**
	 * One rate serves both capture and playback, mono 16-bit PCM, which is 16000 bytes per second.
	 */
	private static int SampleRate  = 8000;

	private IceMediaVideoEventObserver video_event_observer;
	private IceMediaAudioEventObserver audio_event_observer;

	/**
	 * Created at most once by doCheckAlivePeriodically, guarded by its null check. It is cleared
	 * by cancelKeepAliveTimer, so a later call can start a fresh timer.
	 */
	private Timer mKeepAliveTimer = null;
	/**
	 * Identifies the only audio wait chain still allowed to act. pause() and each new chain
	 * replace it, and a task whose own timer no longer matches cancels itself.
	 */
	private volatile Timer mAudioWaitTimer = null;
	/**
	 * Heartbeat flag. While video plays, each keep-alive tick clears it, so something must call
	 * setIsAlive(true) within 10000 ms or the next tick tears the session down.
	 */
	private boolean mIsAlive = false;
	/**
	 * Counts up to the 20000 ms interval between keep-alive requests and is reset to 0 after each
	 * send.
	 */
	private int mCumulativePeriodicCheckMs = 0;
	/**
	 * Milliseconds since keep-alive ticking began or since resetTotalSessionTimeToZero, compared
	 * with MAX_SESSION_TIMEOUT_MS.
	 */
	private int mTotalSessionTimeMs = 0;
	private long MAX_SESSION_TIMEOUT_MS = 3 * 60 * 1000L; // 3 min
	/**
	 * Set by the check-connection error listener when another user took the call. stop() then
	 * shows the busy status.
	 */
	private boolean mBusy = false;
	public int mRetryTimes = 3;
	/**
	 * Checks left in the current audio wait chain. resume() sets it to 10.
	 */
	private AtomicInteger mWaitForAudioIceConnected = new AtomicInteger(3);
	/**
	 * Hex string, turned into bytes by Helper.hexStringToByteArray for each ICE session.
	 */
	private String mAesKey;

	/**
	 * Returns a random UUID in its 36-character text form: 32 hex digits and four hyphens.
	 */
	public static String generateRandomSessionKey() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The order of steps matters. The recorder must exist before the track, which reads its audio
	 * session id. The surface callback is registered before the ICE sessions connect, so an early
	 * surfaceChanged finds video not yet connected and does nothing, and the video observer
	 * resumes later by itself.
	 */
	public P2PSession(IPCamDevice device, String session_key, final String channel, final SurfaceView sv, final String mac, final Boolean isPlayBack, final String default_stun_server_addr, final String aes_key) {
		mChannel = channel;
		mSessionKey = session_key;
		mSurfaceViewWeakReference = new WeakReference<SurfaceView>(sv);
		mMac = mac;
		mTotalSessionTimeMs = 0;
		mBusy = false;
		mIsPlayBack = isPlayBack;
		mAesKey = aes_key;
        // The view time is in minutes and is turned into milliseconds, e.g. "5" -> 300 s ->
        // 300000. "off" means no limit. Any other non-numeric value keeps the 3 min default.
        if(isStr2Num(GlobalInfo.INSTANCE.getSIpcamViewTime()) == true){
            int max_timeout_sec = Integer.valueOf(GlobalInfo.INSTANCE.getSIpcamViewTime())*60;
            MAX_SESSION_TIMEOUT_MS= max_timeout_sec*1000;
        }else if(GlobalInfo.INSTANCE.getSIpcamViewTime().equals("off")){
            MAX_SESSION_TIMEOUT_MS = Long.MAX_VALUE;
        }

        mDevice = device;
		mTagString = this.getClass().getName();

		LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] channel created on thread " + Thread.currentThread());
		
		if (sv != null) {
			initSurfaceView(sv);
		}

		mVolleyClient = new VolleyClient(MyApplication.Companion.getInstance());

		// Must run before initAudioTrack, which calls audioRecorder.getAudioSessionId().
		initAudioRecorder();
		initAudioTrack();
		initICEVideoSession(default_stun_server_addr);
		initICEAudioSession(default_stun_server_addr);
	}

	/**
	 * synchronized because the keep-alive task reads and clears the flag on its Timer thread while
	 * other threads set it.
	 */
	synchronized public void setIsAlive(boolean alive) {
		mIsAlive = alive;
	}

	synchronized public boolean getIsAlive() {
		return mIsAlive;
	}
	
	public MediaCodec getCodec() {
		return codec;
	}

	/**
	 * Uses the same lock as stopICEVideoSession, which sets the field to null, so a caller gets
	 * either the session object or null, never a half-cleared state.
	 */
	public H264IceSessionJni getIce_session_video() {
		synchronized(this) {
			return ice_session_video;
		}
	}

	public AudioIceSessionJni getIce_session_audio() {
		synchronized(this) {
			return ice_session_audio;
		}
	}

	public AudioTrack getAudioTrack() {
		return audioTrack;
	}

	/**
	 * Restarts the view-time limit only. mCumulativePeriodicCheckMs is untouched, so keep-alive
	 * timing goes on unchanged.
	 */
	public void resetTotalSessionTimeToZero() {
		mTotalSessionTimeMs = 0;
	}

	/**
	 * Compares view identity. A different view pauses playback and moves the callback, and
	 * playback restarts only when the new holder reports surfaceChanged. The background flag is
	 * cleared first so that this resume is allowed.
	 */
	public void setSurfaceView(SurfaceView sv) {
		mFragmentGoesToBackground = false;
		if(mSurfaceViewWeakReference.get() != sv) {
			LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] NEW SURFACE VIEW IS SET = " + sv + ", now try to pause session");
			pause();
			initSurfaceView(sv);
		} else {
			LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] setSurfaceView not changed, do nothing");
		}
	}

	/**
	 * Removes the callback from the old holder so the old view's surface events can no longer
	 * pause or resume this session. A new callback is then built and added to the new view's
	 * holder. If the old view has already been collected, the existing callback object is reused.
	 */
	private void initSurfaceView(SurfaceView sv) {
		SurfaceView oldSurfaceView = mSurfaceViewWeakReference.get();
		if(oldSurfaceView != null && mHolderCallback != null) {
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [Surface] remove callback " + mHolderCallback + " from holder: " + mSurfaceViewWeakReference.get().getHolder());
			oldSurfaceView.getHolder().removeCallback(mHolderCallback);
			mHolderCallback = null;
		}
		
		mSurfaceViewWeakReference = new WeakReference<SurfaceView>(sv);
		
		if(mHolderCallback == null) {
			mHolderCallback = new SurfaceHolder.Callback() {
				
				// Pauses so the video thread stops before this surface, which the codec was
				// configured to draw on, is gone.
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [Surface]" + holder.getSurface().toString() + " Destroyed, we need to pause session! @ thread" + Thread.currentThread());
					pause();
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [Surface]" + holder.getSurface().toString() + " Created @ thread " + Thread.currentThread());
				}
				
				// Starts the keep-alive timer, which does nothing if it already runs, and then
				// resumes. resume() itself does nothing until video is connected and while a play
				// thread exists.
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					if(mFragmentGoesToBackground == false) {
						doCheckAlivePeriodically();
						resume(holder);
						LogUtils.INSTANCE.v("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [Surface]" + holder.getSurface().toString() + " Changed format=" + format + ", width=" + width + ", height=" + height + " @ thread" + Thread.currentThread());
						LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [Surface]" + holder.getSurface().toString() + " Changed, now resume");
					}
				}
			};
		}
		
		LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [Surface] add new callback " + mHolderCallback + " for holder: " + mSurfaceViewWeakReference.get().getHolder());
		mSurfaceViewWeakReference.get().getHolder().addCallback(mHolderCallback);
	}

	/**
	 * Sets the default STUN server, then connects under the name key + "video" to the resource
	 * domain on port 3001. The outcome arrives later in IceMediaVideoEventObserver.OnEvent.
	 */
	private void initICEVideoSession(final String default_stun_server_addr) {
		mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_starts_connecting);

        String domain = MyApplication.Companion.getInstance().getString(R.string.domain_address);
		// Cleared so that resume() waits for this session's own connect event.
		mIceVideoConnected = false; //reset
		video_event_observer = new IceMediaVideoEventObserver(null);

		network.set_default_stun_server(default_stun_server_addr);
		network.check_pj_thread("check_video");
		byte[] aesKey = Helper.hexStringToByteArray(mAesKey);
		ice_session_video = new H264IceSessionJni(0, video_event_observer, 60L, aesKey);
		ice_session_video.Connect(domain, 3001, mSessionKey + "video", 0);
	}

	private void initICEAudioSession(final String default_stun_server_addr) {
		mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_starts_connecting);

        String domain = MyApplication.Companion.getInstance().getString(R.string.domain_address);
		mIceAudioConnected = false; //reset
		audio_event_observer = new IceMediaAudioEventObserver(null);

		network.set_default_stun_server(default_stun_server_addr);
		network.check_pj_thread("check_audio");
		byte[] aesKey = Helper.hexStringToByteArray(mAesKey);
		ice_session_audio = new AudioIceSessionJni(0, audio_event_observer, 10L, aesKey);
		ice_session_audio.Connect(domain, 3001, mSessionKey + "audio", 0);
	}

	/**
	 * pause() must come first. The capture thread writes to ice_session_audio and reads
	 * audioRecorder, and stop() deletes and releases both.
	 */
	public void killChannel() {
		pause();
		stop();
	}

	/**
	 * Pause then resume rebuilds the decoder and play thread on the current holder. With video not
	 * connected, only the pause takes effect.
	 */
	public void resumeSession() {
		LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] P2PSession resumeSession() try to pause");
		pause();
		if(mSurfaceViewWeakReference.get().getHolder() != null) {
			resume(mSurfaceViewWeakReference.get().getHolder());
		}
	}
	
	public boolean isIceVideoConnected() {
		return mIceVideoConnected;
	}
	
	public boolean isIceAudioConnected() {
		return mIceAudioConnected;
	}

	/**
	 * True only when video is connected and a play thread has been started and not yet cleared by
	 * pause().
	 */
	public boolean isRunning() {
		return mIceVideoConnected && playVideo_thread != null;
	}

	/**
	 * The runnable gets this session and the device. pause() stops it through play_video.Stop()
	 * and joins the thread.
	 */
	private void playVideo() {
		network.check_pj_thread("check_play_video");
		this.play_video = new PlayVideoRunnable(this, mDevice);
		this.playVideo_thread = new Thread(play_video);
		this.playVideo_thread.start();
	}

	/**
	 * Builds the absolute path of config.json in the app's private files directory. It only forms
	 * the path and neither creates nor reads the file.
	 */
	private String getConfigPath(final Context context) {
		final String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
		final File file = new File(path, "config.json");
		return file.getAbsolutePath();
	}
	
	/**
	 * Acts only when video is connected and no play thread exists. In that case it builds the
	 * decoder on the holder's surface, starts playback and, if the device has audio on, starts the
	 * audio wait chain.
	 */
	private void resume(final SurfaceHolder sh) {
		if (mIceVideoConnected) {
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] Ice session has already connected so only change the surface");

			if (playVideo_thread == null) {
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] playVideo_thread is null, try to init mediaCodec");
				// A failure here ends the whole session, not just playback: the codec could not be
				// created or configured, or the surface was null or invalid.
				if(initMediaCodec(sh.getSurface()) == false) {
					LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] initMediaCodec failed!!!");
					pause();
					stop();
					return;
				} else {
					LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] MediaCodec initialized successfully on surface: " + sh.getSurface().toString() + ", now begin playVideo");
					playVideo();
				}

				if (mDevice.isTurnOnAudio() == true) {
					// Up to 10 retries 250 ms apart give checks at 0, 250, ..., 2500 ms, about 2.5
					// s in all. All retries schedule on one Timer, cancelled when the chain ends.
					mWaitForAudioIceConnected.set(10);
					// Each task keeps this local timer, so it can tell whether its own chain is
					// still the current one in mAudioWaitTimer.
					final Timer audioWaitTimer = new Timer();
					mAudioWaitTimer = audioWaitTimer;
					/* WAIT FOR MAX 2.5 seconds for audio */
					class CheckAudioConnection extends TimerTask {
						@Override
						public void run() {
							// A pause or a newer resume has replaced this chain's timer, so it ends here.
							if (audioWaitTimer != mAudioWaitTimer) {
								audioWaitTimer.cancel();
								return;
							}

							if (mWaitForAudioIceConnected.get() > 0) {
								if (mIceAudioConnected == true) {
									mWaitForAudioIceConnected.set(0); //terminate the waiting
									audioWaitTimer.cancel();
									// The timer is cancelled before playAudio, so no later check
									// in this chain can start a second audio thread. playAudio
									// checks the flag again itself.
									playAudio();
								} else {
									LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] wait another 250ms for mIceAudioConnected");
									audioWaitTimer.schedule(new CheckAudioConnection(), 250L);
									mWaitForAudioIceConnected.decrementAndGet();
								}
							} else {
								// The counter has reached 0 with audio still not connected. Video
								// keeps playing without sound.
								LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] NO AUDIO IS PLAYED");
								audioWaitTimer.cancel();
							}
						}
					}
					audioWaitTimer.schedule(new CheckAudioConnection(), 0);
				}
			} else {
				LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P] playVideo_thread named" + playVideo_thread.getName() + " is running!!!");
			}
		}
	}

	/**
	 * Stops up to three workers, video playback, audio playback and mic capture, and leaves the
	 * ICE connections open so resume() can restart them. Each worker is asked to stop, joined for
	 * at most 3000 ms, and then set to null, even if the join timed out.
	 */
	private void pause() {
		// Done first so a pending audio wait task sees a different timer and cancels itself
		// instead of starting audio after the threads are joined.
		mAudioWaitTimer = null;
		mIsCodecStopped = false;

		if (this.playVideo_thread != null) {
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] [P2P]  session try to pause");
			try {
				// Exceptions are only logged, so the join and the other two workers are still
				// handled.
				this.play_video.Stop();
			} catch (final Exception e) {
				Helper.logExecptionStackTrace(e);
			}

			try {
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] current thread = " + Thread.currentThread() + ", playVideo_thread = " + playVideo_thread.getName());
				playVideo_thread.join(3000L);
				playVideo_thread = null;
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  playVideo_thread set to null");
				// AudioTrack.pause() throws IllegalStateException on a track that is not
				// initialized, so the state is checked first.
				if(audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.pause();
				}
				
			} catch (final Exception e) {
				Helper.logExecptionStackTrace(e);
			}
		
			LogUtils.INSTANCE.i("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  codec released, video thread stopped");
		}

		if (playAudio_thread != null) {
			try {
				play_audio.stop();
			} catch (final Exception e) {
				Helper.logExecptionStackTrace(e);
			}

			try {
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] current thread = " + Thread.currentThread() + ", playAudio_thread = " + playAudio_thread.getName());
				playAudio_thread.join(3000L);
				playAudio_thread = null;
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  playAudio_thread set to null");
			} catch (final InterruptedException e) {
				Helper.logExecptionStackTrace(e);
			}
		}

		//AudioCapture
		if (capture_audio_thread != null) {
			try {
				capture_audio.stop();
			} catch (final Exception e) {
				Helper.logExecptionStackTrace(e);
			}

			try {
				capture_audio_thread.join(3000L);
				capture_audio_thread = null;
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  capture_audio_thread set to null");
			} catch (final InterruptedException e) {
				Helper.logExecptionStackTrace(e);
			}
		}
	}

	/**
	 * Runs under the same lock as the getter. Clearing the flag first makes resume() stop acting,
	 * delete() frees the native object, and setting the field to null makes a repeated call skip
	 * everything.
	 */
	private void stopICEVideoSession() {

		synchronized(this) {
			if (ice_session_video != null) {
				network.check_pj_thread("check_stopICEVideoSession");
				LogUtils.INSTANCE.d("climax.4secure", "[ICE][ZONE " + mDevice.getDeviceData().getZone() + "]  ice_session_video.Disconnect() thread id =" + Thread.currentThread());
				mIceVideoConnected = false;
				ice_session_video.Disconnect();
				ice_session_video.delete();
				ice_session_video = null;
				mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected);
			}
		}
	}

	private void stopICEAudioSession() {
		synchronized(this) {
			if (ice_session_audio != null) {
				network.check_pj_thread("check_stopICEAudioSession");
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  ice_session_audio.Disconnect() thread id =" + Thread.currentThread());
				mIceAudioConnected = false;
				ice_session_audio.Disconnect();
				ice_session_audio.delete();
				ice_session_audio = null;
				mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected);
			}
		}
	}

	/**
	 * The mSessionKey check, done under this lock, lets the teardown run only once; any later call
	 * returns at once.
	 */
	private synchronized void stop() {
		if (mSessionKey != null) {
			mSessionKey = null;

			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  session try to stop, inform server to delete session first");
			// Drops pending tagged keep-alive and check requests so their listeners cannot act on
			// a session that is being torn down.
			mVolleyClient.cancelAllRequests(mTagString);
			cancelKeepAliveTimer();
			
			// Must run before mChannel is set to null, because the request body reads mChannel.
			// This request is untagged, so the cancel above does not drop it.
			doP2PStop();
			stopICEVideoSession();
			stopICEAudioSession();
			mChannel = null;
			if(audioRecorder != null) {
				audioRecorder.release();
				audioRecorder = null;
			}
			if(mEchoCanceler != null) {
				mEchoCanceler.release();
				mEchoCanceler = null;
			}
			if(audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}

			// Busy is checked last, so its status wins when both conditions hold.
			if( mTotalSessionTimeMs >= MAX_SESSION_TIMEOUT_MS) {
				mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit);
			}

			if( mBusy ) {
				mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
			}

			LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  session fully stopped");
		}
	}
	
	private void cancelKeepAliveTimer() {
		if (mKeepAliveTimer != null) {
			mKeepAliveTimer.cancel();
			mKeepAliveTimer = null;
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  mKeepAliveTimer canceled");
		}
	}


	/**
	 * Reads fixed 960-byte chunks from the recorder and writes each to the audio ICE session. At
	 * 8000 Hz, 16-bit mono, one chunk is 480 samples, which is 60 ms. The stop flag is checked
	 * only between reads, so a stop takes effect after the current read returns.
	 */
	private class CaptureAudioRunnable implements Runnable {
		private volatile boolean stop = false;
		private byte[] send_buf = new byte[960];

		public void stop ( ){
			stop = true;
		}

		@Override
		public void run() {
			network.check_pj_thread("check_captureAudioRunnable");

			// If the recorder is missing or not initialized, a toast warning is shown on the UI
			// thread and the thread ends without recording.
			if( audioRecorder != null && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED ){
				audioRecorder.startRecording();
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] CaptureAudioRunnable start running");
			} else {
				UIHelper.INSTANCE.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_recorder_init_warning));
					}
				});
				return;
			}

			while (!stop) {
				int read_size;
				read_size = audioRecorder.read(send_buf, 0, send_buf.length);
				if (read_size > 0) {
					ice_session_audio.Write(send_buf);
				}
			}

			// Stops recording but does not release the recorder, so a later openMic(true) can
			// start it again. Only stop() releases it.
			audioRecorder.stop();
		}
	}

	/**
	 * Creates an H.264 decoder and configures it with a fixed 1280x720 format to render onto the
	 * surface. It configures the codec but does not start it. On any failure it returns false,
	 * releasing the codec once it has been created.
	 */
	private boolean initMediaCodec(final Surface surface) {
		try {
			codec = MediaCodec.createDecoderByType("video/avc");
		} catch (final IOException e) {
			Helper.logExecptionStackTrace(e);
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] mediacodec decoder create failed");
			return false;
		}
		LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  new mediacodec created");
		
		// only support 720p
		final int format_width = 1280;
		final int format_height = 720;
		// A null or invalid surface, for example one already destroyed, cannot be rendered to, so
		// the codec is released.
		if( surface != null && surface.isValid() ) {

			try {
				final MediaFormat format = MediaFormat.createVideoFormat("video/avc", format_width, format_height);
				codec.configure(format, surface, null, 0);
				
			} catch (final Exception e) {
				Helper.logExecptionStackTrace(e);
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] mediacodec configure create failed");
				codec.release();
				return false;
			}
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  new mediacodec configured to draw on surface " + surface.toString());

			return true;
		} else {
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] mediacodec final create failed");
			codec.release();
			return false;
		}
	}
	
	/**
	 * Starts at most one timer. The first tick comes 3000 ms after scheduling, then one every
	 * 10000 ms. Setting alive to true lets the first liveness check pass.
	 */
	private void doCheckAlivePeriodically() {
		if (mKeepAliveTimer == null) {
			mKeepAliveTimer = new Timer(false);

			class KeepAliveTimerTask extends TimerTask {
				@Override
				public void run() {
					// stop() has run, so the timer ends itself.
					if(mSessionKey == null) {
						cancelKeepAliveTimer();
						return;
					}

					mCumulativePeriodicCheckMs += PERIODIC_CHECK_PERIOD_MS;
					// Both counters grow by PERIODIC_CHECK_PERIOD_MS, 10000 per tick. They
					// therefore count milliseconds, like MAX_SESSION_TIMEOUT_MS. The default 3 min
					// limit of 180000 is reached on the 18th tick.
					mTotalSessionTimeMs += PERIODIC_CHECK_PERIOD_MS;
					LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "][KeepAliveTimerTask] mTotalSessionTimeSecs = " + mTotalSessionTimeMs);
					// The liveness check runs only while video plays. The flag is cleared on each
					// tick, so a heartbeat missing for a whole 10 s period stops the session on
					// the next tick.
					if (playVideo_thread != null) {
						LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]" + Thread.currentThread().getName() + " check session alive ");
						if(getIsAlive() == false) {
							LogUtils.INSTANCE.w("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  doCheckAlivePeriodically found mIsAlive is false, so try to pause");
							pause();
		    				stop();
						} else {
							setIsAlive(false);
						}
					}
					
					// At the limit, a live view is torn down. Recorded playback continues instead,
					// and since the total stays at or above the limit, it sends keep-alive and
					// check requests on every tick, every 10000 ms.
					if(mTotalSessionTimeMs >= MAX_SESSION_TIMEOUT_MS){
						if(mIsPlayBack == false) {
							pause();
		    				stop();
						} else {
							if (mSessionKey != null) { // for p2p stream keep alive
			    				doKeepAlive();
			    				doCheckConnection();
			    			} else {
			    				cancelKeepAliveTimer();
			    			}
			    			mCumulativePeriodicCheckMs = 0;
						}
					}else{
						// Below the limit, the counter reads 10000 after one tick and 20000 after
						// the second, so requests go out every second tick, about every 20 s.
						if (mCumulativePeriodicCheckMs >= 20000) {
							LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  mCumulativePeriodicCheckSecs >= 20000 secs");
				    		
				    		if (mSessionKey != null) { // for p2p stream keep alive
				    			doKeepAlive();
				    			doCheckConnection();
				    		} else {
				    			cancelKeepAliveTimer();
				    		}

		    				//reset periodically
		    				mCumulativePeriodicCheckMs = 0;
		    			}
					}
		    		
				}
			}

			mKeepAliveTimer.schedule(new KeepAliveTimerTask(), 3000L, PERIODIC_CHECK_PERIOD_MS);
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  mKeepAliveTimer will start in " + PERIODIC_CHECK_PERIOD_MS + " secs");
			setIsAlive(true);
		}
	}

	/**
	 * Sends the keep-alive request with the camera MAC and channel, plus "source": "recorded" for
	 * playback. A JSONException is only logged, and the request still goes out with whatever
	 * fields were set. It is tagged so stop() can cancel it while pending.
	 */
	private void doKeepAlive() {
		final JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ipcam_mac", mMac);
			jsonObj.put("p2p_channel", mChannel);
			if ( mIsPlayBack ){
				jsonObj.put("source", "recorded");
			}
		} catch (final JSONException e) {
			Helper.logExecptionStackTrace(e);
		}

		final JsonObjectRequest request = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(),
				HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO_PUT(), GlobalInfo.INSTANCE.getSToken(), jsonObj, new IPCAM_P2P_VIDEO_PUTResponseListener(), new IPCAM_P2P_VIDEO_PUTErrorListener());
		request.setTag(mTagString);
		mVolleyClient.addToRequestQueue(request);

	}

	/**
	 * The error listener keeps this session, so a 405 busy reply can pause and stop it.
	 */
	private void doCheckConnection() {
		final JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ipcam_mac", mMac);
		} catch (final JSONException e) {
			Helper.logExecptionStackTrace(e);
		}

		final JsonObjectRequest request = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(),
				HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), jsonObj, new IPCAM_CHECK_CONNECTIONResponseListener(),
				new IPCAM_CHECK_CONNECTIONErrorListener(this));
		request.setTag(mTagString);
		mVolleyClient.addToRequestQueue(request);
	}

	/**
	 * Sends the same body as doKeepAlive to the delete command, which tells the server the session
	 * is over.
	 */
	private void doP2PStop() {
		final JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ipcam_mac", mMac);
            jsonObj.put("p2p_channel", mChannel);
            if ( mIsPlayBack ){
				jsonObj.put("source", "recorded");
			}
        } catch (final JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

		final JsonObjectRequest request = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO_DELETE(), GlobalInfo.INSTANCE.getSToken(), jsonObj,
                new IPCAM_P2P_VIDEO_DELETEResponseListener(),new IPCAM_P2P_VIDEO_DELETEErrorListener());
		
		mVolleyClient.addToRequestQueue(request);
	}

	/**
	 * Voice-call stream, mono 16-bit at SampleRate, with the minimum buffer size. It uses the
	 * recorder's audio session id, so the recorder must already exist.
	 */
	private void initAudioTrack() {
		int buffersize_play = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				buffersize_play, AudioTrack.MODE_STREAM, audioRecorder.getAudioSessionId());
	}

	/**
	 * Records from the VOICE_COMMUNICATION source with the minimum buffer size, which is also kept
	 * in audio_read_buf_size.
	 */
	private void initAudioRecorder() {
		int minBuffer = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audio_read_buf_size = minBuffer;

		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBuffer);

		// enable the acoustic echo canceler when the device provides one
		AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecorder.getAudioSessionId());
		mEchoCanceler = aec;
		if (aec != null) {
			aec.setEnabled(true);
		}
	}

	/**
	 * Checks the connection flag again before creating the audio play thread. pause() stops and
	 * joins it.
	 */
	private void playAudio() {
		if (mIceAudioConnected == true) {
			this.play_audio = new PlayAudioRunnable(this);
			this.playAudio_thread = new Thread(play_audio);
			this.playAudio_thread.start();
		}
	}

	/**
	 * true starts a new capture thread. false stops the current one and waits up to 3000 ms before
	 * clearing it.
	 */
	public void openMic(boolean open_mic) {
		network.check_pj_thread("check_openMic");

		if (open_mic) {
			this.capture_audio = new CaptureAudioRunnable();
			this.capture_audio_thread = new Thread(capture_audio);
			this.capture_audio_thread.start();
		} else {
			if (capture_audio_thread != null) {
				try {
					capture_audio.stop();
				} catch (final Exception e) {
					Helper.logExecptionStackTrace(e);
				}
				
				try {
					capture_audio_thread.join(3000L);
					LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] CaptureAudioRunnable stopped");
					capture_audio_thread = null;
				} catch (final InterruptedException e) {
					Helper.logExecptionStackTrace(e);
				}
			}
		}
	}

	/**
	 * Event id 0 means the video connection is up, and any other id counts as failure. On success
	 * it starts the keep-alive timer and resumes on the current view's holder, which covers a
	 * surfaceChanged that arrived before the connection. On failure it marks the device bad.
	 */
	class IceMediaVideoEventObserver extends I_EventSink {
		private Handler mHandler = null;
		IceMediaVideoEventObserver(Handler handler) {
			mHandler = handler;			
		}

		@Override
		public void OnEvent(final int type, final int id, final int arg1, final int arg2) {
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  IceMediaVideoEventObserver OnEvent id = " + id);
			if (id == 0) {
				mIceVideoConnected = true;
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  mIceVideoConnected = true");
				// The combined status is chosen when the device reports both connections up.
				if(mDevice.isP2PIceAllConnected()) {
					mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected);
				}else{
					mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_connected);
				}

				doCheckAlivePeriodically();

				SurfaceView sv = mSurfaceViewWeakReference.get();
				if(sv != null && sv.getHolder() != null) {
					LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "]  IceMediaVideoEventObserver OnEvent now resume playback video");
					resume(sv.getHolder());
				}

			} else {
				LogUtils.INSTANCE.e("climax.4secure", getClass() + "IceMediaVideoEventObserver EventObserver failed!!! id = " + id);
				mIceVideoConnected = false;
				mDevice.setP2PDeviceBad(true);
				mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
			}
		}
	}

	/**
	 * Only records the audio outcome and status. Audio playback is started by resume()'s wait
	 * chain, which polls mIceAudioConnected.
	 */
	class IceMediaAudioEventObserver extends I_EventSink {
		private Handler mHandler = null;
		IceMediaAudioEventObserver(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void OnEvent(final int type, final int id, final int arg1, final int arg2) {
			LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] IceMediaAudioEventObserver OnEvent id = " + id);
			if (id == 0) {
				mIceAudioConnected = true;
				LogUtils.INSTANCE.d("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] mIceAudioConnected!");
				if(mDevice.isP2PIceAllConnected()) {
					mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected);
				}else{
					mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_connected);
				}
			} else {
				LogUtils.INSTANCE.e("climax.4secure", "[P2P][ZONE " + mDevice.getDeviceData().getZone() + "] IceMediaAudioEventObserver failed!!! id = " + id);
				mIceAudioConnected = false;
				mDevice.setP2PDeviceBad(true);
				mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected);
			}
		}
	}

	/**
	 * Error listener classes
	 */

	private static class IPCAM_P2P_VIDEO_PUTErrorListener implements Response.ErrorListener {
		/**
		 * For a base URL containing "v2", an HTTP status in the error goes to the shared
		 * status-code handler. The generic Volley error handler runs in every case.
		 */
		@Override
		public void onErrorResponse(final VolleyError error) {
			if(UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
				final NetworkResponse response = error.networkResponse;
				if (response != null) {
					final int statusCode = response.statusCode;
					final String errorMsg = error.getMessage();
					VolleyErrorListener.Companion.handleHTTPErrorCode(statusCode);
				}
			}

			VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO_PUT(), error);
		}
	}												

	/**
	 * A failed delete request is only logged. The local teardown in stop() goes on regardless.
	 */
	private static class IPCAM_P2P_VIDEO_DELETEErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(final VolleyError error) {
			LogUtils.INSTANCE.e("climax.4secure", "[ICE] HomePortalCommands.IPCAM_P2P_VIDEO_DELETE volley error: " + error);	
		}
	}

	/**
	 * Response listener classes
	 */

	private static class IPCAM_P2P_VIDEO_PUTResponseListener implements Response.Listener<JSONObject> {

		public IPCAM_P2P_VIDEO_PUTResponseListener() {

		}

		/**
		 * The shared check shows a toast when the server response reports an error.
		 */
		@Override
		public void onResponse(JSONObject response) {
			CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
		}
	}

	private static class IPCAM_P2P_VIDEO_DELETEResponseListener implements Response.Listener<JSONObject> {
		/**
		 * The boolean from the shared check only decides which log line is written.
		 */
		@Override
		public void onResponse(JSONObject response) {
			if(CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
				LogUtils.INSTANCE.i("climax.4secure", "[ICE] IPCAM_P2P_VIDEO_DELETE finished");
			} else {
				LogUtils.INSTANCE.e("climax.4secure", "[ICE] IPCAM_P2P_VIDEO_DELETE failed");
			}
		}
	}


	/**
	 * Keeps the session so it can end it. Only one case acts: a 405 whose UTF-8 body parses to
	 * JSON with code "503" and a data.user_id different from the app's own id. Every other status,
	 * an empty body or an unparsable body leaves the session running.
	 */
	private static class IPCAM_CHECK_CONNECTIONErrorListener implements Response.ErrorListener {
		private P2PSession mP2PSession;
		public IPCAM_CHECK_CONNECTIONErrorListener(P2PSession p2p) {
			mP2PSession = p2p;
		}

		@Override
		public void onErrorResponse(final VolleyError error) {
			if(UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
				final NetworkResponse response = error.networkResponse;
				if (response != null) {
					final int statusCode = response.statusCode;
					final String errorMsg = error.getMessage();
					switch (statusCode) {
						case 405: {
							/* Get error message body */
							String content = "";
							try {
								content = new String(error.networkResponse.data, "UTF-8");
							} catch (Exception e) {
								Helper.logExecptionStackTrace(e);
							}
							if(!content.equals("")) {
								Map<?, ?> bodyMap = null;
								try {
									bodyMap = new Gson().fromJson(content, Map.class);
								} catch (JsonSyntaxException e) {
									Helper.logExecptionStackTrace(e);
								}

								if(bodyMap != null) {
									LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + bodyMap);
									String errcode = "";
									String pickupId = "";
									if (bodyMap.containsKey("code")) {
										// The cast expects code to be a JSON string, which Gson
										// maps to String.
										errcode = (String) bodyMap.get("code");
										if (errcode.equals("503")) {
											LinkedTreeMap<?, ?> data = (LinkedTreeMap<?, ?>) bodyMap.get("data");
											Object userId = data.get("user_id");
											// Gson parses JSON numbers into Double, so user_id 42
											// arrives here as 42.0. Its long value gives "42" to
											// compare with the own id.
											pickupId = (userId instanceof Number) ? String.valueOf(((Number) userId).longValue()) : String.valueOf(userId);
											LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() + ", pickup id = " + pickupId);

											// Matching ids mean this user's own account took the
											// call, so the session continues.
											if(!GlobalInfo.INSTANCE.getSId().equals(pickupId)){
												mP2PSession.mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
												LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] someone pickup the incoming call");
												// Set before stop() so that stop() shows the busy
												// status.
												mP2PSession.mBusy = true;
												mP2PSession.pause();
												mP2PSession.stop();
											}
										}
									}
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	private static class IPCAM_CHECK_CONNECTIONResponseListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
		    CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
		}
	}
	/**
	 * Decides with Integer.parseInt: "5" and "-3" give true, while "off", "", "1.5", null and
	 * values beyond the int range give false.
	 */
	private boolean isStr2Num(String num){
		try{
			Integer.parseInt(num);
			return true;
		}catch (NumberFormatException e){
			return false;
		}
	}
}
