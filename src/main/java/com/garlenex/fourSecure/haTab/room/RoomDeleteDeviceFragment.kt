/*
 * Shows the devices of one room as a selectable list and, when delete is pressed, sends a single
 * REST command listing the chosen devices for that room. The room comes from the fragment
 * arguments, and its devices come from the DevicesCenter lookup by room id. The adapter keeps the
 * user's selection until the delete click reads it. Cancel closes the activity without sending
 * anything. After a delete, the response listener closes the screen, showing a toast first if the
 * server reports an error.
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

/**
 * Removes the devices the user selects from one room. Build it only through newInstance, which
 * puts the room into the arguments.
 */
class RoomDeleteDeviceFragment : PollingCommandFragment() {

    /**
     * Assigned at the start of onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRoom: Room

    private var mRecyclerView: RecyclerView? = null
    /**
     * Holds the current selection, which is read only when delete is clicked, so later checks and
     * unchecks are included.
     */
    private var mAdapter: MultiDeviceListAdapter? = null

    private var mCancelButton: Button? = null
    private var mDeleteButton: Button? = null

    companion object {
        private const val ARG_ROOM = "room"

        /**
         * The room goes into the arguments, which the system keeps when it builds the fragment
         * again. A fragment built any other way throws in onCreateView.
         */
        fun newInstance(room: Room): RoomDeleteDeviceFragment {
            val fragment = RoomDeleteDeviceFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_ROOM, room) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        mRoom = arguments!!.getSerializable(ARG_ROOM) as Room
        val view = inflater.inflate(R.layout.fragment_room_delete_device, container, false)

        mRecyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView

        val devicesCenter = DevicesCenter.getInstace()
        // The list is taken once when the view is created and is not refreshed while the screen is
        // open.
        val devices = devicesCenter.getDevicesByRoomID(mRoom.mId)
        mAdapter = MultiDeviceListAdapter(devices, this@RoomDeleteDeviceFragment)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter
        mCancelButton = view.findViewById<View>(R.id.btn_cancel) as Button
        // Closes the activity directly, so no command is sent and the room's devices stay as they
        // were.
        mCancelButton!!.setOnClickListener {
            finishCurrentActivity()
        }
        mDeleteButton = view.findViewById<View>(R.id.btn_delete) as Button
        mDeleteButton!!.setOnClickListener {
            // Shadows the outer devices list with the selected subset. If nothing is selected, the
            // command carries only room_id.
            val devices = mAdapter!!.selectItems
            val roomId = mRoom.mId
            val jsonObject = JSONObject()

            try {
                jsonObject.put("room_id", roomId)
                if (devices.size > 0) {
                    // Keys are flat indexed names, so a selection of two devices gives room_id,
                    // device_id[0] and device_id[1], in the adapter's selection order.
                    for (i in 0 .. devices.size - 1) {
                        val name = String.format("device_id[%d]", i)
                        jsonObject.put(name, devices.get(i).sid)
                    }
                }
            } catch (e: JSONException) {
                // The failure is only logged. The command is still sent with whatever keys were
                // put before the exception.
                Helper.logExecptionStackTrace(e)
            }

            // The activity is finished by the response listener, so the request is not cancelled
            // with it.
            this@RoomDeleteDeviceFragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_DELETE, GlobalInfo.sToken, jsonObject, ResponseListener(this@RoomDeleteDeviceFragment, true), ErrorListener(this@RoomDeleteDeviceFragment, true, HomePortalCommands.ROOM_ROOM_DEVICES_DELETE), true, null)
        }
        return view
    }

    /**
     * Nested without inner, so it holds no implicit reference to the fragment; the fragment it was
     * given comes back as referencedFragment in the callback.
     */
    private class ResponseListener(outerClass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerClass, showProgressDialog) {
        /**
         * A failed server result only shows a toast. No local state is changed on either outcome;
         * the screen is closed.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerClass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerClass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }
}
