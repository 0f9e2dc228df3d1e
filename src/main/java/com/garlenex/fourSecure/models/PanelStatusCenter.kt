/*
 * Holds a shared, lazily created Panel whose GSM signal field is refreshed from the PANEL_STATUS
 * REST command. requestDataUpdate sends the command. The nested response listener parses the reply
 * only when the server check passes, and writes into the panel of the instance getInstace returns
 * at that time; the error listener only logs. Either way the caller hears back through a weakly
 * held listener, and invalidateInstance drops the instance so the next one starts with a new
 * Panel.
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

class PanelStatusCenter private constructor() : DataCenter.DataService {

    /**
     * This overload is empty: no request is sent and the listener is never called.
     */
    override fun requestDataUpdate(
        params: JSONObject?,
        listener: DataCenter.OnDataCenterUpdatedListener
    ) {

    }

    /**
     * Public and mutable, so callers may read or replace it; each new instance comes with a fresh
     * Panel.
     */
    var panel = Panel()

    @Synchronized
    override fun invalidateInstance() {
        sPanelStatusCenter = null
    }

    override fun requestDataUpdate(
        parameters: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener,
        showWaitingWindow: Boolean
    ) {
        val params = parameters ?: JSONObject()
        // Weak so an outstanding request does not keep the listener alive; a collected listener is
        // silently skipped.
        val listenerWeakReference = WeakReference(listener)

        fragment.sendRESTCommand(
            HomePortalCommands.PANEL_STATUS, GlobalInfo.sToken, params,
            PanelStatusResponseListener(
                fragment, showWaitingWindow,
                listenerWeakReference
            ),
            PanelStatusErrorListener(
                fragment, showWaitingWindow, listenerWeakReference,
                HomePortalCommands.PANEL_STATUS
            ), showWaitingWindow, null
        )
    }

    private class PanelStatusResponseListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        internal var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val successful = CommandFragment
                .checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // When the server check fails, the reply is not parsed and panel stays as it was.
            if (successful) {
                val hasParsed = getInstace().updateModesFromJsonResponse(responseJsonObject)
                // A parse failure after a passing check reports failure to the listener.
                if (hasParsed) {
                    val listener = listenerWeakReference.get()
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listenerWeakReference.get()?.onDataUpdatedFailed()
                }
            } else {
                val listener = listenerWeakReference.get()
                listener?.onDataUpdatedFailed()
            }
        }
    }

    private class PanelStatusErrorListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        internal var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
        commandName: String
    ) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.v("climax.4secure", "[Panel Status Center] volley error: " + volleyError.message)
            // Volley errors touch no panel state; they only log and report failure.
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        try {
            // Example: {"data":{"gsm_rssi":"-70"}} sets mPanelGSM to "-70". A missing "data"
            // object or key throws, keeps the old value and returns false.
            panel.mPanelGSM = jsonObject.getJSONObject("data").getString("gsm_rssi")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        return true
    }

    companion object {

        private var sPanelStatusCenter: PanelStatusCenter? = null

        @Synchronized
        fun getInstace(): PanelStatusCenter {

            if (sPanelStatusCenter == null) {
                sPanelStatusCenter = PanelStatusCenter()
            }
            return sPanelStatusCenter!!
        }
    }
}
