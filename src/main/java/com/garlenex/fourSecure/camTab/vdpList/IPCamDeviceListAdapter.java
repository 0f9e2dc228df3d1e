/*
 * Drives a RecyclerView list of IP cameras, one row per device, where each row shows a connection
 * state and a button that opens the camera's detail screen. Binding a row puts it into a
 * connecting state and starts or reuses the device's P2P session, which is drawn on the row's
 * SurfaceView. After that, status strings passed to setUIStatusTextOnMainThread move the row to a
 * play button on success, or to a reload button on failure. A direct-launch request shows a
 * progress dialog and skips row binding; the next notifyDataSetChanged, for example from
 * onFragmentResume, opens the detail screen for the matching area and zone. The owning fragment
 * must forward its resume and pause calls, which decide whether MJPEG channels are killed.
 */
package com.garlenex.fourSecure.camTab.vdpList;

import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class IPCamDeviceListAdapter extends RecyclerView.Adapter<IPCamDeviceListRowViewHolder> {
  /**
   * Shared with the caller; setDevices swaps the list without notifying, so the caller must also
   * call notifyDataSetChanged.
   */
  private ArrayList<IPCamDevice> mDevices = null;
  private CommandFragment mCommandFragment = null;
  private RecyclerView mRecyclerView = null;
  private final String BUTTON_TAG_PLAY = "play";
  private final String BUTTON_TAG_RELOAD = "reload";
  /**
   * Indexed by adapter position and padded with nulls as rows are bound; for example, binding
   * position 3 into an empty list adds four nulls and then stores the holder at index 3.
   */
  private ArrayList<IPCamDeviceListRowViewHolder> holders = new ArrayList<>(6);

  /**
   * Passed to every device's setMJPEGStreamFramePeriod each time the fragment resumes.
   */
  public static int MJPG_REFRESH_PERIOD = 5000;
  /**
   * Shown while a direct launch is pending; dismissed when the detail screen opens, when no device
   * matches, or when a row reaches a failure or connected status.
   */
  private ProgressDialog mAutoConnectProgressDialog = null;

  private Timer mAutoConnectDetailViewTimer = null;
  private Timer mDebugMJPGSessionTimeoutTimer = null;

  /**
   * Set by playButtonPressed. While it is true, a pause keeps MJPEG channels alive and a
   * keep-alive failure does not refresh the list.
   */
  private boolean isVisitingDetailView = false;
  /**
   * Target for the direct launch; it is only acted on while mLaunchVDPDirectly is true, and
   * onFragmentResume also requires both values to be non-empty.
   */
  private String mLaunchVDPDirectlyArea = "";
  private String mLaunchVDPDirectlyZone = "";
  private boolean mLaunchVDPDirectly = false;

  public IPCamDeviceListAdapter(ArrayList<IPCamDevice> data, CommandFragment commandFragment, RecyclerView recyclerView) {
    mRecyclerView = recyclerView;
    mDevices = data;
    mCommandFragment = commandFragment;

    // Built from the fragment's context, so the fragment must already be attached when the adapter
    // is constructed.
    mAutoConnectProgressDialog = new ProgressDialog(mCommandFragment.getContext());
    mAutoConnectProgressDialog.setCanceledOnTouchOutside(false);

    // onChanged fires on every notifyDataSetChanged, which is how a pending direct launch gets
    // carried out after the list data changes or the fragment resumes.
    registerAdapterDataObserver(
        new RecyclerView.AdapterDataObserver() {
          @Override
          public void onChanged() {
            super.onChanged();

            // open the detail view directly for the requested area and zone
            if (mLaunchVDPDirectly) {
              boolean found = false;
              // No break in the loop, so every device whose area and zone both match calls
              // playButtonPressed. On a match the request stays set until onFragmentPause clears
              // it.
              for (IPCamDevice device : mDevices) {
                if (device.getDeviceData().getArea().equals(mLaunchVDPDirectlyArea) && device.getDeviceData().getZone().equals(mLaunchVDPDirectlyZone)) {
                  LogUtils.INSTANCE.i("climax.4secure", "[GCM][IPCamDeviceListAdapter] AdapterDataObserver onChanged, launch detail directly for area = " + mLaunchVDPDirectlyArea + " zone " + mLaunchVDPDirectlyZone);
                  found = true;
                  playButtonPressed(device);
                }
              }
              // When nothing matches, the request is dropped and the dialog closed, so later binds
              // fill the rows normally.
              if (!found) {
                mLaunchVDPDirectly = false;
                mLaunchVDPDirectlyArea = "";
                mLaunchVDPDirectlyZone = "";
                mAutoConnectProgressDialog.dismiss();
              }
            }
          }
        }
    );
  }

  public ArrayList<IPCamDevice> getDevices(){
    return mDevices;
  }
  
  @Override
  public IPCamDeviceListRowViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View v = LayoutInflater.from(mCommandFragment.getActivity()).inflate(R.layout.device_list_row_vdp_standalone, viewGroup, false);
    return new IPCamDeviceListRowViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final IPCamDeviceListRowViewHolder holder, final int position) {
    LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter] onBindViewHolder for position " + position);

    // While a direct launch is pending, the row is left unbound: it gets no texts, no click
    // listener and no session.
    if (mLaunchVDPDirectly == true) {
      return;
    } else {
      LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter] init for position " + position);

      while (holders.size() <= position) holders.add(null);
      // setMaxRecycledViews with 0 gives the view type numbered like this position no room in the
      // recycled pool, so its holders are discarded instead of being pooled.
      holders.set(position, holder);
      mRecyclerView.getRecycledViewPool().setMaxRecycledViews(position, 0);// 0: do not recycle holders of this view type

      final IPCamDevice device = mDevices.get(position);

      holder.mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(device.getDeviceData()));
      holder.mAreaTypeTextview.setText(UIHelper.INSTANCE.getResString(R.string.v2_area) + " " + device.getDeviceData().getArea() + " / " + UIHelper.INSTANCE.mapTypeToReadableTypeName(device.getDeviceData()));

      init(device, holder);
    }

  }

  @Override
  public long getItemId(int position) {
    // Ids are simply positions, so a device's id changes whenever the list order changes.
    return position;
  }

  @Override
  public int getItemCount() {
    return mDevices.size();
  }

  public void setDevices(ArrayList<IPCamDevice> devices) {
    mDevices = devices;
  }

  /**
   * Public entry for opening a camera's detail screen without a tap. It only records the target
   * and shows the dialog; the launch waits for the next data-change notification.
   */
  public void SetShouldLoadVDPDetailDirectly(String area, String zone) {
    LogUtils.INSTANCE.d("climax.4secure", "[GCM][IPCamDeviceListAdapter] setShouldLoadVDPDirectly area = " + area + " zone = " + zone);
    mLaunchVDPDirectly = true;
    mLaunchVDPDirectlyArea = area;
    mLaunchVDPDirectlyZone = zone;

    mAutoConnectProgressDialog.show();
    mAutoConnectProgressDialog.setMessage(UIHelper.INSTANCE.getResString(R.string.v2_mg_loading));
  }

  public void onFragmentResume() {
    LogUtils.INSTANCE.v("climax.4secure", "[IPCamDeviceListAdapter] onFragmentResume, isVisitingDetailView = " + isVisitingDetailView + ", mLaunchVDPDirectly = " + mLaunchVDPDirectly);

    // Refresh the list when coming back from the detail screen, or when a complete direct-launch
    // request is waiting. The refresh triggers the observer; for example, a request for area "1"
    // and zone "5" then opens that camera.
    if (isVisitingDetailView || (mLaunchVDPDirectly && !mLaunchVDPDirectlyArea.equals("") && !mLaunchVDPDirectlyZone.equals(""))) {
      LogUtils.INSTANCE.d("climax.4secure", "[IPCamDeviceListAdapter] onFragmentResume, notifyDataSetChanged because resume from detailview or launchVDPDirectly");
      notifyDataSetChanged();
    }

    // While a direct launch is still pending, the flag is kept, so the pause caused by the launch
    // does not kill the channels.
    if (!mLaunchVDPDirectly) {
      isVisitingDetailView = false;
      LogUtils.INSTANCE.v("climax.4secure", "[IPCamDeviceListAdapter] onFragmentResume, set isVisitingDetailView = false");
    }

    for (IPCamDevice device : mDevices) {
      device.setMJPEGStreamFramePeriod(MJPG_REFRESH_PERIOD);
    }
  }

  /**
   * Leaving for the detail screen keeps the MJPEG channels open, while any other pause kills them.
   * In both cases the direct-launch request is cleared, so a resume cannot replay it.
   */
  public void onFragmentPause() {
    if (!isVisitingDetailView) {
      for (IPCamDevice device : mDevices) {
        device.killMJPEGChannel();
        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter][onFragmentPause] kills MJPG session  for device zone " + device.getDeviceData().getZone());
      }
    }

    mLaunchVDPDirectly = false;
    mLaunchVDPDirectlyArea = "";
    mLaunchVDPDirectlyZone = "";
  }

  public void onFragmentDestroy() {
  }

  /**
   * The play button's tag decides what a tap does, and taps are ignored while the spinner is
   * visible. The row starts in the connecting state, with the session work handed to
   * prepareSessions.
   */
  private void init(final IPCamDevice device, final IPCamDeviceListRowViewHolder holder) {
    holder.mPlayButton.setTag(BUTTON_TAG_PLAY);
    holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isConnecting(holder)) {
          // ignore taps while connecting
        } else {
          if (holder.mPlayButton.getTag().equals(BUTTON_TAG_PLAY)) {
            playButtonPressed(device);
          } else if (holder.mPlayButton.getTag().equals(BUTTON_TAG_RELOAD)) {
            reload(device, holder);
          }
        }
      }
    });

    restoreUIToReloadStatus(device, holder);
    prepareSessions(device, holder);

  }

  /**
   * The flag is set before the activity starts so that the fragment's following onFragmentPause
   * keeps the MJPEG channels running.
   */
  private void playButtonPressed(IPCamDevice device) {
    LogUtils.INSTANCE.v("climax.4secure", "[IPCamDeviceListAdapter] playButtonPressed, set isVisitingDetailView = true");
    isVisitingDetailView = true;//equals to go inside detailview
    mCommandFragment.startNewActivity(false, IPCamDeviceDetailActivity.newIntent(mCommandFragment.getContext(), device.getDeviceData().getArea(), device.getDeviceData().getZone(), device.getDeviceData().getMac()));
    mAutoConnectProgressDialog.dismiss();
  }

  /**
   * The checks run in order: an already connected device is left alone, a bad device has its MJPEG
   * channel killed, and an initializing or created session is left to finish. Only a device in
   * none of these states gets a new P2P session rendered into this row's SurfaceView.
   */
  private void prepareSessions(final IPCamDevice device, final IPCamDeviceListRowViewHolder holder) {
    if (Helper.isSupportP2p()) {
      if (device.isP2PIceAllConnected()) {
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceListAdapter][ZONE " + device.getDeviceData().getZone() + "] ice already connected");
      } else if (device.isP2PDeviceBad()) {
        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter] [ZONE " + device.getDeviceData().getZone() + "] P2P is BAD");
        device.killMJPEGChannel();
      } else if (device.isP2PInitializing()) {
        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter] [ZONE " + device.getDeviceData().getZone() + "] P2P is initializing");
      } else if (device.isP2PSessionCreated()) {
        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter] [ZONE " + device.getDeviceData().getZone() + "] P2P is session created");
      } else if (!device.isP2PInitializing() && !device.isP2PSessionCreated()) {
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceListAdapter][ZONE " + device.getDeviceData().getZone() + " starts new p2psession, because ice not connected");
        device.createNewP2PSessionWithoutListener(mCommandFragment, holder.mSurfaceView, device);
      } else {
        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter][ZONE " + device.getDeviceData().getZone() + " ELSE ELSE ELSE");
      }
    }else{
      holder.mConnectionStatusTextView.setText(R.string.v2_p2p_not_supported);
    }
  }

  /**
   * The status is cleared and the bad flag reset before the UI is restored. This makes
   * restoreUIToReloadStatus show the creation-starts text, and keeps prepareSessions from taking
   * the bad-device branch, so a new session gets created.
   */
  private void reload(IPCamDevice device, IPCamDeviceListRowViewHolder holder) {
    device.killChannels();
    device.mCurrentStatus = "";
    device.setP2PDeviceBad(false);
    restoreUIToReloadStatus(device, holder);
    prepareSessions(device, holder);
  }

  /**
   * An empty status becomes the creation-starts text. The stored status is then replayed through
   * setUIStatusTextOnMainThread, so a rebound row whose device already failed or connected moves
   * straight to its reload or play button. mCurrentStatus must not be null.
   */
  private void restoreUIToReloadStatus(IPCamDevice device, IPCamDeviceListRowViewHolder holder) {
    holder.mCameraThumbnail.setVisibility(View.INVISIBLE);
    if (device.mCurrentStatus.equals(""))
      device.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);
    holder.mConnectionStatusTextView.setText(device.mCurrentStatus);
    holder.mLoadingView.setVisibility(View.VISIBLE);
    holder.mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
    holder.mPlayButton.setVisibility(View.INVISIBLE);

    setUIStatusTextOnMainThread(device.mCurrentStatus, device, holder);
  }

  private boolean isConnecting(IPCamDeviceListRowViewHolder holder) {
    return (holder.mLoadingView.getVisibility() == View.VISIBLE);
  }

  /**
   * Called per device; the list refresh is skipped while the detail screen is open.
   */
  public void onKeepAliveFailed(IPCamDevice device) {
    // force the mjpeg session to reset when keep-alive fails
    device.killMJPEGChannel();

    if(!isVisitingDetailView) {
      LogUtils.INSTANCE.w("climax.4secure", "[MJPGLISTENER][ZONE " + device.getDeviceData().getZone() + "] onKeepAliveFailed, reload list view");
      notifyDataSetChanged();//refresh list, which causes the MJPG view to reconnect
    }
  }

  public void onMJPEGSessionStopped(IPCamDevice device) {
    LogUtils.INSTANCE.e("climax.4secure", "[MJPGLISTENER][ZONE " + device.getDeviceData().getZone() + "] onMJPEGSessionStopped");
  }

  /**
   * No thread switch happens here, so the caller must already be on the UI thread, as Android
   * requires for touching views. A null holder does nothing. The text is compared with resource
   * strings: the creation-starts string shows the spinner, any failure, disconnect, stop or
   * usage-limit string ends in the reload state, the connected string ends in the play state, and
   * any other string only updates the label.
   */
  public void setUIStatusTextOnMainThread(final String l_text, final IPCamDevice device, final IPCamDeviceListRowViewHolder holder) {
    if(holder !=null){
      holder.mConnectionStatusTextView.setText(l_text);
      if (l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {
        holder.mCameraThumbnail.setVisibility(View.INVISIBLE);
        holder.mLoadingView.setVisibility(View.VISIBLE);
        holder.mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
        holder.mPlayButton.setVisibility(View.INVISIBLE);
      } else if (l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed)) ||

      l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected)) ||
          l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) ||
          l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected)) ||
          l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected)) ||
          l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)) ||
          l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped))||
          l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))
          ) {
        // On failure, the channels are also killed, so a later reload always begins from a fresh
        // session.
        stopConnectionTimer();
        showReloadButton(holder);
        device.killChannels();
        holder.mCameraThumbnail.setVisibility(View.VISIBLE);
        mAutoConnectProgressDialog.dismiss();

      } else if (l_text.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected))) {

        LogUtils.INSTANCE.v("climax.4secure", "[PSESSIONLISTENER][IPCamDeviceListAdapter][ZONE " + device.getDeviceData().getZone() + "] setUIStatusTextOnMainThread , text = v2_p2p_channel_ice_video_audio_connected");
        // Sent each time a row reaches the connected status, including when a row is rebound with
        // a stored connected status.
        doUpdateIPCamLimit();
        stopConnectionTimer();
        showPlayButton(holder);
        holder.mCameraThumbnail.setVisibility(View.INVISIBLE);
        mAutoConnectProgressDialog.dismiss();

      }
    }

  }

  /**
   * The tag is switched to reload, so the next tap runs reload instead of opening the detail
   * screen.
   */
  private void showReloadButton(IPCamDeviceListRowViewHolder holder) {
    if (isConnecting(holder)) {
      UIHelper.INSTANCE.stopAnimation(holder.mLoadingView);
      holder.mLoadingView.setVisibility(View.INVISIBLE);
    }
    //show reload button
    holder.mPlayButton.setVisibility(View.VISIBLE);
    holder.mPlayButton.setImageResource(R.drawable.icon_cam_connecting);
    holder.mPlayButton.setTag(BUTTON_TAG_RELOAD);
  }

  /**
   * The tag is switched back to play, so the next tap opens the detail screen.
   */
  private void showPlayButton(IPCamDeviceListRowViewHolder holder) {
    if (isConnecting(holder)) {
      UIHelper.INSTANCE.stopAnimation(holder.mLoadingView);
      holder.mLoadingView.setVisibility(View.INVISIBLE);
    }
    //show play button
    holder.mPlayButton.setVisibility(View.VISIBLE);
    holder.mPlayButton.setImageResource(R.drawable.icon_cam_play);
    holder.mPlayButton.setTag(BUTTON_TAG_PLAY);
  }

  /*-------- debug timer start ----------*/
  private void startDebugMJPGSessionTimeoutTimer() {
    // Any earlier timer is cancelled first. The new non-daemon timer fires first after 5000 ms and
    // then every 120000 ms, calling debugStopKeepAlive on every device from the timer thread
    // rather than the UI thread.
    LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter][debug] startDebugMJPGSessionTimeoutTimer");
    stopDebugMJPGSessionTimeoutTimer();
    mDebugMJPGSessionTimeoutTimer = new Timer(false);
    mDebugMJPGSessionTimeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceListAdapter][debug] mDebugMJPGSessionTimeoutTimer FIRES");
        for (IPCamDevice device : mDevices) {
          device.debugStopKeepAlive();
        }
      }
    }, 5000, 2/*minutes*/ * 60 * 1000);
  }

  private void stopDebugMJPGSessionTimeoutTimer() {
    if (mDebugMJPGSessionTimeoutTimer != null) {
      mDebugMJPGSessionTimeoutTimer.cancel();
      mDebugMJPGSessionTimeoutTimer = null;
    }
  }

  /*---- debug timer end -----------*/




  private void stopConnectionTimer(){
    // The field is nulled after cancel so a later call does nothing; java.util.Timer cannot be
    // reused once cancelled.
    if (mAutoConnectDetailViewTimer != null) {
      mAutoConnectDetailViewTimer.cancel();
      mAutoConnectDetailViewTimer= null;
    }
  }

  private void doUpdateIPCamLimit() {
    // The request body is an empty JSON object; the command and session token identify the call.
    // Both listeners are created with their progress dialog turned off.
    final JSONObject requestData = new JSONObject();
    mCommandFragment.sendRESTCommand(
        HomePortalCommands.INSTANCE.getIPCAM_LIMIT(),
        GlobalInfo.INSTANCE.getSToken(),
        requestData,
        new UpdateICPAMLimitResponseListener(mCommandFragment,false),
        new UpdateICPAMLimitErrorListener(mCommandFragment,false),false,null);
  }

  private static class UpdateICPAMLimitResponseListener extends VolleyResponseListener {
    public UpdateICPAMLimitResponseListener(CommandFragment commandFragment, boolean showProgressDialog) {
      super(commandFragment,showProgressDialog);

    }

    @Override
    public void onResponseExecute(JSONObject response, CommandFragment commandFragment) {
      // The only handling is a check of the response, with a server-error toast when the check
      // fails.
      CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
    }
  }

  private static class UpdateICPAMLimitErrorListener extends VolleyErrorListener {
    public UpdateICPAMLimitErrorListener(CommandFragment commandFragment, boolean showProgressDialog) {
      // The command is passed to the base listener along with the fragment.
      super(commandFragment,showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_LIMIT());
    }

    /**
     * Errors from the limit update get no extra handling here.
     */
    @Override
    public void onErrorExecute(VolleyError error, CommandFragment commandFragment) {
    }

  }



  // restart the loading animation when a connecting row is attached
  @Override
  public void onViewAttachedToWindow(IPCamDeviceListRowViewHolder holder) {
    if(holder.mLoadingView.getVisibility() == View.VISIBLE)
      holder.mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
  }
}
