/*
 * Keeps a process-wide singleton cache of the rooms fetched from the server. requestDataUpdate
 * sends ROOM_ROOM_DATA. On a successful response, the listener parses the "data" array into the
 * current singleton's rooms list and then reports success or failure to the caller's listener.
 * invalidateInstance empties both caches and drops the singleton, so the next getInstace call
 * builds a fresh one. Rooms are looked up by ID or by case-insensitive name, scanning the list in
 * order.
 */
package com.garlenex.fourSecure.models

import android.graphics.drawable.Drawable

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter.OnDataCenterUpdatedListener

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class RoomsCenter private constructor() : DataCenter.DataService {
    // In-memory cache of drawables
    val drawableMemoryCache = HashMap<String, Drawable>()
    /**
     * Each successful parse replaces the contents of this list in place. Other code holding a
     * reference, such as the change-room dialog adapter, sees the new contents.
     */
    val rooms = ArrayList<Room>()

    /**
     * True once the count reaches the flavor's limit. For example, with a limit of 10, ten rooms
     * gives true.
     */
    fun isListFull(): Boolean = rooms.size >= MAX_NUM_ROOMS

    /**
     * Code that still holds the old instance keeps it, but with its lists emptied.
     */
    override fun invalidateInstance() {
        rooms.clear()
        drawableMemoryCache.clear()
        sRoomsCenter = null
    }

    override fun requestDataUpdate(p: JSONObject?, fragment: CommandFragment,
                                   listener: OnDataCenterUpdatedListener,
                                   showWaitingWindow: Boolean) {
        // When no parameters are given, an empty JSON object is sent instead.
        val params = p ?: JSONObject()

        val listenerWeakReference = WeakReference(listener)
        fragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA, GlobalInfo.sToken, params,
                RoomDataResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                RoomDataErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.ROOM_ROOM_DATA),
                showWaitingWindow, null)
    }

    override fun requestDataUpdate(params: JSONObject?, listener: OnDataCenterUpdatedListener) {
    }

    /**
     * Returns false if "data" is missing or any entry is malformed. The list is cleared only after
     * "data" is found, so a bad entry partway through leaves just the entries parsed before it.
     */
    private fun parseGetRoomsResponse(jsonObject: JSONObject): Boolean {
        val datas = try {
            jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        if (datas != null) {
            rooms.clear()

            try {
                // An empty array gives the range 0..-1, which does not run at all. The result is
                // true with an empty list.
                for (i in 0..(datas.length()-1)) {
                    val data = datas.getJSONObject(i)
                    if (data != null) {
                        // Each entry needs string fields room_id, room_name and room_img. A
                        // missing field throws, and the catch below turns that into false.
                        val id = data.getString("room_id")
                        val name = data.getString("room_name")
                        val img = data.getString("room_img")

                        rooms.add(Room(id, name, img))
                    }
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                return false
            }

            LogUtils.d("climax.4secure", "parseGetRoomsResponse ${rooms.size} rooms")
            return true
        } else {
            return false
        }
    }

    private class RoomDataResponseListener
    (outclass: CommandFragment, showProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<OnDataCenterUpdatedListener>) : VolleyResponseListener(outclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val commandSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener = mListenerWeakReference.get()
            if (commandSuccess) {
                // Parses into the current singleton, which after invalidateInstance is a new
                // instance. If parsing fails, the listener is told the update failed.
                if (getInstace().parseGetRoomsResponse(responseJsonObject)) {
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listener?.onDataUpdatedFailed()
                }
            } else if (listener != null) {
                listener.onDataUpdatedFailed()
            }
        }
    }

    private class RoomDataErrorListener(outclass: CommandFragment,
                                        mShowProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<OnDataCenterUpdatedListener>
                                        , mCommandName: String)
        : VolleyErrorListener(outclass, mShowProgressDialog, mCommandName) {

        /**
         * Any Volley error is reported to the listener, if it still exists, as a failed update.
         */
        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val listener = mListenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    /**
     * Returns the first room whose ID matches exactly, or null when none does.
     */
    fun getRoomsByID(room_id: String): Room? {
        for (room in rooms) {
            if (room.mId == room_id) {
                return room
            }
        }
        return null
    }

    /**
     * The comparison ignores case, so "kitchen" finds a room named "Kitchen". The first match in
     * list order wins.
     */
    fun getRoomsByName(room_name: String): Room? {
        for (room in rooms) {
            if (room.mName.equals(room_name, true)) {
                return room
            }
        }
        return null
    }

    companion object {
        /**
         * Read once when the companion object is initialized, from the current flavor instance.
         */
        val MAX_NUM_ROOMS = FlavorFactory.getFlavorInstance().roomMaxCount // depend on different flavor
        private var sRoomsCenter: RoomsCenter? = null

        /**
         * Synchronized on the companion, so threads calling this at the same time share one new
         * instance rather than each creating its own.
         */
        @Synchronized
        fun getInstace(): RoomsCenter {
            if (sRoomsCenter == null) {
                sRoomsCenter = RoomsCenter()
            }
            return sRoomsCenter!!
        }
    }
}
