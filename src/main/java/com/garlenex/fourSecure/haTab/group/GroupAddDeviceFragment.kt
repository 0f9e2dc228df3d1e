/*
 * Shows the devices that match a group's type in a multi-select list, then posts the chosen ones
 * to the server as members of that group. onCreateView reads the Group from the fragment
 * arguments, fills the adapter from DevicesCenter using the group's type and id, and wires the
 * cancel and add buttons. The add button joins the selected sids and sends them with the group id.
 * The response listener then closes the activity, while the error listener adds no handling of its
 * own.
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
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

import org.json.JSONException
import org.json.JSONObject

class GroupAddDeviceFragment : PollingCommandFragment() {
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: MultiDeviceListAdapter? = null
    private var mCancelButton: Button? = null
    private var mAddButton: Button? = null
    private lateinit var mGroup: Group

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // This runs on each view creation, so a recreated view reads the same group from the
        // arguments that newInstance stored.
        mGroup = arguments!!.getSerializable(ARG_GROUP) as Group
        val view = inflater.inflate(R.layout.fragment_room_add_device, container, false)

        mRecyclerView = view.findViewById(
                R.id.recycler_view) as RecyclerView

        // Only these six type strings give mAdapter a value; any other type leaves it null.
        when (mGroup.mType) {
            "dimmer" -> mAdapter = MultiDeviceListAdapter(DevicesCenter
                    .getInstace().getGroup_Dimmers(mGroup.mId), this)
            "switch" -> mAdapter = MultiDeviceListAdapter(DevicesCenter
                    .getInstace().getGroup_Switches(mGroup.mId), this)
            "radiator" -> mAdapter = MultiDeviceListAdapter(DevicesCenter
                    .getInstace().getGroup_Radiators(mGroup.mId), this)
            "hue" -> mAdapter = MultiDeviceListAdapter(DevicesCenter
                    .getInstace().getGroup_Hues(mGroup.mId), this)
            "thermostat" -> mAdapter = MultiDeviceListAdapter(DevicesCenter
                    .getInstace().getGroup_Thermostats(mGroup.mId), this)
            "shutter" -> mAdapter = MultiDeviceListAdapter(DevicesCenter
                    .getInstace().getGroup_Shutters(mGroup.mId), this)
        }

        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        mCancelButton = view.findViewById(R.id.btn_cancel) as Button
        mCancelButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishCurrentActivity()
            }
        })

        mAddButton = view.findViewById(R.id.btn_add) as Button
        mAddButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The selection is read when the button is clicked, not when the view is built, so
                // it holds whatever was ticked at that moment.
                var selectItems = mAdapter!!.selectItems

                val _id = mGroup!!.mId
                var jsonObject = JSONObject()

                // Comma-separated sids of the selected devices
                var _device_ids = ""

                // Builds the list by hand: the first sid is stored as it is, and each later one is
                // added after a comma. For example, sids "a", "b" and "c" give "a,b,c".
                var ix = 0
                val pos = selectItems.size - 1

                // With nothing selected, pos is -1, the loop is skipped, and device_id is sent as
                // an empty string.
                if (pos >= ix) {
                    do {
                        var _device = selectItems.get(ix)

                        if(ix == 0)
                        {
                            _device_ids = _device.sid
                        }
                        else
                        {
                            _device_ids = _device_ids + "," + _device.sid
                        }

                        // The loop stops on the last index before ix is raised, so get() never
                        // reads past the end of the list.
                        if (ix == pos) break

                        ix++
                    } while (true)
                }

                try {
                    // Both fields go in one JSON object. If put fails, the exception is logged and
                    // the request is still sent with whatever was stored.
                    jsonObject.put("tagGroup_id", _id);
                    jsonObject.put("device_id", _device_ids);
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // ErrorListener is given the same command name as the request being sent.
                sendRESTCommand(HomePortalCommands.GROUP_GROUP_DEVICES_POST,
                        GlobalInfo.sToken, jsonObject, ResponseListener(this@GroupAddDeviceFragment, true),
                        ErrorListener(this@GroupAddDeviceFragment, true,
                                HomePortalCommands.GROUP_GROUP_DEVICES_POST), true, null)
            }
        })

        return view
    }

    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The activity is finished after this check whatever it finds, so the screen closes
            // even when the server reports an error.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * Adds nothing here, so a failed request does not close the screen.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        private const val ARG_GROUP = "group"

        /**
         * onCreateView reads mGroup from the arguments, so the fragment must be built through this
         * factory rather than the bare constructor; the system keeps them when it builds it again.
         */
        fun newInstance(group: Group): GroupAddDeviceFragment {
            val fragment = GroupAddDeviceFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_GROUP, group) }

            return fragment
        }
    }
}
