/*
 * Shows a full-screen live view of one IP camera or video doorphone, chosen by area and zone. It
 * starts with a motion-JPEG image and switches to a peer-to-peer video surface once audio and
 * video are both reported connected. onResume, or a DevicesCenter update when the device is not
 * yet known, calls connectToDevice. That method starts the image stream, then checkP2PConnection,
 * and a one-second timer feeds mDevice.mCurrentStatus into setUIStatusTextOnMainThread. Mic,
 * hang-up, snapshot, recording, panic, night mode, door unlock and roller shutter actions go out
 * as REST commands through sendRESTCommand, and static listener classes cast the fragment back to
 * reach its fields. Most ways of leaving the screen end in afterSendingHangup, which stops the
 * timers and the image channel and then logs out or finishes the activity.
 */
package com.garlenex.fourSecure.camTab;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.ShutterControlWarningDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment containing the IPCam device detail
 *
 */
public class IPCamP2PDeviceDetailFragment extends PollingCommandFragment {


    /* GUI Widges */
    private TextView mConnectionStatusTextView;
    /**
     * Target for the peer-to-peer video. doFadeOut fades it in after the MJPEG image has faded
     * out, and tapping it toggles the tool panel.
     */
    private SurfaceView mSurfaceView;
    /**
     * Target for the MJPEG stream shown while peer-to-peer connects. setUIStatusTextOnMainThread
     * treats this view being INVISIBLE as the sign that the switch to the surface view has already
     * happened.
     */
    private ImageView mImageView;
    /**
     * Loading animation, stopped and hidden when the status reports video and audio connected.
     */
    private ImageView mLoadingView;
    private View mHangupButton;
    /**
     * Hidden in onCreateView when the SXML version is 6 or the flavor does not show door locks.
     */
    private View unlockLayout;
    /**
     * Toggled by taps on either video view. The auto-hide timer hides it after
     * AUTO_HIDE_TIMER_DELAY unless the user has tapped first, and onResume shows it again.
     */
    private View mToolPanel;
    private ImageView muteButton;
    private ImageView mPanicButton;
    /**
     * Shown only for the device_type.vdp type when the flavor enables night mode. Each tap on the
     * video toggles it on its own, apart from the tool panel.
     */
    private ImageView mVDPNightModeFlashButton;

    /**
     * The three layouts are looked up in onCreateView; only mMiclayout is changed, getting the
     * mute colour on an incoming call.
     */
    private RelativeLayout mCameralayout;
    private RelativeLayout mRecordlayout;
    private RelativeLayout mMiclayout;

    private View mBackButton;
    /**
     * Starts false. The mic button flips it, and checkP2PConnection re-applies it, so a reconnect
     * keeps the mic state the user chose.
     */
    private boolean isMicOn;
    private ImageView captureImage;
    private ImageView captureVideo;
    private ImageView mUnlockButton;
    /**
     * Looked up only when the flavor shows roller control and the SXML version is not 6; otherwise
     * it stays null.
     */
    private View mRollerShutterIcon;

    /********************************/
    private View mToolControl;
    /**
     * These roller shutter views are set under the same condition as mRollerShutterIcon, which is
     * why the tap handlers check mToolControl for null before hiding it.
     */
    private ImageView mControlButton;
    private ImageView mShutterUpButton;
    private ImageView mShutterStopButton;
    private ImageView mShutterDownButton;
    /********************************/

    private static int AUTO_HIDE_TIMER_DELAY = 10 * 1000; // 10 seconds
    /**
     * One-shot timer scheduled in onCreateView and cancelled and cleared in onPause.
     */
    private Timer mAutoHideTimer;
    /**
     * Set by any tap on either video view. Once true, the auto-hide task leaves the tool panel
     * alone.
     */
    private boolean mUserTouchedSurfaceView;
    /**
     * Repeating status poll created by startUpdateP2PStatusTimer. onPause and
     * stopP2PupdateTimerAndMJPG cancel it and set it back to null.
     */
    private Timer mUpdateTimer;

    /**
     * Null until findIPCam matches area and zone. Most user actions check it and show the
     * no-device dialog when it is null.
     */
    private IPCamDevice mDevice;
    /**
     * Result values stored in UnlockDevice.state by the control listeners. An UnlockDevice starts
     * at -1, which successRunnable reads as still pending.
     */
    private final int DEVICE_UNLOCK_SUCCESS = 1;
    private final int DEVICE_UNLOCK_FAILED = 0;

    /**
     * Firmware prefix, including the trailing space, that connectToDevice requires before it shows
     * the panic button.
     */
    private final String Z1_FW_PREFIX = "Z1 ";

    /**
     * Period in milliseconds of the status timer; its first run has no delay.
     */
    private final int P2P_STATUS_REFRESH_PERIOD = 1000; // 1 second

    private final int SHOW_ROLLING_CONTROL = 1;
    private final int HIDE_ROLLING_CONTROL =0;
    /**
     * Milliseconds between seeing the connected status and starting the fade from the MJPEG image
     * to the video surface.
     */
    private final int SWITCH_P2P_DELAYTIME = 2000; // 2 seconds

    private  final String KEY_WARNING_NEVER_ASK_AGAIN = "key_ipcam_warning_never_ask_again";

    /* Incoming ARG related */
    public boolean mIsIncomingCall;
    /**
     * Area and zone must both equal the device data's values for findIPCam to pick a camera. If
     * either is null, findIPCam is not called from onCreateView.
     */
    public String mDeviceArea = null;
    public String mDeviceZone = null;
    /**
     * Appears here only in the log line written when onResume cannot find the camera.
     */
    public String mVDPMac = null;
    /**
     * Decides how afterSendingHangup ends the screen: true logs out with an end-call message,
     * false tears down the device channels and finishes the activity.
     */
    public boolean mIsForceLogin = false;
    /**
     * Set when the connection failure dialog is shown, so the status timer, which fires every
     * second, does not stack a new dialog on each tick.
     */
    private boolean isAlertDialogShowing = false;

    /**
     * Answer and unmute each go out at most once per fragment: the mic handler sends only when its
     * counter is still zero, and later toggles only switch the mic locally.
     */
    private int mAnsweredSentCount = 0;
    private int mMuteSentCount = 0;
    private int mUnMuteSentCount = 0;
    private int mHangupCount = 0;
    private int mAlertDialogCount = 0;

    //DOOR UNLOCK
    private ArrayList<UnlockDevice> mUnlockList = new ArrayList<UnlockDevice>();
    /////////////////////////////
    private List<String> mBindingList;
    /**
     * Roller shutter id, read as a whole string from rolling_door_list in the IPCAM_DEVICE
     * response. The shutter buttons do nothing while it is null or empty.
     */
    private String mRollerShutterID;
    /**
     * Direction saved for the warning dialog's onConfirm: "1" for the up button, "0" for the down
     * button.
     */
    private String mShutterRequest = "";
    /**
     * Carries successRunnable, which re-posts itself every 500 ms until every unlock request has a
     * result.
     */
    private Handler successHandler = new Handler();
    ////////////////////////////////////
    private Handler mDelayHandler =  new Handler();
    /**
     * Created by initShutterControlWarningDialog only after the server returns a non-empty roller
     * id.
     */
    private ShutterControlWarningDialog mShutterControlWarningDialog  = null;

