/*
 * Keeps a single shared list of rules loaded from the server. The fragment overload of
 * requestDataUpdate sends the HA_RULES REST command. Its response listener checks the reply,
 * rebuilds the list from the "data" array through updateSceneFromJSONResponse, and tells the
 * caller's listener whether that succeeded. The error listener only reports failure. Both
 * listeners hold the caller's listener weakly, so a listener that has been garbage-collected gets
 * no callback. invalidateInstance empties the list and drops the singleton, so the next getInstace
 * call builds a fresh, empty instance.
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

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RulesCenter private constructor() : DataCenter.DataService {

    /**
     * The list is cleared and refilled on each parse, and readers get this live list rather than a
     * copy.
     */
    val rules = ArrayList<Rule>()

    //delete all the data and delete the instance
    override fun invalidateInstance() {
        rules.clear()
        sRulesCenter = null
    }

    /**
     * Returns false when "data" is missing, or when any entry lacks a field or has a field of the
     * wrong type. Because the list is cleared first, a failure partway leaves only the entries
     * read before it.
     */
    private fun updateSceneFromJSONResponse(jsonObject: JSONObject): Boolean {
        var jsonArray: JSONArray? = null

        try {
            jsonArray = jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        jsonArray?.let {
            getInstace().rules.clear()
            // For an empty array the range is 0..-1, so nothing is added, the list stays empty,
            // and true is returned.
            for (index in 0..(it.length() - 1)) {
                try {
                    it.getJSONObject(index)?.let { sceneJSONObject ->
                        val name = sceneJSONObject.getString("name")
                        val no = sceneJSONObject.getString("no")
                        val enable = sceneJSONObject.getBoolean("enable")
                        val sceneType = sceneJSONObject.getString("scene_type")
                        val action = sceneJSONObject.getString("action") //action raw string
                        val cond = sceneJSONObject.getString("cond") //condition raw string
                        val sceneOwnerNumber = sceneJSONObject.getString("scene_owner_no")
                        getInstace().rules.add(Rule(name, no, enable, sceneType, action, cond, sceneOwnerNumber, false))
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    return false
                }

            }
            LogUtils.v("climax.4secure", "[RulesCenter][updateSceneFromJSONResponse] ${getInstace().rules.size} rules")
        } ?: return false
        return true
    }

    override fun requestDataUpdate(params: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        var params = params
        // A null params becomes an empty JSON object before sending.
        params = params ?: JSONObject()
        val weakReference = WeakReference(listener)
        // Both listeners share one weak reference, so at most the one that runs calls back the
        // caller.
        fragment.sendRESTCommand(HomePortalCommands.HA_RULES, GlobalInfo.sToken, params, HARulesResponseListener(fragment, showWaitingWindow, weakReference), HARulesErrorListener(fragment, showWaitingWindow, weakReference, HomePortalCommands.HA_RULES), showWaitingWindow, null)

    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {

    }

    private class HARulesResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                          private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // If the server check fails, neither success nor failure is reported to the listener.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val listener = mListenerWeakReference.get()
                // The nested class has no outer reference, so it parses into the singleton.
                if (getInstace().updateSceneFromJSONResponse(responseJsonObject)) {
                    if (listener != null) {
                        listener.onDataUpdatedSuccessful()
                    }
                } else {
                    if (listener != null) {
                        listener.onDataUpdatedFailed()
                    }
                }
            }
        }
    }

    private class HARulesErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * Reports failure only and leaves the current rule list untouched.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            (mListenerWeakReference.get())?.let { it.onDataUpdatedFailed() }
        }
    }

    companion object {

        // Singleton
        private var sRulesCenter: RulesCenter? = null

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstace(): RulesCenter {
            if (sRulesCenter == null) {
                sRulesCenter = RulesCenter()
            }
            return sRulesCenter!!
        }
    }
}
