/*
 * Keeps one shared, lazily created flag that says whether the panel is online, and refreshes it
 * through a REST request. requestDataUpdate sends the PANEL_ONLINE command. Its nested response
 * and error listeners then write the flag on whatever instance getInstace returns at that moment,
 * and report back through a weakly held listener. invalidateInstance drops the shared instance, so
 * the next getInstace builds a fresh one whose flag starts as true.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class PanelOnlineCenter private constructor() : DataCenter.DataService {
    /**
     * Starts true, so the panel counts as online until a reply says otherwise. Only code inside
     * this class, including the nested listeners, can change it.
     */
    var isOnline = true
        private set

    /**
     * This overload is empty: it sends no request and never calls the listener.
     */
    override fun requestDataUpdate(
        params: JSONObject?,
        listener: DataCenter.OnDataCenterUpdatedListener
    ) {
    }

    @Synchronized
    override fun invalidateInstance() {
        // A reply still in flight will update the next instance built by getInstace, not the
        // dropped one.
        sPanelOnlineCenter = null
    }

    override fun requestDataUpdate(
        parameters: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener,
        showWaitingWindow: Boolean
    ) {
        val params = parameters ?: JSONObject()
        // Held weakly so a pending request does not keep the listener alive; if it has been
        // collected, the callbacks skip notifying it.
        val listenerWeakReference = WeakReference(listener)

        fragment.sendRESTCommand(
            HomePortalCommands.PANEL_ONLINE, GlobalInfo.sToken, params,
            PanelOnlineResponseListener(
                fragment, showWaitingWindow,
                listenerWeakReference
            ),
            PanelOnlineErrorListener(
                fragment, showWaitingWindow, listenerWeakReference,
                HomePortalCommands.PANEL_ONLINE
            ), showWaitingWindow, null
        )
    }

    private class PanelOnlineResponseListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        internal var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // Which callback fires is decided by the parse result alone.
            val hasParsed = getInstace().updateModesFromJsonResponse(responseJsonObject)
            // If parsing fails, the listener is told the update failed.
            if (hasParsed) {
                val listener = listenerWeakReference.get()
                listener?.onDataUpdatedSuccessful()
            } else {
                listenerWeakReference.get()?.onDataUpdatedFailed()
            }
        }
    }

    private class PanelOnlineErrorListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        internal var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
        commandName: String
    ) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.v("climax.4secure", "[PanelOnline Center] volley error: " + volleyError.message)
            // The status is inspected only when the base URL resource contains "v2" and a network
            // response exists. In every other case, and for any status other than 410, isOnline
            // keeps its last value.
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                if (volleyError.networkResponse != null) {
                    val statusCode = volleyError.networkResponse.statusCode
                    val message = volleyError.message
                    // On the v2 API a 410 status marks the panel as offline
                    if (statusCode == 410) {
                        getInstace().isOnline = false
                    }
                }
            }
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    /**
     * Example: {"data":"online"} sets isOnline to true, and {"data":"offline"} or any other text
     * sets it to false. A reply without "data" throws, leaves isOnline unchanged and returns
     * false.
     */
    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        try {
            val data = jsonObject.getString("data")
            isOnline = data == "online"
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        return true
    }

    companion object {

        private var sPanelOnlineCenter: PanelOnlineCenter? = null

        /**
         * Synchronized on the companion so concurrent first calls cannot build two instances.
         */
        @Synchronized
        fun getInstace(): PanelOnlineCenter {

            if (sPanelOnlineCenter == null) {
                sPanelOnlineCenter = PanelOnlineCenter()
            }
            return sPanelOnlineCenter!!
        }
    }
}
