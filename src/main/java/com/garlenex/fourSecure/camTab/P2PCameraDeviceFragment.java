/*
 * Shows one camera as a cell in a list: its name, its connection status and its live picture, with
 * play, playback and settings buttons. The device object owns the stream sessions and their status
 * strings; this fragment starts or reuses a session through that object, then draws whatever
 * status the object reports. A timer runs about once a second while the fragment is resumed and
 * redraws the cell when the status text no longer matches the device's MJPG status. The flavor
 * chooses between two drawing paths: MJPG status for the relay variant, P2P status otherwise. The
 * cell keeps its session when pausing for full view and tears it down on other pauses.
 */
package com.garlenex.fourSecure.camTab;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.settings.DoorLockBindingActivity;
import com.garlenex.fourSecure.camTab.settings.MotionDetectedActivity;
import com.garlenex.fourSecure.camTab.settings.PlayBackSettingActivity;
import com.garlenex.fourSecure.camTab.settings.RollerShutterActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ChimeActivity;
import com.garlenex.fourSecure.drawerMenu.SetDeviceNameActivity;
import com.garlenex.fourSecure.drawerMenu.VideoAdjustmentActivity;
import com.garlenex.fourSecure.drawerMenu.userinfo.TimeZoneActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the polling command fragment so it can call sendRESTCommand for the name lookup. It also
 * uses startNewActivity to open the full view, playback and settings screens.
 */
public class P2PCameraDeviceFragment extends PollingCommandFragment {
    /**
     * Matched with contains() against the hardware version in showPlayButton, so any hardware
     * string that holds this letter anywhere takes the Z-series SD-recording check.
     */
    public static final String Z_SERIES_FW_PREFIX = "Z";

    private enum vdpsetting {
    }

    /**
     * Set by newInstance or setDevice. It is read by every UI step here, and its status fields
     * decide which state the cell shows.
     */
    public IPCamDevice mDevice;
    private ImageView mCameraThumbnail;
    private TextView mConnectionStatusTextView;
    private SurfaceView mSurfaceView;
    private ImageView mImageView;
    /**
     * Non-null only between connectToDevice and onPause. onPause uses its presence to decide
     * whether to tear down the MJPG session.
     */
    private Timer mUpdateTimer;
    private ImageView mLoadingView;
    private ImageView mPlayButton;
    private ImageView mPlayBackButton;
    private ImageView mSettingButton;
    private TextView mDeviceNameTextView;
    private TextView mAreaTypeTextView;
    /**
     * The play button's tag holds one of these two values and selects what a click does: open full
     * view or reload. showPlayButton and showReloadButton switch the tag.
     */
    private View mControlbar;
    private final String BUTTON_TAG_PLAY = "play";
    private final String BUTTON_TAG_RELOAD = "reload";
    /**
     * Milliseconds between status checks by UpdateP2PTimerTask.
     */
    private final int P2P_STATUS_REFRESH_PERIOD = 1000;
    private final String Z1_FW_PREFIX = "Z1 ";

    /**
     * The device is stored on the instance before any view exists, so onCreateView can fill in the
     * name and area labels from it.
     */
    public static P2PCameraDeviceFragment newInstance(IPCamDevice device) {
        P2PCameraDeviceFragment f = new P2PCameraDeviceFragment();
        f.mDevice = device;

        return f;
    }

