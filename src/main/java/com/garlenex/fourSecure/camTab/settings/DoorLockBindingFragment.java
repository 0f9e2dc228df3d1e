/*
 * Lets the user choose which devices are bound to the IP camera named by the activity's "macID"
 * extra. onCreateView keeps only devices of three listed types from DevicesCenter and shows one
 * check-box row for each. onResume asks the server for the camera's current binding, and the first
 * successful reply seeds mBindingList with the bound SIDs and refreshes the rows. Checking or
 * unchecking a row adds or removes that device's SID in mBindingList. Submit posts the SIDs joined
 * by commas together with the MAC and closes the activity when the server accepts them.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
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

public class DoorLockBindingFragment extends CommandFragment {

    private RecyclerView mRecyclerView;
    private DoorlockAdapter mAdapter;

    /**
     * Devices shown as rows, in DevicesCenter order; adapter position indexes this list directly.
     */
    private ArrayList<Device> mDeviceList = new ArrayList<>();
    /**
     * SIDs currently selected, kept in the order they were added, which is the order in which they
     * are posted.
     */
    private ArrayList<String> mBindingList = new ArrayList<>();

    private String mMacID;
    /**
     * Null until the first successful IPCAM_DEVICE reply and non-null after it; only its null-ness
     * is tested, to decide whether to seed the selection.
     */
    private String mBinding;
    private String BINDING_DEVICE = "1";
    private String UNBINDING_DEVICE = "0";

    public static DoorLockBindingFragment newInstance() {
        return new DoorLockBindingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorlockbinding, container, false);

        mRecyclerView = view.findViewById(com.sonisafe.nt.R.id.recycler_view);

        mAdapter = new DoorlockAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setAdapter(mAdapter);

        // The same MAC is sent as ipcam_mac in both the load and the submit requests.
        mMacID = getActivity().getIntent().getStringExtra("macID");
        Button submitBtn = view.findViewById(R.id.submit_button);
        Button cancelBtn = view.findViewById(com.sonisafe.nt.R.id.cancel_button);

        // The filter keeps devices whose type equals one of the three strings and preserves their
        // order.
        ArrayList<Device> list = DevicesCenter.getInstace().getDevices();
        for (int i = 0; i < list.size(); i++) {
            Device device = list.get(i);
            if ((device.getType().equals("device_type.dido50")) || (device.getType().equals("device_type.door_lock")) || (device.getType().equals("device_type.door_lock_secure"))) {
                mDeviceList.add(device);
            }
        }

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPostIPCamSetting();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The binding is reloaded each time the screen comes back. The first load sets the check
        // marks from the server state, and later loads keep the user's selection.
        doGetIPCAM_Setting();
    }

    /**
     * Builds the row label. A non-empty device name is used as is. Otherwise the label is the area
     * and zone when the panel's area count is not 1, or the zone alone when it is. For example, an
     * unnamed device in area 2, zone 5, on a two-area panel gives the area label + "2 " + the zone
     * label + "5".
     */
    private String getStrNameOrAreaZone(Device device) {
        String Area;
        String Zone;
        String strText = null;
        String devName = device.getName();
        if ((devName == null) || (devName.equals(""))) {
            if (PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas() != 1) {
                Area = device.getArea();
                Zone = device.getZone();
                strText = getResources().getString(R.string.v2_area) + Area + " " + getResources().getString(R.string.v2_zone) + Zone;
            } else {
                Zone = device.getZone();
                strText = getResources().getString(R.string.v2_zone) + Zone;
            }
        } else {
            strText = devName;
        }
        return strText;
    }

    /**
     * Reads the outer fragment's mDeviceList and mBindingList directly, so changes to them show
     * after a notifyDataSetChanged.
     */
    public class DoorlockAdapter extends RecyclerView.Adapter<DoorlockAdapter.ViewHolder> {
        private Context mContext;

        public DoorlockAdapter(Context context) {
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_list_row_multi, parent, false);
            return new ViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows are recycled, so the text colors are reset on every bind.
            resetViewHolder(holder);

            //Get the device item
            if (mDeviceList != null) {
                //Set device name
                holder.mDeviceName.setText(getStrNameOrAreaZone(mDeviceList.get(position)));

                final String area_id = mDeviceList.get(position).getArea();
                final String zone_id = mDeviceList.get(position).getZone();
                final String sid = mDeviceList.get(position).getSid();
                // The device is looked up again by SID only to get its area type text, which is
                // set only when the lookup finds it.
                Device device = DevicesCenter.getInstace().getDeviceBySID(sid);

                if (device != null){
                    holder.mAreaType.setText(UIHelper.INSTANCE.getAreaTypeString(device));
                }

                // mBindingList holds the current selection, filled from the server list on the
                // first response. A row is checked when its SID is in that list.
                if (mBindingList.contains(sid)) {
                    holder.mCheckBox.setChecked(true);
                } else {
                    holder.mCheckBox.setChecked(false);
                }

                // The tag carries this row's position and IDs.
                holder.mCheckBox.setTag(new DoorLockTagInfo(position, area_id, zone_id, sid));

                // The listener is replaced on each bind and uses the position captured for this
                // bind to fetch the SID from mDeviceList.
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isChecked() is read after the click has toggled the box, so it gives the
                        // new state.
                        boolean checked = ((CheckBox)v).isChecked();
                        DoorLockTagInfo info = (DoorLockTagInfo) holder.mCheckBox.getTag();

                        if (checked) {
                            mBindingList.add(mDeviceList.get(position).getSid());
                        } else {
                            mBindingList.remove(mDeviceList.get(position).getSid());
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        private void resetViewHolder(ViewHolder holder) {
            holder.mDeviceName.setTextColor(ContextCompat.getColor(mContext, R.color.generalTextColor));
            holder.mAreaType.setTextColor(ContextCompat.getColor(mContext, R.color.generalTextColor));
        }

        @Override
        public int getItemCount() {
            // An empty device list gives zero rows.
            return (mDeviceList != null) ? mDeviceList.size() : 0;
        }

        public  class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mDeviceName;
            private TextView mDeviceFault;
            private LinearLayout mFaultColor;
            private CheckBox mCheckBox;
            private TextView mAreaType;

            /**
             * Only the name, check box and area type views are looked up from the row layout.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                mDeviceName = (TextView) itemView.findViewById(R.id.name_text_view);
                mCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                mAreaType = (TextView) itemView.findViewById(R.id.area_type_text_view);
            }
        }
    }


    /**
     * Holds the row data attached to each check box as its tag.
     */
    private class DoorLockTagInfo {
        public int mPosition;

        public String mArea;

        public String mZone;

        public String mDeviceId;

        public  DoorLockTagInfo (int position, String area, String zone, String deviceId) {
            this.mArea = area;
            this.mZone = zone;
            this.mDeviceId = deviceId;
            this.mPosition = position;
        }
    }

    /**
     * Joins mBindingList with commas and posts it with the camera MAC. For example, ["12", "34",
     * "56"] becomes "12,34,56", and an empty selection posts an empty string.
     */
    private void doPostIPCamSetting() {

        JSONObject jsonObject = new JSONObject();

        String binding = "";

        if (mBindingList.size() != 0) {
            for (int i = 0; i < mBindingList.size(); i++) {
                // The comma goes after every entry except the last, so the string has no trailing
                // separator.
                if (i != mBindingList.size()-1) {
                    binding = binding + mBindingList.get(i) + ",";
                } else {
                    binding = binding + mBindingList.get(i);
                }
            }
        }

        try {
            jsonObject.put("ipcam_mac", mMacID);
            jsonObject.put("door_lock_list", binding);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // Goes to the IPCAM_SETTING command with the session token. Both listeners receive this
        // fragment and the progress flag.
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getIPCAM_SETTING(),
                GlobalInfo.INSTANCE.getSToken(),
                jsonObject,
                new PostDoorLockResponseListener(DoorLockBindingFragment.this, true),
                new PostDoorLockErrorListener(DoorLockBindingFragment.this, true),
                true,
                null
        );
    }

    /**
     * Static, and it receives the fragment as an argument, so it holds no implicit reference to
     * it.
     */
    private static class PostDoorLockResponseListener extends VolleyResponseListener {
        public PostDoorLockResponseListener(CommandFragment fragment, boolean showProgressIndicator) {
            super(fragment, showProgressIndicator);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            DoorLockBindingFragment currentFragment = (DoorLockBindingFragment) fragment;

            // The activity is finished only when the response check passes; otherwise the screen
            // stays open with the user's selection intact.
            if (isSuccess) {
                currentFragment.finishCurrentActivity();
            }
        }
    }

    private static class PostDoorLockErrorListener extends VolleyErrorListener {

        public PostDoorLockErrorListener(CommandFragment fragment, boolean showProgressIndicator) {
            super(fragment, showProgressIndicator, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            // Any transport-level failure of the submit shows the same long toast, and the
            // selection is kept so it can be resubmitted.
            DoorLockBindingFragment currentFragment = (DoorLockBindingFragment) fragment;

            Toast.makeText(
                    currentFragment.getContext(),
                    currentFragment.getResources().getString(R.string.v2_mg_command_error_control_failed),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    // check IPCAM current door lock binding
    private void doGetIPCAM_Setting() {
        // The load request carries only the camera MAC.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ipcam_mac", mMacID);
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getIPCAM_DEVICE(),
                GlobalInfo.INSTANCE.getSToken(),
                jsonObject,
                new DoorLockBindingFragment.IPCAM_DEVICEResponseListener(DoorLockBindingFragment.this, true),
                new DoorLockBindingFragment.IPCAM_DEVICEErrorListener(DoorLockBindingFragment.this,true),
                true,
                null
        );
    }

    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {
        public IPCAM_DEVICEResponseListener(CommandFragment fragment, boolean showProgressIndicator) {
            super(fragment, showProgressIndicator);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            DoorLockBindingFragment currentFragment = (DoorLockBindingFragment) fragment;

            if (isSuccess) {
                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    // Only the first element of "data" is used; a missing or empty array throws,
                    // and the catch below leaves the selection and rows unchanged.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    // check binding list
                    if (currentFragment.mBinding == null) {
                        // Brackets and spaces are stripped before splitting on commas. For
                        // example, "[12, 34]" becomes "12,34" and then ["12", "34"]. Only SIDs of
                        // listed devices are added, in mDeviceList order and without duplicates. A
                        // missing key yields [""].
                        java.util.List<String> bound = java.util.Arrays.asList(jsonObject.optString("door_lock_list").replace("[", "").replace("]", "").replace(" ", "").split(","));
                        for (Device device : currentFragment.mDeviceList) {
                            if (bound.contains(device.getSid()) && !currentFragment.mBindingList.contains(device.getSid())) {
                                currentFragment.mBindingList.add(device.getSid());
                            }
                        }
                    }
                    // optString never returns null, so after any successful reply mBinding is
                    // non-null and seeding is skipped from then on.
                    currentFragment.mBinding = jsonObject.optString("door_lock_list");

                    // Rebinding the rows applies mBindingList to the check boxes.
                    currentFragment.mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        public IPCAM_DEVICEErrorListener(CommandFragment fragment, boolean showProgressIndicator) {
            super(fragment, showProgressIndicator, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        /**
         * Adds no handling of its own, so a failed load leaves the rows as they were.
         */
        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }
}
