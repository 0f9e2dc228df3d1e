/*
 * Drives the home security dashboard: three status tiles (panel, devices, door contacts), a
 * mode-change child fragment and a countdown overlay shown while arming. onCreateView binds the
 * views and the child fragment. It registers a devices-center listener that refetches the
 * panel-fault summary after each successful update, fetches that summary once and starts periodic
 * polling. onResume reloads the area list into GlobalInfo and asks the devices center for fresh
 * data. Fault replies flow through GetPanelFaultResponseListener into updateDashboardUI, which
 * sets each tile's icon, red dot, counts and a click-to-open detail dialog. startLoading and
 * stopLoading bracket a countdown that LoadingProcess runs on loadingTimerHandler, keeping
 * GlobalInfo's arm-loading flag in step and telling the mode fragment when loading ends.
 */
package com.garlenex.fourSecure.homeTab;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on PollingCommandFragment for sendRESTCommand, the devices-center listener property,
 * periodic polling and the dialog list that each detail dialog here is added to.
 */
public class HomeFragment extends PollingCommandFragment {
    /**
     * Number of door contacts reporting device_status.dc_open, recounted from zero on each
     * upateDCOpenUI pass.
     */
    public int mDCOpenCount = 0;


    /**
     * Raw map from the four tracked device_status fault keys to Integer counts.
     * updateDeviceStatusUI resets and refills it, and the device dialog reads it at click time, so
     * it shows the latest recount rather than a snapshot.
     */
    public HashMap mFaultToCount = new HashMap();
    /**
     * Sum of all counts in mFaultToCount; faults outside the four tracked keys never add to it.
     */
    public int mFaultCount = 0;
    /**
     * Latest panel readings from the panel-status reply; a field keeps its earlier value when a
     * later reply fails before reaching it.
     */
    public PanelStatus mPanelStatus = new PanelStatus();
    public Panel mPanel = new Panel();
    /**
     * Child fragment in mode_change_container, null until onCreateView; stopLoading calls
     * afterLoading on it, so loading must not end before the view exists.
     */
    private ModeChangeFragment modeChangeFragment = null;


    /**
     * Half-second offset added before dividing by 1000 in LoadingProcess, so the shown count
     * rounds to the nearest second instead of truncating.
     */
    private static final int ANIMATION_MOVING = 500;
    /**
     * Static, so one animation object is shared by every HomeFragment; each onCreateView replaces
     * it with a fresh one.
     */
    private static RotateAnimation loadingAnimation = null;
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment; LoadingProcess
     * ticks run there and update views.
     */
    private Handler loadingTimerHandler = new Handler();
    private RelativeLayout loadingBlock;
    private ImageView loadingImage;
    private TextView loadingCountText;

