/*
 * Shows live views for up to six IP cameras beside a list of IR cameras, and reads and writes the
 * brightness, saturation, contrast and, where supported, video flip settings of the first IP
 * camera in its list. onCreateView builds that list from the sid in the launching intent, or from
 * all IP cameras when the sid is empty, and hides every camera slot. onResume asks DevicesCenter
 * for fresh data, and the listener rebuilds both lists, may ask once per session for record-audio
 * permission, fills the camera slots and requests the current settings. The settings reply moves
 * the seekbars, and releasing a seekbar or toggling flip posts the displayed values back. The two
 * tab labels switch between the IR list and the IP camera slots.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that pairs camera previews with picture settings, using the polling command base class to
 * send REST commands and hold the device update listener.
 */
public class VideoAdjustmentFragment extends PollingCommandFragment {


    /**
     * Sid of one camera taken from the intent; an empty value means every IP camera is shown and
     * the settings apply to the first one.
     */
    private String mCamID;
    private View mRoot;
    /**
     * Cameras shown in the preview slots, rebuilt on each data update; index 0 is always the
     * camera whose settings are read and posted.
     */
    private ArrayList<IPCamDevice> ipCamDevices;
    private RecyclerView mIRCamsRecyclerView;
    private DeviceListAdapter mIRCamListAdapter;
    private TextView mIRCamsTextview, mIPCamsTextview, mBrightnessTextView, mSaturationTextView, mContrastTextView;
    private View mListEmptyView;
    private SeekBar mBrightnessSeekbar, mSaturationSeekbar, mContrastSeekbar;
    private Switch mFlipVideoSwitch;
    private MenuItem mMenuItemAddButton;