    /**
     * Posted SWITCH_P2P_DELAYTIME after the connected status is seen. It fades the MJPEG image
     * out, and doFadeOut then fades the surface in. It also enables the mic and tears down the
     * MJPEG session, which the peer-to-peer surface replaces.
     */
    private Runnable delayrunnable = new Runnable() {
        @Override
        public void run()
        {
            // The status timer can post this runnable again on later ticks. Once the image is
            // already invisible, those queued copies are removed, but the rest of this run still
            // goes ahead.
            if(mImageView.getVisibility() == View.INVISIBLE)
                mDelayHandler.removeCallbacks(delayrunnable);

            doFadeOut(mImageView);

            //Enable the mic button
            muteButton.setEnabled(true);
            // The mic button starts disabled and greyed out in onCreateView and becomes usable
            // only here, as the switch to the video surface begins.
            muteButton.clearColorFilter();

            // Stops the MJPEG timer, resets its usage time, kills the channel and clears the
            // initialising flag, so a later connectToDevice builds a fresh session.
            if (mDevice.mMotionJPEGStreamSession != null) {
                mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                mDevice.killMJPEGChannel();
                mDevice.setMJPGInitializing(false);
            }
        }
    };

    /**
     * Running offset in milliseconds that doDoorUnLock uses to space out its unlock requests.
     */
    private int delayTime = 0;

    public static IPCamP2PDeviceDetailFragment newInstance() {
        return new IPCamP2PDeviceDetailFragment();
    }

    /**
     * Builds the view, wires every button and starts the auto-hide timer. It looks up the camera
     * only if area, zone and a non-empty camera list are already available; otherwise onResume
     * asks DevicesCenter for data. It assumes the host activity is a SingleFragmentActivity,
     * because of the cast.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        SingleFragmentActivity activity = (SingleFragmentActivity) getActivity();
        activity.hideToolbar(true);

        View view = inflater.inflate(R.layout.fragment_p2p_detail, container, false);

        mSurfaceView = (SurfaceView) view.findViewById(R.id.surface_view);
        mImageView = (ImageView) view.findViewById(R.id.mjpeg_view);

        mToolPanel = view.findViewById(R.id.tool_panel);
        mLoadingView = (ImageView) view.findViewById(R.id.loadingAnimation);
        mConnectionStatusTextView = (TextView) view.findViewById(R.id.connection_status_text_view);

        mPanicButton = (ImageView) view.findViewById(R.id.panic);
        mBackButton = view.findViewById(R.id.back_button);
        mHangupButton = view.findViewById(R.id.hangup_button);

        mMiclayout = (RelativeLayout) view.findViewById(R.id.mic_relative);
        mRecordlayout = (RelativeLayout) view.findViewById(R.id.record_relative);
        mCameralayout = (RelativeLayout) view.findViewById(R.id.camera_relative);

        mVDPNightModeFlashButton = (ImageView) view.findViewById(R.id.vdpNightModeFlash);

        // An incoming call gets a hang-up button in place of the back button, and the mic area
        // gets the mute colour.
        if (mIsIncomingCall) {

            mHangupButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.GONE);
            mMiclayout.setBackgroundColor(getResources().getColor(R.color.mutebuttonColor));

        }
        else {
            mHangupButton.setVisibility(View.GONE);
            mBackButton.setVisibility(View.VISIBLE);
        }

        // The timer task runs on a timer thread, so it hops to the UI thread. getActivity returns
        // null once the fragment is detached, and then nothing happens.
        mAutoHideTimer = new Timer(false);
        mAutoHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Activity activity = getActivity();

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Hiding goes through performClick, so the same toggle code that
                            // handles a tap also handles the auto-hide.
                            if (mToolPanel.getVisibility() == View.VISIBLE && !mUserTouchedSurfaceView) {
                                if(mSurfaceView.getVisibility() == View.VISIBLE)
                                    mSurfaceView.performClick();

                                if(mImageView.getVisibility() == View.VISIBLE)
                                    mImageView.performClick();
                            }
                        }
                    });
                }
            }
        }, AUTO_HIDE_TIMER_DELAY);

        // Each tap marks the view as touched, flips the tool panel, hides the roller control
        // together with the panel, and on doorphones toggles the night mode button.
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mUserTouchedSurfaceView = true;

                if (mToolPanel.getVisibility() == View.VISIBLE) {
                    mToolPanel.setVisibility(View.INVISIBLE);

                    // The roller control is hidden with the panel but is not shown again when the
                    // panel comes back; the control button toggles it.
                    if (FlavorFactory.getFlavorInstance().isShowRollerControl() && mToolControl != null && mToolControl.getVisibility()== View.VISIBLE)
                        mToolControl.setVisibility(View.INVISIBLE);

                }
                else
                    mToolPanel.setVisibility(View.VISIBLE);

                // Night mode for VDP devices
                if (FlavorFactory.getFlavorInstance().isEnableNightModeForVDP() && mDevice.getDeviceType().equals("device_type.vdp")) {
                    if (mVDPNightModeFlashButton.getVisibility() == View.VISIBLE)
                        mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
                    else
                        mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same tap handling as the surface view, for the MJPEG image that is on screen before the
        // switch.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mUserTouchedSurfaceView = true;

                if (mToolPanel.getVisibility() == View.VISIBLE) {
                    mToolPanel.setVisibility(View.INVISIBLE);

                    if (FlavorFactory.getFlavorInstance().isShowRollerControl() && mToolControl != null && mToolControl.getVisibility()== View.VISIBLE)
                        mToolControl.setVisibility(View.INVISIBLE);

                }
                else
                    mToolPanel.setVisibility(View.VISIBLE);

                // Night mode for VDP devices
                if (FlavorFactory.getFlavorInstance().isEnableNightModeForVDP() && mDevice.getDeviceType().equals("device_type.vdp")) {
                    if (mVDPNightModeFlashButton.getVisibility() == View.VISIBLE)
                        mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
                    else
                        mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
                }
            }
        });

        mHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupPressed();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyPressed();
            }
        });

        // Disabled and greyed out until delayrunnable enables it, when the image-to-surface fade
        // begins.
        muteButton = (ImageView)view.findViewById(R.id.mic_image_view);
        muteButton.setEnabled(false);
        muteButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDevice == null) {
                    showCannotFindDeviceFailureEvents();
                } else {
                    // The local state flips first, and the device mic is switched at once, whether
                    // or not a server request follows.
                    isMicOn = !isMicOn;
                    mDevice.switchMicOnOff(isMicOn);

                    // The first time the mic is turned on, an incoming call sends the answered
                    // command and an outgoing view sends unmute. The counters stop either from
                    // being sent twice.
                    if (isMicOn) {
                        if (mIsIncomingCall) {
                            if (mAnsweredSentCount == 0) {
                                mAnsweredSentCount++;
                                doSendAnswered();
                            }
                        } else {
                            if (mUnMuteSentCount == 0) {
                                mUnMuteSentCount++;
                                doSendUnmute();
                            }
                        }

                        muteButton.setImageResource(R.drawable.icon_mic);
                    } else {
                        muteButton.setImageResource(R.drawable.icon_mute);
                    }
                }
            }
        });

        // Snapshot and recording start disabled. They are enabled only for cameras that pass
        // isClimaxIPCam, either in connectToDevice when MJPEG is already connected or when the
        // connected status arrives.
        captureImage = (ImageView) view.findViewById(R.id.capture_image_view);
        captureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCaptureImage();
            }
        });

        captureImage.setEnabled(false);

        captureVideo = (ImageView) view.findViewById(R.id.record_image_view);
        captureVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCaptureVideo();
            }
        });

        captureVideo.setEnabled(false);

        unlockLayout = view.findViewById(R.id.vdp_unlock);
        // SXML version 6 and the flavor setting each hide the door unlock control on their own.
        if(GlobalInfo.INSTANCE.getSXML_Version() == 6){
            unlockLayout.setVisibility(View.GONE);
        }
        if(!FlavorFactory.getFlavorInstance().isShowDoorLock()){
            unlockLayout.setVisibility(View.GONE);
        }

        mUnlockButton = (ImageView) view.findViewById(R.id.unlock_image_view);
        mUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No lockID
                if(mBindingList == null)
                    return;

                // Asks for confirmation before doDoorUnLock sends an unlock to every lock in
                // mUnlockList.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("");
                builder.setMessage(R.string.v2_mg_unlock_confirmation);
                builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doDoorUnLock();
                    }
                });
                builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                Dialog alertDialog = builder.create();
                getMDialogs().add(alertDialog);
                alertDialog.show();
            }
        });

        // Stays disabled until the IPCAM_DEVICE response lists at least one door lock.
        mUnlockButton.setEnabled(false);
        mUnlockButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        // Roller shutter views are looked up and wired only under this condition, so they remain
        // null otherwise.
        if(FlavorFactory.getFlavorInstance().isShowRollerControl() && GlobalInfo.INSTANCE.getSXML_Version() != 6)
        {
            mRollerShutterIcon  = view.findViewById(R.id.shutter_control);
            mRollerShutterIcon.setVisibility(View.VISIBLE);

            mToolControl = view.findViewById(R.id.tool_control);
            mControlButton = (ImageView) view.findViewById(R.id.shutter_control_image_view);
            mShutterUpButton = (ImageView)view.findViewById(R.id.up_image_view);
            mShutterStopButton = (ImageView)view.findViewById(R.id.stop_image_view);
            mShutterDownButton = (ImageView)view.findViewById(R.id.down_image_view);

            mControlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggles the up, stop and down group between VISIBLE and GONE; INVISIBLE, set
                    // by the video tap handlers, counts as hidden here.
                    if(mToolControl.getVisibility()== View.GONE || mToolControl.getVisibility()== View.INVISIBLE)
                        mToolControl.setVisibility(View.VISIBLE);
                    else
                        mToolControl.setVisibility(View.GONE);
                }
            });

            // Enabled by IPCAM_DEVICEResponseListener only when rolling_door_list is non-empty.
            mControlButton.setEnabled(false);
            mControlButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            mShutterUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored until the settings response has supplied a roller id.
                    if (mRollerShutterID == null || mRollerShutterID.equals(""))
                        return;

                    // With the warning flavor, the direction is saved first so the dialog's
                    // onConfirm sends the same value. When isShowWarning returns false, the
                    // request goes out straight away.
                    if(FlavorFactory.getFlavorInstance().isShowShutterControlWarning()) {

                        mShutterRequest = "1";

                        if (mShutterControlWarningDialog.isShowWarning())
                            mShutterControlWarningDialog.show();
                        else
                            doDeviceControlRequest(mRollerShutterID, "1");
                    }
                    else
                        doDeviceControlRequest(mRollerShutterID, "1");
                }
            });

            mShutterStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRollerShutterID == null || mRollerShutterID.equals(""))
                        return;

                    // Stop sends "2" at once, with no warning dialog.
                    doDeviceControlRequest(mRollerShutterID, "2");
                }
            });

            mShutterDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRollerShutterID == null || mRollerShutterID.equals(""))
                        return;

                    if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning()) {
                        mShutterRequest = "0";

                        if (mShutterControlWarningDialog.isShowWarning())
                            mShutterControlWarningDialog.show();
                        else
                            doDeviceControlRequest(mRollerShutterID, "0");

                    }
                    else
                        doDeviceControlRequest(mRollerShutterID, "0");
                }
            });
        }

        // Used when onResume cannot find the camera. After DevicesCenter refreshes, the search
        // runs again; on a match it connects, fetches the lock and shutter settings and sets up
        // night mode, otherwise it shows the no-device dialog.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                LogUtils.INSTANCE.w("climax.4secure", "[IPCamP2PDeviceDetailFragment][onCreateView] onDataUpdatedSuccessful");
                findIPCam();
                if (mDevice != null) {
                    connectToDevice();
                    // Get P2P/MJPG status
                    doGetIPCAM_Setting();
                    // Init the night mode button for VDP devices.
                    initNightModeFlashButtonForVDP();
                } else {
                    showCannotFindDeviceFailureEvents();
                }
            }

            @Override
            public void onDataUpdatedFailed() {

            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }
        });

        // An early search lets initNightModeFlashButtonForVDP and the capture-button greying run
        // before onResume connects.
        if (mDeviceArea != null && mDeviceZone != null && DevicesCenter.getInstace().getIPCamDevices().size() != 0) {
            findIPCam();
        }
        if(mDevice != null){
            // Init the night mode button for VDP devices.
            initNightModeFlashButtonForVDP();
            // Cameras that fail the sid prefix check have capture and record disabled and greyed
            // out; cameras that pass stay disabled, without grey, until a connection enables them.
            if(!isClimaxIPCam()){
                captureImage.setEnabled(false);
                captureVideo.setEnabled(false);

                captureImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                captureVideo.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            }
        }

        return view;
    }

    /**
     * Cancels both timers so no task touches the views while paused, and turns device audio off.
     * onResume restarts both through connectToDevice and checkP2PConnection.
     */
    @Override
    public void onPause() {
        super.onPause();

        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onPause]");

