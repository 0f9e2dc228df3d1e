/*
 * Runs one camera's live view as a series of single JPEG fetches paced by a java.util.Timer, while
 * a keep-alive command to the home portal holds the camera session open. The constructor sends the
 * first keep-alive, and a successful reply supplies the image base URL and starts the timer. Each
 * timer tick fetches at most one frame, re-sends the keep-alive and a connection check about every
 * five seconds, and adds to the total viewing time. Frames go to the device's bitmap cache and to
 * a weakly held ImageView. Volley callbacks and timer ticks share the URL, the download gate and
 * the counters, and errors, the time limit or a busy signal from another user end in stop().
 */
package com.garlenex.fourSecure.camTab.mjpegSession;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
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

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionJPEGStreamSession {
    /**
     * Set only by the check-connection error listener when another user has picked up the camera,
     * so stop() reports busy instead of the time-limit outcome.
     */
    private boolean mBusy;

    private String mUrl;
    private ImageView mImageView;
    /**
     * Weak, so the session does not keep a discarded view reachable; each frame delivery checks it
     * for null before drawing.
     */
    private WeakReference<ImageView> mImageViewWeakReference;
    private String mMac;
    private IPCamDevice mDevice;
    private CommandFragment mFragment;
    /**
     * Key1 is sent as ipcam_session in the keep-alive body; key2 becomes session_id in the image
     * URL.
     */
    private String mSessionKey1;
    private String mSessionKey2;

    private boolean mIsMotionJPEGConnected;
    private VolleyClient mVolleyClient;
    private Timer mDownloadTimer;
    /**
     * Appended to every frame URL and raised only after a frame arrives, so consecutive successful
     * fetches use different URLs.
     */
    private int mFrameCount = 0;
    /**
     * One-request gate: 1 means no image request is in flight, 0 means a tick has started one and
     * is waiting for its response or error.
     */
    private int mDownloadControl;
    /**
     * Counts keep-alives skipped while mDebugStopKeepAlive is set.
     */
    private int mDebugTest;
    private boolean mDebugStopKeepAlive;

    public static final int    IDLE_PERIOD               = 5000;
    /**
     * Sent as the keep_alive value in every keep-alive body.
     */
    private static final int    KEEP_IPCAM_ALIVE = 60;
    /**
     * Interval, in accumulated timer milliseconds, between keep-alive and connection-check rounds.
     */
    private static final int    KICK_PERIOD   = 5000;

    /**
     * Once true it is never cleared in this class, so a stopped session will not start its
     * download timer again through either path that checks it.
     */
    private boolean mAskToStop;

    /**
     * Raised before each keep-alive round and written into the image URL's "_" parameter when the
     * reply rebuilds the URL.
     */
    private int requestSerial =0;
    private int mAccumulatedFramePeriod = 0;
    private int mMinimumFramePeriod;
    private int mTotalSessionTimeMs = 0; // in milliseconds
    /**
     * Defaults to 180000 ms (three minutes); the constructor may replace it from the configured
     * view time.
     */
    private long MAX_SESSION_TIMEOUT_MS = 180000;

    /**
     * Sends the first keep-alive at once; no frames are fetched until its reply yields a URL. The
     * busy flag on the device is reset for the new session.
     */
    public MotionJPEGStreamSession(CommandFragment fragment, IPCamDevice dev, String key1, String key2, ImageView imageView, String macAddress, int minimumFramePeriod)
    {
        LogUtils.INSTANCE.v("climax.4secure", "[MJPGSESSION] MotionJPEGStreamSession created on thread " + Thread.currentThread().getName());
        mUrl                = "";
        mDownloadControl    = 1;

        mAskToStop          = false;
        mDebugTest          = 0;
        mDebugStopKeepAlive = false;

        mDevice             = dev;
        mSessionKey1        = key1;
        mSessionKey2        = key2;
        mMac                = macAddress;
        mImageViewWeakReference = new WeakReference<ImageView>(imageView);
        mFragment           = fragment;
        mMinimumFramePeriod  = minimumFramePeriod;
        mBusy                = false;
        mDevice.setmIsBusyCall(false);
        mTotalSessionTimeMs = 0;
        mVolleyClient       = new VolleyClient(fragment.getContext());
        mDownloadControl    = 1;

        // A numeric view time is taken as minutes, e.g. "5" gives 5 * 60 * 1000 = 300000 ms; "off"
        // gives Long.MAX_VALUE so the limit is never reached; any other text keeps the default.
        if(isStr2Num(GlobalInfo.INSTANCE.getSIpcamViewTime())){
            MAX_SESSION_TIMEOUT_MS         = Integer.valueOf(GlobalInfo.INSTANCE.getSIpcamViewTime())*60*1000;
        }else if(GlobalInfo.INSTANCE.getSIpcamViewTime().equals("off")){
            MAX_SESSION_TIMEOUT_MS         = Long.MAX_VALUE;
        }

        startMJPEGSessionVideo();
    }

    /**
     * Swaps the target view without touching the timer, so the next frame goes to the new view.
     */
    public void setImageView(ImageView imageView){
        if(mImageViewWeakReference != null){
            mImageViewWeakReference.clear();
        }
        mImageViewWeakReference = new WeakReference<ImageView>(imageView);
    }

    public void setMinimumFramePeriod(int period) {
        mMinimumFramePeriod = period;
        // The period is capped at KICK_PERIOD so that, from the first tick on, every tick reaches
        // the kick threshold. A running timer is restarted with the new period.
        if(mMinimumFramePeriod > KICK_PERIOD){
            mMinimumFramePeriod = KICK_PERIOD;
        }
        if (mDownloadTimer != null && !mAskToStop) {
            downloadPeriodically();
        }
    }

    public void resetMJPGTotalSessionTimeToZero()
    {
        mTotalSessionTimeMs = 0;
    }

    /**
     * Marks the session stopped, drops every queued request tagged with this session and cancels
     * the timer.
     */
    public void stop()
    {
        mAskToStop = true;
        // All three request kinds set their tag to this session, so this cancels pending
        // keep-alives, connection checks and image fetches alike.
        mVolleyClient.getRequestQueue().cancelAll(this);
        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
            mDownloadTimer = null;
        }
        // Status precedence: busy wins over the time limit; only when neither applies is the
        // session marked disconnected here, so callers after an error clear the flag themselves.
        if(mBusy){
            mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
        }else {
            if (mTotalSessionTimeMs >= MAX_SESSION_TIMEOUT_MS) {
                mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit);
            } else {
                mIsMotionJPEGConnected = false;
            }
        }
        LogUtils.INSTANCE.w("climax.4secure", "[MotionJPEGStreamSession][stop][ZONE " + mDevice.getDeviceData().getZone() + "]  MJPEGSession Stopped " );
    }

    public void debugStopKeepAlive()
    {
        mDebugStopKeepAlive = true;
    }

    /**
     * Posts the keep-alive command; its reply either (re)builds the image URL and starts the timer
     * if none is running, or marks the session failed.
     */
    private void doKeepAlive()
    {
        // Debug mode skips the next six keep-alives (counts 1 to 6), then clears itself and sends
        // the seventh.
        if(mDebugStopKeepAlive)
        {
            mDebugTest++;
            if(mDebugTest<7)
            {
                LogUtils.INSTANCE.w("climax.4secure", "[MJPGSESSION][debug] [ZONE" + mDevice.getDeviceData().getZone() + "] skip keep alive");
                return;
            }
            else
            {
                mDebugStopKeepAlive = false;
            }
        }

        JSONObject json = new JSONObject();
        try{
            json.put("ipcam_mac", mMac);
            json.put("ipcam_session", mSessionKey1);
            json.put("keep_alive", KEEP_IPCAM_ALIVE);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        JsonObjectRequest request = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_VIDEO(), GlobalInfo.INSTANCE.getSToken(), json,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // response
                        LogUtils.INSTANCE.d("climax.4secure", "[MJPG][ZONE " + mDevice.getDeviceData().getZone() + "]  keep alive response " + response);
                        // Set before the response is checked; the failure branch below overwrites
                        // it.
                        mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_succeed);
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            // Cleared first so that a reply without usable data leaves the URL
                            // null and no timer is started.
                            mUrl = null;

                            try {
                                JSONObject data = response.getJSONObject("data");
                                if (data != null) {
                                    // For MAC "AA:BB:CC:DD:EE:FF", key2 "k" and serial 3 this
                                    // gives ipcam_url +
                                    // "/get_image?mac=AABBCCDDEEFF&session_id=k&_=3"; each frame
                                    // then adds "_" and the frame count, e.g. "&_=3_12".
                                    mUrl = data.getString("ipcam_url") + "/get_image?" +
                                            "mac=" + mMac.replaceAll(":", "") + "&" +
                                            "session_id=" + mSessionKey2 + "&" +
                                            "_=" + requestSerial;


                                }

                            } catch (Exception ex) {
                                Helper.logExecptionStackTrace(ex);
                            }

                            if (mUrl != null) {
                                if(mAskToStop){
                                    LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "] mAskToStop is true, DO NOT START DOWNLOAD TIMER");
                                }
                                // Later keep-alive replies only refresh mUrl; the running timer is
                                // left alone, and a stopped session never gets a new one.
                                if (mDownloadTimer == null && !mAskToStop) {
                                    downloadPeriodically();
                                    mDevice.setmIsMJPGinPrivateMode(false);
                                }
                            }
                        } else {
                            // A false result with code 500 or 501 means the camera session is no
                            // longer valid.
                            if (response != null && response.has("result")) {
                                try {
                                    boolean result = response.getBoolean("result");
                                    if (!result) {
                                        String code = response.getString("code");
                                        if (code.equals("501") || code.equals("500")) {
                                            LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "]  keep alive faile, session is invalidated");
                                            mIsMotionJPEGConnected = false;
                                        }
                                    }
                                } catch (JSONException exception) {
                                    Helper.logExecptionStackTrace(exception);
                                }
                            }
                            mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // error
                        LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "] doKeepAlive on error " + error);
                        mIsMotionJPEGConnected = false;
                        mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
                        // Bodies are only parsed for statuses below 500; a code of "502" there
                        // puts the device in private mode.
                        NetworkResponse response = error.networkResponse;
                        if(response != null){
                            int statusCode = response.statusCode;
                            if(error.networkResponse.data != null && statusCode < 500) {
                                try {
                                    String bodyData = new String(error.networkResponse.data, "UTF-8");
                                    Gson gson = new Gson();
                                    Map<String,String> json = gson.fromJson(bodyData, Map.class);
                                    if(json != null){
                                        LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + json);
                                        if(json.containsKey("code")){
                                            if(json.get("code").equals("502")) {
                                                mDevice.setmIsMJPGinPrivateMode(true);
                                            }
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    Helper.logExecptionStackTrace(e);
                                }

                            }

                            VolleyErrorListener.Companion.handleHTTPErrorCode(statusCode);
                        }
                        // Any keep-alive error ends the session, which also cancels the timer so
                        // no further frames or kicks are sent.
                        stop();
                        mIsMotionJPEGConnected = false;
                        mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
                        VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getIPCAM_VIDEO(), error);
                    }
                }
        );

        // Tagging lets stop() cancel this request through cancelAll(this).
        request.setTag(this);

        // add the request object to the queue to be executed
        mVolleyClient.addToRequestQueue(request);
    }

    private void startMJPEGSessionVideo()
    {
        doKeepAlive();
    }

    /**
     * Replaces any existing timer with one that ticks every mMinimumFramePeriod ms starting at
     * once; each tick may kick, fetch a frame and check the limits.
     */
    private void downloadPeriodically()
    {
        final TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // Excess past the threshold is dropped on reset: with a 2000 ms period the sums
                // are 2000, 4000, 6000, so a round runs every third tick (every 6000 ms); with
                // 1000 ms it runs every fifth tick.
                mAccumulatedFramePeriod += mMinimumFramePeriod;
                mTotalSessionTimeMs += mMinimumFramePeriod;
                if(mAccumulatedFramePeriod>=KICK_PERIOD)
                {
                    mAccumulatedFramePeriod  = 0;
                    requestSerial++;
                    doKeepAlive();
                    doCheckConnection();
                }

                // Skips the fetch while the previous image request is still outstanding, so a slow
                // response lowers the frame rate instead of piling up requests.
                if (mDownloadControl != 0)
                {
                    mDownloadControl = 0;
                    doDownloadStreamImage(mUrl + "_" + mFrameCount);
                }

                // Ends the session once viewing time reaches the limit (180 ticks at 1000 ms with
                // the default) or when the status was cleared to "" as stopMJPGtimer does.
                if(mTotalSessionTimeMs >= MAX_SESSION_TIMEOUT_MS || mDevice.mMJPGCurrentStatus.equals("")){
                    stop();
                }


            }
        };

        // Only one timer per session is kept, so restarting for a new period does not leave the
        // old one ticking.
        if (mDownloadTimer != null)
        {
            mDownloadTimer.cancel();
            mDownloadTimer = null;
        }

        // Non-daemon timer thread.
        mDownloadTimer = new Timer(false);

        // The period must be positive or Timer.schedule throws IllegalArgumentException; the
        // setter caps it at KICK_PERIOD but the constructor passes it unchecked.
        mDownloadTimer.schedule(task, 0, mMinimumFramePeriod);

        LogUtils.INSTANCE.d("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "] starts new keepalive timer");
    }

    /**
     * Fetches one frame; both outcomes reopen the download gate, and an error ends the session.
     */
    private void doDownloadStreamImage(final String url)
    {
        // Zero maximum width and height ask Volley to decode at full size; null keeps its default
        // bitmap config.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>()
                {
                    @Override
                    public void onResponse(Bitmap bitmap)
                    {
                        // Changes the suffix of the next frame URL.
                        mFrameCount++;
                        // Cached on the device so the last frame outlives a view change.
                        mDevice.mBitmapCache = bitmap;
                        mDownloadControl = 1;
                        if(mImageViewWeakReference.get() != null) {
                            mImageViewWeakReference.get().setImageBitmap(mDevice.mBitmapCache);
                        }
                        // The only place the connected flag becomes true, so a session counts as
                        // connected only after a frame has arrived.
                        mIsMotionJPEGConnected = true;
                    }
                }, 0, 0, ImageView.ScaleType.FIT_XY, null,
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "] doDownloadStreamImage on error " + error + ", url = " + url);
                        mDownloadControl = 1;
                        mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
                        stop();
                        mIsMotionJPEGConnected = false;
                    }
                }
        );
        request.setTag(this);

        // add the request object to the queue to be executed
        mVolleyClient.addToRequestQueue(request);
    }

    public boolean isMotionJPEGConnected() { return mIsMotionJPEGConnected; }
    /**
     * Null before the first successful keep-alive and after any stop.
     */
    public Timer getMotionJPEGTimer() { return mDownloadTimer; }

    /**
     * Unlike stop(), this neither cancels queued requests nor sets mAskToStop, so a later
     * keep-alive reply with a URL can start a new timer; the cleared status also meets the "" stop
     * condition in any tick.
     */
    public void stopMJPGtimer() {
        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
            mDownloadTimer = null;
        }
        mIsMotionJPEGConnected = false;
        mDevice.mMJPGCurrentStatus = "";
    }


    /**
     * Sends only the MAC; a good reply clears the device's busy flag, and the error listener
     * detects another user on the camera.
     */
    private void doCheckConnection() {
        JSONObject json = new JSONObject();
        try{
            json.put("ipcam_mac", mMac);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        JsonObjectRequest request = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), json,
                new IPCAM_CHECK_CONNECTIONResponseListener(this),
                new IPCAM_CHECK_CONNECTIONErrorListener(this)
        );

        request.setTag(this);

        // add the request object to the queue to be executed
        mVolleyClient.addToRequestQueue(request);
    }

    /**
     * True for any text Integer.parseInt accepts, e.g. "15"; false for "off" or other text.
     */
    private boolean isStr2Num(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Holds the session directly to reach its device; a reply that passes the server check clears
     * the busy flag.
     */
    private static class IPCAM_CHECK_CONNECTIONResponseListener implements Response.Listener<JSONObject> {
        private MotionJPEGStreamSession mMJPGSession;
        private IPCAM_CHECK_CONNECTIONResponseListener(MotionJPEGStreamSession motionJPEGStreamSession)
        {
            mMJPGSession = motionJPEGStreamSession;
        }
        @Override
        public void onResponse(JSONObject response) {
            // response
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                mMJPGSession.mDevice.setmIsBusyCall(false);
            }
        }
    };

    /**
     * Acts only on a 405 status under a v2 base URL, whose JSON body has code "503" and the id of
     * the user holding the camera.
     */
    private static class IPCAM_CHECK_CONNECTIONErrorListener implements Response.ErrorListener {
        private MotionJPEGStreamSession mMJPGSession;

        private IPCAM_CHECK_CONNECTIONErrorListener(MotionJPEGStreamSession motionJPEGStreamSession)
        {
            mMJPGSession = motionJPEGStreamSession;
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            if(UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                NetworkResponse response = error.networkResponse;
                if(response != null){
                    int code = response.statusCode;
                    String message = error.getMessage();
                    if (code == 405) { //method not allow
                        String responseBody = "";
                        try {
                            responseBody = new String(error.networkResponse.data, "UTF-8");

                        }catch (Exception ex){
                            Helper.logExecptionStackTrace(ex);
                        }
                        // An empty or unreadable body is skipped without changing state.
                        if(!responseBody.equals("")) {
                            Gson gson = new Gson();
                            Map<String,?> json = null;
                            try {
                                json = gson.fromJson(responseBody, Map.class);
                            } catch (JsonSyntaxException ex) {
                                Helper.logExecptionStackTrace(ex);
                            }
                            if(json != null){
                                LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + json);
                                if(json.containsKey("code")){
                                    if(((String) json.get("code")).equals("503")) {
                                        LinkedTreeMap<String, String>  data = (LinkedTreeMap<String, String>) json.get("data");
                                        Object userIdAns = ((Map<?, ?>) data).get("user_id");
                                        // Gson reads JSON numbers in an untyped Map as Double, so
                                        // a user_id of 123 arrives as 123.0; its long value gives
                                        // "123" for the comparison with the signed-in id.
                                        String pickupID = (userIdAns instanceof Number) ? String.valueOf(((Number) userIdAns).longValue()) : String.valueOf(userIdAns);
                                        LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() + ", pickup id = " + pickupID);
                                        // A matching id means this user holds the camera, so
                                        // nothing changes; a different id marks busy and stops the
                                        // session.
                                        if(!GlobalInfo.INSTANCE.getSId().equals(pickupID)){
                                            mMJPGSession.mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
                                            LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] someone pickup the incoming call");
                                            mMJPGSession.mBusy = true;
                                            mMJPGSession.mDevice.setmIsBusyCall(true);
                                            mMJPGSession.stop();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
