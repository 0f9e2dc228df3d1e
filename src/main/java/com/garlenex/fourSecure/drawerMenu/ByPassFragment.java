/*
 * Lists panel devices with a bypass checkbox for each, or, when the hosting activity's intent
 * carries a "fault_array" extra, lists those faults and asks the user to tick every one. The
 * bypass button finishes the activity with RESULT_OK only when every fault is ticked. In device
 * mode, doGetByPassDevice loads the device array into mBypassList, and each checkbox click sends
 * that row's new bypass flag through doPostByPassDevice; a successful post is followed by
 * doPutByPassDevice. One ByPassAdapter serves both modes and picks its mode by whether mBypassList
 * is null. Row fault styling reads the shared DevicesCenter device list at the same position as
 * the JSON row.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByPassFragment extends CommandFragment {

    private RecyclerView mRecyclerView ;
    private ByPassAdapter mAdapter ;
    /**
     * Keyed by index in the fault array; created only in fault mode, so it is null in device mode.
     */
    private SparseArray<Faults> mFaultsMap;
    /**
     * Null until the device response arrives; once it is set the adapter binds device rows.
     * doPostByPassDevice edits its entries in place so a rebind keeps the chosen state.
     */
    private JSONArray mBypassList;
    private Button mButtonBypass;
    /**
     * Captured when the fragment is constructed and indexed by adapter position in getFaultText
     * and setDeviceStatusAppearance.
     */
    final ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

    /**
     * Number of fault rows currently ticked; the bypass button is enabled only when it equals
     * mFaultsMap.size().
     */
    private int mFautCheckCount = 0;
    public static ByPassFragment newInstance(){
        return new ByPassFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bypass,container,false);
        mRecyclerView = (RecyclerView) view.findViewById(com.sonisafe.nt.R.id.recycler_view);
        mAdapter = new ByPassAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The extra's presence alone picks the mode: any list, even an empty one, selects fault
        // mode, and null selects device mode.
        ArrayList<String> faultList = getActivity().getIntent().getStringArrayListExtra("fault_array");

        boolean isFault = (faultList == null) ? false : true;

        if (isFault){
            LinearLayout faultBlock = (LinearLayout) view.findViewById(R.id.fault_block);
            Button cancelButton = (Button) view.findViewById(com.sonisafe.nt.R.id.cancel_button);
            mButtonBypass = (Button) view.findViewById(R.id.bypass_button);
            faultBlock.setVisibility(View.VISIBLE);
            // Grey text marks the button as not ready; the row checkbox handler recolours and
            // enables it once every fault is ticked.
            mButtonBypass.setTextColor(Color.GRAY);
            mFaultsMap = new SparseArray<>();
            try {
                // Each element is read as a JSON object; if one fails to parse, the exception ends
                // the loop, leaving only the faults read so far in the map.
                JSONArray faultArray =new JSONArray(faultList);

                for (int i = 0; i < faultArray.length(); i++) {
                    Faults faults = new Faults(faultArray.getJSONObject(i));
                    mFaultsMap.put(i,faults);
                }
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
            // In fault mode the adapter is attached at once; in device mode it is attached only
            // after the device list arrives, so the list stays empty until then.
            mRecyclerView.setAdapter(mAdapter);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishCurrentActivity();
                }
            });

            mButtonBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The isEnabled check keeps the result from being reported before the
                        // checkbox handler has enabled the button.
                        if (mButtonBypass.isEnabled()){
                            getActivity().setResult(Activity.RESULT_OK);
                            finishCurrentActivity();
                        }
                }
            });

        }else {
            doGetByPassDevice();
        }


        return view ;
    }

    private void doGetByPassDevice() {
        JSONObject postData = new JSONObject();
        // Empty-body request for the panel's devices; on success the "data" array becomes
        // mBypassList and attaching the adapter starts binding its rows.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICES(), GlobalInfo.INSTANCE.getSToken(), postData, new VolleyResponseListener(this, true) {
            @Override
            public void onResponseExecute(JSONObject jsonObject, CommandFragment fragment) {
                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject)) {
                    try {
                        ByPassFragment byPassFragment = (ByPassFragment) fragment;
                        mBypassList = jsonObject.getJSONArray("data");
                        mRecyclerView.setAdapter(mAdapter);
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }, new VolleyErrorListener(this,true,HomePortalCommands.INSTANCE.getPANEL_DEVICES()){
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {

            }
        }, true, null);
    }

    /**
     * Sends one row's bypass flag ("1" or "0") with its area, zone and device id from the checkbox
     * tag. The cached row is updated first, before the server replies and regardless of the
     * outcome, so a recycled row redraws with the new state.
     */
    private void doPostByPassDevice(BypassTagInfo bypassTagInfo,String bypass){

        JSONObject postJsonObject = new JSONObject();
        try {
            postJsonObject.put("area",bypassTagInfo.mArea);
            postJsonObject.put("zone",bypassTagInfo.mZone);
            postJsonObject.put("device_sid",bypassTagInfo.mDeviceId);
            postJsonObject.put("bypass",bypass);

            ((JSONObject) mBypassList.get(bypassTagInfo.mPosition)).put("bypass",bypass);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // The listeners are static nested classes that receive the fragment as an argument, unlike
        // the anonymous listeners elsewhere in this class.
        sendRESTCommand(HomePortalCommands.INSTANCE.getSET_DEVICES_POST(), GlobalInfo.INSTANCE.getSToken(), postJsonObject, new PostBypassResponseListener(this, true), new PostBypassErrorListener(this, true), true, null);
    }

    /**
     * Sent only after a successful bypass post; it carries an empty body, and its reply is only
     * checked for a server error toast.
     */
    private void doPutByPassDevice(){

        JSONObject postJsonObject = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT(), GlobalInfo.INSTANCE.getSToken(), postJsonObject, new VolleyResponseListener(this, true) {
            @Override
            public void onResponseExecute(JSONObject jsonObject, CommandFragment fragment) {
                CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject);
            }
        }, new VolleyErrorListener(this,true,HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT()){
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {

            }
        }, false, null);
    }

    private static class PostBypassResponseListener extends VolleyResponseListener {
        private PostBypassResponseListener(CommandFragment fragment, boolean showProgress) {
            super(fragment, showProgress);
        }
        @Override
        public void onResponseExecute(JSONObject jsonObject, CommandFragment fragment) {
            // The server check runs first so an error toast appears; the follow-up request is sent
            // only when it passes.
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject);
            ByPassFragment thisFragment = (ByPassFragment) fragment;
            if(success) {
                thisFragment.doPutByPassDevice();
            }
        }
    }

    private static class PostBypassErrorListener extends VolleyErrorListener {
        private PostBypassErrorListener(CommandFragment fragment, boolean blockUi) {
            super(fragment, blockUi, HomePortalCommands.INSTANCE.getSET_DEVICES_POST());
        }
        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * Returns the device name when it is non-empty; otherwise it builds a label from the area and
     * zone. For example, with an empty name, area "2" and no "5" on a multi-area panel, the result
     * is the v2_area text + "2 " + the v2_zone text + "5"; on a single-area panel it is the
     * v2_zone text + "5". Any missing key gives null.
     */
    private String getStrNameOrAreaZone(JSONObject item){
        String name;
        String area;
        String number;
        try {
            name = item.getString("name");
            if (name != null && !name.equals("")) {
                return name;
            }else{
                if (PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas() != 1){
                    area = item.getString("area");
                    number = item.getString("no");

                    name = getResources().getString(R.string.v2_area) + area + " "
                            + getResources().getString(R.string.v2_zone) + number;
                }else{
                    number =item.getString("no");
                    name = getResources().getString(R.string.v2_zone) + number;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            name = null;
        }
        return name;
    }

    /**
     * Binds device rows when mBypassList is set and fault rows otherwise; getItemCount uses the
     * same test.
     */
    public class ByPassAdapter extends RecyclerView.Adapter<ByPassAdapter.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mDeviceName;
            private TextView mDeviceFault;
            private CheckBox mCheckBox;
            private LinearLayout mFaultColor;
            private TextView mDevice;

            public ViewHolder(View itemView) {
                super(itemView);
                mDeviceName = (TextView)itemView.findViewById(R.id.device_name);
                mDeviceFault = (TextView)itemView.findViewById(R.id.device_fault);
                mCheckBox = (CheckBox)itemView.findViewById(R.id.check_bypass);
                mFaultColor = (LinearLayout)itemView.findViewById(R.id.fault_color);
                mDevice = (TextView) itemView.findViewById(R.id.device_name_center);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bypass_list_row,parent,false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder , final int position) {

            if (mBypassList != null){
                // Defaults of "" mean a missing key leaves the row with empty identifiers and an
                // unchecked box, since "".equals("1") is false.
                String area = "",number = "",deviceId = "",
                        bypass = "";
                try {
                    holder.mDeviceName.setText(getStrNameOrAreaZone((JSONObject) mBypassList.get(position)));
                    holder.mDevice.setText(getStrNameOrAreaZone((JSONObject) mBypassList.get(position)));
                    area = ((JSONObject) mBypassList.get(position)).getString("area");
                    number = ((JSONObject) mBypassList.get(position)).getString("no");
                    deviceId = ((JSONObject) mBypassList.get(position)).getString("device_id");

                    bypass = ((JSONObject) mBypassList.get(position)).getString("bypass");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the string "1" counts as bypassed; any other value unchecks the box, which
                // must be set explicitly because holders are recycled.
                if(bypass.equals("1")){
                    holder.mCheckBox.setChecked(true);
                }else{
                    holder.mCheckBox.setChecked(false);
                }
                // Fault colours come from the DevicesCenter list at the same position, not from
                // the JSON row.
                setDeviceStatusAppearance(holder, position);
                // The tag carries the position and identifiers so the click handler can build the
                // request and update the matching cached row.
                holder.mCheckBox.setTag(new BypassTagInfo(position,area,number,deviceId));
                // The listener is replaced on every bind so a recycled holder never acts on the
                // row it showed before.
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click has already toggled the box, so isChecked gives the new state
                        // that is sent.
                        boolean isBypass = ((CheckBox)v).isChecked();
                        BypassTagInfo bypassTagInfo = (BypassTagInfo) holder.mCheckBox.getTag();
                        if (isBypass){
                            doPostByPassDevice(bypassTagInfo,"1");

                        }else {
                            doPostByPassDevice(bypassTagInfo,"0");
                        }
                    }
                });

            }else{
                // Fault mode: every row gets the out-of-order background.
                final Faults faults = mFaultsMap.get(position);
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.outOfOrderListRowBackgoundColor));
                // A fault object with only a "fault" key leaves mType null and shows as one
                // centred line; device faults show the name and the fault text separately.
                if (!faults.isDeviceFault()){
                    holder.mDevice.setVisibility(View.VISIBLE);
                    holder.mDeviceName.setVisibility(View.GONE);
                    holder.mDeviceFault.setVisibility(View.GONE);
                    holder.mDevice.setText(faults.mFault);
                    holder.mDevice.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                }else {
                    holder.mDevice.setVisibility(View.GONE);
                    holder.mDeviceName.setVisibility(View.VISIBLE);
                    holder.mDeviceFault.setVisibility(View.VISIBLE);
                    holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                    holder.mDeviceFault.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                    // An empty name falls back to a zone label; for zone "3" the text is the
                    // v2_zone string + " 3".
                    if (!faults.mName.equals("")){
                        holder.mDeviceName.setText(faults.mName);
                    }else {
                        String zoneName = UIHelper.INSTANCE.getResString(R.string.v2_zone)+ " " + faults.mZone;
                        holder.mDeviceName.setText(zoneName);
                    }
                    holder.mDeviceFault.setText(faults.mFault);
                }

                // Restored from the Faults object because recycled holders keep their previous
                // checkbox state.
                holder.mCheckBox.setChecked(faults.mChecked);
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = ((CheckBox)v).isChecked();
                        faults.mChecked = isChecked;
                        if (isChecked){
                            // With three faults, ticking the third makes the count 3 and enables
                            // the button; unticking any one drops it to 2 and disables it again.
                            mFautCheckCount++;
                            if (mFautCheckCount == mFaultsMap.size()){
                                mButtonBypass.setEnabled(true);
                                mButtonBypass.setTextColor(getResources().getColor(R.color.add_device_button_text));
                            }
                        }else {
                            mFautCheckCount--;
                            if (mFautCheckCount != mFaultsMap.size()){
                                mButtonBypass.setEnabled(false);
                                mButtonBypass.setTextColor(Color.GRAY);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Uses the same null test on mBypassList as onBindViewHolder, so the count and the
            // binding mode always agree.
            return (mBypassList != null )? mBypassList.length(): mFaultsMap.size();
        }

    }

    /**
     * Per-row request data attached to the checkbox; mZone holds the row's "no" value.
     */
    private class BypassTagInfo {
        private int mPosition;
        public String mArea;
        public String mZone;
        private String mDeviceId;

        private BypassTagInfo(int mPosition,String area, String zone, String deviceId) {
            this.mArea = area;
            this.mZone = zone;
            this.mDeviceId = deviceId;
            this.mPosition = mPosition;
        }
    }

    /**
     * An object with more than one key is read as a device fault with all seven fields; a
     * single-key object reads only "fault". If a key is missing, reading stops there, so the
     * fields after it stay null.
     */
    private class Faults {
        private String mFault;
        private String mArea;
        private String mZone;
        private String mDeviceID;
        private String mName;
        private String mType;
        private String mTypeNo;
        private boolean mChecked;

        private Faults(JSONObject jsonObject) {
            try {
                if (jsonObject.length() > 1){
                    mFault = jsonObject.getString("fault");
                    mArea = jsonObject.getString("area");
                    mZone = jsonObject.getString("zone");
                    mDeviceID = jsonObject.getString("device_id");
                    mName = jsonObject.getString("name");
                    mType  = jsonObject.getString("type");
                    mTypeNo = jsonObject.getString("type_no");
                }else {
                    mFault  = jsonObject.getString("fault");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Device faults are recognised by a non-null mType. A device fault missing a key before
         * "type" is therefore shown as a plain fault.
         */
        private boolean isDeviceFault(){
            return mType != null;
        }
    }

    /**
     * Maps each known status code of the device at this position to a localized string, skips
     * unknown codes, and joins the results with " , ". For example, low_battery plus tamper_open
     * gives "<low battery text> , <tamper open text>". The result is "" when devices is null.
     */
    private String getFaultText(int position){
        String text = "";
        List devFault = new ArrayList();
        if (devices != null) {
            for (int k = 0; k < devices.get(position).getStatusFault().size(); k++) {
                switch (devices.get(position).getStatusFault().get(k)) {
                    case "device_status.low_battery":
                        devFault.add(getResources().getString(R.string.v2_de_fault_low_battery));
                        break;
                    case "device_status.control_error":
                        devFault.add(getResources().getString(R.string.v2_de_fault_control_error));
                        break;
                    case "device_status.supervision_error":
                        devFault.add(getResources().getString(R.string.v2_de_fault_supervision_error));
                        break;
                    case "device_status.tamper_open":
                        devFault.add(getResources().getString(R.string.v2_de_fault_tamper_open));
                        break;
                }
            }
            text = TextUtils.join(" , ",devFault);
        }
        return text;
    }

    private void setDeviceStatusAppearance(final ByPassAdapter.ViewHolder holder, int position) {
        ArrayList<String> device_status = devices.get(position).getStatusFault();

        // The whole styling step is skipped when the flavor hides faults by service plan and the
        // plan level is "0". The holder then keeps whatever visibility and colours it had before.
        if (!(FlavorFactory.getFlavorInstance().hideFaultAccordingToServicePlan() && GlobalInfo.INSTANCE.getSServicePlanLevel().equals("0"))) {
            // A device with any fault shows the name and fault lines on the out-of-order
            // background; a device without faults shows only the centred name on the normal
            // background.
            if (device_status.size() != 0) {
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.outOfOrderListRowBackgoundColor));
                holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                holder.mDeviceFault.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                holder.mDeviceName.setVisibility(View.VISIBLE);
                holder.mDeviceFault.setVisibility(View.VISIBLE);
                holder.mDevice.setVisibility(View.GONE);
                holder.mDeviceFault.setText(getFaultText(position));
            }else{
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.listRowBackgoundColor));
                holder.mDevice.setVisibility(View.VISIBLE);
                holder.mDeviceName.setVisibility(View.GONE);
                holder.mDeviceFault.setVisibility(View.GONE);
            }
        }
    }

}