        if (mAutoHideTimer != null) {
            mAutoHideTimer.cancel();
            mAutoHideTimer = null;
        }

        // Stop p2p auto-update timer when the detail fragment is back
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if(mDevice != null){
            mDevice.setTurnOnAudio(false);
        }
    }

    /**
     * Unregisters the incoming-call receiver that onResume registers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onDestroy]");

        getContext().unregisterReceiver(mMessageReceiver);
    }

    /**
     * Registers the incoming-call receiver, shows the tool panel again, and either connects to the
     * known camera and fetches its settings, or asks DevicesCenter for an update whose result
     * reaches onDataUpdatedSuccessful.
     */
    @Override
    public void onResume() {
        super.onResume();

        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onResume]");

        // receive incoming call
        getContext().registerReceiver(mMessageReceiver, new IntentFilter("Incoming_call"));

        // Brings back a panel that a tap or the auto-hide hid before the pause.
        if (mToolPanel.getVisibility() == View.INVISIBLE) {
            mToolPanel.setVisibility(View.VISIBLE);
        }

        if (mDevice != null) {
            connectToDevice();
            // Get P2P/MJPG status
            doGetIPCAM_Setting();

        } else {
            LogUtils.INSTANCE.w("climax.4secure", "[IPCamP2PDeviceDetailFragment][onCreateView] CANNOT find IPCAM device for area "+mDeviceArea+", zone "+mDeviceZone+", mac"+mVDPMac+", request DevicesCenter now");

            DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(),false); // Update
            // device list
        }

    }

    /**
     * The dialog is keyed by the camera sid. Its confirm sends the saved mShutterRequest to
     * mRollerShutterID, and cancel sends nothing.
     */
    private void initShutterControlWarningDialog(String mac) {
        mShutterControlWarningDialog = new ShutterControlWarningDialog(this, mac);
        mShutterControlWarningDialog.setOnDismissListener(new ShutterControlWarningDialog.OnDismissListener() {
            @Override
            public void onConfirm() {
                doDeviceControlRequest(mRollerShutterID, mShutterRequest);
            }

            @Override
            public void onCancel() {}
        });
    }

    // Night mode for VDP devices
    private void initNightModeFlashButtonForVDP() {

        // Does nothing unless the flavor enables night mode and the camera is known. Doorphones
        // get a click handler and a visible button; other types have the button hidden.
        if(FlavorFactory.getFlavorInstance().isEnableNightModeForVDP() && mDevice != null)  {
            if (mDevice.getDeviceType().equals("device_type.vdp")) {

                mVDPNightModeFlashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mDevice == null) {
                            showCannotFindDeviceFailureEvents();
                        } else {

                            String mac = mDevice.getP2PMACID();
                            doPostIPCamNightMode(mac);
                        }
                    }
                });

                mVDPNightModeFlashButton.setVisibility(View.VISIBLE);

            }
            else
                mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Posts the camera's peer-to-peer MAC to the night mode endpoint. Both listeners have empty
     * bodies, so nothing is shown here for success or failure.
     */
    private void doPostIPCamNightMode(String mac) {

        String doURL = HomePortalCommands.INSTANCE.getIPCAM_NIGHT_MODE();
        JSONObject doCommandJason = new JSONObject();
        try {
            doCommandJason.put("ipcam_mac", mac);

        } catch (JSONException e) {
            // If building the JSON fails, the request is still sent with whatever the object
            // already holds.
            e.printStackTrace();
        }

        sendRESTCommand(doURL, GlobalInfo.INSTANCE.getSToken(), doCommandJason, new VolleyResponseListener(this,false) {
            @Override
            public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            }
        }, new VolleyErrorListener(this, false, doURL) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {

            }
        }, false, null);

    }

    /**
     * Scans the camera list in order and keeps the first device whose zone and area both equal the
     * stored strings. For example, area "1" and zone "3" match only a device whose data reports
     * "1" and "3". With no match, mDevice keeps its earlier value.
     */
    private void findIPCam() {
        // Search IPCam device
        ArrayList ipcams = DevicesCenter.getInstace().getIPCamDevices();

        LogUtils.INSTANCE.w("climax.4secure", "[IPCamP2PDeviceDetailFragment][findIPCam] ipcams size = " + ipcams.size());

        for (int i=0; i<ipcams.size(); ++i) {
            IPCamDevice device = (IPCamDevice) ipcams.get(i);
            if (device.getDeviceData().getZone().equals(mDeviceZone) && device.getDeviceData().getArea().equals(mDeviceArea)) {
                mDevice = device;
                LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onCreateView] found IPCAM device for area "+mDeviceArea+", zone "+mDeviceZone);
                break;
            }
        }
    }

    /**
     * Requires mDevice to be non-null. It decides whether to show the panic button, attaches or
     * creates the MJPEG stream, and then, unless the R1 check applies, starts the peer-to-peer
     * check and status timer.
     */
    private void connectToDevice() {

        String sid = mDevice.getDeviceData().getSid();
        String smac = GlobalInfo.INSTANCE.getSMacID();

        // Both values are reduced to bare hex before comparing. A sid "XF:0A:0B:0C" becomes
        // "0A0B0C" and a panel MAC "0a:0b:0c" becomes "0a0b0c", and equalsIgnoreCase then matches
        // them.
        smac = smac.replace(":","");

        if (sid != null)
            sid = sid.replace("XF:", "").replace(":","");

        // The panic button appears only when the panel firmware starts with Z1_FW_PREFIX and this
        // camera's sid equals the panel's own MAC. A null firmware version or a null sid hides it.
        if (GlobalInfo.INSTANCE.getSFMVersion() != null && GlobalInfo.INSTANCE.getSFMVersion().startsWith(Z1_FW_PREFIX) && smac.equalsIgnoreCase(sid)) {
            // Show panic button
            mPanicButton.setVisibility(View.VISIBLE);

            mPanicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("");
                    builder.setMessage(R.string.v2_mg_panic_button_activate_siren);
                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doPanic();
                        }
                    });
                    builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    Dialog alertDialog = builder.create();
                    getMDialogs().add(alertDialog);
                    alertDialog.show();
                }
            });

        } else // Hide panic button
            mPanicButton.setVisibility(View.GONE);

        // Connect to P2P device
        if (mDevice.isMJPGConnected())
        {
            // An MJPEG stream that is already connected is reused by pointing it at this
            // fragment's image view. Otherwise a new session is created bound to this fragment and
            // the image view.
            mDevice.setMJPEGStreamRenderImageView(mImageView);
            if(isClimaxIPCam()){
                captureImage.setEnabled(true);
                captureVideo.setEnabled(true);
            }
            else{
                captureImage.setEnabled(false);
                captureVideo.setEnabled(false);
            }
        }else {
            mDevice.createNewMotionJPEGStreamSessionWithoutListener(this, mImageView, mDevice);
        }

        // Skips checkP2PConnection only when all three hold: the flavor checks R1/R3, the camera
        // is an R1, and this is not an incoming call. In every other case the peer-to-peer path
        // and the status timer start.
        if(!(FlavorFactory.getFlavorInstance().isCam_Full_View_CheckR1R3()) || !mDevice.getDeviceData().isR1IPcam() || mIsIncomingCall)
            checkP2PConnection();

    }

    /**
     * Shared by door unlock and roller shutter requests. It records success or failure against the
     * matching id in mUnlockList, so successRunnable can finish. A failed command for the roller
     * id also shows a control error dialog.
     */
    private static class PostDoorLockResponseListener extends VolleyResponseListener {
        private String mDeviceID;

        public PostDoorLockResponseListener(CommandFragment commandFragment, boolean showProgressBar, String deviceID) {
            super(commandFragment, showProgressBar);
            mDeviceID = deviceID;
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            // The helper both returns whether the command succeeded and shows the server's error
            // toast when it did not.
            boolean cmdResult = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            IPCamP2PDeviceDetailFragment vdPanel = (IPCamP2PDeviceDetailFragment) fragment;
            // Command succeeded
            if (cmdResult == true) {
                for (int i = 0; i < vdPanel.mUnlockList.size(); i++) {
                    if (vdPanel.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                        vdPanel.mUnlockList.get(i).state = vdPanel.DEVICE_UNLOCK_SUCCESS;
                        break;
                    }
                }
            }
            else {
                for (int i = 0; i < vdPanel.mUnlockList.size(); i++) {
                    if (vdPanel.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                        vdPanel.mUnlockList.get(i).state = vdPanel.DEVICE_UNLOCK_FAILED;
                        break;
                    }
                }

                // Roller shutter ids are not in mUnlockList, so this dialog is their only failure
                // feedback. Lock failures are reported later by successRunnable.
                if (vdPanel.mRollerShutterID.equals(mDeviceID)) {
                    // Failed for roller shutter
                    AlertDialog.Builder builder = new AlertDialog.Builder(vdPanel.getContext());
                    builder.setTitle("");
                    builder.setMessage(R.string.v2_de_fault_control_error);
                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    Dialog alertDialog = builder.create();
                    vdPanel.getMDialogs().add(alertDialog);
                    alertDialog.show();

                }
            }
        }
    }

    /**
     * Network-level failure: marks the matching unlock entry as failed so the completion poll can
     * finish, and shows the same error dialog for the roller id.
     */
    private static class PostDoorLockErrorListener extends VolleyErrorListener {

        private String mDeviceID;

        public PostDoorLockErrorListener(CommandFragment commandFragment, boolean showProgressBar, String deviceID) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getPANEL_DEVICE_CONTROL());
            mDeviceID = deviceID;

        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {

            IPCamP2PDeviceDetailFragment vdPanel = (IPCamP2PDeviceDetailFragment) fragment;

            for (int i = 0; i < vdPanel.mUnlockList.size(); i++) {
                if (vdPanel.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                    vdPanel.mUnlockList.get(i).state = vdPanel.DEVICE_UNLOCK_FAILED;
                    break;
                }
            }

            if (vdPanel.mRollerShutterID.equals(mDeviceID)) {
                // Failed for roller shutter
                AlertDialog.Builder builder = new AlertDialog.Builder(vdPanel.getContext());
                builder.setTitle("");
                builder.setMessage(R.string.v2_de_fault_control_error);
                builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                Dialog alertDialog = builder.create();
                vdPanel.getMDialogs().add(alertDialog);
                alertDialog.show();
            }
        }
    }

    /**
     * One pending unlock. state is -1 while waiting, then DEVICE_UNLOCK_SUCCESS or
     * DEVICE_UNLOCK_FAILED once a listener answers.
     */
    private static class UnlockDevice
    {
        public String deviceId;
        public int state;

        public UnlockDevice()
        {
            deviceId = "";
            state = -1;
        }
    }
    /*************************************************************************
     * Timer to update P2P status
     *************************************************************************/
    private void startUpdateP2PStatusTimer()
    {
        // Cancels any earlier timer first, so repeated calls through checkP2PConnection leave only
        // one running.
        if(mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        mUpdateTimer = new Timer();
        // Runs at once and then every P2P_STATUS_REFRESH_PERIOD ms on the timer thread; the UI
        // work itself is posted to the main thread.
        mUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                String statusText = mConnectionStatusTextView.getText().toString();
                // Only update to the latest status.
                if(statusText == null || statusText.equals(mDevice.mCurrentStatus)==false) {
                    setUIStatusTextOnMainThread();
                }
            }
        }, 0, P2P_STATUS_REFRESH_PERIOD);
    }

    /**
     * Asks before closing. When peer-to-peer is fully connected with a session, it sends mute, and
     * both mute listeners then call afterSendingHangup. Otherwise it stops locally and leaves.
     */
    public void backKeyPressed() {

        if (mDevice == null) {
            showCannotFindDeviceFailureEvents();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setMessage(R.string.v2_mg_cm_close_connection);
            builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    if( mDevice.isP2PIceAllConnected() && mDevice.mSession != null ){
                        doSendMute();
                    }
                    else{
                        stopP2PupdateTimerAndMJPG();
                        mDevice.setEnterFullView(false);
                        afterSendingHangup();
                    }
                }
            });

            Dialog alertDialog =  builder.create();
            getMDialogs().add(alertDialog);
            alertDialog.show();
        }
    }

    /**
     * Asks for confirmation, then doHangUp. Both hang-up listeners call afterSendingHangup, so the
     * screen closes whether or not the server accepts the request.
     */
    public void hangupPressed() {

        if (mDevice == null) {
            showCannotFindDeviceFailureEvents();
        }
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setMessage(R.string.v2_mg_cm_hangup_call_warning);
            builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    doHangUp();
                }
            });

            Dialog alertDialog = builder.create();
            getMDialogs().add(alertDialog);
            alertDialog.show();
        }
    }

    /**
     * Shows any server error toast and then closes the screen whatever the result.
     */
    private static class HangupResponseListener extends VolleyResponseListener {
        public HangupResponseListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            ((IPCamP2PDeviceDetailFragment) fragment).afterSendingHangup();
        }
    }

    private static class HangupErrorListener extends VolleyErrorListener {
        public HangupErrorListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_HANGUP());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {
            ((IPCamP2PDeviceDetailFragment) fragment).afterSendingHangup();
        }
    }

    /**
     * Sends the MJPEG streaming MAC, not the peer-to-peer MAC, to the image capture endpoint, with
     * a progress bar.
     */
    private void doCaptureImage() {

        if (mDevice == null) {
            showCannotFindDeviceFailureEvents();
        }
        else {
            String mac = mDevice.getMJPEGStreamingMACID();
            String doURL = HomePortalCommands.INSTANCE.getIPCAM_MEDIA_IMG();
            JSONObject doCommandJason = new JSONObject();

            try {
                doCommandJason.put("ipcam_mac", mac);

            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(doURL, GlobalInfo.INSTANCE.getSToken(), doCommandJason, new CaptureImageResponseListener(this, true), new CaptureImageErrorListener(this, true), true, null);
        }
    }

    /**
     * Shows a snapshot success or failure toast based on the command result.
     */
    private static class CaptureImageResponseListener extends VolleyResponseListener {
        public CaptureImageResponseListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            boolean cmdResult = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            if (cmdResult == true) {
                String toastMsg = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_snapshot_ok);
                UIHelper.INSTANCE.showToast(toastMsg);
            }
            else {
                String toastMsg = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_snapshot_failed);
                UIHelper.INSTANCE.showToast(toastMsg);
            }
        }
    }

    /**
     * Network errors get no extra handling here.
     */
    private static class CaptureImageErrorListener extends VolleyErrorListener {
        public CaptureImageErrorListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_IMG());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {

        }
    }

    /**
     * Same request as doCaptureImage, sent to the video endpoint.
     */
    private void doCaptureVideo() {

        if (mDevice == null) {
            showCannotFindDeviceFailureEvents();
        }
        else {
            String mac = mDevice.getMJPEGStreamingMACID();
            String doURL = HomePortalCommands.INSTANCE.getIPCAM_MEDIA_VIDEO();
            JSONObject doCommandJason = new JSONObject();

            try {
                doCommandJason.put("ipcam_mac", mac);

            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(doURL, GlobalInfo.INSTANCE.getSToken(), doCommandJason, new CaptureVideoResponseListener(this, true), new CaptureVideoErrorListener(this, true), true, null);
        }
    }

    /**
     * Shows a record success or failure toast based on the command result.
     */
    private static class CaptureVideoResponseListener extends VolleyResponseListener {
        public CaptureVideoResponseListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            boolean cmdResult = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            if(cmdResult == true) {
                String toastMsg = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_record_ok);
                UIHelper.INSTANCE.showToast(toastMsg);
            }
            else {
                String toastMsg = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_record_failed);
                UIHelper.INSTANCE.showToast(toastMsg);
            }
        }
    }

    private static class CaptureVideoErrorListener extends VolleyErrorListener {
        public CaptureVideoErrorListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_VIDEO());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {
        }
    }

    /**
     * Sends a loud "burglar" sound with time 180 to the beep endpoint. The MAC comes from the
     * device data here, not from getP2PMACID.
     */
    private void doPanic() {

        JSONObject doCommandJason = new JSONObject();
        try {
            doCommandJason.put("ipcam_mac", mDevice.getDeviceData().getMac());
            doCommandJason.put("sound_type", "loud");
            doCommandJason.put("name", "burglar");
            doCommandJason.put("time", 180);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_BEEP(), GlobalInfo.INSTANCE.getSToken(), doCommandJason, new PanicResponseListener(this, true), new PanicVideoErrorListener(this, true), true, null);

    }

    /**
     * Only shows the server error toast; nothing else changes.
     */
    private static class PanicResponseListener extends VolleyResponseListener {
        public PanicResponseListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    private static class PanicVideoErrorListener extends VolleyErrorListener {
        public PanicVideoErrorListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_BEEP());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {

        }
    }

    /**
     * Handles the "Incoming_call" broadcast registered in onResume. Unless INCOMING_FORCELOGIN is
     * true, it closes this view: by sending mute, which ends in afterSendingHangup, when
     * peer-to-peer is connected, or otherwise by stopping the timer and MJPEG and finishing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            boolean pForceLogin = intent.getBooleanExtra("INCOMING_FORCELOGIN", false);
            if (pForceLogin == false) {
                if( mDevice != null && mDevice.isP2PIceAllConnected() && mDevice.mSession != null ){
                    doSendMute();
                }
                else if (mDevice != null) {
                    stopP2PupdateTimerAndMJPG();
                    mDevice.setEnterFullView(false);
                    finishCurrentActivity();
                }
                finishCurrentActivity();
            }
        }
    };

    /**
     * Posts to the main thread before showing the failure dialog. Nothing is shown once the
     * fragment is detached.
     */
    public void onSessionStopped(IPCamDevice pDevice) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertForConnectionFailureEvents();
                }
            });
        }
    }

    /**
     * Chooses the message by comparing the current status with the localized usage-limit and busy
     * strings, so mCurrentStatus must hold that same display text. The dialog cannot be cancelled;
     * OK sends a hang-up for incoming calls and otherwise leaves at once.
     */
    private void showAlertForConnectionFailureEvents() {

        if (mDevice != null) {

            boolean isExceedsLimit = mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit));
            boolean isPeerIsBusy = mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy));

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            if (isExceedsLimit) {
                builder.setMessage(R.string.v2_mg_p2p_exceeds_usage_limit);
            }
            else if (isPeerIsBusy)  {
                builder.setMessage(R.string.v2_mg_p2p_busy_warning);
            }
            else {
                builder.setMessage(R.string.v2_mg_cm_lost_connection_message);
            }

            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mIsIncomingCall) {
                        doHangUp();
                    } else {
                        afterSendingHangup();
                    }
                }
            });
            Dialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            getMDialogs().add(alertDialog);
            alertDialog.show();

            // Marks the dialog as shown so setUIStatusTextOnMainThread does not open another one
            // on the next timer tick.
            isAlertDialogShowing = true;
            mAlertDialogCount++;

        }
    }

    /**
     * The dialog cannot be cancelled; OK closes the screen through afterSendingHangup.
     */
    private void showCannotFindDeviceFailureEvents() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.v2_mg_no_device_found);

        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                afterSendingHangup();
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        getMDialogs().add(alertDialog);
        alertDialog.show();
    }

    /**
     * Maps the device status onto the UI on the main thread. Failure statuses and busy open the
     * connection dialog. The connected status schedules the fade to the video surface, hides the
     * status text and loading animation, and sets the capture buttons.
     */
    private void setUIStatusTextOnMainThread() {

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // For R1 cameras under the R1/R3 flavor, the mic is kept disabled and no
                    // status is evaluated further.
                    if( FlavorFactory.getFlavorInstance().isCam_Full_View_CheckR1R3() && mDevice.getDeviceData().isR1IPcam()){
                        muteButton.setEnabled(false);
                        muteButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        return;
                    }

                    // Every listed status is compared to its localized resource string; any match
                    // counts as a connection error.
                    boolean isError = mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed))||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected))||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode)) ;

                    // Errors open the dialog only while the MJPEG image is not visible, so
                    // failures during the MJPEG phase are not shown. Busy opens it whatever is on
                    // screen.
                    if (isError) {
                        if (mImageView.getVisibility() != View.VISIBLE)  {
                            if (!isAlertDialogShowing)
                                    showAlertForConnectionFailureEvents();
                        }
                    } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy))) {

                        if (!isAlertDialogShowing)
                            showAlertForConnectionFailureEvents();

                    } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected))) {
                        // Once the image is INVISIBLE, the switch is done and nothing more is done
                        // here.
                        if(mImageView.getVisibility() == View.INVISIBLE)
                            return;

                        // mDelayHandler is null after stopP2PupdateTimerAndMJPG, which stops any
                        // new fade from being scheduled during teardown.
                        if(mDelayHandler != null)
                            mDelayHandler.postDelayed(delayrunnable, SWITCH_P2P_DELAYTIME);

                        mConnectionStatusTextView.setVisibility(View.INVISIBLE);

                        UIHelper.INSTANCE.stopAnimation(mLoadingView);
                        mLoadingView.setVisibility(View.INVISIBLE);

                        // Snapshot and record are enabled only for cameras that pass the sid
                        // prefix check.
                        if(isClimaxIPCam()){
                            captureImage.setEnabled(true);
                            captureVideo.setEnabled(true);
                        }
                        else{
                            captureImage.setEnabled(false);
                            captureVideo.setEnabled(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs an active peer-to-peer session, whose channel goes into the request. Without a
     * session, nothing is sent.
     */
    private void doSendAnswered() {
        if (mDevice != null) {
            if (mDevice.mSession != null) {
                String mac = mDevice.getP2PMACID();
                String doURL = HomePortalCommands.INSTANCE.getIPCAM_ANSWER();
                JSONObject doCommandJason = new JSONObject();
                try {
                    doCommandJason.put("ipcam_mac", mac);
                    doCommandJason.put("p2p_channel", mDevice.mSession.mChannel);
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
                sendRESTCommand(doURL, GlobalInfo.INSTANCE.getSToken(), doCommandJason, new AnsweredResponseListener(this, true), new AnsweredErrorListener(this, true), true, null);
            }
        }
    }

    /**
     * Only shows the server error toast.
     */
    private static class AnsweredResponseListener extends VolleyResponseListener {
        public AnsweredResponseListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    private static class AnsweredErrorListener extends VolleyErrorListener {
        public AnsweredErrorListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_ANSWER());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {
        }
    }

    /**
     * Sends nothing when there is no session. In that case neither hang-up listener runs, so
     * afterSendingHangup is not reached from here.
     */
    private void doHangUp() {
        if (mDevice != null) {
            if (mDevice.mSession != null) {
                String mac = mDevice.getP2PMACID();
                String doURL = HomePortalCommands.INSTANCE.getIPCAM_HANGUP();
                JSONObject doCommandJason = new JSONObject();
                try {
                    doCommandJason.put("ipcam_mac", mac);
                    doCommandJason.put("p2p_channel", mDevice.mSession.mChannel);
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
                sendRESTCommand(doURL, GlobalInfo.INSTANCE.getSToken(), doCommandJason, new HangupResponseListener(this, true), new HangupErrorListener(this, true), true, null);
            }
        }
    }

    /**
     * Used as a step in leaving the screen, from backKeyPressed and the incoming-call receiver.
     * Its listeners then call afterSendingHangup.
     */
    private void doSendMute() {
        if (mDevice != null) {
            if (mDevice.mSession != null) {
                String mac = mDevice.getP2PMACID();
                String doURL = HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP();
                JSONObject doCommandJason = new JSONObject();
                try {
                    doCommandJason.put("ipcam_mac", mac);
                    doCommandJason.put("p2p_channel", mDevice.mSession.mChannel);
                    doCommandJason.put("action", "mute");
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
                sendRESTCommand(doURL, GlobalInfo.INSTANCE.getSToken(), doCommandJason, new MuteResponseListener(this, true), new MuteErrorListener(this, true), true, null);
            }
        }
    }

    /**
     * Sent once, the first time an outgoing view turns the mic on. The result only produces an
     * error toast.
     */
    private void doSendUnmute() {
        if (mDevice != null) {
            if (mDevice.mSession != null) {
                String mac = mDevice.getP2PMACID();
                String doURL = HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP();
                JSONObject doCommandJason = new JSONObject();
                try {
                    doCommandJason.put("ipcam_mac", mac);
                    doCommandJason.put("p2p_channel", mDevice.mSession.mChannel);
                    doCommandJason.put("action", "unmute");
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
                sendRESTCommand(doURL, GlobalInfo.INSTANCE.getSToken(), doCommandJason, new UnMuteResponseListener(this, true), new UnMuteErrorListener(this, true), true, null);
            }
        }
    }

    /**
     * Mute is sent only on exit, so the response, successful or not, finishes the close.
     */
    private static class MuteResponseListener extends VolleyResponseListener {
        public MuteResponseListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            ((IPCamP2PDeviceDetailFragment) fragment).afterSendingHangup();
        }
    }

    /**
     * A failed mute still closes the screen.
     */
    private static class MuteErrorListener extends VolleyErrorListener {
        public MuteErrorListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {
            ((IPCamP2PDeviceDetailFragment) fragment).afterSendingHangup();
        }
    }

    private static class UnMuteResponseListener extends VolleyResponseListener {
        public UnMuteResponseListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    private static class UnMuteErrorListener extends VolleyErrorListener {
        public UnMuteErrorListener(CommandFragment commandFragment, boolean showProgressBar) {
            super(commandFragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment fragment) {
        }
    }

    // Stops the status updates and MJPEG stream, then either logs out (force login)
    // or kills the P2P channels and leaves the screen.
    private void afterSendingHangup() {

        // Stops the status timer and the MJPEG session first, so no timer tick reaches the views
        // while the screen closes.
        stopP2PupdateTimerAndMJPG();

        if (mIsForceLogin) {
            UIHelper.INSTANCE.logout((SingleFragmentActivity)getActivity(), UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_end_call));
        }
        else  {
            // Kills the peer-to-peer channels and resets the device flags, so the next open builds
            // a new session.
            mDevice.killChannels();
            mDevice.setP2PDeviceBad(false);
            mDevice.setEnterFullView(false);
            // Clearing the status matters because checkP2PConnection refuses to start a new
            // session while the status equals the usage-limit text.
            mDevice.mCurrentStatus  = "";
            finishCurrentActivity();
        }
    }

    // Get the IPCam settings (door lock and rolling door lists) from the server
    private void doGetIPCAM_Setting() {

        String deviceUrl = HomePortalCommands.INSTANCE.getIPCAM_DEVICE();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ipcam_mac", mDevice.getP2PMACID());
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }
        // Sent without a progress bar; the result only enables or disables the unlock and shutter
        // controls.
        sendRESTCommand(deviceUrl, GlobalInfo.INSTANCE.getSToken(), jsonObject, new IPCAM_DEVICEResponseListener(this, false), new IPCAM_DEVICEErrorListener(this, false), false, null);
    }

    /**
     * Reads data[0]. Its door_lock_list fills mBindingList and mUnlockList and sets the unlock
     * button; its rolling_door_list sets mRollerShutterID, the shutter control button and the
     * warning dialog.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {

        public IPCAM_DEVICEResponseListener(CommandFragment fragment, boolean showProgressBar) {
            super(fragment, showProgressBar);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            boolean cmdResult = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            IPCamP2PDeviceDetailFragment vdPanel = (IPCamP2PDeviceDetailFragment) fragment;

            if (cmdResult == true && response.has("data")) {
                try {
                    JSONArray ipCmaarray = response.getJSONArray("data");
                    JSONObject ipCmaobj = ipCmaarray.getJSONObject(0);

                    String lockList = ipCmaobj.getString("door_lock_list");
                    // The list arrives as one string and is split on commas. For example, "[12,
                    // 34]" gives "[12" and " 34]", which the loop below cleans up. Any non-null
                    // list makes the unlock button's click handler go past its early return.
                    vdPanel.mBindingList = new ArrayList<String>(Arrays.asList(lockList.split(",")));

                    // "[]" or "" means no bound locks, so the button is disabled. mUnlockList then
                    // keeps its earlier entries.
                    if(!lockList.equals("[]") && !lockList.equals("")) {

                        // Each response replaces the list, so a lock is unlocked once per press.
                        vdPanel.mUnlockList.clear();
                        for (int i = 0; i < vdPanel.mBindingList.size(); i++) {
                            // Brackets and spaces are stripped from each item, so "[12" becomes "12"
                            // and " 34]" becomes "34".
                            String unlockDeviceId = vdPanel.mBindingList.get(i).replace("[", "").replace("]", "").trim();

                            UnlockDevice unlockDevice = new UnlockDevice();
                            unlockDevice.deviceId = unlockDeviceId;
                            vdPanel.mUnlockList.add(i, unlockDevice);
                        }
                        vdPanel.mUnlockButton.setEnabled(true);
                        vdPanel.mUnlockButton.clearColorFilter();
                    }
                    else{
                        vdPanel.mUnlockButton.setEnabled(false);
                        vdPanel.mUnlockButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                    // Read whole, so the roller id is the entire string; an empty string disables
                    // the shutter button.
                    vdPanel.mRollerShutterID = ipCmaarray.getJSONObject(0).getString("rolling_door_list");
                    if (vdPanel.mRollerShutterID.equals("")) {
                        vdPanel.mControlButton.setEnabled(false);
                        vdPanel.mControlButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                    else{
                        vdPanel.mControlButton.setEnabled(true);
                        vdPanel.mControlButton.clearColorFilter();
                        // A new warning dialog is built on every response that has a roller id.
                        vdPanel.initShutterControlWarningDialog(vdPanel.mDevice.getDeviceData().getSid());
                    }
                }
                catch (Exception e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        public IPCAM_DEVICEErrorListener(CommandFragment fragment, boolean showProgressBar) {
            super(fragment, showProgressBar, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * Starts the 500 ms completion poll, then sends "0" to each lock, 1000 ms apart. With three
     * locks, the requests go out at 0, 1000 and 2000 ms, and the poll reports once all three have
     * a state.
     */
    private void doDoorUnLock() {
        successHandler.postDelayed(successRunnable, 500);
        delayTime = 0;

        for (int i = 0; i < mUnlockList.size(); i++) {
            final int j = i;
            // Each request gets its own handler on the calling thread; j is final so the runnable
            // keeps its own index.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    // set request value as 0 which means unlock
                    doDeviceControlRequest(mUnlockList.get(j).deviceId, "0");
                }
            },delayTime);
            // The next lock is scheduled 1000 ms after the previous one.
            delayTime += 1000;
        }
    }
    /**
     * Polls every 500 ms until no entry is still -1. It then shows one dialog, listing the failed
     * locks or confirming success, and resets every state to -1 for the next press. An empty list
     * counts as complete and shows success on the first run.
     */
    public Runnable successRunnable = new Runnable() {
        @Override
        public void run() {

            if (isCmdListCompleted(mUnlockList)) {
                successHandler.removeCallbacks(successRunnable);

                boolean isUnlockListSuccess = true;
                for (int i = 0; i < mUnlockList.size(); i++) {
                    if (mUnlockList.get(i).state != DEVICE_UNLOCK_SUCCESS) {
                        isUnlockListSuccess = false;
                        break;
                    }
                }

                String failedList;
                if (isUnlockListSuccess == false) {
                    // show failed dialog list
                    failedList = showUnlockFailed();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.v2_mg_unlock_failed);
                    builder.setMessage(failedList);
                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    Dialog alertDialog = builder.create();
                    getMDialogs().add(alertDialog);
                    alertDialog.show();
                } else {
                    // show success dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("");
                    builder.setMessage(R.string.v2_mg_door_has_been_unlocked);
                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    Dialog alertDialog = builder.create();
                    getMDialogs().add(alertDialog);
                    alertDialog.show();
                }

                // Reset the unlock list states
                for (int i = 0; i < mUnlockList.size(); i++)
                    mUnlockList.get(i).state = -1;
            }
            else{
                successHandler.postDelayed(successRunnable, 500);
            }
        }
    };

    /**
     * Returns true when no entry is still -1. An empty list also returns true.
     */
    private boolean isCmdListCompleted(ArrayList<UnlockDevice> unlockDevices) {
        boolean cmpleted = true;

        for (int i = 0; i < unlockDevices.size(); i++) {
            if (unlockDevices.get(i).state < 0) {
                cmpleted = false;
                break;
            }
        }

        return cmpleted;
    }

    /**
     * Builds one line per lock that did not succeed, such as "Area 1 Zone 3 " followed by the
     * readable type name, ending with a newline plus the system line separator. Locks that
     * DevicesCenter cannot resolve by sid are left out.
     */
    private String showUnlockFailed()
    {
        ArrayList<String> failedList = new ArrayList<String>();


        String area = getString(R.string.v2_area);
        String zone = getString(R.string.v2_zone);

        for (int i=0; i < mUnlockList.size(); i++)
        {
            if (mUnlockList.get(i).state != DEVICE_UNLOCK_SUCCESS)
            {
                String name = "";
                Device device = DevicesCenter.getInstace().getDeviceBySID(mUnlockList.get(i).deviceId);
                if (device == null)
                    continue;
                name =  UIHelper.INSTANCE.mapTypeToReadableTypeName(device);
                String areaName = area + " " + device.getArea();
                String zoneName = zone + " " + device.getZone();

                failedList.add(areaName + " " + zoneName + " " + name + "\n");
            }
        }

        StringBuilder concat = new StringBuilder();

        for(String str: failedList) {
            concat.append(str).append(System.getProperty("line.separator"));
        }

        return concat.toString();
    }

    /**
     * Looks up the target by sid and sends its area, zone, sid, type and request value to the
     * panel control endpoint. The response and error listeners update mUnlockList or report roller
     * failures. If the sid is not found, an empty JSON body is still sent.
     */
    private void  doDeviceControlRequest(String Id, String request_value)
    {
        Device pDevice = DevicesCenter.getInstace().getDeviceBySID( Id);

        // DIDO devices require request value 1
        if (pDevice != null)
        {
            // dido50 devices get "1" whatever value the caller passed.
            if (pDevice.getType().equals("device_type.dido50"))
                request_value = "1";
        }
        String deviceUrl = HomePortalCommands.INSTANCE.getPANEL_DEVICE_CONTROL();

        JSONObject jsonObject = new JSONObject();
        if (pDevice != null){
            try {
                String area = pDevice.getArea();
                String zone = pDevice.getZone();
                String sid = pDevice.getSid();
                String type = pDevice.getType();
                // Area and zone are sent as integers. A non-numeric string makes Integer.valueOf
                // throw NumberFormatException, which this catch does not handle.
                jsonObject.put("area", Integer.valueOf(area));
                jsonObject.put("zone", Integer.valueOf(zone));
                jsonObject.put("device_sid", sid);
                jsonObject.put("device_type", type);
                jsonObject.put("request_value", request_value);

            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        }

        sendRESTCommand(deviceUrl, GlobalInfo.INSTANCE.getSToken(), jsonObject, new PostDoorLockResponseListener(this, true, Id), new PostDoorLockErrorListener(this, true, Id), true, null);

    }

    /**
     * Starts the status timer, turns audio on and re-applies the saved mic state. It then either
     * reuses a fully connected peer-to-peer session or, unless the usage limit was hit, resets the
     * device and creates a new session on the surface view.
     */
    private void checkP2PConnection()
    {
        startUpdateP2PStatusTimer();

        mDevice.setTurnOnAudio(true);
        if(isMicOn)
            mDevice.switchMicOnOff(true);

        if (mDevice.isP2PIceAllConnected()) {
            // Use original P2P session
            // Device is connected.
            LogUtils.INSTANCE.d("climax.4secure", "[IPCamP2PDeviceDetailFragment] onResume using original P2P session");
            // A reused session is rebound to this fragment's surface, since the view is new on
            // each onCreateView.
            mDevice.setP2PRenderSurfaceview(mSurfaceView);

            if (mIsIncomingCall == true) {
                LogUtils.INSTANCE.d("climax.4secure", "[IPCamP2PDeviceDetailFragment][connectToDevice] reset maxmimum usage limit for current P2P session");
                // For an incoming call, the usage time is reset on the MJPEG session if one
                // exists, otherwise on the peer-to-peer session.
                if (mDevice.mMotionJPEGStreamSession != null)
                    mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                else
                    mDevice.mSession.resetTotalSessionTimeToZero();
            }

        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) == false) {
            // Start new P2P session
            LogUtils.INSTANCE.d("climax.4secure", "[IPCamP2PDeviceDetailFragment][connectToDevice] onResume start new createNewP2PSession");

            // The channels are cleared and the status set to the creation-starts text before the
            // new session begins. setUIStatusTextOnMainThread then sees no error until the session
            // reports one.
            mDevice.killChannels();
            mDevice.mCurrentStatus = "";
            mDevice.setP2PDeviceBad(false);
            mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);

            mDevice.createNewP2PSessionWithoutListener(this, mSurfaceView, mDevice);
            mConnectionStatusTextView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Fades the view to full opacity over 2000 ms and makes it visible when the animation starts.
     */
    private void doFadeIn(final View view)
    {
        view.animate().alpha(1.0f).setDuration(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Fades the view to transparent over 2000 ms. When the animation ends it hides the view and
     * fades the surface view in, which completes the switch from the MJPEG image to peer-to-peer
     * video.
     */
    private void doFadeOut(final  View view)
    {
        view.animate().alpha(0.0f).setDuration(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.INVISIBLE);
                doFadeIn(mSurfaceView);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

        });
    }

    /**
     * Requires mDevice to be non-null. It cancels the status timer, removes any pending fade and
     * nulls mDelayHandler so no new fade can be scheduled, then stops and kills the MJPEG session
     * and clears its status.
     */
    private void stopP2PupdateTimerAndMJPG() {

        if(mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if(mDelayHandler  != null) {

            mDelayHandler.removeCallbacks(delayrunnable);
            mDelayHandler  = null;
        }


        if (mDevice.mMotionJPEGStreamSession != null) {

            mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
            mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
            mDevice.killMJPEGChannel();
            mDevice.setMJPGInitializing(false);
            mDevice.mMJPGCurrentStatus = "";
        }
    }

    /**
     * Strips "XF:" and colons from the sid and checks whether the result starts with the prefix
     * string. A null sid counts as a match, so the method returns true.
     */
    private boolean isClimaxIPCam(){
        String sid = mDevice.getDeviceData().getSid();
        String perfixOID = "001d94";
        if(sid != null)
        {
            sid = sid.replace("XF:", "").replace(":","");
            if(!sid.startsWith(perfixOID))
            {
                return false;
            }
        }

        return true;
    }
}
