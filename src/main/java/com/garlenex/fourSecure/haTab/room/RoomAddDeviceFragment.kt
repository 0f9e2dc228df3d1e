/*
 * Lets the user tick devices that have no room and assign them to the room passed in the
 * arguments. onCreateView reads the room, fills a MultiDeviceListAdapter with the non-room devices
 * from DevicesCenter, and wires up two buttons. Cancel closes the activity. Add joins the sid
 * values of the ticked devices with commas and posts them with the room id as
 * ROOM_ROOM_DEVICES_POST. The response listener then closes the screen, and the error listener's
 * override adds no handling of its own.
 */
package com.garlenex.fourSecure.haTab.room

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
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Room
import org.json.JSONException
import org.json.JSONObject

class RoomAddDeviceFragment : PollingCommandFragment() {
    /**
     * Set in onCreateView from the arguments; reading it before then throws, since it is lateinit.
     */
    lateinit private var mRoom: Room
    private var mCancelButton: Button? = null
    private var mAddButton: Button? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: MultiDeviceListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mRoom = arguments!!.getSerializable(ARG_ROOM) as Room
        val view = inflater.inflate(R.layout.fragment_room_add_device, container, false)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        // Read once each time the view is created; nothing here passes the adapter a newer list
        // later.
        val devices = DevicesCenter.getInstace().nonRoomDevices
        mAdapter = MultiDeviceListAdapter(devices, this)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter
        mCancelButton = view.findViewById(R.id.btn_cancel)
        mCancelButton!!.setOnClickListener { finishCurrentActivity() }
        mAddButton = view.findViewById(R.id.btn_add)
        mAddButton!!.setOnClickListener {
            // Only the ticked rows, in list order.
            val items = mAdapter!!.selectItems
            val roomId = mRoom.mId
            val jsonObj = JSONObject()
            var deviceIds = ""
            var sz = items.size - 1
            // Comma-separated ids of the selected devices
            if (sz >= 0) {
                var i = 0
                while (true) {
                    val item = items[i]

                    // Example: ticked sids "a", "b" and "c" give "a,b,c". With nothing ticked,
                    // deviceIds stays empty and the request is still sent.
                    if (i == 0) deviceIds = item.sid
                    else deviceIds = deviceIds + ","+ item.sid

                    if (i==sz) break
                    ++i
                }
            }
            try {
                // If a put throws, the stack trace is logged and the command is still sent with
                // whatever fields were already set.
                jsonObj.put("room_id", roomId)
                jsonObj.put("device_id", deviceIds)

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // The screen is closed by the response listener, so the request is not cancelled
            // with it.
            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_POST, GlobalInfo.sToken, jsonObj, ResponseListener(this, true), ErrorListener(this, true, HomePortalCommands.ROOM_ROOM_DEVICES_POST), true, null)
        }
        return view
    }


    /**
     * Shows a toast when the server reports an error, then closes the screen; the device list is
     * not reloaded.
     */
    private class ResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        /**
         * Empty override, so no handling is added beyond what VolleyErrorListener itself does.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    companion object {
        /**
         * Arguments key written by newInstance and read back in onCreateView.
         */
        private const val ARG_ROOM = "room"

        /**
         * The room goes into the arguments, which the system keeps when it builds the fragment
         * again; onCreateView reads it into mRoom before the add button can be pressed.
         */
        fun newInstance(room: Room): RoomAddDeviceFragment {
            val fragment = RoomAddDeviceFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_ROOM, room) }
            return fragment
        }
    }
}