    /**
     * Writes straight into the text views, so it may only be called after onCreateView. It then
     * restarts the status timer and reconnects for the new device.
     */
    public void setDevice(IPCamDevice device) {
        mDevice = device;
        if (mDevice != null) {
            mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(mDevice.getDeviceData()));
            mAreaTypeTextView.setText(UIHelper.INSTANCE.getAreaTypeString(mDevice.getDeviceData()));
        }
        connectToDevice();
    }

    private boolean mIPcamKeepAlive = false;

    /**
     * Builds the cell and wires its three buttons. No session starts here: connecting begins in
     * onResume or setDevice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the window background drawable of the host activity, not just this cell's
        // background.
        getActivity().getWindow().setBackgroundDrawable(null);
        View root = inflater.inflate(R.layout.fragment_p2p_cell, container, false);
        mImageView = root.findViewById(R.id.mjpeg_view);
        mSurfaceView = root.findViewById(R.id.surface_view);
        mLoadingView = root.findViewById(R.id.loadingAnimation);
        mConnectionStatusTextView = root.findViewById(R.id.connection_status_text_view);
        mAreaTypeTextView = root.findViewById(R.id.area_type_text_view);
        mDeviceNameTextView = root.findViewById(R.id.name_text_view);
        mPlayButton = root.findViewById(R.id.play);
        mPlayBackButton = root.findViewById(R.id.playback);
        mSettingButton = root.findViewById(R.id.setting);
        mCameraThumbnail = root.findViewById(R.id.thumbnail);
        mControlbar = root.findViewById(R.id.control_bar);

        if (mDevice != null) {
            mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(mDevice.getDeviceData()));
            mAreaTypeTextView.setText(UIHelper.INSTANCE.getAreaTypeString(mDevice.getDeviceData()));
        }

        // When the stored SXML version is 6, only the device name is shown; the area label is
        // hidden, and the name is fetched from the server in restoreUIToReloadStatus.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            mDeviceNameTextView.setVisibility(View.VISIBLE);
            mAreaTypeTextView.setVisibility(View.GONE);
        } else {
            mDeviceNameTextView.setVisibility(View.VISIBLE);
            mAreaTypeTextView.setVisibility(View.VISIBLE);
        }

        // Starts in play mode. The first status redraw replaces the tag with play or reload as the
        // state requires.
        mPlayButton.setTag(BUTTON_TAG_PLAY);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible loading spinner means a connection attempt is still running, so clicks
                // are ignored until a status branch hides the spinner.
                if (isConnecting())
                    return;

                // Play mode marks the device as entering full view before launching the detail
                // screen. onPause checks that mark, so the MJPG session survives the pause this
                // launch causes.
                if (mPlayButton.getTag().equals(BUTTON_TAG_PLAY)) {
                    //full view in zone list
                    mDevice.setEnterFullView(true);
                    playButtonPressed();
                } else if (mPlayButton.getTag().equals(BUTTON_TAG_RELOAD)) {
                    reload();
                }
            }
        });
        mPlayBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback opens only when SD recording is enabled on the device. Otherwise a
                // warning dialog asks the user to enable it first.
                if (mDevice.getDeviceData().isEnableSDRecord()) {
                    startNewActivity(false, PlayBackDetailActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getArea(), mDevice.getDeviceData().getZone(), mDevice.getDeviceData().getMac()));
                } else {
                    // Reuses the shared warning layout and shows only its third text block: the
                    // second block and the title are hidden below.
                    View dialogLayout = P2PCameraDeviceFragment.this.getActivity().getLayoutInflater().inflate(R.layout.dialog_warning_message, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setView(dialogLayout);//setting your created layout to alert dialog
                    Button okButton = (Button) dialogLayout.findViewById(R.id.ok_button);
                    View textBlock3 = dialogLayout.findViewById(R.id.text3_block);
                    TextView text3 = (TextView) dialogLayout.findViewById(R.id.text3);

                    textBlock3.setVisibility(View.VISIBLE);
                    text3.setText(R.string.v2_cm_enable_sdrecording_first);

                    TextView title = (TextView) dialogLayout.findViewById(R.id.title);
                    View textBlock2 = dialogLayout.findViewById(R.id.text2_block);

                    textBlock2.setVisibility(View.GONE);
                    title.setVisibility(View.GONE);

                    final AlertDialog alert = builder.create();
                    // Neither back nor an outside touch closes the dialog, so the OK button is the
                    // only way to dismiss it.
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();


                    // The listener is attached after show(). The captured final alert lets the
                    // click close this exact dialog.
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                }
            }
        });


        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsAlertDialog();
            }
        });
        return root;
    }

    /**
     * Puts the cell into its connecting look first, then starts or reuses a session. The look
     * shows the spinner and sets a status text, so the timer starts out matched.
     */
    private void init() {
        restoreUIToReloadStatus();
        prepareSessions();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment] onStop ");
    }

    /**
     * Reconnects on each resume because onPause cancels the timer and may have torn down the MJPG
     * session.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mDevice != null) {
            connectToDevice();
        }
    }

    /**
     * Starts the one-second status timer, then reuses a connected MJPG session or starts a new
     * connection.
     */
    private void connectToDevice() {
        startUpdateP2PStatusTimer();

        if (mDevice.isMJPGConnected()) {
            LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][onResume] using MJPG session");
            // A connected session that has hit its usage limit is reset before use: total time
            // goes to zero, the status is cleared and initialising is turned off. init() then sees
            // a cleared status and starts a fresh MJPG check instead of staying on the time-up
            // screen.
            if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                mDevice.mMJPGCurrentStatus = "";
                mDevice.setMJPGInitializing(false);
                init();
            }
            // Redraws from the current status right away and points the session's frame output at
            // this cell's image view. That way a session kept alive from full view renders here
            // again.
            setUIStatusTextOnMainThread();
            mDevice.setMJPEGStreamRenderImageView(mImageView);

        } else {
            LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][onResume] P2P not connected");
            init();
        }
    }

    /**
     * Stops the status timer. Unless the pause came from opening full view, it also ends the MJPG
     * session and clears its timer, total time, initialising flag and status. The next
     * connectToDevice then starts from scratch.
     */
    @Override
    public void onPause() {
        super.onPause();

        LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment] onPause");

        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;

            // Teardown happens only inside the timer check, so a second onPause without an
            // onResume in between leaves the session alone.
            if (mDevice.mMotionJPEGStreamSession != null && !mDevice.isEnterFullView()) {
                mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                mDevice.killMJPEGChannel();
                mDevice.setMJPGInitializing(false);
                mDevice.mMJPGCurrentStatus = "";
            }
        }
        // The buttons are hidden until the next status redraw shows the right one again.
        mPlayButton.setVisibility(View.INVISIBLE);
        mPlayBackButton.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE, so the control bar keeps its space and the cell layout does not
     * shift.
     */
    public void setControlBarVisibility(boolean visible) {
        if (visible) {
            mControlbar.setVisibility(View.VISIBLE);
        } else {
            mControlbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels any earlier timer first, so setDevice and onResume can both call this without
     * running two timers.
     */
    private void startUpdateP2PStatusTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        // A delay of 0 makes the first check run at once, then every P2P_STATUS_REFRESH_PERIOD
        // milliseconds on the timer's own thread.
        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new UpdateP2PTimerTask(this), 0, P2P_STATUS_REFRESH_PERIOD);
    }

    /**
     * Callers include the timer thread, so all view changes are posted to the UI thread. Nothing
     * is posted once the fragment has no activity.
     */
    private void setUIStatusTextOnMainThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mConnectionStatusTextView.setText(mDevice.mMJPGCurrentStatus);
                    mConnectionStatusTextView.setVisibility(View.VISIBLE);
                    // The relay flavor draws from the MJPG status and the other flavors from the
                    // P2P status. Both paths first put the MJPG status text into the label.
                    if (FlavorFactory.getFlavorInstance().isReplaceP2PtoRelay()) {
                        LogUtils.INSTANCE.i("climax.4secure", "[P2PCamerDeviceFragment][Zone " + mDevice.getDeviceData().getZone() + "] MJPG CurrentStatus = " + mDevice.mMJPGCurrentStatus);
                        setMJPGUIStatus();
                    } else {
                        LogUtils.INSTANCE.i("climax.4secure", "[P2PCamerDeviceFragment][Zone " + mDevice.getDeviceData().getZone() + "] P2P CurrentStatus = " + mDevice.mCurrentStatus);
                        setP2PUIStatus();
                    }

                }
            });
        }

    }

    /**
     * Asks the panel-info endpoint with the stored token and copies data.name from a successful
     * reply into the name label. A reply without data or name leaves the label as it was.
     */
    private void updateDeviceName() {
        String url = HomePortalCommands.INSTANCE.getPANEL_INFO();
        JSONObject params = new JSONObject();

        try {
            params.put("panel_name", "");
        } catch (JSONException ex) {
            Helper.logExecptionStackTrace(ex);
        }

        // The error listener has an empty body, so a failed request keeps the current name on
        // screen.
        this.sendRESTCommand(url, GlobalInfo.INSTANCE.getSToken(), params, new VolleyResponseListener(this, false) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment response_handler_context) {
                        // Server errors are shown as a toast by this shared check, and the body is
                        // parsed only when it passes.
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            if (response.has("data")) {
                                JSONObject rp_json = null;
                                try {
                                    rp_json = response.getJSONObject("data");
                                    if (rp_json.has("name")) {
                                        String strDevName = rp_json.getString("name");
                                        updateDeviceName(strDevName);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, false, url) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment cmd_fragment) {

                    }
                }, false, null);
    }


    /**
     * Shows the connecting state: no thumbnail overlay, a spinning loader and all buttons hidden.
     * While the spinner is visible, isConnecting() is true and play-button clicks are ignored.
     */
    private void restoreUIToReloadStatus() {
        mCameraThumbnail.setVisibility(View.INVISIBLE);
        // reload() and the MJPG teardown clear the status. Here the cleared status is replaced
        // with the channel-creation-starts text, which setMJPGUIStatus then draws as the
        // connecting state.
        if (mDevice.mMJPGCurrentStatus.equals("")) {
            mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);
        }

        mConnectionStatusTextView.setText(mDevice.mMJPGCurrentStatus);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
        mPlayButton.setVisibility(View.INVISIBLE);
        mSettingButton.setVisibility(View.INVISIBLE);
        mPlayBackButton.setVisibility(View.GONE);

        // On SXML version 6 the name comes from the panel, so each reload also refreshes it from
        // the server.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            updateDeviceName();
        }

        setUIStatusTextOnMainThread();
    }

    /**
     * Runs on the Timer thread and holds the fragment only weakly, so a pending task does not keep
     * a finished fragment in memory.
     */
    private static class UpdateP2PTimerTask extends TimerTask {
        private WeakReference<P2PCameraDeviceFragment> mFragmentWeakReference;

        public UpdateP2PTimerTask(P2PCameraDeviceFragment fragment) {
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // Skips the check once the fragment is gone or detached, since its views and activity
            // may no longer be usable.
            P2PCameraDeviceFragment fragment = mFragmentWeakReference.get();
            if (fragment == null || !fragment.isAdded())
                return;

            // Compares the label with the device's MJPG status and redraws only on a change. For
            // example, when the device moves from creation-starts to a failure text, the next tick
            // sees the mismatch and switches the cell to the reload state. In non-relay builds the
            // comparison still uses the MJPG status.
            String currentStatus = fragment.mConnectionStatusTextView.getText().toString();
            if (currentStatus == null || !currentStatus.equals(fragment.mDevice.mMJPGCurrentStatus)) {
                fragment.setUIStatusTextOnMainThread();
            }
        }
    }

    /**
     * The spinner's visibility doubles as the connecting flag: restoreUIToReloadStatus and the
     * creation-starts branches show it, and showPlayButton and showReloadButton hide it.
     */
    private boolean isConnecting() {
        return (mLoadingView).getVisibility() == View.VISIBLE;
    }

    /**
     * Resets the session's total usage time before opening full view, so the detail screen starts
     * with a fresh allowance. The detail screen is found by area, zone and MAC.
     */
    private void playButtonPressed() {
        mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
        startNewActivity(false, IPCamDeviceDetailActivity.newIntent(MyApplication.Companion.getInstance(), mDevice.getDeviceData().getArea(), mDevice.getDeviceData().getZone(), mDevice.getDeviceData().getMac()));
    }

    /**
     * Ends both kinds of channel and clears the flags that would make prepareSessions skip a new
     * attempt. A cleared status is no longer the usage-limit text, a cleared bad flag no longer
     * stops the P2P chain, and a cleared initialising flag no longer passes as connected. The
     * connecting UI is then restored before the new session starts.
     */
    private void reload() {
        mDevice.killChannels();
        mDevice.killMJPEGChannel();
        mDevice.mMJPGCurrentStatus = "";
        mDevice.setP2PDeviceBad(false);
        mDevice.setMJPGInitializing(false);
        //restore UI and reconnect
        restoreUIToReloadStatus();
        prepareSessions();
    }

    /**
     * Starts a connection only when the device is in none of the states that need no action.
     * Otherwise it just logs, and the status timer keeps the cell up to date.
     */
    private void prepareSessions() {
        // Relay flavor: a connected and initialising MJPG session is reused, and a session at its
        // usage limit is left alone until the user reloads. Any other case starts an MJPG check
        // that renders into the image view.
        if (FlavorFactory.getFlavorInstance().isReplaceP2PtoRelay()) {
            if (mDevice.isMJPGConnected() && mDevice.isMJPGInitializing()) {
                LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + "] MJPG connected");
            } else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " exceeds total usage");
            } else {
                LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + "] MJPG not connected");
                mDevice.doCheckMJPGConnection(this, mImageView, mDevice);
            }
        } else {
            // P2P flavor: the checks run in order, and the first match only logs. Matches are ICE
            // fully connected, device marked bad, still initialising, or session already created.
            // A new P2P check on the surface view starts only when none of these holds and the
            // status is not the usage-limit text.
            if (Helper.isSupportP2p()) {
                if (mDevice.isP2PIceAllConnected()) {
                    LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + "] ice already connected");
                } else if (mDevice.isP2PDeviceBad()) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment] [ZONE " + mDevice.getDeviceData().getZone() + "] P2P is BAD");
                } else if (mDevice.isP2PInitializing()) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment] [ZONE " + mDevice.getDeviceData().getZone() + "] P2P is initializing");
                } else if (mDevice.isP2PSessionCreated()) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment] [ZONE " + mDevice.getDeviceData().getZone() + "] P2P is session created");
                } else if (!mDevice.isP2PInitializing() && !mDevice.isP2PSessionCreated()) {
                    if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                        LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " exceeds total usage");
                    } else {
                        LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " starts new p2psession, because ice not connected");
                        mDevice.doCheckConnection(this, mSurfaceView, mDevice);
                    }
                } else {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " ELSE ELSE ELSE");
                }
            } else {
                // Builds without P2P support show a fixed not-supported message and start no
                // session.
                mConnectionStatusTextView.setText(R.string.v2_p2p_not_supported);
            }
        }
    }

    /**
     * Shown for failure, privacy, busy and time-up states. It stops the spinner, switches the play
     * button to reload mode and shows settings. The playback button is not changed here.
     */
    private void showReloadButton() {
        if (isConnecting()) {
            UIHelper.INSTANCE.stopAnimation(mLoadingView);
            mLoadingView.setVisibility(View.INVISIBLE);
        }
        mPlayButton.setVisibility(View.VISIBLE);
        mPlayButton.setImageResource(R.drawable.icon_cam_connecting);
        mPlayButton.setTag(BUTTON_TAG_RELOAD);
        mSettingButton.setVisibility(View.VISIBLE);

    }

    /**
     * Shown for a working stream. It stops the spinner, switches the play button to full-view mode
     * and decides whether the playback button appears.
     */
    private void showPlayButton() {
        if (isConnecting()) {
            UIHelper.INSTANCE.stopAnimation(mLoadingView);
            mLoadingView.setVisibility(View.INVISIBLE);
        }
        mPlayButton.setVisibility(View.VISIBLE);
        mPlayButton.setImageResource(R.drawable.icon_full_view);
        mPlayButton.setTag(BUTTON_TAG_PLAY);
        mSettingButton.setVisibility(View.VISIBLE);
        // Playback is offered only for IP cameras with a non-empty hardware version. A hardware
        // version containing the Z prefix uses the Z-series check; any other uses the R3 check on
        // the firmware version. If the check fails, the button keeps whatever visibility it had
        // before.
        if (mDevice.getDeviceType().equals("device_type.ipcam") && mDevice.getDeviceData().getmHwver() != null && !mDevice.getDeviceData().getmHwver().equals("")) {
            if (mDevice.getDeviceData().getmHwver().contains(Z_SERIES_FW_PREFIX)) {
                if (Helper.isSupportZSeriesSDRecording()) {
                    mPlayBackButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (Helper.isSupportR3SDRecording(mDevice.getDeviceData().getmFwver())) {
                    mPlayBackButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mPlayBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the settings menu from a list chosen by the flavor. SXML version 6 uses the
     * standalone list; otherwise the camera type picks one: 2, 3, 4, 5 and 6 each have their own
     * list, and any other type falls back to the VDP list.
     */
    private void showSettingsAlertDialog() {
        String items[] = null;

        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            items = FlavorFactory.getFlavorInstance().getStandaloneCamSettings();
        } else {
            switch (mDevice.getDeviceData().getCamType()) {
                case 2:
                    items = FlavorFactory.getFlavorInstance().getZSeriesCamSettings();
                    break;

                case 3:
                    items = FlavorFactory.getFlavorInstance().getVDPCamSettings();
                    break;

                case 4:
                    items = FlavorFactory.getFlavorInstance().getR1CamSettings();
                    break;

                case 5:
                    items = FlavorFactory.getFlavorInstance().getR3CamSettings(mDevice.getDeviceData().getmHwver());
                    break;

                case 6:
                    items = FlavorFactory.getFlavorInstance().getNotClimaxCamSettings(); //not climax camera
                    break;

                default:
                    items = FlavorFactory.getFlavorInstance().getVDPCamSettings();
                    break;
            }
        }
        LogUtils.INSTANCE.d("climax.4secure", "[P2PCameraDeviceFragment] Device = " + mDevice.getDeviceData().toString());
        // A final copy lets the click listener map the tapped index back to the label that was
        // shown.
        final String[] settingItems = items;
        final AlertDialog alert =
                new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle_VDPsetting).setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped label is matched against the setting constants, so
                                // each list may hold any subset of them in any order. A label that
                                // matches none does nothing.
                                String selected = settingItems[which];
                                if (selected.equals(Constants.CAM_SETTING_DEVICE_NAME)) {
                                    startNewActivity(false, SetDeviceNameActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getArea(), mDevice.getDeviceData().getZone(), mDevice.getDeviceData().getSid(), mDeviceNameTextView.getText().toString()));
                                } else if (selected.equals(Constants.CAM_SETTING_VIDEO_ADJUSTMENT)) {
                                    startNewActivity(false, VideoAdjustmentActivity.newIntent(getContext(), mDevice.getDeviceData().getSid()));
                                } else if (selected.equals(Constants.CAM_SETTING_MOTION_DETECTED)) {
                                    startNewActivity(false, MotionDetectedActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getSid()));
                                } else if (selected.equals(Constants.CAM_SETTING_SPEAKER_VOLUME)) {
                                    startNewActivity(false, ChimeActivity.newIntent(getContext(), mDevice.getDeviceData().getSid()));
                                } else if (selected.equals(Constants.CAM_SETTING_SD_CARD_RECORDING)) {
                                    startNewActivity(false, PlayBackSettingActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getSid()));
                                } else if (selected.equals(Constants.CAM_SETTING_DOORLOCK_BINDING)) {
                                    // Door lock and roller shutter binding receive the camera's
                                    // P2P MAC under the extra key macID, not the sid that the
                                    // other screens use.
                                    Intent intent = new Intent();
                                    intent.setClass(getContext(), DoorLockBindingActivity.class);
                                    intent.putExtra("macID", mDevice.getP2PMACID());
                                    startNewActivity(false, intent);
                                } else if (selected.equals(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING)) {
                                    Intent intent = new Intent();
                                    intent.setClass(getContext(), RollerShutterActivity.class);
                                    intent.putExtra("macID", mDevice.getP2PMACID());
                                    startNewActivity(false, intent);
                                } else if (selected.equals(Constants.CAM_SETTING_TIMEZONE)) {
                                    startNewActivity(false, TimeZoneActivity.Companion.newIntentFromIPCam(requireContext(), mDevice.getP2PMACID()));
                                } else if (selected.equals(Constants.CAM_SETTING_WIFI_SETUP)) {
                                    // Wi-Fi setup picks its flow by device kind: R1 cameras first,
                                    // then VDP devices by type string, and every other device uses
                                    // the R3 flow.
                                    if(mDevice.getDeviceData().isR1IPcam()) {
                                        startNewActivity(false, WifiSetupActivity.Companion.newIntentFromEditR1(getContext()));
                                    } else if (mDevice.getDeviceType().equals("device_type.vdp")) {
                                        startNewActivity(false, WifiSetupActivity.Companion.newIntentFromEditVDP(getContext()));
                                    } else {
                                        startNewActivity(false, WifiSetupActivity.Companion.newIntentFromEditR3(getContext()));
                                    }
                                }
                            }
                        }).create();

        // The list view exists only after create(), so the divider is set between create() and
        // show().
        ListView listView = alert.getListView();
        listView.setDivider(new ColorDrawable(0xff5c5c5c)); // set color
        listView.setDividerHeight(1);

        alert.show();
    }

    /**
     * Chooses one display state from the MJPG status. The order counts: the connecting text comes
     * first, then the privacy and busy flags, then the time-up and failure texts. Any other
     * status, including one not listed here, is treated as a live stream.
     */
    private void setMJPGUIStatus() {
        // While connecting, the last cached MJPG frame stays visible behind the spinner when a
        // cache exists.
        if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {//  P2PSession 準備中
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));

            // Checks the cache field but shows the bitmap returned by getMJPGbitmapCache().
            if (mDevice.mBitmapCache != null) {
                mImageView.setImageBitmap(mDevice.getMJPGbitmapCache());
            }

            mPlayButton.setVisibility(View.INVISIBLE);
            mSettingButton.setVisibility(View.INVISIBLE);
            mPlayBackButton.setVisibility(View.GONE);
        } else if (mDevice.ismIsMJPGinPrivateMode()) { //私密模式
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_privacy_mode);

            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.ismIsBusyCall()) { //忙碌中
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_oncall);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) { //總使用時間已到
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_timeup);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected))
                || mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed))
                || mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped))) {
            //連線失敗
            showReloadButton();
            // Failure covers three texts: video ICE failed to connect, channel creation failed,
            // and session stopped.
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_error);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);

            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else {
            // Live state: the dimming filter and overlay are removed, and the status label is
            // hidden. Its text still equals the MJPG status, so the timer does not redraw it
            // again.
            showPlayButton();
            mImageView.clearColorFilter();
            mCameraThumbnail.setVisibility(View.INVISIBLE);

            mImageView.setBackgroundColor(Color.TRANSPARENT);

            mConnectionStatusTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses a display state from the P2P status. Unlike the MJPG path it has no fallback branch,
     * so a status that matches none of these texts leaves the cell exactly as it was.
     */
    private void setP2PUIStatus() {
        // Connecting: the spinner is shown and the surface and image views get the thumbnail
        // background colour.
        if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {//  P2PSession 準備中
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));

            mPlayButton.setVisibility(View.INVISIBLE);
            mSettingButton.setVisibility(View.INVISIBLE);
            mPlayBackButton.setVisibility(View.GONE);
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed))
                || mDevice.mCurrentStatus.equals((UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected)))
                || mDevice.mCurrentStatus.equals((UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)))
                || mDevice.mCurrentStatus.equals((UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected)))
                || mDevice.mCurrentStatus.equals((UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected)))
                || mDevice.mCurrentStatus.equals((UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)))
                || mDevice.mCurrentStatus.equals((UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped)))) {
            // Any creation failure, ICE failure or disconnect, or stopped session ends the P2P
            // channels and shows the error icon with a reload button.
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_error);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode))) { //私密模式
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_privacy_mode);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setImageResource(android.R.color.black);
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy))) { //忙碌中
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_oncall);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) { //總使用時間已到
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_timeup);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected))) {
            // Shows the play button and hides the surface view.
            showPlayButton();
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            mSurfaceView.setVisibility(View.INVISIBLE);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Also called from the panel-info reply, so it replaces whatever name the device data
     * supplied.
     */
    public void updateDeviceName(String name) {
        mDeviceNameTextView.setText(name);
    }
}