    /**
     * Public so the static listener classes can update them through the cast fragment; all are
     * null until onCreateView binds them.
     */
    public TextView mPanelStatusTextview;
    public TextView mDCStatusTextview;
    public TextView mSupervisionFailureTextview;
    public TextView mTotalDeviceCountTextview;
    public TextView mTotalDCCountTextview;
    public ImageView mPanelStatusIcon;
    public View mPanelStatusDot;
    public ImageView mDCStatusIcon;
    public View mDCStatusDot;
    public ImageView mDeviceStatusIcon;
    public View mDeviceStatusDot;


    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_home, container, false);

        mPanelStatusTextview = (TextView) fragmentView.findViewById(R.id.panel_status_textview);
        mDCStatusTextview = (TextView) fragmentView.findViewById(R.id.dc_status_textview);
        mSupervisionFailureTextview = (TextView) fragmentView.findViewById(R.id.supervision_failure_textview);
        mTotalDeviceCountTextview = (TextView) fragmentView.findViewById(R.id.total_device_count_textview);
        mTotalDCCountTextview = (TextView) fragmentView.findViewById(R.id.total_dc_count_textview);


        mPanelStatusIcon = (ImageView) fragmentView.findViewById(R.id.panel_status_icon);
        mPanelStatusDot = fragmentView.findViewById(R.id.panel_status_dot);
        mDCStatusIcon = (ImageView) fragmentView.findViewById(R.id.dc_status_icon);
        mDCStatusDot = fragmentView.findViewById(R.id.dc_status_dot);
        mDeviceStatusIcon = (ImageView) fragmentView.findViewById(R.id.device_status_icon);
        mDeviceStatusDot = fragmentView.findViewById(R.id.device_status_dot);

        // Flavors that do not show device status hide the third tile with INVISIBLE, which keeps
        // its space in the layout, unlike GONE.
        if (!FlavorFactory.getFlavorInstance().isShowDeviceStatusInSecurityTab()) {
            ViewGroup dashboard3 = (ViewGroup) fragmentView.findViewById(R.id.dashboard3);
            dashboard3.setVisibility(View.INVISIBLE);
        }

        // The child manager restores its fragments after recreation, so looking one up first
        // avoids placing a second ModeChangeFragment in the container.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingModeFragment = fragmentManager.findFragmentById(R.id.mode_change_container);

        // A mode fragment the child manager restored is kept; otherwise a new one is added.
        modeChangeFragment = existingModeFragment instanceof ModeChangeFragment
                ? (ModeChangeFragment) existingModeFragment
                : FlavorFactory.getFlavorInstance().getModeChangeFragment();

        // Set on both restored and new fragments, because a restored instance is a new object and
        // does not carry this link over.
        modeChangeFragment.m_HomeFragment = this;

        // Only a newly created fragment is added; the fragment manager rejects adding one that is
        // already added.
        if (modeChangeFragment != existingModeFragment) {
            fragmentManager.beginTransaction()
                    .add(R.id.mode_change_container, modeChangeFragment)
                    .commit();
        }

        // After each successful devices-center update the fault summary is fetched again, so the
        // tiles follow the polled data; control updates and failures change nothing here.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedSuccessful() {
                doGetDashBoardFault();
            }

            @Override
            public void onDataUpdatedFailed() {

            }
        });

        // Initial fetch so the tiles fill without waiting for a devices-center update; polling
        // then keeps the listener above firing.
        doGetDashBoardFault();
        startPollingDevicesCenterPeriodically(null);

        // startLoading uses these views and the animation set below, so it must not run before
        // onCreateView.
        loadingBlock = (RelativeLayout) fragmentView.findViewById(R.id.loding_block);
        // setOnClickListener makes the view clickable even with a null listener, so the overlay
        // takes taps meant for the controls beneath it while loading is shown.
        loadingBlock.setOnClickListener(null);

        loadingImage = (ImageView) fragmentView.findViewById(R.id.countdown_img);
        loadingCountText = (TextView) fragmentView.findViewById(R.id.countdown_text);

        loadingAnimation = getRotateAnimation();

        return fragmentView;
    }

    /**
     * Posts an empty JSON body with the session token to the panel-status command;
     * GetPanelStatusResponseListener turns the reply into the panel tile's icon, count and dialog.
     */
    private void doGetPanelStatus() {
        JSONObject postBody = new JSONObject();

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_STATUS(), GlobalInfo.INSTANCE.getSToken(), postBody, new GetPanelStatusResponseListener(this, true), new GetPanelStatusErrorListener(this, true), false, null);

    }

    /**
     * Requests the combined fault summary; GetPanelFaultResponseListener passes each top-level key
     * of its data object, with its value, to updateDashboardUI.
     */
    private void doGetDashBoardFault() {
        JSONObject postBody = new JSONObject();

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_FAULT(), GlobalInfo.INSTANCE.getSToken(), postBody, new GetPanelFaultResponseListener(this, true), new GetPanelFaultErrorListener(this, true), false, null);

    }

    /**
     * Keys other than panel, device and dc match no case and change nothing. An empty or missing
     * detail array shows the OK icon, hides the dot and removes the click handler; otherwise the
     * tile shows fault_quantity and a dialog listing each detail entry on its own line. Example:
     * key dc with fault_quantity 2, total 5 and detail [a, b] sets the total to 5, the count to 2
     * and the dialog text to a and b, each followed by a newline.
     */
    private void updateDashboardUI(JSONObject faultInfo, String key) {
        try {
            // optString gives an empty string when fault_quantity is absent, so the count text is
            // blanked rather than the call failing.
            String faultQuantity = faultInfo.optString("fault_quantity");
            String total = "";
            // total stays empty when absent; only the device and dc tiles display it.
            if (faultInfo.has("total")) {
                total = faultInfo.optString("total");
            }
            JSONArray details = faultInfo.optJSONArray("detail");
            // Final because the click listener captures it; a fresh builder on each call keeps
            // earlier detail text out of new dialogs.
            final StringBuilder status = new StringBuilder();

            switch (key) {
                case "panel":
                    if (details == null || details.length() == 0) {
                        mPanelStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mPanelStatusDot.setVisibility(View.INVISIBLE);
                        mPanelStatusIcon.setOnClickListener(null);
                    } else {
                        mPanelStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mPanelStatusDot.setVisibility(View.VISIBLE);
                        mPanelStatusTextview.setText(faultQuantity);

                        for (int i = 0; i < details.length(); i++) {
                            status.append(details.get(i).toString());
                            status.append("\n");
                        }
                        mPanelStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.INSTANCE.showFaultsDialog(getContext(), getResources().getString(R.string.v2_status_panel), status.toString());
                            }
                        });
                    }
                    break;
                case "device":
                    // The device total is shown whether or not there are faults.
                    mTotalDeviceCountTextview.setText(total);
                    if (details == null || details.length() == 0) {
                        mDeviceStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mDeviceStatusDot.setVisibility(View.INVISIBLE);
                        mDeviceStatusIcon.setOnClickListener(null);
                    } else {
                        mDeviceStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mDeviceStatusDot.setVisibility(View.VISIBLE);

                        mSupervisionFailureTextview.setText(faultQuantity);

                        for (int i = 0; i < details.length(); i++) {
                            status.append(details.get(i).toString());
                            status.append("\n");
                        }
                        mDeviceStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.INSTANCE.showFaultsDialog(getContext(), getResources().getString(R.string.v2_status_device), status.toString());
                            }
                        });
                    }
                    break;
                case "dc":
                    mTotalDCCountTextview.setText(total);
                    if (details == null || details.length() == 0) {
                        mDCStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mDCStatusDot.setVisibility(View.INVISIBLE);
                        mDCStatusIcon.setOnClickListener(null);
                    } else {
                        mDCStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mDCStatusDot.setVisibility(View.VISIBLE);

                        mDCStatusTextview.setText(faultQuantity);

                        for (int i = 0; i < details.length(); i++) {
                            status.append(details.get(i).toString());
                            status.append("\n");
                        }
                        mDCStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.INSTANCE.showFaultsDialog(getContext(), getResources().getString(R.string.v2_de_type_door_contact), status.toString());
                            }
                        });
                    }
                    break;
            }

        } catch (JSONException e) {
            // An exception while reading details is logged, and any tile views already changed
            // keep their new state.
            Helper.logExecptionStackTrace(e);
        }
    }


    @Override
    public void onResume() {
        super.onResume();



        JSONObject postBody = new JSONObject();

        // The area list replaces GlobalInfo's area info only when the reply passes the server
        // check; a missing data array is logged and the earlier value stays. Failures are only
        // logged here.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_AREA(), GlobalInfo.INSTANCE.getSToken(), postBody, new VolleyResponseListener(this, false) {
            @Override
            public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                    try {
                        GlobalInfo.INSTANCE.setSAreaInfo(response.getJSONArray("data"));
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }, new VolleyErrorListener(this, false, HomePortalCommands.INSTANCE.getPANEL_AREA()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                Log.d("Z1HomeFragment", "onErrorExecute: ");
            }
        }, false, null);

        // Passes the listener registered in onCreateView, which runs before onResume, so a
        // successful update leads to doGetDashBoardFault.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), false);
    }


    /**
     * Builds the door-contact tile from local device data rather than from the fault summary.
     * total counts every device_type.door_contact device, and each open one adds a label: its
     * name, or a zone label when the name is null or empty. Example: three door contacts, one open
     * and unnamed in area 1 zone 4 with XML version 1 give total 3, count 1 and a label of the
     * area string, 1, a slash, the zone string and 4.
     */
    private void upateDCOpenUI() {
        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

        // Reset before counting so repeated calls do not accumulate.
        mDCOpenCount = 0;

        ArrayList<String> openArea = new ArrayList<String>();

        int total = 0;

        for (Device device : devices) {
            if (device.getType().equals("device_type.door_contact")) {
                total++;
                if (device.getStatusOpen().equals("device_status.dc_open")) {
                    mDCOpenCount++;
                    // Sometimes there is null return from device.getName(). Check null in the case.
                    if (device.getName() != null && !device.getName().equals(""))
                        openArea.add(device.getName());
                    else {
                        StringBuilder stringBuilder = new StringBuilder();
                        // For XML version 2 the label is the zone alone; other versions prefix the
                        // area.
                        if (GlobalInfo.INSTANCE.getSXML_Version() != 2) {
                            stringBuilder.append(getString(R.string.v2_area)).append(" ").append(device.getArea()).append(" / ");
                        }
                        stringBuilder.append(getString(R.string.v2_zone)).append(" ").append(device.getZone());

                        openArea.add(stringBuilder.toString());
                    }
                }
            }
        }

        StringBuilder text = new StringBuilder();
        for (String str : openArea) {
            // Each label ends with the platform line separator, so the dialog lists one open
            // contact per line.
            text.append(str).append(System.getProperty("line.separator"));
        }

        final String finalText = text.toString();

        mTotalDCCountTextview.setText(String.valueOf(total));
        mDCStatusTextview.setText(String.valueOf(mDCOpenCount));

        if (mDCOpenCount == 0) {
            mDCStatusIcon.setImageResource(R.drawable.icon_status_ok);
            mDCStatusDot.setVisibility(View.INVISIBLE);
            mDCStatusIcon.setOnClickListener(null);
        } else {
            mDCStatusIcon.setImageResource(R.drawable.icon_status_fault);
            mDCStatusDot.setVisibility(View.VISIBLE);

            mDCStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    // Get the layout inflater
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialog_view = inflater.inflate(R.layout.dialog_dc_open_alert, null);
                    TextView dc_open = (TextView) dialog_view.findViewById(R.id.dc_open_count);
                    dc_open.setText(finalText);

                    builder.setView(dialog_view);

                    Dialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    // Kept in the fragment's dialog list like the other detail dialogs here.
                    getMDialogs().add(dialog);
                    dialog.show();
                }
            });

        }
    }

    /**
     * Counts four device fault kinds across all devices and sets the device tile from the totals;
     * the dialog then shows a count for each kind.
     */
    private void updateDeviceStatusUI() {
        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

        // reset mFaultToCount
        mFaultToCount.put("device_status.supervision_error", Integer.valueOf(0));
        mFaultToCount.put("device_status.tamper_open", Integer.valueOf(0));
        mFaultToCount.put("device_status.low_battery", Integer.valueOf(0));
        mFaultToCount.put("device_status.control_error", Integer.valueOf(0));

        mFaultCount = 0;
        for (Device device : devices) {
            for (String fault : device.getStatusFault()) {
                // Example: one device with supervision_error and low_battery and another with
                // tamper_open plus an untracked status give counts of 1, 1 and 1, control 0, and
                // mFaultCount 3.
                if (mFaultToCount.containsKey(fault)) {
                    int prevFaultCount = ((Integer) mFaultToCount.get(fault)).intValue();
                    mFaultToCount.put(fault, prevFaultCount + 1);
                    mFaultCount++;
                }
            }
        }

        // The total is every device, not only faulty ones.
        mTotalDeviceCountTextview.setText(String.valueOf(devices.size()));

        if (mFaultCount == 0) {
            mDeviceStatusIcon.setImageResource(R.drawable.icon_status_ok);
            mDeviceStatusDot.setVisibility(View.INVISIBLE);
            mDeviceStatusIcon.setOnClickListener(null);
        } else {
            mDeviceStatusIcon.setImageResource(R.drawable.icon_status_fault);
            mDeviceStatusDot.setVisibility(View.VISIBLE);

            mSupervisionFailureTextview.setText(String.valueOf(mFaultCount));

            mDeviceStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    // Get the layout inflater
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialog_view = inflater.inflate(R.layout.dialog_device_fault_alert, null);
                    TextView supervision = (TextView) dialog_view.findViewById(R.id.supervision_fault);
                    TextView tamper = (TextView) dialog_view.findViewById(R.id.tamper_fault);
                    TextView lb = (TextView) dialog_view.findViewById(R.id.lb_fault);
                    TextView control = (TextView) dialog_view.findViewById(R.id.control_fault);

                    // Counts are read when the dialog opens, and a row's text is set only for a
                    // count above zero, so a zero leaves the layout's default text.
                    if (((Integer) mFaultToCount.get("device_status.supervision_error")).intValue() > 0) {
                        supervision.setText(String.valueOf(mFaultToCount.get("device_status.supervision_error")));
                    }

                    if (((Integer) mFaultToCount.get("device_status.tamper_open")).intValue() > 0) {
                        tamper.setText(String.valueOf(mFaultToCount.get("device_status.tamper_open")));
                    }

                    if (((Integer) mFaultToCount.get("device_status.low_battery")).intValue() > 0) {
                        lb.setText(String.valueOf(mFaultToCount.get("device_status.low_battery")));
                    }

                    if (((Integer) mFaultToCount.get("device_status.control_error")).intValue() > 0) {
                        control.setText(String.valueOf(mFaultToCount.get("device_status.control_error")));
                    }

                    builder.setView(dialog_view);

                    Dialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    getMDialogs().add(dialog);
                    dialog.show();
                }
            });
        }
    }

    /**
     * The first LoadingProcess tick is posted with no delay, and GlobalInfo's arm-loading flag
     * stays true until stopLoading clears it.
     */
    public void startLoading(int delaySecond) {
        loadingBlock.setVisibility(View.VISIBLE);

        loadingImage.setImageResource(R.drawable.icon_countdown);
        loadingImage.setAnimation(loadingAnimation);
        loadingAnimation.start();

        loadingTimerHandler.postDelayed(new LoadingProcess(delaySecond), 0);

        GlobalInfo.INSTANCE.setSArmLoading(true);
    }

    /**
     * Run by LoadingProcess once the countdown reaches zero; hides the overlay, hands control back
     * to the mode fragment and clears the flag set by startLoading.
     */
    public void stopLoading() {
        loadingBlock.setVisibility(View.GONE);

        modeChangeFragment.afterLoading();

        GlobalInfo.INSTANCE.setSArmLoading(false);
    }

    /**
     * Get Rotate Animation
     *
     * @return Rotate Animation
     */
    static public RotateAnimation getRotateAnimation() {
        // Pivoting at half the view's own width and height spins the icon about its centre; the
        // linear interpolator keeps the speed constant.
        RotateAnimation anim = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setInterpolator(new LinearInterpolator());

        anim.setDuration(3000); // Millisecond, this will make the rolling
        // speed.
        anim.setRepeatCount(Animation.INFINITE);

        return anim;
    }

    /**
     * Self-rescheduling countdown: each tick recomputes the remaining seconds from wall-clock time
     * instead of counting ticks, so late ticks do not make the display drift. Loading ends on the
     * first tick after the shown count has reached zero.
     */
    public class LoadingProcess implements Runnable {
        private String nowStatus;
        private long tmStart = 0;
        private int delayMS = 1000;
        /**
         * Starts at 100 only so the first tick takes the counting branch; the real value comes
         * from the first computation.
         */
        private long countdown = 100;

        public LoadingProcess(int delaySecond) {
            // Delays under one second, including zero or negative input, are raised to 1000 ms.
            delayMS = delaySecond * 1000;
            if (delayMS < 1000)
                delayMS = 1000;

            tmStart = System.currentTimeMillis();

            loadingCountText.setText("");
        }

        @Override
        public void run() {
            // A tick after the count reached zero ends loading; removeCallbacks drops any other
            // pending post of this runnable.
            if (countdown <= 0) {
                stopLoading();
                loadingTimerHandler.removeCallbacks(this);
            } else {
                // Example with delaySecond 5: at 0 ms elapsed (5000 + 500) / 1000 = 5; at 600 ms
                // 4900 / 1000 = 4; past 4500 ms the numerator is under 1000, so 0 is shown and the
                // next tick, about 100 ms later, stops loading. Long division truncates toward
                // zero, so numerators from -999 to 999 all give 0.
                countdown = (delayMS - (System.currentTimeMillis() - tmStart) + ANIMATION_MOVING) / 1000;

                // A very late tick can give a negative count; the text is then left as it was and
                // the next tick stops loading.
                if (countdown >= 0)
                    loadingCountText.setText(String.format("%d", countdown));

                // Re-runs every 100 ms so the shown second changes close to each boundary.
                loadingTimerHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Static nested listener, so it holds no HomeFragment reference of its own; it hands
     * PANEL_STATUS to the base class, and its error hook adds nothing to the base handling.
     */
    private static class GetPanelStatusErrorListener extends VolleyErrorListener {
        public GetPanelStatusErrorListener(CommandFragment fragment, boolean showDialog) {
            super(fragment, showDialog, HomePortalCommands.INSTANCE.getPANEL_STATUS());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * Static like its error counterpart; it reaches the fragment only by casting the fragment
     * argument, so that argument must be a HomeFragment.
     */
    private static class GetPanelStatusResponseListener extends VolleyResponseListener {
        public GetPanelStatusResponseListener(CommandFragment fragment, boolean showDialog) {
            super(fragment, showDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            HomeFragment homeFragment = (HomeFragment) fragment;
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                if (response.has("data")) {
                    try {
                        // Each getString throws when its key is missing, which skips the remaining
                        // reads; fields already read hold new values and the rest keep earlier
                        // ones.
                        homeFragment.mPanelStatus.mAcfail = response.getJSONObject("data").getString("acfail");
                        homeFragment.mPanelStatus.mBattery = response.getJSONObject("data").getString("battery");
                        homeFragment.mPanelStatus.mTamper = response.getJSONObject("data").getString("tamper");
                        homeFragment.mPanelStatus.mEthernetStatus = response.getJSONObject("data").getString("ethernet_status");
                        homeFragment.mPanelStatus.mGSMStatus = response.getJSONObject("data").getString("gsm_status");
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                        // Only Ethernet and GSM get an abnormal fallback, and only when never set;
                        // a value from an earlier reply is kept.
                        if (homeFragment.mPanelStatus.mEthernetStatus == null)
                            homeFragment.mPanelStatus.mEthernetStatus = "main." + "abnornal";

                        if (homeFragment.mPanelStatus.mGSMStatus == null)
                            homeFragment.mPanelStatus.mGSMStatus = "main." + "abnornal";
                    }

                    // All five readings must equal main.normal for the OK state.
                    if (homeFragment.mPanelStatus.mTamper.equals("main.normal")
                            && homeFragment.mPanelStatus.mBattery.equals("main.normal")
                            && homeFragment.mPanelStatus.mAcfail.equals("main.normal")
                            && homeFragment.mPanelStatus.mEthernetStatus.equals("main.normal")
                            && homeFragment.mPanelStatus.mGSMStatus.equals("main.normal")) {
                        homeFragment.mPanelStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        homeFragment.mPanelStatusDot.setVisibility(View.INVISIBLE);
                        homeFragment.mPanelStatusIcon.setOnClickListener(null);
                    } else {
                        homeFragment.mPanelStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        homeFragment.mPanelStatusDot.setVisibility(View.VISIBLE);

                        // The shown number counts tamper, battery, AC fail and Ethernet readings
                        // that differ from main.normal. Example: battery main.deadbattery with the
                        // rest normal shows 1.
                        int faultCount = 0;

                        if (!homeFragment.mPanelStatus.mTamper.equals("main.normal")) {
                            faultCount++;
                        }

                        if (!homeFragment.mPanelStatus.mBattery.equals("main.normal")) {
                            faultCount++;
                        }

                        if (!homeFragment.mPanelStatus.mAcfail.equals("main.normal")) {
                            faultCount++;
                        }

                        if (!homeFragment.mPanelStatus.mEthernetStatus.equals("main.normal")) {
                            faultCount++;
                        }

                        homeFragment.mPanelStatusTextview.setText(String.valueOf(faultCount));

                        homeFragment.mPanelStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A detached fragment has no activity, so getActivity would return
                                // null; the isAdded check skips the dialog then.
                                if (fragment.isAdded()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());

                                    // Get the layout inflater
                                    LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
                                    View dialog_view = inflater.inflate(R.layout.dialog_panel_fault_alert, null);
                                    View ac = dialog_view.findViewById(R.id.ac_fault);
                                    TextView lb = (TextView) dialog_view.findViewById(R.id.lb_fault);
                                    View tamper = dialog_view.findViewById(R.id.tamper_fault);
                                    View ethernet = dialog_view.findViewById(R.id.ethernet_fault);
                                    View gsm = dialog_view.findViewById(R.id.gsm_fault);

                                    // Each fault row is made visible only for a reading that is
                                    // not main.normal.
                                    if (!homeFragment.mPanelStatus.mTamper.equals("main.normal")) {
                                        tamper.setVisibility(View.VISIBLE);
                                    }

                                    if (!homeFragment.mPanelStatus.mBattery.equals("main.normal")) {
                                        lb.setVisibility(View.VISIBLE);
                                        // A dead battery replaces the low-battery row's text with
                                        // the no-battery string.
                                        if (homeFragment.mPanelStatus.mBattery.equals("main.deadbattery")) {
                                            lb.setText(UIHelper.INSTANCE.getResString(R.string.v2_panel_battery_no));
                                        }
                                    }

                                    if (!homeFragment.mPanelStatus.mAcfail.equals("main.normal"))
                                        ac.setVisibility(View.VISIBLE);

                                    if (!homeFragment.mPanelStatus.mEthernetStatus.equals("main.normal"))
                                        ethernet.setVisibility(View.VISIBLE);

                                    builder.setView(dialog_view);

                                    Dialog dialog = builder.create();
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    homeFragment.getMDialogs().add(dialog);
                                    dialog.show();
                                }
                            }
                        });
                    }
                }
            } else {
                // A reply failing the server check puts an error string into the panel count text
                // and leaves the icon as it was.
                homeFragment.mPanelStatusTextview.setText(R.string.v2_mg_panel_error_gsm);
            }
        }
    }

    /**
     * Holds the five raw panel readings; the outer class and its nested listeners use these
     * private fields directly, which Java allows inside the enclosing class.
     */
    private class PanelStatus {
        private String mAcfail;
        private String mBattery;
        private String mTamper;
        private String mEthernetStatus;
        private String mGSMStatus;
    }

    /**
     * Inner rather than static, unlike the panel-status listeners; its error hook is empty, so the
     * base listener with PANEL_FAULT handles errors.
     */
    private class GetPanelFaultErrorListener extends VolleyErrorListener {
        private GetPanelFaultErrorListener(CommandFragment fragment, boolean showDialog) {
            super(fragment, showDialog, HomePortalCommands.INSTANCE.getPANEL_FAULT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * Inner, so updateDashboardUI is called on the enclosing HomeFragment that created this
     * listener.
     */
    private class GetPanelFaultResponseListener extends VolleyResponseListener {
        private GetPanelFaultResponseListener(CommandFragment fragment, boolean showDialog) {
            super(fragment, showDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            HomeFragment homeFragment = (HomeFragment) fragment;
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                if (response.has("data")) {
                    try {
                        JSONObject faultInfo;
                        JSONObject data = response.getJSONObject("data");
                        // names() returns null for an empty data object, which the loop condition
                        // checks, so an empty summary changes no tile.
                        JSONArray faultKeys = data.names();

                        // parse data
                        for (int i = 0; faultKeys != null && i < faultKeys.length(); i++) {
                            // getJSONObject throws when a key's value is not an object, and the
                            // catch then ends the loop, so later keys are not applied. Example:
                            // data holding only panel and dc objects updates those two tiles and
                            // leaves the device tile as it was.
                            faultInfo = data.getJSONObject(faultKeys.optString(i));

                            updateDashboardUI(faultInfo, faultKeys.optString(i));
                        }

                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }
    }
}