    /**
     * Matches the six preview slots cam1 to cam6 and separators line1 to line6 in the layout;
     * devices beyond this count get no slot.
     */
    private final int MAX_IPCAM_SIZE = 6;
    /**
     * Child preview fragments by slot index, filled lazily on the UI thread; a non-null entry
     * marks a slot as already bound.
     */
    private final P2PCameraDeviceFragment mFragments[] = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];


    public VideoAdjustmentFragment() {
    }

    public static VideoAdjustmentFragment newInstance() {
        return new VideoAdjustmentFragment();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        mMenuItemAddButton = menu.findItem(R.id.add_button);
        if (mMenuItemAddButton != null)
            mMenuItemAddButton.setIcon(R.drawable.icon_add_edit);

        // IR tab: shows the IR list, shows the empty view when the IR query returns nothing, and
        // hides the add action.
        mIRCamsTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIRCamsTextview.setSelected(true);
                mIPCamsTextview.setSelected(false);
                mIRCamsRecyclerView.setVisibility(View.VISIBLE);

                // Queried fresh on each click instead of reading the adapter, so the empty view
                // follows the latest DevicesCenter state.
                ArrayList<Device> devices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);

                if (devices.size() == 0) {
                    mListEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mListEmptyView.setVisibility(View.GONE);
                }

                if (mMenuItemAddButton != null) {
                    mMenuItemAddButton.setVisible(false);
                }
            }
        });
        // IP tab: the IR list goes INVISIBLE rather than GONE, so it keeps its layout space while
        // the camera slots show, and the add action appears.
        mIPCamsTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIRCamsTextview.setSelected(false);
                mIPCamsTextview.setSelected(true);
                mIRCamsRecyclerView.setVisibility(View.INVISIBLE);

                if (ipCamDevices.size() == 0) {
                    mListEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mListEmptyView.setVisibility(View.GONE);
                }

                if (mMenuItemAddButton != null) {
                    mMenuItemAddButton.setVisible(true);
                }
            }
        });

        setTextViewAccordingToListSizes();

    }

    /**
     * Picks the starting tab by clicking it: IP cameras win when any exist, IR cameras are next,
     * and with neither the empty view is shown and no tab is selected.
     */
    private void setTextViewAccordingToListSizes() {

        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
        if (ipCamDevices.size() > 0) {
            // performClick runs the tab listener above; the empty view is then forced to GONE
            // because the list is known to be non-empty.
            mIPCamsTextview.performClick();
            mListEmptyView.setVisibility(View.GONE);
        } else if (devices.size() > 0) {
            mIRCamsTextview.performClick();
            mListEmptyView.setVisibility(View.GONE);
        } else {
            mListEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An empty extra selects all IP cameras, any other value selects the single camera with
        // that sid.
        mCamID = getActivity().getIntent().getStringExtra("VieeoAdjustExtra");

        getActivity().getWindow().setBackgroundDrawable(null);

        // Without this the fragment's onCreateOptionsMenu, which installs the tab listeners, would
        // not be called.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_video_adjustment, container, false);
        mRoot = root;

        mIRCamsTextview = (TextView) root.findViewById(R.id.ircams_text_view);
        mIPCamsTextview = (TextView) root.findViewById(R.id.ipcams_text_view);
        mListEmptyView = root.findViewById(R.id.list_empty);

        mContrastSeekbar = (SeekBar) root.findViewById(R.id.contrast_seekBar);
        mSaturationSeekbar = (SeekBar) root.findViewById(R.id.saturation_seekBar);
        mBrightnessSeekbar = (SeekBar) root.findViewById(R.id.brightness_seekBar);

        mBrightnessTextView = (TextView) root.findViewById(R.id.brightness_value);
        mSaturationTextView = (TextView) root.findViewById(R.id.saturation_value);
        mContrastTextView = (TextView) root.findViewById(R.id.contrast_value);

        // Listeners go on before any progress is set, so the text views stay in step with every
        // later setProgress call.
        setupBrightnessSeekbar();
        setupContrastSeekbar();
        setupSaturationSeekbar();

        // All six slots and separators start hidden; loadVideoFragments reveals one pair per
        // camera once data arrives.
        root.findViewById(R.id.cam1).setVisibility(View.GONE);
        root.findViewById(R.id.cam2).setVisibility(View.GONE);
        root.findViewById(R.id.cam3).setVisibility(View.GONE);
        root.findViewById(R.id.cam4).setVisibility(View.GONE);
        root.findViewById(R.id.cam5).setVisibility(View.GONE);
        root.findViewById(R.id.cam6).setVisibility(View.GONE);

        root.findViewById(R.id.line1).setVisibility(View.GONE);
        root.findViewById(R.id.line2).setVisibility(View.GONE);
        root.findViewById(R.id.line3).setVisibility(View.GONE);
        root.findViewById(R.id.line4).setVisibility(View.GONE);
        root.findViewById(R.id.line5).setVisibility(View.GONE);
        root.findViewById(R.id.line6).setVisibility(View.GONE);

        mIRCamsRecyclerView = (RecyclerView) root.findViewById(R.id.ircams_recycler_view);
        mIRCamsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with the IR cameras known now; the update listener below swaps in a
        // fresh list and refreshes it.
        mIRCamListAdapter = new DeviceListAdapter(DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate), false, false, false, VideoAdjustmentFragment.this);
        mIRCamsRecyclerView.setAdapter(mIRCamListAdapter);


        if (mCamID.isEmpty()) {
            ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        } else {
            ipCamDevices = new ArrayList<>();
            ipCamDevices.add(DevicesCenter.getInstace().getCamDeviceBySid(mCamID));
        }

        // Stored on the base class and handed to DevicesCenter in onResume, so it runs after each
        // data refresh.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessfulForControl() {
            }

            @Override
            public void onDataUpdatedSuccessful() {

                ArrayList<Device> devices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
                // Rebuilt the same way as in onCreateView, so a refresh can change which cameras
                // fill the slots and which one index 0 points at.
                if (mCamID.isEmpty()) {
                    ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
                } else {
                    ipCamDevices = new ArrayList<>();
                    ipCamDevices.add(DevicesCenter.getInstace().getCamDeviceBySid(mCamID));
                }

                mIRCamListAdapter.setDevices(devices);
                mIRCamListAdapter.notifyDataSetChanged();

                // Preview loading, the permission prompt and the settings request only happen when
                // there is at least one IP camera.
                if (ipCamDevices.size() > 0) {
                    // Ask for the record audio permission only once per app session
                    if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission()) {
                        // The flag is set before the permission check, so a later refresh takes
                        // the else branch and loads previews straight away.
                        GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);

                        // When permission is missing the previews are not loaded here; they load
                        // from onRequestPermissionsResult after the system dialog answers.
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            android.support.v7.app.AlertDialog.Builder builer = new android.support.v7.app.AlertDialog.Builder(getContext());
                            builer.setTitle(R.string.v2_mg_android_permission_request);
                            builer.setMessage(R.string.v2_mg_android_permission_record_audio);
                            builer.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, Constants.PERMISSION_REQUEST_RECORD_AUDIO);
                                }
                            });
                            final Dialog recordAudioDialog = builer.create();
                            // Not cancelable, so the only way out is OK, which always leads to the
                            // system permission request and from there to loading the previews.
                            recordAudioDialog.setCancelable(false);
                            // Added to the base class's dialog list along with other dialogs this
                            // fragment opens.
                            getMDialogs().add(recordAudioDialog);
                            recordAudioDialog.show();
                        }else{
                            loadVideoFragments();
                        }
                    } else {
                        loadVideoFragments();
                    }
                    // Runs whatever branch was taken, so the settings are fetched even while the
                    // permission dialog is still open.
                    doGetIPCAM_Setting();
                }
                // Re-selects the starting tab after every refresh, which can move the user back to
                // the IP tab.
                setTextViewAccordingToListSizes();
            }

            @Override
            public void onDataUpdatedFailed() {

            }
        });
        return root;
    }

    /**
     * Binds each preview slot from index 0 up to the smaller of six and the camera count, posting
     * each bind to the UI thread; e.g. with three cameras slots 0 to 2 are posted and cam4 to cam6
     * stay hidden.
     */
    private void loadVideoFragments() {

        for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
            // A slot already bound is skipped, so a refresh does not rebind a camera that is
            // already shown even if the list changed.
            if ((i < ipCamDevices.size()) && mFragments[i] == null) {
                if (i == 0) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The post can run after the fragment has been detached, when the
                            // child fragment manager and views must not be used.
                            if (isAdded()) {
                                // The preview fragment is declared in the layout as cam1, so it is
                                // looked up rather than created.
                                mFragments[0] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam1);

                                mRoot.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                                mRoot.findViewById(R.id.cam1).setVisibility(View.VISIBLE);


                                mFragments[0].setDevice(ipCamDevices.get(0));

                                // Only the first preview hides its control bar; slots 2 to 6 keep
                                // the default.
                                mFragments[0].setControlBarVisibility(false);
                            }
                        }
                    });
                } else if (i == 1) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                mFragments[1] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam2);
                                mRoot.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                                mRoot.findViewById(R.id.cam2).setVisibility(View.VISIBLE);
                                mFragments[1].setDevice(ipCamDevices.get(1));
                            }
                        }
                    });
                } else if (i == 2) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                mFragments[2] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam3);
                                mRoot.findViewById(R.id.line3).setVisibility(View.VISIBLE);
                                mRoot.findViewById(R.id.cam3).setVisibility(View.VISIBLE);
                                mFragments[2].setDevice(ipCamDevices.get(2));
                            }
                        }
                    });
                } else if (i == 3) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                mFragments[3] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam4);
                                mRoot.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                                mRoot.findViewById(R.id.cam4).setVisibility(View.VISIBLE);
                                mFragments[3].setDevice(ipCamDevices.get(3));
                            }
                        }
                    });
                } else if (i == 4) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                mFragments[4] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam5);
                                mRoot.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                                mRoot.findViewById(R.id.cam5).setVisibility(View.VISIBLE);
                                mFragments[4].setDevice(ipCamDevices.get(4));
                            }
                        }
                    });
                } else {
                    // The else branch covers index 5 only, since the loop never passes
                    // MAX_IPCAM_SIZE.
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                mFragments[5] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam6);
                                mRoot.findViewById(R.id.line6).setVisibility(View.VISIBLE);
                                mRoot.findViewById(R.id.cam6).setVisibility(View.VISIBLE);
                                mFragments[5].setDevice(ipCamDevices.get(5));
                            }
                        }
                    });
                }
            }
        }

    }

    // Seekbar progress starts at 0; the displayed value is shifted by an offset
    private void setupBrightnessSeekbar() {
        mBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness uses an offset of 100: progress 0 shows -100 and progress 150 shows
                // 50.
                mBrightnessTextView.setText(String.valueOf(progress - 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Posts on release rather than on every progress step, so a drag sends one request
                // carrying the text shown at that moment.
                doPostIPCAM_Setting();
            }
        });
    }

    private void setupSaturationSeekbar() {
        mSaturationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saturation uses an offset of 64: progress 0 shows -64 and progress 74 shows 10.
                mSaturationTextView.setText(String.valueOf(progress - 64));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The posted body reads all three text views, so each release also resends the
                // other two current values.
                doPostIPCAM_Setting();
            }
        });
    }

    private void setupContrastSeekbar() {
        mContrastSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Contrast shares saturation's offset of 64.
                mContrastTextView.setText(String.valueOf(progress - 64));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                doPostIPCAM_Setting();
            }
        });
    }

    /**
     * Shows the flip row and sets the switch from the server value, where "1" means on and
     * anything else off; otherwise hides the row and its separator.
     */
    private void setupFlipVideoBlock(String value) {
        View flipVideoLayout = mRoot.findViewById(R.id.flip_video_layout);
        View separator = mRoot.findViewById(R.id.separator2);
        if (isDeviceSupportFlipVideo(mCamID)) {
            flipVideoLayout.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            // mFlipVideoSwitch stays null until this branch runs, which is how doPostIPCAM_Setting
            // knows to leave out the flip field.
            mFlipVideoSwitch = (Switch) mRoot.findViewById(R.id.flip_video_switch);
            // The stored value is applied before the listener is attached, so the first load does
            // not post it straight back.
            mFlipVideoSwitch.setChecked(value.equals("1"));

            mFlipVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    doPostIPCAM_Setting();
                }
            });
        } else {
            flipVideoLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for XML version 6 or an empty camera list; otherwise picks the first camera
     * when the id is empty, or the last one whose sid matches, and reports true only for type
     * "device_type.ipcam".
     */
    private boolean isDeviceSupportFlipVideo(String ipcamId) {

        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            return false;
        }

        if (ipCamDevices == null || ipCamDevices.size() == 0) return false;
        IPCamDevice ipCamDevice = null;
        if (ipcamId.isEmpty()) {
            ipCamDevice = ipCamDevices.get(0);
        } else {
            for (int i = 0; i < ipCamDevices.size(); i++) {

                if (ipCamDevices.get(i).getDeviceData().getSid().equals(ipcamId)) {
                    ipCamDevice = ipCamDevices.get(i);
                }
            }
        }


        // If a non-empty id matched no camera, ipCamDevice is still null at this point.
        String model = ipCamDevice.getDeviceData().getType();
        if (model.equals("device_type.ipcam")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts a server value back to progress, e.g. "-20" becomes progress 80; a non-numeric
     * value throws NumberFormatException, which the response listener catches.
     */
    private void updateBrightnessSeekbar(String value) {
        int progress = Integer.valueOf(value) + 100;
        mBrightnessSeekbar.setProgress(progress);
        // setProgress already set the text through the listener; this writes the server's own
        // string over it.
        mBrightnessTextView.setText(value);

    }

    private void updateSaturationSeekbar(String value) {
        // Inverse of the saturation listener, e.g. "10" becomes progress 74.
        int progress = Integer.valueOf(value) + 64;
        mSaturationSeekbar.setProgress(progress);
        mSaturationTextView.setText(value);

    }

    private void updateContrastSeekbar(String value) {
        // Inverse of the contrast listener, with the same offset of 64.
        int progress = Integer.valueOf(value) + 64;
        mContrastSeekbar.setProgress(progress);
        mContrastTextView.setText(value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment][onRequestPermissionsResult] requescode = " + requestCode);
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_RECORD_AUDIO:
                // Previews load whether permission is granted or denied; only the log level
                // differs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                    loadVideoFragments();
                } else {
                    LogUtils.INSTANCE.w("climax.4secure", "[VideoAdjustmentFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                    loadVideoFragments();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment] onResume");
        // The fragment is passed as well as the listener; the first argument is null and the last
        // is true, as in the call shown.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment] onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment] onPause");
    }

    /**
     * Sends the three displayed values as strings together with the first camera's P2P MAC; does
     * nothing when there are no cameras.
     */
    private void doPostIPCAM_Setting() {
        if (ipCamDevices != null && ipCamDevices.size() > 0) {
            IPCamDevice ipCamDevice = ipCamDevices.get(0);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ipcam_mac", ipCamDevice.getP2PMACID());
                jsonObject.put("brightness", mBrightnessTextView.getText());
                jsonObject.put("saturation", mSaturationTextView.getText());
                jsonObject.put("contrast", mContrastTextView.getText());

                // Flip is sent only when the flavor supports it and the switch was set up by
                // setupFlipVideoBlock.
                if (FlavorFactory.getFlavorInstance().isSupportFlipVideo() && mFlipVideoSwitch != null) {
                    jsonObject.put("video_flip", mFlipVideoSwitch.isChecked() ? "1" : "0");
                }
            } catch (JSONException e) {
                LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
            }


            // Both listeners get true for showing errors to the user.
            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(), GlobalInfo.INSTANCE.getSToken(), jsonObject, new IPCAM_SETTINGResponseListener(this, true), new IPCAM_SETTINGErrorListener(this, true), true, null);
        }
    }

    /**
     * Reads the current settings of the first camera through the IPCAM_DEVICE command; the reply
     * goes to IPCAM_DEVICEResponseListener.
     */
    private void doGetIPCAM_Setting() {
        if (ipCamDevices != null && ipCamDevices.size() > 0) {
            IPCamDevice ipCamDevice = ipCamDevices.get(0);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ipcam_mac", ipCamDevice.getP2PMACID());

            } catch (JSONException e) {
                LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
            }
            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), jsonObject, new IPCAM_DEVICEResponseListener(this, true), new IPCAM_DEVICEErrorListener(this, true), true, null);

        }
    }

    /**
     * Static nested class that gets the fragment from the base listener instead of holding it; a
     * successful post only checks the reply for a server error.
     */
    private static class IPCAM_SETTINGResponseListener extends VolleyResponseListener {
        public IPCAM_SETTINGResponseListener(CommandFragment fragment, boolean showErrorDialogToUser) {
            super(fragment, showErrorDialogToUser);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    /**
     * Passes the IPCAM_SETTING command to the base error listener and adds no handling of its own.
     */
    private static class IPCAM_SETTINGErrorListener extends VolleyErrorListener {
        public IPCAM_SETTINGErrorListener(CommandFragment fragment, boolean showErrorDialogToUser) {
            super(fragment, showErrorDialogToUser, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }

    /**
     * Applies the first entry of the reply's data array to the seekbars and, when the flavor
     * supports it, to the flip row.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {
        public IPCAM_DEVICEResponseListener(CommandFragment fragment, boolean showErrorDialogToUser) {
            super(fragment, showErrorDialogToUser);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment commandFragment) {
            boolean ok = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            // The cast holds because this listener is only created by this fragment's
            // doGetIPCAM_Setting.
            VideoAdjustmentFragment fragment = (VideoAdjustmentFragment) commandFragment;
            if (ok && response.has("data")) {
                try {
                    // Only index 0 is read, matching the single camera named in the request.
                    JSONObject jsonObject = response.getJSONArray("data").getJSONObject(0);
                    // Fields are applied in order, so a missing or non-numeric field stops the
                    // ones after it, and the catch below only logs the exception.
                    fragment.updateContrastSeekbar(jsonObject.getString("contrast"));
                    fragment.updateBrightnessSeekbar(jsonObject.getString("brightness"));
                    fragment.updateSaturationSeekbar(jsonObject.getString("saturation"));
                    if (FlavorFactory.getFlavorInstance().isSupportFlipVideo()) {
                        fragment.setupFlipVideoBlock(jsonObject.getString("video_flip"));
                    }
                } catch (Exception e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    /**
     * Passes the IPCAM_DEVICE command to the base error listener; a failed read leaves the
     * seekbars where they were.
     */
    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {
        public IPCAM_DEVICEErrorListener(CommandFragment fragment, boolean showErrorDialogToUser) {
            super(fragment, showErrorDialogToUser, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }
}
