/*
 * Shows and sets a camera's speaker volume with a seek bar. onCreateView reads the camera id from
 * the activity intent and builds the device list, using every known IP camera when the id is empty
 * and a single looked-up camera otherwise. Each onResume sends IPCAM_DEVICE for the first device
 * and moves the bar to the returned "spk_volume". Dragging updates the label with a value rounded
 * down to a multiple of five, never below 1, and releasing the thumb posts that label text as the
 * new volume through IPCAM_SETTING.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChimeFragment extends CommandFragment {

    private TextView mChimeValueTextView;
    private SeekBar mChimeSeekbar;


    /**
     * Only element 0 is ever used by the get and post requests, so with an empty camera id just
     * the first device in DevicesCenter's list is read and changed.
     */
    private ArrayList<IPCamDevice> ipCamDevices;
    private String mCamID;

    public static ChimeFragment newInstance() {
        return new ChimeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mCamID = getActivity().getIntent().getStringExtra(ChimeActivity.EXTRA_CAM_ID);

        View viewInstance = inflater.inflate(R.layout.fragment_chime, container, false);

        this.mChimeSeekbar = (SeekBar) viewInstance.findViewById(R.id.chime_seekBar);
        this.mChimeValueTextView = (TextView) viewInstance.findViewById(R.id.chime_value);

        viewInstance.findViewById(R.id.low_block);

        setupChimeSeekbar();

        // An empty id selects the whole camera list; otherwise the list holds exactly the device
        // found for that id.
        if (mCamID.isEmpty())
            ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        else {
            ipCamDevices = new ArrayList<>();

            IPCamDevice camDevice = DevicesCenter.getInstace().getCamDeviceBySid(mCamID);
            ipCamDevices.add(camDevice);
        }


        return viewInstance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The volume is re-fetched on every resume, so the bar reflects the device after returning
        // to this screen.
        doGetIPCAM_Setting();
    }


    /**
     * Sends the chosen volume as a string together with the first device's P2P MAC; nothing is
     * sent when the list is null or empty.
     */
    private void doPostIPCAM_Setting(String volumeSet) {

        if(ipCamDevices != null && ipCamDevices.size() > 0)
        {
            IPCamDevice activeDevice = ipCamDevices.get(0);

            JSONObject postModeJSONObject = new JSONObject();

            try {
                postModeJSONObject.put("ipcam_mac", activeDevice.getP2PMACID());
                postModeJSONObject.put("spk_volume", volumeSet);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(), GlobalInfo.INSTANCE.getSToken(), postModeJSONObject, new PostIPCAMResponseListener(this, true), new PostIPCAMErrorListener(this, true), true, null);
        }
    }

    private static class PostIPCAMResponseListener extends VolleyResponseListener {

        public PostIPCAMResponseListener(CommandFragment referencedFragment, boolean willTogglePendingCommandUI) {
            super(referencedFragment, willTogglePendingCommandUI);
        }

        @Override
        public void onResponseExecute(JSONObject jsonObject, CommandFragment referencedFragment) {
            // A successful post needs no UI change; the check only surfaces server errors.
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject);
        }
    }

    private static class PostIPCAMErrorListener extends VolleyErrorListener {

        public PostIPCAMErrorListener(CommandFragment referencedFragment, boolean willTogglePendingCommandUI) {
            super(referencedFragment, willTogglePendingCommandUI, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment referencedFragment) {
        }
    }


    /**
     * Asks for the first device's settings by its P2P MAC; a JSONException while building the
     * params is only logged and the request is still sent.
     */
    private void doGetIPCAM_Setting() {

        if(ipCamDevices != null && ipCamDevices.size() > 0)
        {
            IPCamDevice activeDevice = ipCamDevices.get(0);


            JSONObject paramsJSONObject = new JSONObject();

            try {
                paramsJSONObject.put("ipcam_mac", activeDevice.getP2PMACID());
            } catch (JSONException e1) {
                LogUtils.INSTANCE.d("climax.4secure", e1.getMessage());
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), paramsJSONObject, new IPCAM_DEVICEResponseListener(this, true), new IPCAM_DEVICEErrorListener(this, true), true, null);
        }

    }

    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {

        public IPCAM_DEVICEResponseListener(CommandFragment referencedFragment, boolean willTogglePendingCommandUI) {
            super(referencedFragment, willTogglePendingCommandUI);
        }

        @Override
        public void onResponseExecute(JSONObject jsonObject, CommandFragment referencedFragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject)) {
                if (jsonObject.has("data")) {
                    try {
                        // Only the first entry of "data" is read; a missing key, an empty array or
                        // a non-numeric volume throws and is logged, leaving the bar as it was.
                        String volume  = jsonObject.getJSONArray("data").getJSONObject(0).getString("spk_volume");
                        ((ChimeFragment) referencedFragment).updateChimeSeekbar(volume);
                    }
                    catch (Exception e)
                    {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }
    }

    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        public IPCAM_DEVICEErrorListener(CommandFragment referencedFragment, boolean willTogglePendingCommandUI) {
            super(referencedFragment, willTogglePendingCommandUI, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment referencedFragment) {
        }
    }

    private void setupChimeSeekbar() {

        mChimeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updated continuously as the user slides the thumb
                int value = 0;

                // Maps progress to a volume label, assuming a 0–100 bar: progress 50 gives
                // 4950/100 = 49, plus 1 is 50, stays 50; progress 3 gives 2, then 3, then 0, which
                // becomes 1; progress 100 gives 99, then 100. Integer division already truncates,
                // so Math.round has nothing to round.
                value = Math.round((progress * 99) / 100);
                value+=1;
                value = (value/5)*5;
                // The floor to a multiple of five turns 1–4 into 0, so 0 is raised to 1 to keep
                // the lowest volume audible.
                value = value == 0 ? 1 :value;
                mChimeValueTextView.setText(String.valueOf(value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // called when the user first touches the SeekBar
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // called after the user finishes moving the SeekBar

                doPostIPCAM_Setting(mChimeValueTextView.getText().toString());
            }
        });


    }

    /**
     * Called from the device response listener; Integer.valueOf throws on non-numeric text, and
     * that exception is caught by the listener's try block.
     */
    private void updateChimeSeekbar(String volumeSet) {
        mChimeSeekbar.setProgress(Integer.valueOf(volumeSet));
        mChimeValueTextView.setText(volumeSet);
    }

}
