/*
 * Shows an incoming doorbell call screen over the lock screen, built from the launching intent's
 * extras, and rings a chime every 5 seconds until 60 seconds pass, the user cancels, or the user
 * answers. onResume starts the timer, and a background TimerTask counts elapsed time on the
 * activity's fields and finishes the screen at expiry. Answering stops the timer and runs a login
 * command using credentials resolved earlier in onCreate from stored, decrypted maps. A successful
 * response writes the session into GlobalInfo and opens the camera detail screen; missing
 * credentials or certain error responses open the login screen instead. A static reference to the
 * live instance lets alreadyAnswered close the screen from elsewhere.
 */
package com.garlenex.fourSecure.gcm;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.fcm.CloudMessageManager;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.login.LoginActivity;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.climax.icemedia2.network;

public class IncomingDoorbellActivity extends AppCompatActivity {

    /**
     * Expiry window in milliseconds. ExpireTimerTask compares mAccumulatedTime against it on each
     * 1000 ms tick, so the screen finishes on the tick that reaches 60000, roughly a minute after
     * the timer starts.
     */
    private final int EXPIRE_TIME = 60 * 1000;
    /**
     * Chime interval. A chime plays on each tick where mAccumulatedTime is a multiple of 5000,
     * that is at 0, 5000, and so on up to 55000, giving twelve chimes. At 60000 the expiry branch
     * runs first, so no chime plays there.
     */
    private final int DINGDONG_TIME = 5 * 1000;
    /**
     * Null whenever no countdown is running. onResume uses that null to decide whether to start
     * one, and answering or destroying the screen cancels and clears it.
     */
    private Timer mExpireTimer;

    /**
     * Milliseconds counted by the timer task. It grows by 1000 per tick and is reset to 0 by
     * startNewTimer.
     */
    private int mAccumulatedTime = 0;
    /**
     * Set once the answer button is pressed, so a later onResume does not restart the ringing
     * timer.
     */
    private boolean mAnswered = false;
    private String mGCMMessageID = "";
    /**
     * These fields are copied from the launching intent in onCreate. mArea and mZone are forwarded
     * to the camera screen after login, mUserID keys the lookup in mapUserIDToUser, and mMac is
     * sent as the login's target_mac.
     */
    private String mArea = "";
    private String mZone = "";
    private String mUserID = "";
    private String mMac = "";
    /**
     * Holds the permission explanation dialog so onDestroy can dismiss it if it is still showing.
     */
    private Dialog mDialog;

    //related to force login
    private VolleyClient mVolleyClient;
    /**
     * Stamped on every request by the VolleyClient override, so onDestroy can cancel all of this
     * screen's pending requests with one call.
     */
    private String mVolleyTag;
    /**
     * Filled by mapUserIDToUser only when both the user ID mapping and a saved credential exist.
     * If either stays empty, forceLogin goes straight to the login screen.
     */
    private String mFoundUserName = "";
    private String mFoundUserPassword = "";

    /**
     * Static handle to the live instance. It is set at the end of onCreate, cleared in onDestroy,
     * and read by alreadyAnswered.
     */
    private static IncomingDoorbellActivity activity = null;

