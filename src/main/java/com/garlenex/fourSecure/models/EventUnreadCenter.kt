/*
 * Keeps the unread event count in one lazily created instance. The fragment overload of
 * requestDataUpdate sends EVENT_UNREAD with the session token. On a passing response the parsed
 * count is stored on the instance and the listener hears success; a failed check, unparsable data
 * or a network error reports failure. Listeners are held weakly, so a collected one is simply not
 * told.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared singleton for the number of unread events, polled like the other centers.
 */
class EventUnreadCenter private constructor() : DataCenter.DataService {

    /**
     * Null until a response is parsed; the count is kept as text.
     */
    var mUnreadCount: String? = null

    override fun requestDataUpdate(
        params: JSONObject?,
        listener: DataCenter.OnDataCenterUpdatedListener
    ) {
    }

    /**
     * The next getInstace builds a new object whose count starts null; references already held
     * keep theirs.
     */
    @Synchronized
    override fun invalidateInstance() {
        sEventUnreadCenter = null
    }

    override fun requestDataUpdate(
        parameters: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener,
        showWaitingWindow: Boolean
    ) {
        // A null body becomes an empty JSON object.
        val params = parameters ?: JSONObject()
        val listenerWeakReference = WeakReference(listener)

        fragment.sendRESTCommand(
            HomePortalCommands.EVENT_UNREAD, GlobalInfo.sToken, params,
            EventUnreadResponseListener(
                fragment, showWaitingWindow,
                listenerWeakReference
            ),
            EventUnreadErrorListener(
                fragment, showWaitingWindow, listenerWeakReference,
                HomePortalCommands.EVENT_UNREAD
            ), showWaitingWindow, null
        )
    }

    private class EventUnreadResponseListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        internal var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val listener = listenerWeakReference.get()
            // Parsing runs only when the server check passes. It writes to whatever getInstace
            // returns at that moment, not to the object that sent the request.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                && getInstace().updateUnreadCountFromJsonResponse(responseJsonObject)) {
                listener?.onDataUpdatedSuccessful()
            } else {
                listener?.onDataUpdatedFailed()
            }
        }
    }

    private class EventUnreadErrorListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        internal var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
        commandName: String
    ) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {

        /**
         * Network failures only log and report failure; mUnreadCount keeps its last value.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.v("climax.4secure", "[EventUnread Center] volley error: " + volleyError.message)
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    /**
     * "data" is the count itself, or an object holding it under "count".
     */
    private fun updateUnreadCountFromJsonResponse(jsonObject: JSONObject): Boolean {
        // E.g. "data": 7 gives "7", and "data": {"count": 7} gives "7" too. A missing "data" or
        // "count" throws, returning false with mUnreadCount unchanged.
        try {
            val data = jsonObject.get("data")
            mUnreadCount = if (data is JSONObject) data.getString("count") else data.toString()
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        return true
    }

    companion object {

        private var sEventUnreadCenter: EventUnreadCenter? = null

        /**
         * Returns the same object on each call until invalidateInstance clears it.
         */
        @Synchronized
        fun getInstace(): EventUnreadCenter {

            if (sEventUnreadCenter == null) {
                sEventUnreadCenter = EventUnreadCenter()
            }
            return sEventUnreadCenter!!
        }
    }
}
