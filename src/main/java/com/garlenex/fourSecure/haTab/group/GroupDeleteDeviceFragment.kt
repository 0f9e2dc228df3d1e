/*
 * Shows the devices of one group as a multi-select list and, when Delete is pressed, sends a
 * single REST command that removes the picked devices from that group. onCreateView reads the
 * group from the arguments, fills MultiDeviceListAdapter with that group's devices from
 * DevicesCenter, and wires the two buttons. The Delete handler joins the selected devices' sid
 * values into one comma-separated string and posts it with the group id. The response listener
 * checks the reply and then closes the activity.
 */
package com.garlenex.fourSecure.haTab.group

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.room.MultiDeviceListAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

import org.json.JSONException
import org.json.JSONObject

/**
 * Removes the devices picked in the list from mGroup. Create it only through newInstance, because
 * mGroup comes from the arguments it sets.
 */
class GroupDeleteDeviceFragment : PollingCommandFragment() {

    private lateinit var mGroup: Group
    /**
     * Nullable but assigned in onCreateView before either button can be clicked, which the !! in
     * the Delete handler relies on.
     */
    private var mAdapter: MultiDeviceListAdapter? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mCancelButton: Button
    private lateinit var mDeleteButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mGroup = arguments!!.getSerializable(ARG_GROUP) as Group
        val v = inflater.inflate(R.layout.fragment_room_delete_device, container, false)

        mRecyclerView = v.findViewById<View>(R.id.recycler_view) as RecyclerView
        // The list offers only
        // devices already in this group.
        val groupDevices: ArrayList<Device> = DevicesCenter.getInstace().getDevicesByGroupID(this.mGroup.mId)

        this.mAdapter = MultiDeviceListAdapter(groupDevices, this)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        mCancelButton = v.findViewById(R.id.btn_cancel)
        mCancelButton.setOnClickListener { finishCurrentActivity() }

        mDeleteButton = v.findViewById(R.id.btn_delete)
        mDeleteButton.setOnClickListener {
            val selectedDevices = mAdapter!!.selectItems
            val specified_uuid = mGroup.mId
            val jsonObjectRequestBody = JSONObject()
            var deviceUuids = ""
            // Builds the list without a trailing comma: sids "a", "b", "c" give "a,b,c", and a
            // single pick gives just its sid. With nothing selected the loop never runs, and
            // device_id is sent as "".
            for (i in selectedDevices.indices) {
                if (i == 0)
                    deviceUuids = selectedDevices[i].sid
                else
                    deviceUuids += "," + selectedDevices[i].sid
            }

            // A JSONException is only logged, and the request below still goes out with whatever
            // fields were already put.
            try {
                jsonObjectRequestBody.put("tagGroup_id", specified_uuid)
                jsonObjectRequestBody.put("device_id", deviceUuids)

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Both listeners are told to show the progress dialog, and the error listener gets the
            // same command name as the request.
            sendRESTCommand(HomePortalCommands.GROUP_GROUP_DEVICES_DELETE, GlobalInfo.sToken, jsonObjectRequestBody,
                    ResponseListener(this, true),
                    ErrorListener(this, true, HomePortalCommands.GROUP_GROUP_DEVICES_DELETE), true, null)
        }

        return v
    }

    /**
     * A nested class rather than an inner one, so it holds no implicit reference to the fragment
     * and works on the referencedFragment it is handed.
     */
    private class ResponseListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(fragment, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // The activity is closed after every response, whatever the server-error check found.
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        private const val ARG_GROUP = "group"

        /**
         * The group goes into the arguments, which the system keeps when it builds the fragment
         * again. A fragment built any other way fails in onCreateView.
         */
        fun newInstance(group: Group): GroupDeleteDeviceFragment {
            val f = GroupDeleteDeviceFragment()
            f.arguments = Bundle().apply { putSerializable(ARG_GROUP, group) }
            return f
        }
    }
}
