/*
 * Lets the user bind at most one window-covering device to the IP camera whose MAC address comes
 * from the activity intent's "macID" extra. The view lists only such devices from DevicesCenter,
 * and each resume fetches the saved binding with the IPCAM_DEVICE command. The fetch response
 * stores the bound sid in mBinding, which onBindViewHolder moves into mBindingResult once that row
 * is bound. Taps then toggle mBindingResult. Submit posts it with the IPCAM_SETTING command and
 * closes the activity when the response check passes, while a failed request shows a toast.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RollerShutterFragment extends CommandFragment {

    /**
     * Camera MAC address, read from the intent in onCreateView and sent as ipcam_mac by both the
     * fetch and the post.
     */
    private String mMacID;
    private RecyclerView mRecyclerView;
    private RollerShutterAdapter mAdapter;
    /**
     * Sid from the last server fetch, applied once: onBindViewHolder copies it into mBindingResult
     * and blanks it when the matching row is bound.
     */
    private String mBinding;
    /**
     * Selection that submit sends: a sid, an empty string after the user unchecks the checked row,
     * or null from a fetch response until the saved row is bound.
     */
    private String mBindingResult;
    /**
     * Adapter positions index straight into this list, so row order follows the DevicesCenter
     * order of the filtered devices.
     */
    private ArrayList<Device> mDeviceList = new ArrayList<>();

    public static RollerShutterFragment newInstance() {
        return new RollerShutterFragment();
    }

    public RollerShutterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_doorlockbinding, container, false);
        mRecyclerView = view.findViewById(com.sonisafe.nt.R.id.recycler_view);
        mAdapter = new RollerShutterAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        Intent recIntent;
        recIntent = getActivity().getIntent();
        mMacID = recIntent.getStringExtra("macID");

        Button submitBtn = view.findViewById(R.id.submit_button);
        Button cancelBtn = view.findViewById(com.sonisafe.nt.R.id.cancel_button);

        DevicesCenter dc = DevicesCenter.getInstace();
        ArrayList<Device> list = dc.getDevices();

        // Only devices whose type equals device_type.window_covering exactly become rows; every
        // other device is skipped.
        for(int i=0; i<list.size(); i++)
        {
            Device dev = list.get(i);
            String devType = dev.getType();
            if(devType.equals("device_type.window_covering"))
                mDeviceList.add(dev);
        }

        submitBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts the current selection; the activity closes only from the response
                        // listener, after the response check passes.
                        doPostIPCamSetting();
                    }
                }
        );

        cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishCurrentActivity();
                    }
                }
        );

        return view;
    }

    /**
     * Fetching on every resume means an unsent tap is lost when the screen comes back, because the
     * response resets mBindingResult.
     */
    @Override
    public void onResume() {
        super.onResume();

        // get saved bindings from server
        doGetIPCAM_Setting();
    }

    public class RollerShutterAdapter extends RecyclerView.Adapter<RollerShutterAdapter.ViewHolder>{

        private Context mContext;
        /**
         * The last tapped row's position; -1 until a row is tapped. The check marks follow
         * mBindingResult.
         */
        private int lastCheckedPos = -1;

        public RollerShutterAdapter(Context context) {
            mContext = context;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mDeviceName;
            private RadioButton mRadioButton;
            private TextView mAreaType;
            private ImageView mIcon;

            public ViewHolder(View view) {
                super(view);
                mDeviceName = view.findViewById(R.id.name_text_view);
                mRadioButton = view.findViewById(R.id.radio_button);
                mAreaType = view.findViewById(R.id.area_type_text_view);
                mIcon = view.findViewById(R.id.icon_image_view);
                mRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // NO_POSITION means the holder has no adapter position, for example while
                        // the list is changing, so the tap is ignored.
                        lastCheckedPos = getAdapterPosition();
                        if (lastCheckedPos == RecyclerView.NO_POSITION)
                            return;
                        String tappedSid = mDeviceList.get(lastCheckedPos).getSid();
                        // Tapping the checked row clears the selection, otherwise the tapped sid
                        // replaces it: with "12" selected, tapping "12" gives "" and tapping "7"
                        // gives "7".
                        mBindingResult = tappedSid.equals(mBindingResult) ? "" : tappedSid;
                        // Rebinding every row unchecks the previously checked radio button, so at
                        // most one row shows as checked.
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public RollerShutterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_list_row_single, parent, false);
            return new RollerShutterAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RollerShutterAdapter.ViewHolder holder, final int position) {
            resetViewHolder(holder);
            if(mDeviceList != null) {
                holder.mDeviceName.setText(getStrNameOrAreaZone(mDeviceList.get(position)));
                holder.mIcon.setImageResource(UIHelper.INSTANCE.mapTypeToDeviceIconResourceID(mDeviceList.get(position)));
                Device origDev = null;
                String sid = mDeviceList.get(position).getSid();
                DevicesCenter dc = DevicesCenter.getInstace();
                // The area label comes from the DevicesCenter entry for this sid and is set only
                // when a device is found.
                origDev = dc.getDeviceBySID(sid);
                if(origDev !=null)
                {
                    String areaTextString = UIHelper.INSTANCE.getAreaTypeString(origDev);
                    holder.mAreaType.setText(areaTextString);
                }

                // Set to true or false on every bind because holders are recycled and would
                // otherwise keep another row's check state.
                holder.mRadioButton.setChecked(sid != null && sid.equals(mBindingResult));

                // Example: after a fetch with mBinding "12" and mBindingResult null, row "12"
                // fails the check above, is checked here, and leaves mBinding "" and
                // mBindingResult "12" for later binds.
                if(mBinding != null && mBinding.equals(sid))
                {
                    holder.mRadioButton.setChecked(true);
                    mBinding = "";
                    mBindingResult = sid;
                }

            }
        }

        /**
         * Restores the normal text colour on each bind before the row's content is set.
         */
        private void resetViewHolder(ViewHolder holder) {
            int normalTextColor = ContextCompat.getColor(mContext, R.color.generalTextColor);
            holder.mDeviceName.setTextColor(normalTextColor);
            holder.mAreaType.setTextColor(normalTextColor);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return (mDeviceList == null) ? 0 : mDeviceList.size();
        }
    }

    /**
     * Handles the saved-binding fetch: reads data[0].rolling_door_list into mBinding and refreshes
     * the list so onBindViewHolder can apply it.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {

        IPCAM_DEVICEResponseListener(CommandFragment f, boolean loadingDialog) {
            super(f, loadingDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment f) {
            boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            RollerShutterFragment rf = (RollerShutterFragment) f;
            if (isSuccess) {
                try {
                    // A missing or empty data array throws, and the catch only logs it, so
                    // mBinding, mBindingResult and the list stay as they were.
                    JSONArray jsonAry = response.getJSONArray("data");
                    JSONObject jsonObj = jsonAry.getJSONObject(0);
                    rf.mBinding = jsonObj.optString("rolling_door_list");
                    // The server's binding replaces a tap not yet sent, so only its row is checked.
                    rf.mBindingResult = null;

                    rf.mAdapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    /**
     * onErrorExecute is empty, so a failed fetch changes no field of the fragment here.
     */
    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        IPCAM_DEVICEErrorListener(CommandFragment f, boolean openLoadingDialog) {
            super(f, openLoadingDialog, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment f) {
        }
    }

    private static class PostRollerShutterResponseListener extends VolleyResponseListener {

        PostRollerShutterResponseListener(CommandFragment f, boolean loadingDialog) {
            super(f, loadingDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment f) {
            // When the check fails, nothing else happens here, so the user stays on the screen and
            // can submit again.
            boolean needToFinish = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            RollerShutterFragment sf = (RollerShutterFragment) f;
            if (needToFinish) {
                sf.finishCurrentActivity();
            }
        }
    }
    private static class PostRollerShutterErrorListener extends VolleyErrorListener {

        PostRollerShutterErrorListener(CommandFragment f, boolean openLoadingDialog) {
            super(f, openLoadingDialog, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment f) {
            RollerShutterFragment sf = (RollerShutterFragment) f;
            // Any transport failure of the post gets the same control-failed message, shown as a
            // long toast.
            Toast.makeText(sf.getContext(), sf.getResources().getString(R.string.v2_mg_command_error_control_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the device name when it is non-empty, otherwise a label built from resource strings
     * and the device's area and zone. Example: with two areas, area "1" and zone "5" give the
     * v2_area text + "1 " + the v2_zone text + "5".
     */
    private String getStrNameOrAreaZone(Device device) {
        String deviceName = device.getName();
        if (deviceName != null && !deviceName.equals(""))
            return deviceName;

        String rs;

        PanelCenter pc = PanelCenter.Companion.getInstace();
        int mNumOfAreas = pc.getPanel().getMNumberOfAreas();

        // The area number is included whenever the panel's area count is anything but exactly one.
        if(mNumOfAreas != 1) {
            String areaNoString = device.getArea();
            String zoneNoString = device.getZone();
            rs = getResources().getString(R.string.v2_area) + areaNoString + " " + getResources().getString(R.string.v2_zone) + zoneNoString;
            return rs;
        }
        else
        {
            String zoneNoString = device.getZone();
            rs = getResources().getString(R.string.v2_zone) + zoneNoString;

        }

        return rs;
    }

    private class ShutterTagInfo {
        public String mArea;
        public String mZone;
        public String mDeviceId;
        public  int mPosition;

        public ShutterTagInfo(int position, String area, String zone, String deviceId) {
            mArea = area;
            mZone = zone;
            mDeviceId = deviceId;
            mPosition = position;
        }
    }

    private void doGetIPCAM_Setting() {
        JSONObject jSon = new JSONObject();
        try {
            // If put throws, the error is only logged and the request is still sent.
            jSon.put("ipcam_mac", mMacID);
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), jSon,
                new IPCAM_DEVICEResponseListener(this, true),
                new IPCAM_DEVICEErrorListener(this, true), true, null);
    }

    private void doPostIPCamSetting() {
        JSONObject jSon = new JSONObject();
        try {
            jSon.put("ipcam_mac", mMacID);
            // Sends mBindingResult as it stands, which is an empty string after the user unchecks
            // the checked row.
            jSon.put("rolling_door_list", mBindingResult);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(), GlobalInfo.INSTANCE.getSToken(), jSon,
                new PostRollerShutterResponseListener(this, true),
                new PostRollerShutterErrorListener(this, true), true, null);
    }
}
