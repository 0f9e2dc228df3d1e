/*
 * Holds the streaming state for one camera Device and sets up one of two live views: a P2P video
 * and audio session drawn on a SurfaceView, or a Motion JPEG stream drawn on an ImageView. Each
 * setup can start with a connection-check REST command. On success, or on a 503 reply naming the
 * logged-in user, it requests a channel or key pair, builds the session object from the reply,
 * then posts an IP cam limit update. Initializing flags stop overlapping requests, and the reply
 * handlers share status strings, bad, private and busy flags and session references with the UI
 * callers. killChannels and killMJPEGChannel tear sessions down and reset the flags.
 */
package com.garlenex.fourSecure.camTab;

import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.mjpegSession.MotionJPEGStreamSession;
import com.garlenex.fourSecure.camTab.p2pSession.P2PSession;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.RequestTag;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCamDevice {
    /**
     * Public camera record; zone, type and sid are read from it for logging and for MAC IDs.
     */
    public Device mDevice;
    /**
     * Label built once in the constructor from the device zone.
     */
    private RequestTag mRequestTagP2P;
    /**
     * Set true when a P2P channel request is sent. Every reply path and killP2PChannel set it back
     * to false. While it is true, createNewP2PSessionWithoutListener does nothing.
     */
    private boolean mIsInitializingP2P;
    /**
     * Cleared when a P2P request starts and set on each P2P failure path. The MJPEG "response not
     * OK" branch also sets it.
     */
    private boolean mIsP2PBad;
    /**
     * Chosen per request from the calling fragment's class name and passed to the P2PSession
     * constructor.
     */
    private boolean mIsP2PPlayBack;
    /**
     * Cancelled and nulled by each channel or key reply and by killP2PChannel, so a later reply
     * never cancels it twice.
     */
    private Timer mP2PChannelCreationTimer;
    private final int P2P_CHANNEL_CREATION_EXPIRATION_TIME = 15000; // 15s
    /**
     * Guard for the MJPEG key request; it is cleared on every reply path and in killMJPEGChannel.
     */
    private boolean mIsInitializingMJPG;

    /**
     * Set only when the MJPEG key request fails with a body whose "code" is "502".
     */
    private boolean mIsMJPGinPrivateMode;
    /**
     * Set by doCheckMJPGConnection from the 503 busy check: true when another user id holds the
     * call, false when it matches the logged-in id.
     */
    private boolean mIsBusyCall;

    /**
     * Resource text for the P2P setup result: success, failure, private mode or busy.
     */
    public String mCurrentStatus = "";
    /**
     * Same role as mCurrentStatus, but for the Motion JPEG path.
     */
    public String mMJPGCurrentStatus = "";
/**
 * Values returned by sessionType.
 */
public static String SESSION_TYPE_P2P = "P2P";
public static String SESSION_TYPE_MJPEG = "MJPEG";


    /**
     * Non-null exactly while a P2P session exists; it is created in the channel reply and nulled
     * by killP2PChannel.
     */
    public P2PSession mSession;
    /**
     * Non-null exactly while an MJPEG session exists; isMJPEGSessionStarted and sessionType rely
     * on that.
     */
    public   MotionJPEGStreamSession mMotionJPEGStreamSession;


    /**
     * Registered channel listeners, kept free of duplicates by addChannelCreationListener and
     * emptied by killP2PChannel.
     */
    private ArrayList<P2PChannelCreationListener> mP2PChannelCreationListeners;
    /**
     * Exposed through getMJPGbitmapCache.
     */
    public Bitmap mBitmapCache;

    /**
     * Only stored and read through the accessors below; this class passes it to no session.
     */
    private boolean mTurnOnAudio = false;



    private boolean mIsEnterFullView = false;
    /**
     * Keeps the device, builds the zone label and starts with an empty listener list; no network
     * work happens until a setup method is called.
     */
    public IPCamDevice(Device device) {

        mDevice = device;
        mRequestTagP2P = new RequestTag("[IPCAMDEVICE][P2P_REQUEST][ZONE " + device.getZone() + "]");

        mP2PChannelCreationListeners = new ArrayList<>();
    }

    /**
     * Synchronized with removal so the contains-then-add check cannot interleave; a listener
     * already present (by equals) is not added again.
     */
    public synchronized void addChannelCreationListener(P2PChannelCreationListener listener){
        if(mP2PChannelCreationListeners != null && !mP2PChannelCreationListeners.contains(listener)){
            mP2PChannelCreationListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public synchronized void removeChannelCreationListener(P2PChannelCreationListener listener){
        if(mP2PChannelCreationListeners != null){
            mP2PChannelCreationListeners.remove(listener);
        }
    }

    public MotionJPEGStreamSession getmMotionJPEGStreamSession(){

        return mMotionJPEGStreamSession;

    }

    public Device getDeviceData() {
        return mDevice;
    }

    public String getDeviceType(){
        return mDevice.getType();
    }

    /**
     * Converts the device sid into the MAC form sent as "ipcam_mac" by both setup requests.
     */
    public String getP2PMACID(){
        return makeP2PMacID(mDevice.getSid());
    }
    /**
     * Uses the same conversion as getP2PMACID, so both MAC getters return identical strings.
     */
    public String getMJPEGStreamingMACID(){return makeP2PMacID(mDevice.getSid());}

    public boolean isMJPEGSessionStarted(){
        return mMotionJPEGStreamSession != null;
    }

    public void setEnterFullView(boolean isEnterFullView){this.mIsEnterFullView = isEnterFullView;}

    public boolean isEnterFullView(){return this.mIsEnterFullView;}

    /**
     * Returns MJPEG only when the MJPEG session exists and the P2P session does not; neither
     * session, both sessions or only P2P all give P2P.
     */
    public String sessionType(){

        if(mSession != null && mMotionJPEGStreamSession == null){
            return SESSION_TYPE_P2P;
        }else if(mSession == null && mMotionJPEGStreamSession != null){
            return SESSION_TYPE_MJPEG;
        }else if( mSession == null && mMotionJPEGStreamSession == null ){
            return SESSION_TYPE_P2P;
        }else{
            return SESSION_TYPE_P2P;
        }

    }
    /**
     * Inserts colons after every two characters of a prefixed ID; for example "XF:A1B2C3D4E5F6"
     * becomes "A1:B2:C3:D4:E5:F6". An ID without the "XF:" prefix is returned as is. A prefixed ID
     * needs at least 15 characters, or substring throws StringIndexOutOfBoundsException.
     * Characters after the twelfth following the prefix are dropped.
     */
    private String makeP2PMacID(String rawID){
        if(rawID.startsWith("XF:")){
            // rawID = "XF:" followed by 12 hex digits
            if(rawID != null) {
                String rawAccountID = rawID.substring(3);
                // rawAccountID = the 12 hex digits
                rawAccountID = rawAccountID.substring(0, 2) + ":" + rawAccountID.substring(2, 4) + ":" + rawAccountID.substring(4, 6) + ":" + rawAccountID.substring(6, 8) + ":" + rawAccountID.substring(8, 10) + ":" + rawAccountID.substring(10, 12);
                // formatted as xx:xx:xx:xx:xx:xx
                return rawAccountID;
            }else{
                return "";
            }
        }else{
            return rawID;
        }
    }
    private String makeMPEGStreamingMacID(String rawID){
            // rawID = "XF:" followed by 12 hex digits
            if(rawID != null) {
                String rawAccountID = rawID.substring(3);
                 // rawAccountID = the 12 hex digits
                return rawAccountID;
            }else{
                return "";
            }

    }
    /**
     * Has an effect only after the MJPEG key reply has built the session; before that the target
     * view is ignored.
     */
    public void  setMJPEGStreamRenderImageView(ImageView target)
    {
        if (this.mMotionJPEGStreamSession != null) {
            this.mMotionJPEGStreamSession.setImageView(target);
        }
    }
    /**
     * Forwards the period in milliseconds to the session; it is a no-op while no MJPEG session
     * exists.
     */
    public void setMJPEGStreamFramePeriod(int framePeridodInMilliSeconds)
    {
        if(this.mMotionJPEGStreamSession != null)
        {
            this.mMotionJPEGStreamSession.setMinimumFramePeriod(framePeridodInMilliSeconds);
        }
    }

    public boolean isTurnOnAudio()
    {
        return mTurnOnAudio;
    }

    public void setTurnOnAudio(boolean tunrOn)
    {
        mTurnOnAudio = tunrOn;
    }

    /**
     * No-op until a P2P session exists.
     */
    public void switchMicOnOff(boolean openMic)
    {
        if(mSession != null)
        {
            mSession.openMic(openMic);
        }
    }
    /**
     * Tears down only the P2P side; the MJPEG stream is stopped separately through
     * killMJPEGChannel.
     */
    public void killChannels() {

        killP2PChannel();

    }

    public boolean isMJPGInitializing() {
        return mIsInitializingMJPG;
    }
    public void setMJPGInitializing(Boolean val) {
         mIsInitializingMJPG = val;
    }

    /**
     * False both when no session exists and when the session reports it is not connected.
     */
    public boolean isMJPGConnected(){
        if(mMotionJPEGStreamSession != null){
            if(mMotionJPEGStreamSession.isMotionJPEGConnected()){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }

    }
    public boolean ismIsMJPGinPrivateMode(){
        return mIsMJPGinPrivateMode;
    }

    public void setmIsMJPGinPrivateMode(Boolean mIsMJPGinPrivateMode){
        this.mIsMJPGinPrivateMode = mIsMJPGinPrivateMode;
    }

    public boolean ismIsBusyCall(){
        return mIsBusyCall;
    }

    public void setmIsBusyCall(Boolean mIsBusyCall){this.mIsBusyCall = mIsBusyCall;}

    public Bitmap getMJPGbitmapCache() {

        return mBitmapCache;
    }


    /**
     * Forwards to the session only if one exists.
     */
    public void debugStopKeepAlive() {
        if (mMotionJPEGStreamSession != null) {
            mMotionJPEGStreamSession.debugStopKeepAlive();
        }
    }

    /**
     * Callback contract for P2P channel setup results; instances are held in
     * mP2PChannelCreationListeners.
     */
    public interface P2PChannelCreationListener {
        void onChannelCreated(IPCamDevice cam);
        void onChannelCreatedFailed(IPCamDevice cam);
    }

    /**
     * Stops the stream before dropping the reference. It always clears the MJPEG guard, even with
     * no session, so a new key request can be sent.
     */
    public void killMJPEGChannel(){

        if(mMotionJPEGStreamSession != null) {

            mMotionJPEGStreamSession.stop();
            mMotionJPEGStreamSession = null;
        }

        mIsInitializingMJPG = false;

    }
    /**
     * Requests the MJPEG key pair for the device's formatted MAC. It does nothing while a request
     * is already pending. On success it builds mMotionJPEGStreamSession with the two keys and then
     * posts the IP cam limit update.
     */
    public void createNewMotionJPEGStreamSessionWithoutListener(final CommandFragment fragment, final ImageView view, final IPCamDevice device ){

        if(!mIsInitializingMJPG) {

            mIsInitializingMJPG = true;

            JSONObject body = new JSONObject();
            try {
                body.put("ipcam_mac", device.getP2PMACID());
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            // The pending request holds the view only weakly. If the view is collected first,
            // get() returns null and that null reaches the session constructor.
            final WeakReference<ImageView> imgaeViewWeakReference = new WeakReference<>(view);

            fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_KEY(), GlobalInfo.INSTANCE.getSToken(), body, new VolleyResponseListener(fragment, false) {
                @Override
                public void onResponseExecute(JSONObject result, CommandFragment responseFragment) {

                    // A reply, good or bad, ends the creation wait, so any pending timer is
                    // cancelled here.
                    if (mP2PChannelCreationTimer != null) {
                        mP2PChannelCreationTimer.cancel();
                        mP2PChannelCreationTimer = null;
                    }

                    if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(result)) {

                        // Both keys default to empty strings. getString throws JSONException for a
                        // missing key, and the catch below keeps whatever was read so far. If
                        // "id_1" is present but "id_2" is absent, key1 is set and key2 stays
                        // empty.
                        String key1 = "";
                        String key2 = "";

                        try {
                            JSONObject dataJson = result.getJSONObject("data");
                            if(dataJson != null) {
                                key1 = dataJson.getString("id_1");
                                key2 = dataJson.getString("id_2");
                            }
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }

                        LogUtils.INSTANCE.i("climax.4secure", "[" + "IPCAMDevice][ZONE" + mDevice.getZone() + "] " + " mac = " + device.getP2PMACID() + " MotionJPEG keys received");

                        mMotionJPEGStreamSession = new MotionJPEGStreamSession(fragment,device,key1,key2, imgaeViewWeakReference.get(), device.getP2PMACID(),500);
                        // Sent only after the session object exists, so the limit update follows
                        // each successful key reply.
                        doUpdateIPCamLimit(responseFragment);
                    } else {
                        LogUtils.INSTANCE.e("climax.4secure", "[" + "IPCAMDevice][ZONE " + mDevice.getZone() + "] " + "createNewP2PSession response not OK");
                        // This flag is shared with the P2P path, so an MJPEG failure also makes
                        // isP2PDeviceBad report true.
                        mIsP2PBad = true;
                        device.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);

                    }

                    // Cleared on both branches, so the next call to this method can send a new
                    // request.
                    mIsInitializingMJPG = false;
                }
            }, new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_KEY()) {
                @Override
                public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                    LogUtils.INSTANCE.e("climax.4secure", "[" + "IPCAMDevice][ZONE " + mDevice.getZone() + "] " + "createNewP2PSession on error: " + error.getClass());

                    // Only an error with a body and a status below 500 is parsed. A JSON "code" of
                    // "502" sets the private-mode status and flag, then returns early. Any other
                    // body, a parse failure or a missing response falls through to the generic
                    // failure status below.
                    final NetworkResponse response = error.networkResponse;
                    if(response != null) {

                        int statusCode = response.statusCode;
                        if (response.data != null && statusCode < 500) {
                            String bodyString;
                            try {
                                bodyString = new String(error.networkResponse.data, "UTF-8");
                                Map<String, String> result = new Gson().fromJson(bodyString, Map.class);
                                if (null != result) {
                                    LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + result);
                                    if (result.containsKey("code") && (result.get("code")).equals("502")) {
                                        device.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode);

                                        mIsMJPGinPrivateMode = true;
                                        mIsInitializingMJPG = false;
                                        return;
                                    }
                                }
                            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Unlike the "response not OK" branch, this path leaves mIsP2PBad unchanged.
                    device.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);
                    mIsInitializingMJPG = false;
                }
            },false,"tag");
        }
    }

    /**
     * Checks the camera connection before MJPEG setup. It sends the raw sid rather than the
     * colon-formatted MAC. A good reply goes straight on to the key request.
     */
    public void doCheckMJPGConnection(final CommandFragment fragment, final ImageView view, final IPCamDevice device) {

            JSONObject body = new JSONObject();
            try {
                body.put("ipcam_mac", device.getDeviceData().getSid());
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            final WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(view);

            fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), body, new VolleyResponseListener(fragment, false) {
                @Override
                public void onResponseExecute(JSONObject result, CommandFragment fragment) {
                    if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(result)) {
                        createNewMotionJPEGStreamSessionWithoutListener(fragment, imageViewWeakReference.get(), device);
                    }
                }
            }, new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION()) {
                @Override
                public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                    // The error body is examined only when the base_url resource contains "v2";
                    // otherwise the failure is dropped with no status change.
                    if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                        final NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            int statusCode = response.statusCode;
                            error.getMessage();
                            String bodyString = "";
                            try {
                                bodyString = new String(error.networkResponse.data, "UTF-8");
                            } catch (Exception e) {
                                Helper.logExecptionStackTrace(e);
                            }
                            // An unreadable or empty body, or a status of 500 or above, ends the
                            // handler with status and flags unchanged.
                            if (!bodyString.equals("") && statusCode < 500) {

                                Map<String, Object> result = null;
                                try {
                                    result = new Gson().fromJson(bodyString, Map.class);
                                } catch (JsonSyntaxException e) {
                                    Helper.logExecptionStackTrace(e);
                                }

                                if (null != result) {
                                    LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + result);
                                    if (result.containsKey("code") && "503".equals(result.get("code"))) {
                                        // Gson deserializes nested JSON objects inside a raw Map
                                        // as LinkedTreeMap, hence this cast for "data".
                                        Map<String, Object> data  = (LinkedTreeMap<String, Object>) result.get("data");
                                        Object rawId = data.get("user_id");
                                        // Gson reads untyped JSON numbers as Double, so the Number
                                        // branch drops the fraction. For example, 1234.0 becomes
                                        // "1234", while a string "1234" is kept as is.
                                        String id = rawId instanceof Number ? String.valueOf(((Number) rawId).longValue()) : String.valueOf(rawId);

                                        // user id = "<numeric id>", or "<numeric id>.<suffix>"
                                        String pickup_id = id.indexOf(".") < 0 ? id : id.substring(0,id.indexOf("."));

                                        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() +  ", pickup id = " + pickup_id);

                                        // Another user's id means the call was picked up
                                        // elsewhere, so the stream is not started. A match with
                                        // the logged-in id retries the key request.
                                        if(!GlobalInfo.INSTANCE.getSId().equals(pickup_id)){
                                            // Writes the busy text to this instance's status, not
                                            // to the device argument.
                                            mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
                                            LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] someone pickup the incoming call");
                                            mIsBusyCall = true;
                                        }else {
                                            mIsBusyCall = false;
                                            createNewMotionJPEGStreamSessionWithoutListener(fragment, imageViewWeakReference.get(), device);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },false,"tag");

    }

    public boolean isP2PSessionCreated() {

        return mSession != null;
    }

    /**
     * Synchronized like the setter so the flag reads consistently across threads.
     */
    public synchronized boolean isP2PDeviceBad() {
        return mIsP2PBad;
    }

    public synchronized void setP2PDeviceBad(boolean bad) {
        mIsP2PBad = bad;
    }

    public boolean isP2PInitializing() {
        return mIsInitializingP2P;
    }

    /**
     * True only with a live session that reports its ICE video link connected.
     */
    public boolean isP2PIceVideoConnected() {
       if( mSession != null){
            if(mSession.isIceVideoConnected()){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * True only with a live session that reports its ICE audio link connected.
     */
    public boolean isP2PIceAudioConnected() {
        if( mSession != null){
            if(mSession.isIceAudioConnected()){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Needs both video and audio ICE links up; a missing session yields false.
     */
    public boolean isP2PIceAllConnected() {
        if ((mSession != null) && mSession.isIceVideoConnected() && mSession.isIceAudioConnected()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * No-op before the channel reply has built mSession.
     */
    public void setP2PRenderSurfaceview(SurfaceView target) {

         if (mSession != null) {
             mSession.setSurfaceView(target);
         }
    }

    /**
     * Requests a P2P channel for the device's formatted MAC and builds mSession from the reply. It
     * does nothing while a request is pending. The random session key is sent in the body and also
     * given to P2PSession, so both ends use the same key.
     */
    public void createNewP2PSessionWithoutListener(final CommandFragment fragment, final SurfaceView view, final IPCamDevice device) {

        if(!mIsInitializingP2P) {
            mIsInitializingP2P = true;
            final String sessionKey = P2PSession.generateRandomSessionKey();
            // Reset at the start so a new attempt begins without an earlier failure mark; only the
            // reply handlers set it again.
            mIsP2PBad = false;

            // A playback fragment, matched by its simple class name, asks for the "recorded"
            // source and marks the session as playback; any other caller gets live video.
            final String currentClassName = fragment.getClass().getSimpleName();

            JSONObject body = new JSONObject();
            try {
                body.put("ipcam_mac", device.getP2PMACID());
                body.put("p2p_session", sessionKey);
                body.put("p2p_role", "answer");

                body.put("enable_video", "1");
                body.put("enable_audio", "1");
                body.put("enable_encrypt","1");
                body.put("keep_alive", String.valueOf(60));

                if (currentClassName.equals("PlayBackDetailFragment")) {
                    body.put("source", "recorded");
                    mIsP2PPlayBack = true;
                } else {
                    mIsP2PPlayBack = false;
                }
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            final WeakReference<SurfaceView> surfaceViewWeakReference = new WeakReference<>(view);

            fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO(), GlobalInfo.INSTANCE.getSToken(), body, new VolleyResponseListener(fragment, false) {
                @Override
                public void onResponseExecute(JSONObject result, CommandFragment fragment) {

                    if (mP2PChannelCreationTimer != null) {
                        mP2PChannelCreationTimer.cancel();
                        mP2PChannelCreationTimer = null;
                    }

                    if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(result)) {

                        String channel = "";
                        String encryptKey = "";
                        try {
                            JSONObject dataJson = result.getJSONObject("data");
                            if(dataJson != null) {
                                // "p2p_channel" must be present, or the catch leaves channel
                                // empty; "encrypt_key" is optional and stays empty when absent.
                                channel = dataJson.getString("p2p_channel");
                                if(dataJson.has("encrypt_key"))
                                {
                                    encryptKey = dataJson.getString("encrypt_key");
                                }
                            }
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }

                        LogUtils.INSTANCE.i("climax.4secure", "[" + "IPCAMDevice][ZONE" + mDevice.getZone() + "] " + " mac = " + device.getP2PMACID() + " channel set up at channel #" + channel);
                        // The success text is set before the session object is built.
                        device.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_succeed);
                        String stunServerAddr = getStunServer(fragment);

                        // The surface may be null here if the view was collected while the request
                        // was pending.
                        mSession = new P2PSession(device, sessionKey, channel, surfaceViewWeakReference.get(), device.getP2PMACID(), mIsP2PPlayBack,stunServerAddr,encryptKey);

                        // Sent only after a successful channel reply.
                        doUpdateIPCamLimit(fragment);
                    } else {
                        LogUtils.INSTANCE.e("climax.4secure", "[" + "IPCAMDevice][ZONE " + mDevice.getZone() + "] " + "createNewP2PSession response not OK");
                        mIsP2PBad = true;
                        device.mCurrentStatus  = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);
                    }

                    // Cleared after both branches so a later attempt is not blocked.
                    mIsInitializingP2P = false;


                }
            }, new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO()) {
                @Override
                public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                    LogUtils.INSTANCE.e("climax.4secure", "[" + "IPCAMDevice][ZONE " + mDevice.getZone() + "] " + "createNewP2PSession on error: " + error.getClass());

                    // Mirrors the MJPEG error handler: a "502" code in a body with a status below
                    // 500 gives the private-mode status. Here every path also marks the device
                    // bad.
                    final NetworkResponse response = error.networkResponse;
                    if(response != null) {

                        int statusCode = response.statusCode;
                        if (response.data != null && statusCode < 500) {
                            String bodyString;
                            try {
                                bodyString = new String(error.networkResponse.data, "UTF-8");
                                Map<String, String> result = new Gson().fromJson(bodyString, Map.class);
                                if (null != result) {
                                    LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + result);
                                    if (result.containsKey("code") && (result.get("code")).equals("502")) {
                                        device.mCurrentStatus  = UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode);
                                        mIsInitializingP2P = false;
                                        mIsP2PBad = true;
                                        return;
                                    }
                                }
                            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    device.mCurrentStatus  = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);
                    mIsInitializingP2P = false;
                    mIsP2PBad = true;
                }
            },false,"tag");
        }
    }

    /**
     * With the flavor's domain flag set, it returns the domain_address resource at once. Otherwise
     * it reads the whole assets/config.json and returns its "VOIP_STUN_Server" value. A missing
     * file, a parse error or an absent key falls back to domain_address.
     */
    private String getStunServer(CommandFragment fragment) {
        if(FlavorFactory.getFlavorInstance().isReplaceIPtoDomain()){
            return fragment.getString(R.string.domain_address);
        }

        try {
            InputStream is = fragment.getContext().getAssets().open("config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            JSONObject overridResults = new JSONObject(builder.toString());

            if(overridResults.has("VOIP_STUN_Server"))
            {
                return overridResults.getString("VOIP_STUN_Server");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fragment.getString(R.string.domain_address);
    }

    /**
     * P2P twin of doCheckMJPGConnection: it sends the raw sid and starts channel creation on
     * success. On a 503 from another user it sets the busy status but, unlike the MJPEG version,
     * sets no busy flag.
     */
    public void doCheckConnection(final CommandFragment fragment, final SurfaceView view, final IPCamDevice device) {

        JSONObject body = new JSONObject();
        try {
            body.put("ipcam_mac", device.getDeviceData().getSid());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        final WeakReference<SurfaceView> surfaceViewWeakReference = new WeakReference<>(view);

        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), body, new VolleyResponseListener(fragment, false) {
            @Override
            public void onResponseExecute(JSONObject result, CommandFragment fragment) {
                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(result)) {
                    createNewP2PSessionWithoutListener(fragment, surfaceViewWeakReference.get(), device);
                }
            }
        }, new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                    final NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        error.getMessage();
                        String bodyString = "";
                        try {
                            bodyString = new String(error.networkResponse.data, "UTF-8");
                        } catch (Exception e) {
                            Helper.logExecptionStackTrace(e);
                        }
                        if (!bodyString.equals("") && statusCode < 500) {

                            Map<String, Object> result = null;
                            try {
                                result = new Gson().fromJson(bodyString, Map.class);
                            } catch (JsonSyntaxException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                            if (null != result) {
                                LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + result);
                                if (result.containsKey("code") && "503".equals(result.get("code"))) {

                                    Map<String, Object> data  = (LinkedTreeMap<String, Object>) result.get("data");
                                    Object rawId = data.get("user_id");
                                    String id = rawId instanceof Number ? String.valueOf(((Number) rawId).longValue()) : String.valueOf(rawId);

                                    // user id = "<numeric id>", or "<numeric id>.<suffix>"
                                    String pickup_id = id.indexOf(".") < 0 ? id : id.substring(0,id.indexOf("."));

                                    LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() +  ", pickup id = " + pickup_id);

                                    if(!GlobalInfo.INSTANCE.getSId().equals(pickup_id)){
                                        // As in the MJPEG check, the busy text goes to this
                                        // instance's status field.
                                        mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
                                        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] someone pickup the incoming call");
                                    }else {
                                        createNewP2PSessionWithoutListener(fragment, surfaceViewWeakReference.get(), device);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, false,"tag");
    }

    /**
     * Posts an empty body to the IP cam limit command. A reply is only checked for a server error
     * toast, and network errors are ignored, so a failure here never affects the session already
     * built.
     */
    private void doUpdateIPCamLimit(CommandFragment fragment) {
        JSONObject body = new JSONObject();
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_LIMIT(), GlobalInfo.INSTANCE.getSToken(), body, new VolleyResponseListener(fragment, false) {
            @Override
            public void onResponseExecute(JSONObject result, CommandFragment fragment) {
                CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(result);
            }
        }, new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_LIMIT()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            }
        }, false ,null);
    }

    /**
     * Kills and drops the session, cancels the timer, clears the guard and empties the listener
     * list. Listeners must register again after each teardown.
     */
    private void killP2PChannel() {

        if(mSession != null) {
            mSession.killChannel();
            mSession = null;
        }

        if (mP2PChannelCreationTimer != null) {
            mP2PChannelCreationTimer.cancel();
            mP2PChannelCreationTimer = null;
        }

        mIsInitializingP2P = false;
        mP2PChannelCreationListeners.clear();
    }
}
