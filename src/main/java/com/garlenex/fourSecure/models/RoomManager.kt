/*
 * Shows a dialog listing the cached rooms from RoomsCenter, with the device's current room
 * pre-selected, and moves the device to the room the user picks. The user taps OK, and
 * doChangeRoom then sends a POST when the device has no room, or a PUT when it changes from one
 * room to another. A successful response asks DevicesCenter to refresh, using the caller's
 * listener. The adapter holds the selection state that doChangeRoom reads, so showChangeRoomDialog
 * must run before anything touches mAdapter. The listener is held only through a WeakReference.
 */
package com.garlenex.fourSecure.models

import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter.OnDataCenterUpdatedListener
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class RoomManager(private val mFragment: PollingCommandFragment, private val mDevice: Device) {
    /**
     * Set only in showChangeRoomDialog, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: RoomListAdapter

    fun showChangeRoomDialog(listener: OnDataCenterUpdatedListener) {
        val builder = AlertDialog.Builder(mFragment.context)
        val dialogView = LayoutInflater.from(mFragment.context)
                .inflate(R.layout.dialog_change_room, null)
        builder.setView(dialogView)

        // The adapter stores the same ArrayList that RoomsCenter owns, with no copy made, so a
        // reparse while the dialog is open changes the rows it shows.
        mAdapter = RoomListAdapter(
                RoomsCenter.getInstace().rooms)

        // Finds the position of the device's current room so its radio button starts checked. For
        // example, with rooms [A, B, C] and the device in B, mClickedIndex becomes 1. If nothing
        // matches, it stays -1 and no row is checked.
        var i = 0
        for (room in RoomsCenter.getInstace().rooms) {
            if (room.mId == mDevice.roomID) {
                mAdapter.mClickedIndex = i
                break
            }
            i++
        }

        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(mFragment.activity)
        recyclerView.adapter = mAdapter

        // The lambda ignores its dialog and button arguments. OK always calls doChangeRoom, which
        // decides whether any request is needed.
        builder.setPositiveButton(R.string.v2_ok) { di, i -> doChangeRoom(listener) }

        val dlg = builder.create()
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        // The dialog is added to the fragment's mDialogs list before it is shown.
        mFragment.mDialogs.add(dlg)
        dlg.show()
    }

    private fun doChangeRoom(listener: OnDataCenterUpdatedListener) {
        val originalRoomID = mDevice.roomID
        val newRoomID = mAdapter.mNewRoomID
        // mNewRoomID is set only when a row is tapped. Pre-selecting the current room does not set
        // it, so pressing OK without tapping a row sends nothing.
        if (newRoomID != null) {
            // Because the listener is held weakly, a pending request does not keep it alive. If it
            // has been collected by the time the response arrives, the refresh is skipped.
            val listenerWeakReference = WeakReference(listener)
            if (originalRoomID == null) {
                // not in any room
                val jsonArgs = JSONObject()
                // A JSONException is only logged, and the request is still sent with whatever
                // fields were added before the failure.
                try {
                    jsonArgs.put("room_id", newRoomID)
                    jsonArgs.put("device_id", mDevice.sid)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                mFragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_POST, GlobalInfo.sToken,
                        jsonArgs,
                        RoomDevicesResponseListener(mFragment, true, listenerWeakReference),
                        RoomDevicesPostErrorListener(mFragment, true, HomePortalCommands.ROOM_ROOM_DEVICES_POST),
                        true, null)
            } else if (originalRoomID!=newRoomID) {
                // from room1 to room2
                val jsonArgs = JSONObject()
                try {
                    jsonArgs.put("old_room_id", originalRoomID)
                    jsonArgs.put("target_room_id", newRoomID)
                    jsonArgs.put("device_id", mDevice.sid)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // If the user picks the room the device is already in, neither branch runs and no
                // request is sent.
                mFragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_PUT, GlobalInfo.sToken,
                        jsonArgs,
                        RoomDevicesResponseListener(mFragment, true, listenerWeakReference),
                        RoomDevicesPutErrorListener(mFragment, true, HomePortalCommands.ROOM_ROOM_DEVICES_PUT),
                        true, null)
            }
        }
    }

    /**
     * This is an inner class so it can reach mFragment for the context. It keeps a single-choice
     * selection as a checked index plus the chosen room's ID.
     */
    private inner class RoomListAdapter(
            private val mRooms: ArrayList<Room>) : RecyclerView.Adapter<RoomManager.ListRowViewHolder>() {
        var mClickedIndex = -1
        var mNewRoomID: String? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val view = LayoutInflater.from(mFragment.context).inflate(
                    R.layout.room_list_row_change_room_dialog, parent, false)
            return ListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: RoomManager.ListRowViewHolder, position: Int) {
            val rowModel = mRooms[position]
            holder.mNameTextView.text = rowModel.mName
            // Only the row at mClickedIndex is checked, so at most one radio button shows as
            // selected.
            holder.mRadioButton.isChecked = position == mClickedIndex
            holder.mRadioButton.setOnClickListener { newRoomSelected(rowModel, position) }
            // Tapping either the radio button or anywhere on the row selects that room.
            holder.mRoot.setOnClickListener { newRoomSelected(rowModel, position) }

            // Loads the room image and crops it to a circle resized to 70x70. The no-picture icon
            // appears while it loads and if the load fails.
            Picasso.with(MyApplication.getInstance())
                    .load(rowModel.mImg_url)
                    .placeholder(R.drawable.icon_room_no_pic)
                    .error(R.drawable.icon_room_no_pic)
                    .transform(CircleTransform())
                    .resize(70, 70)
                    .into(holder.mImageView)
        }

        override fun getItemCount(): Int = mRooms.size

        /**
         * Updates both the index and the ID, then rebinds every row. For example, if row 0 was
         * checked and row 2 is tapped, mClickedIndex becomes 2, and the rebind unchecks row 0 and
         * checks row 2.
         */
        internal fun newRoomSelected(room: Room, position: Int) {
            mClickedIndex = position
            mNewRoomID = room.mId
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the row's views once per holder and passes the radio button to UIHelper's tint
     * helper.
     */
    private inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView
        var mImageView: ImageView
        var mRadioButton: AppCompatRadioButton

        init {
            mNameTextView = mRoot.findViewById(R.id.room_name_text_view) as TextView
            mImageView = mRoot.findViewById(R.id.room_icon_image_view) as ImageView
            mRadioButton = mRoot.findViewById(R.id.radio) as AppCompatRadioButton
            UIHelper.tintAppcomapRadioButtonForAPILess21(mRadioButton)
        }
    }

    /**
     * Acts only when the server check passes and the listener still exists. It then asks
     * DevicesCenter for a data update without a waiting window and passes the original listener
     * through.
     */
    private class RoomDevicesResponseListener(outclass: CommandFragment, mShowProgressDialog: Boolean,
                                              private val mListenerWeakReference: WeakReference<OnDataCenterUpdatedListener>) : VolleyResponseListener(outclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val listener = mListenerWeakReference.get()
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                if (listener != null) {
                    DevicesCenter.getInstace().requestDataUpdate(null, referencedFragment, listener, false)
                }
            }
        }
    }

    private class RoomDevicesPostErrorListener(outclass: CommandFragment,
                                               mShowProgressDialog: Boolean, mCommandName: String)
        : VolleyErrorListener(outclass, mShowProgressDialog, mCommandName) {

        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class RoomDevicesPutErrorListener(outclass: CommandFragment,
                                              mShowProgressDialog: Boolean, mCommandName: String)
        : VolleyErrorListener(outclass, mShowProgressDialog, mCommandName) {

        public override fun onErrorExecute(volleyError: VolleyError,
                                           referencedFragment: CommandFragment) {

        }
    }
}
