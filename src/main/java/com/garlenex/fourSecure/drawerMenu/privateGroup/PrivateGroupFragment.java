/*
 * Lists the gateways this account can switch to and switches to the chosen one. On creation it
 * builds the list and requests the group list from the server. Each entry in the reply is tagged
 * isCurrent by comparing its mac with the stored MAC ID, and the adapter draws the rows straight
 * from that array. Tapping a row marks it current and sets the user level from its accessLevel. A
 * blocking dialog then stays up while release() tears down device connections and waits, and after
 * that the change request is sent. A good reply stores the new token and MAC, sets result 200 and
 * finishes the activity. panelList is shared by the reply handler, the click handler and the
 * adapter, and it stays null until the first accepted reply.
 */
package com.garlenex.fourSecure.drawerMenu.privateGroup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.garlenex.fourSecure.helpers.LevelType;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateGroupFragment extends CommandFragment {

    /**
     * Only ACCESSLEVEL_SEMI is compared below, so "0" and any other unknown value lead to the
     * plain Manager level.
     */
    private static final String ACCESSLEVEL_ALL = "0";
    private static final String ACCESSLEVEL_SEMI = "1";

    /**
     * Set as the host activity's result after a successful switch, so the activity that started it
     * can tell the panel changed.
     */
    private static final int CHANGE_PANEL_SUCCESS = 200;

    private PrivateGroupItemAdapter privateGroupItemAdapter;
    /**
     * Holds the gatewayList array from the last accepted reply, with an added boolean isCurrent on
     * each entry. It stays null before that reply, so getCount reports zero rows and no click can
     * reach the handler below.
     */
    private JSONArray panelList;
    private ListView listView;

    public static PrivateGroupFragment newInstance() {
        return new PrivateGroupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_private_group, container, false);

        // The adapter and click handler are attached only when the layout has this list, but the
        // list request below is sent in either case.
        listView = rootView.findViewById(R.id.private_group_lv);
        if (listView != null) {
            privateGroupItemAdapter = new PrivateGroupItemAdapter();
            listView.setAdapter(privateGroupItemAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // Every flag is cleared first and then only the tapped row is set, so
                        // exactly one row shows the check mark after the redraw.
                        for (int i = 0; i < panelList.length(); i++) {
                            panelList.getJSONObject(i).put("isCurrent", false);
                        }
                        panelList.getJSONObject(position).put("isCurrent", true);

                        privateGroupItemAdapter.notifyDataSetChanged();

                        String panelMac = panelList.getJSONObject(position).getString("mac");
                        // Only "1" maps to ManagerFromOther and every other value maps to Manager.
                        // The level is set before the change request goes out and is left as set
                        // whatever the reply.
                        if (panelList.getJSONObject(position).getString("accessLevel").equals(ACCESSLEVEL_SEMI)) {
                            GlobalInfo.INSTANCE.setSSecomUserLevel(LevelType.ManagerFromOther);
                        } else {
                            GlobalInfo.INSTANCE.setSSecomUserLevel(LevelType.Manager);
                        }

                        // The dialog cannot be cancelled by touch or back, so only the delayed job
                        // in release() closes it, and further taps are blocked during the wait.
                        final ProgressDialog pdLodingDialog = new ProgressDialog(getActivity());
                        pdLodingDialog.setCanceledOnTouchOutside(false);
                        pdLodingDialog.setCancelable(false);
                        pdLodingDialog.setMessage(getActivity().getString(R.string.v2_mg_cm_closing_all_connections));
                        pdLodingDialog.show();

                        // changePanel runs only after release()'s delay, so the change request is
                        // sent once connections have had time to close.
                        release(new Runnable() {
                            @Override
                            public void run() {
                                pdLodingDialog.dismiss();
                                changePanel(panelMac);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        getPrivateGroupList();
        return rootView;
    }

    /**
     * Waits 1000 ms plus 1000 ms for each camera in any P2P state (audio, video, session or
     * initializing). Example: three cameras with two of them active gives 1000 + 2 × 1000 = 3000
     * ms. The Handler binds to the calling thread's looper, which here is the click handler's
     * thread.
     */
    private void release(final Runnable postDelayJob) {
        ArrayList<IPCamDevice> ipCamDeviceList = DevicesCenter.getInstace().getIPCamDevices();
        int delayTime = 1000;

        // Allow an extra second for each camera that still has an active P2P connection
        for (int i = 0; i < ipCamDeviceList.size(); i ++) {
            if (ipCamDeviceList.get(i).isP2PIceAudioConnected() ||
                    ipCamDeviceList.get(i).isP2PIceVideoConnected() ||
                    ipCamDeviceList.get(i).isP2PSessionCreated() ||
                    ipCamDeviceList.get(i).isP2PInitializing()) {
                delayTime += 1000;
            }
        }

        // The active-connection count above is taken before this call, from the same device list.
        DevicesCenter.getInstace().invalidateInstance();
        new Handler().postDelayed(postDelayJob, delayTime);
    }

    private void getPrivateGroupList() {
        JSONObject postParams = new JSONObject();

        // The body is an empty JSON object, and the request is authorised only by the stored
        // token.
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP(),
                GlobalInfo.INSTANCE.getSToken(),
                postParams,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject jsonResponse, CommandFragment fragment) {

                        // Only a reply the helper accepts replaces panelList. Otherwise the
                        // previous list and rows stay as they were.
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonResponse)) {
                            try {
                                JSONObject dataJsonObject = jsonResponse.getJSONObject("data");

                                panelList = dataJsonObject.getJSONArray("gatewayList");

                                for (int i = 0; i < panelList.length(); i ++) {
                                    // An entry is current when its mac equals the stored MAC ID.
                                    // If no entry matches, no row is checked, and if several
                                    // match, all of them are checked.
                                    if (GlobalInfo.INSTANCE.getSMacID().equals(panelList.getJSONObject(i).getString("mac"))) {
                                        panelList.getJSONObject(i).put("isCurrent", true);
                                    } else {
                                        panelList.getJSONObject(i).put("isCurrent", false);
                                    }
                                }

                                // This runs after the flags are set, because getView reads
                                // isCurrent from panelList on every bind.
                                privateGroupItemAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }

                    }

                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP()) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                    }
                },
                true,
                null
        );
    }

    private void changePanel(String panelMac) {
        JSONObject postParams = new JSONObject();

        try {
            // The key is a fixed non-null name and panelMac comes from getString, so this put is
            // expected to succeed.
            postParams.put("mac", panelMac);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP_CHANGE(),
                GlobalInfo.INSTANCE.getSToken(),
                postParams,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject jsonResponse, CommandFragment fragment) {

                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonResponse)) {
                            try {
                                PrivateGroupFragment mFragment = (PrivateGroupFragment) fragment;

                                // The new token replaces the stored one before the data is read.
                                // If "token" or "data.mac" is missing, getString throws, the
                                // activity is not finished, and any token already stored stays.
                                GlobalInfo.INSTANCE.setSToken(jsonResponse.getString("token"));

                                JSONObject dataJsonObject = jsonResponse.getJSONObject("data");
                                GlobalInfo.INSTANCE.setSMacID(dataJsonObject.getString("mac"));

                                // The result is set before finishing so it reaches the activity
                                // that started this one.
                                mFragment.getActivity().setResult(CHANGE_PANEL_SUCCESS);
                                mFragment.finishCurrentActivity();

                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }

                    }

                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP_CHANGE()) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                    }
                },
                true,
                null
        );
    }

    /**
     * Reads rows directly from the enclosing fragment's panelList, with no copy. getItem and
     * getItemId return fixed null and 0 because no caller here uses them.
     */
    class PrivateGroupItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return panelList != null ? panelList.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled row views are reused. Both the name and the check mark are set on every
            // bind, so a reused row never keeps the previous row's state.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.private_group_list_item, parent, false);

            TextView panelName = (TextView) convertView.findViewById(R.id.panelName);
            if (panelName != null) {
                try {
                    panelName.setText(panelList.getJSONObject(position).getString("gatewayName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ImageView panelSelected = (ImageView) convertView.findViewById(R.id.panel_chk);
            if (panelSelected != null) {
                try {
                    // INVISIBLE keeps the icon's space, so checked and unchecked rows keep the
                    // same layout.
                    panelSelected.setVisibility(panelList.getJSONObject(position).getBoolean("isCurrent") ? View.VISIBLE : View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }
}