    static {
        // On Lollipop and newer, the native network library is loaded when the class is first
        // loaded. If it cannot load, the process exits with status 1. network.p2p_init_globals in
        // onCreate calls into this library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                System.loadLibrary( "network_jni" );
            }
            catch( UnsatisfiedLinkError e ) {
                System.err.println( "Native code library [libnetwork_jni.so] failed to load.\n" + e );
                System.exit(1);
            }
        }
    }

    public IncomingDoorbellActivity() {
        super();
    }

    /**
     * Builds an explicit intent for this screen. Callers add the extras that onCreate reads, such
     * as device_name, area, zone, user_id, mac and img_url.
     */
    public static Intent newIntent(Context packageContext) {
        LogUtils.INSTANCE.d("climax.4secure","[IncomingDoorbellActivity] newIntent created");
        return new Intent(packageContext, IncomingDoorbellActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IncomingDoorbellActivity][onDestroy]");
        if (mExpireTimer != null) {
            mExpireTimer.cancel();
            mExpireTimer = null;
        }
        mVolleyClient.cancelAllRequests(mVolleyTag);
        if(mDialog != null){
            if(mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 27 and newer, activity methods show the screen over the lock screen, turn the
        // display on and ask the keyguard to dismiss. Older versions get the equivalent window
        // flags instead, plus keep-screen-on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, null);
        } else {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.fragment_incoming_doorbell);

        mVolleyTag = getClass().getCanonicalName();
        // Overrides queueing so every request gets a 5 second timeout, one retry and a backoff
        // multiplier of 1.0. Each request also skips the cache and carries mVolleyTag for
        // cancellation.
        mVolleyClient = new VolleyClient(this){
            @Override
            public <T> void addToRequestQueue(Request<T> request) {
                request.setRetryPolicy(new DefaultRetryPolicy(5*1000,1,1.0f));
                request.setShouldCache(false);
                request.setTag(mVolleyTag);
                getRequestQueue().add(request);
            }
        };

        // Sets up native globals from the library loaded in the static block.
        network.p2p_init_globals();

        mGCMMessageID = getIntent().getStringExtra("google.message_id");
        LogUtils.INSTANCE.d("climax.4secure","[IncomingDoorbellActivity][onCreate] message ID  = "+mGCMMessageID);

        Button answerButton = findViewById(R.id.answer_button);
        Button cancelButton = findViewById(R.id.cancel_button);
        TextView nameTextView = findViewById(R.id.name_text_view);
        TextView areaTextView = findViewById(R.id.area_text_view);
        TextView zoneTextView = findViewById(R.id.zone_text_view);
        final ImageView appImageView = findViewById(R.id.app_image_view);

        Intent intent = getIntent();
        String name = intent.getStringExtra("device_name");
        String area = intent.getStringExtra("area");
        String zone = intent.getStringExtra("zone");
        String userID = intent.getStringExtra("user_id");
        String mac = intent.getStringExtra("mac");
        String imgUrl = intent.getStringExtra("img_url");

        mArea = area;
        mZone = zone;
        mUserID = userID;
        mMac = mac;

        nameTextView.setText(name);
        areaTextView.setText(area);
        zoneTextView.setText(zone);


        // Only a non-null, non-empty image URL is loaded; otherwise the layout's own image stays.
        // Picasso shows the app icon while loading and on failure, scaled to fit inside the
        // doorbell dimensions.
        if ( !(imgUrl==null || imgUrl.equals("")) ) {
            Picasso.with(this)
                    .load(imgUrl)
                    .placeholder(R.drawable.incoming_call_app_icon)
                    .error(R.drawable.incoming_call_app_icon)
                    .resizeDimen(R.dimen.incoming_doorbell_width,R.dimen.incoming_doorbell_height)
                    .centerInside()
                    .into(appImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // After a successful load, the view's layout params are set to the
                            // same fixed width and height the image was resized to.
                            int width = getResources().getDimensionPixelSize(R.dimen.incoming_doorbell_width);
                            int height = getResources().getDimensionPixelSize(R.dimen.incoming_doorbell_height);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appImageView.getLayoutParams();
                            params.width = width;
                            params.height = height;

                            appImageView.invalidate();
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        // Runs here, before any answer, so mFoundUserName and mFoundUserPassword are ready when
        // forceLogin runs.
        mapUserIDToUser();

        boolean recordAudioPermissionProvided = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            recordAudioPermissionProvided = false;
        }

        // The explanation dialog appears only when RECORD_AUDIO is not yet granted and the flag in
        // GlobalInfo is still unset. The flag is set before showing, so later calls skip the
        // dialog.
        if( !GlobalInfo.INSTANCE.getSAskedRecordAudioPermission() && !recordAudioPermissionProvided) {
            GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.v2_mg_android_permission_request);
            builder.setMessage(R.string.v2_mg_android_permission_record_audio);
            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 400: record audio permission request code
                    ActivityCompat.requestPermissions(IncomingDoorbellActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, Constants.PERMISSION_REQUEST_RECORD_AUDIO);
                }
            });
            mDialog = builder.create();
            // Not cancelable, so it closes only through OK. OK triggers the system permission
            // request, whose result arrives in onRequestPermissionsResult.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks a second tap from sending a second login. Cancelling
                // the timer keeps the chime and the expiry from finishing the screen while the
                // login is in flight.
                answerButton.setEnabled(false);
                mAnswered = true;

                if (mExpireTimer != null) {
                    mExpireTimer.cancel();
                    mExpireTimer = null;
                }

                final Intent i = getIntent();
                String payloadCategory = i.getStringExtra("category");
                String messageID = i.getStringExtra("google.message_id");
                String area = i.getStringExtra("area");
                String zone = i.getStringExtra("zone");
                String name = i.getStringExtra("name");
                String user_id = i.getStringExtra("user_id");

                forceLogin();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Cancels every notification this app has posted through NotificationManager.
        clearAllNotifications();

        activity = this;
    }

    /**
     * Finishes the currently registered instance, if any. It does nothing before onCreate
     * completes or after onDestroy.
     */
    public static void alreadyAnswered() {
        if(activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure","[IncomingDoorbellActivity][onRequestPermissionsResult] requescode = "+requestCode);
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure","[IncomingDoorbellActivity][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                }
                else {
                    LogUtils.INSTANCE.w("climax.4secure","[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                }
                break;
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtils.INSTANCE.d("climax.4secure","[IncomingDoorbellActivity] onNewIntent");
        startNewTimer();
        super.onNewIntent(intent);
    }

    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Cancels any existing timer first, so two tasks never tick together. It then schedules
     * ExpireTimerTask to run immediately and every 1000 ms after, so the first chime plays at
     * once.
     */
    private void startNewTimer() {
        LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] start new timer!");
        if (mExpireTimer != null) {
            mExpireTimer.cancel();
            mExpireTimer = null;
        }
        mAccumulatedTime = 0;
        mExpireTimer = new Timer();
        mExpireTimer.schedule(new ExpireTimerTask(this), 0,1000);
    }

    @Override
    public void onResume() {
        // onCreate does not start the timer, so the first ringing starts here after the screen
        // becomes visible.
        super.onResume();
        // Starts the window whenever no timer exists and the prompt has not been answered.
        if (mExpireTimer == null && !mAnswered) {
            startNewTimer();
        }
        LogUtils.INSTANCE.i("climax.4secure", "[IncomingDoorbellActivity][onResume]");
    }

    private void mapUserIDToUser() {
        // Both maps are read encrypted from shared preferences and decrypted. A null decrypt
        // result becomes an empty string through Objects.toString, and Gson returns null for empty
        // input, hence the null checks below.
        String credentialsMapJson = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(this).getCredentialMap("")), "");
        final String saveUserIDMap = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(this).getUserIDMap("")), "");
        // A parse failure and empty input both end in an empty map, so the lookup below simply
        // finds nothing.
        HashMap credentialsMap;
        try {
            credentialsMap = new Gson().fromJson(credentialsMapJson, HashMap.class);
        } catch (JsonSyntaxException e) {
            credentialsMap = new HashMap();
            LogUtils.INSTANCE.e("climax.4secure", "[IncomingDoorbellActivity][loadCredentials] load saved credential map failed.");
        }
        if (credentialsMap == null) {
            credentialsMap = new HashMap();
        }

        HashMap useridToUsernameMap;
        try {
            useridToUsernameMap = new Gson().fromJson(saveUserIDMap, HashMap.class);
        } catch (JsonSyntaxException e) {
            useridToUsernameMap = new HashMap();
            LogUtils.INSTANCE.e("climax.4secure", "[IncomingDoorbellActivity][loadCredentials] load saved mUseridToUsernameMap failed.");
        }
        if (useridToUsernameMap == null) {
            useridToUsernameMap = new HashMap();
        }

        // Two-step lookup: user ID to username, then username to password. For example, if the ID
        // maps to a username with no saved credential, both found fields stay empty and forceLogin
        // later opens the login screen.
        if( useridToUsernameMap.containsKey(mUserID) ) {
            String username = (String)useridToUsernameMap.get(mUserID);
            if (username != null && !username.equals("")) {
                if (credentialsMap.containsKey(username)) {
                    mFoundUserName = username;
                    mFoundUserPassword = (String) credentialsMap.get(username);
                }
            }
        }
    }

    private void forceLogin() {
        //force turn on GCM regardless the GCM notification setting
        if ( !FlavorFactory.getFlavorInstance().isSupportFCM() ) {
            // GCM is opened here only when the flavor lacks FCM support. Its registration ID is
            // what the login body sends under the android key.
            GcmMain.GCMState state = GcmMain.getInstance().openGCM(this);
            LogUtils.INSTANCE.d("climax.4secure", "[GCM] inited in MainFragment login, state=" + state.toString());
        }

        // True when no session user is set or the session user differs from the username found for
        // this call. For example, session "alice" with found "bob" gives true, and found "alice"
        // gives false.
        boolean isForceLogin = true;
        if( GlobalInfo.INSTANCE.getSUserID() != null) {
            isForceLogin = !GlobalInfo.INSTANCE.getSUserID().equals(mFoundUserName);
        }

        // The broadcast is sent before the credential check, so receivers hear whether the session
        // is being replaced even when credentials turn out missing.
        updateIPCamDeviceDetail(this,isForceLogin);

        //normal login
        if (!mFoundUserName.equals("") && !mFoundUserPassword.equals("")) {
            // An existing, non-empty session for a different user is torn down before the new
            // login. This clears the token expiration listener, invalidates the device cache and
            // resets static UI items.
            if( (GlobalInfo.INSTANCE.getSUserID() != null && !GlobalInfo.INSTANCE.getSUserID().equals("")) && isForceLogin ) {
                CommandFragment.Companion.clearTokenExpirationListener();
                DevicesCenter.getInstace().invalidateInstance();
                UIHelper.INSTANCE.logoutOrQuitCleanUpStaticItems();
            }

            //force login command - start = ======================================================================
            JSONObject extraBodyJSONObj = new JSONObject();

            try {
                // The body carries the stored credentials, the doorbell's MAC, and the push
                // registration ID for whichever messaging service the flavor uses.
                extraBodyJSONObj.put("account", mFoundUserName);
                extraBodyJSONObj.put("password", mFoundUserPassword);
                extraBodyJSONObj.put("target_mac", mMac);

                if (FlavorFactory.getFlavorInstance().isSupportFCM()) {
                    extraBodyJSONObj.put("firebase", CloudMessageManager.getInstance().getRegistrationID());
                } else {
                    extraBodyJSONObj.put("android", GcmMain.getGCMRegisterId());
                }
            } catch (JSONException e) {
                // A JSON failure is only logged; the request is still built with whatever fields
                // were added.
                Helper.logExecptionStackTrace(e);
            }

            // Both listeners hold the activity only weakly, so a pending request does not keep a
            // finished screen alive.
            JsonObjectRequest jsonObjectRequest = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(),
                    HomePortalCommands.INSTANCE.getAUTH_LOGIN(),
                    null,
                    extraBodyJSONObj,
                    new AUTH_LOGINResponseListener(this, isForceLogin),
                    new AUTH_LOGINErrorListener(this));
            mVolleyClient.addToRequestQueue(jsonObjectRequest);
        }
        //force login command - end = ======================================================================
        else {
            // No stored credentials were found for this user ID, so the user is sent to the login
            // screen.
            forceLoginFailed();
        }
    }

    private void forceLoginFailed(){
        // Starts the login screen from the application context, then closes this screen.
        LogUtils.INSTANCE.e("climax.4secure", "[IncomingDoorbellActivity][doCheckToken] force login failed, sent to LOGIN");
        Intent loginPageIntent = LoginActivity.Companion.newIntent(MyApplication.Companion.getInstance());
        startActivity(loginPageIntent);
        finish();
    }

    /**
     * Broadcasts the "Incoming_call" action with whether the current session is being replaced. It
     * is static and takes a Context, so it needs no instance.
     */
    static void updateIPCamDeviceDetail(Context context, boolean isForceLogin) {
        Intent intent = new Intent("Incoming_call");
        intent.putExtra("INCOMING_FORCELOGIN",isForceLogin);
        context.sendBroadcast(intent);
    }

    /**
     * Ticks every second on the Timer's own thread. The weak reference lets the activity be
     * collected, and a collected or finishing activity makes each tick a no-op.
     */
    private static class ExpireTimerTask extends TimerTask {
        private WeakReference<IncomingDoorbellActivity> mIncomingDoorbellActivityWeakReference;
        public ExpireTimerTask(IncomingDoorbellActivity incomingDoorbellActivity) {
            super();
            mIncomingDoorbellActivityWeakReference = new WeakReference<>(incomingDoorbellActivity);//prevent memory leak
        }
        @Override
        public void run() {
            IncomingDoorbellActivity incomingDoorbellActivity = mIncomingDoorbellActivityWeakReference.get();
            if (incomingDoorbellActivity != null && !incomingDoorbellActivity.isFinishing()) {
                // Expiry is checked before the chime, so the tick at 60000 finishes the screen
                // instead of chiming.
                if (incomingDoorbellActivity.mAccumulatedTime >= incomingDoorbellActivity.EXPIRE_TIME) {
                    incomingDoorbellActivity.mExpireTimer.cancel();
                    LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] timer expires");
                    incomingDoorbellActivity.finish();
                } else if (incomingDoorbellActivity.mAccumulatedTime % incomingDoorbellActivity.DINGDONG_TIME == 0) {
                    LogUtils.INSTANCE.d("climax.4secure", "[IncomingDoorbellActivity] play dingdong at mAccumulatedTime = " + incomingDoorbellActivity.mAccumulatedTime);

                    // Each chime gets its own player, which is released when playback completes.
                    MediaPlayer mediaPlayer = MediaPlayer.create(incomingDoorbellActivity, R.raw.doorbell);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mediaPlayer.start(); // no need to call prepare(); create() does that for you
                }

                // The count grows after the checks, so the first tick sees 0 and chimes
                // immediately.
                incomingDoorbellActivity.mAccumulatedTime += 1000;
            }
        }
    }

    private static class AUTH_LOGINResponseListener implements Response.Listener<JSONObject> {
        private WeakReference<IncomingDoorbellActivity> mActivityWeakReference;
        private boolean mIsForceLogin;
        public AUTH_LOGINResponseListener(IncomingDoorbellActivity incomingDoorbellActivity, boolean isForceLogin) {
            super();
            mActivityWeakReference = new WeakReference<>(incomingDoorbellActivity);//prevent memory leak
            mIsForceLogin = isForceLogin;
        }
        @Override
        public void onResponse(JSONObject response) {
            // The helper's result is computed first, whether or not the screen still exists.
            boolean responseGoodAndNoErrorPopUp =
                    CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            IncomingDoorbellActivity incomingDoorbellActivity = mActivityWeakReference.get();
            if (responseGoodAndNoErrorPopUp && incomingDoorbellActivity != null && !incomingDoorbellActivity.isFinishing()) {
                // A good response without a token field changes nothing and leaves the screen
                // open.
                if (response.has("token")) {
                    try {
                        // Session values are written into GlobalInfo before the camera screen
                        // starts. The user ID stored is the username found for this call, not a
                        // value from the response.
                        GlobalInfo.INSTANCE.setSToken(response.getString("token"));
                        JSONObject userJSONObj = response.getJSONObject("data");
                        String master = userJSONObj.getString("master");
                        GlobalInfo.INSTANCE.setSIsMasterUser(master.equals("1"));
                        GlobalInfo.INSTANCE.setSXML_Version(Integer.valueOf(userJSONObj.getString("xml_version")));
                        GlobalInfo.INSTANCE.setSUserID(incomingDoorbellActivity.mFoundUserName);
                        GlobalInfo.INSTANCE.setSMacID(userJSONObj.getString("mac"));
                        GlobalInfo.INSTANCE.setSId(userJSONObj.getString("user_id"));
                        LogUtils.INSTANCE.i("climax.4secure", "[GCM] force login SUCCESSFUL");

                        // Opens camera detail for this call's area and zone, passing whether the
                        // session was replaced, and then closes this screen.
                        incomingDoorbellActivity.startActivity(IPCamDeviceDetailActivity.newIncomingCallIntent(MyApplication.Companion.getInstance(),incomingDoorbellActivity.mArea,incomingDoorbellActivity.mZone,mIsForceLogin));
                        incomingDoorbellActivity.finish();
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            } else if(response.has("code")){
                String errorCode = "";
                try {
                    errorCode = response.getString("code");
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
                if ((errorCode.equals("011") || errorCode.equals("010")) && incomingDoorbellActivity != null) {
                    incomingDoorbellActivity.forceLoginFailed();
                }
            }
        }
    }

    private static class AUTH_LOGINErrorListener implements Response.ErrorListener {
        private WeakReference<IncomingDoorbellActivity> mActivityWeakReference;
        public AUTH_LOGINErrorListener(IncomingDoorbellActivity incomingDoorbellActivity) {
            super();
            mActivityWeakReference = new WeakReference<>(incomingDoorbellActivity);//prevent memory leak
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            IncomingDoorbellActivity incomingDoorbellActivity = mActivityWeakReference.get();
            if (incomingDoorbellActivity != null && !incomingDoorbellActivity.isFinishing()) {
                // Common error handling runs first. Then, only for a base URL containing v2, an
                // HTTP 406 sends the user to the login screen.
                VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getAUTH_LOGIN(), error);

                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null  && response.statusCode == 406 ) {
                        incomingDoorbellActivity.forceLoginFailed();
                    }
                }
            }
        }
    }
}
