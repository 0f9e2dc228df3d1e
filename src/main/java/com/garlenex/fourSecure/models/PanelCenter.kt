/*
 * Keeps one shared PanelCenter whose Panel is refreshed by a PANEL_MODE request. Either
 * requestDataUpdate overload sends the request with the global token, through a fragment or
 * through a bare Command, and hands the outcome to matching listener classes. Each response
 * listener checks the reply, parses it into the shared panel through getInstace(), and reports
 * success or failure to the caller's listener, which it holds by weak reference.
 * invalidateInstance drops the shared instance, so the next getInstace() starts from a fresh
 * Panel.
 */
package com.garlenex.fourSecure.models

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstace().
 */
class PanelCenter private constructor() : DataCenter.DataService {
    // Global Fields
    var panel = Panel()

    // Request Datas
    public override fun requestDataUpdate(p: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        var params = p
        // A null parameter object becomes an empty one, so sendRESTCommand never receives null
        // params.
        if (params == null)
            params = JSONObject()
        // The weak reference keeps the pending request from holding the listener alive; once the
        // listener is collected, every callback below is skipped by the ?. call.
        val listenerWeakReference = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        fragment.sendRESTCommand(
                HomePortalCommands.PANEL_MODE,
                GlobalInfo.sToken,
                params,
                PanelModeResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                PanelModeErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.PANEL_MODE),
                showWaitingWindow,
                null)
    }

    public override fun requestDataUpdate(p: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
        val command = Command()
        var params = p
        if (params == null)
            params = JSONObject()
        val listenerWeakReference = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        // Without a fragment there is no waiting window, and the plain Volley listener classes
        // below handle the outcome.
        command.sendCommand(
                HomePortalCommands.PANEL_MODE,
                GlobalInfo.sToken,
                params,
                NoFragmentPanelModeResponseListener(listenerWeakReference),
                NoFragmentPanelModeErrorListener(listenerWeakReference),
                null)
    }

    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        var jsonArray: JSONArray  // JSON Array Area PanelAreaStatus data set

        try {
            // A reply without a data array returns false before the panel is touched.
            jsonArray = jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        // A JSONException partway through leaves mNumberOfAreas at the array length, while
        // mAreaModes holds only the entries added before the failure.
        try {
            // For an array of 3 entries this sets 3 and the loop visits indices 0..2; an empty
            // array gives 0, an empty range and an empty list, and still returns true.
            panel.mNumberOfAreas = jsonArray.length()
            panel.mAreaModes.clear()

            (0..(panel.mNumberOfAreas - 1)).forEach {
                val area = (jsonArray.get(it) as JSONObject).getString("area")
                val mode = (jsonArray.get(it) as JSONObject).getString("mode")
                val burglar = (jsonArray.get(it) as JSONObject).getBoolean("burglar")
                panel.mAreaModes.add(Panel.PanelStatus(area, mode, burglar))
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }
        return true
    }

    private class PanelModeResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // A reply that fails this check is reported as a failure without being parsed.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // This goes through getInstace(), so after invalidateInstance it parses into a
                // newly created instance rather than the one that sent the request.
                val result = getInstace().updateModesFromJsonResponse(responseJsonObject)
                if (result) {
                    listenerWeakReference.get()?.onDataUpdatedSuccessful()
                } else {
                    listenerWeakReference.get()?.onDataUpdatedFailed()
                }
            } else {
                listenerWeakReference.get()?.onDataUpdatedFailed()
            }
        }
    }

    private class PanelModeErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Transport errors never change the panel; they are only logged and reported as a
            // failure.
            LogUtils.v("climax.4secure", "[Panel Center] get panel cycle error: " + volleyError.message)
            listenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }

    private class NoFragmentPanelModeResponseListener(var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : Response.Listener<JSONObject> {
        /**
         * Same handling as PanelModeResponseListener, without a fragment.
         */
        override fun onResponse(response: JSONObject) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(response)) {
                val result = getInstace().updateModesFromJsonResponse(response)
                if (result) {
                    listenerWeakReference.get()?.onDataUpdatedSuccessful()
                } else {
                    listenerWeakReference.get()?.onDataUpdatedFailed()
                }
            } else {
                listenerWeakReference.get()?.onDataUpdatedFailed()
            }
        }
    }

    private class NoFragmentPanelModeErrorListener(var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
            LogUtils.v("climax.4secure", "[Panel Center] get panel cycle error: " + error?.message)
            listenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }

    companion object {

        // 宣告一個靜態私有實體
        private var sPanelCenter: PanelCenter? = null

        // 靜態的 get() 方法
        @Synchronized
        fun getInstace(): PanelCenter {
            // The synchronized lock makes concurrent first calls create only one instance.
            if (sPanelCenter == null) {
                sPanelCenter = PanelCenter()
            }
            return sPanelCenter as PanelCenter
        }

    }

    // Need to destroy instance after data usage completed
    @Synchronized
    override fun invalidateInstance() {
        sPanelCenter = null
    }
}
