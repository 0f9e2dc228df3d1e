/*
 * Keeps one shared, in-memory list of scenes, filled from the home portal's scenes command and
 * read by screens. A caller passes a fragment and a listener to requestDataUpdate, which sends the
 * request. The response listener parses the "data" array into the singleton's list and then
 * reports success or failure to the listener. The list and the singleton are guarded by
 * synchronized members. invalidateInstance empties the list and drops the instance, so the next
 * getInstace builds a fresh one.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Created only through getInstace in the companion object.
 */
class ScenesCenter private constructor() : DataCenter.DataService {

    /**
     * Read once from the flavor when the instance is built, so a changed flavor limit applies only
     * after invalidateInstance and a new getInstace.
     */
    private val MAX_NUMBER_OF_SCENES: Int
    private val _scenes = ArrayList<Scene>()

    @get:Synchronized
    val scenes: ArrayList<Scene>
        get() = _scenes

    init {
        val flavorBase = FlavorFactory.getFlavorInstance()
        MAX_NUMBER_OF_SCENES = flavorBase.sceneMaxCount
    }

    /**
     * The next getInstace call builds a new instance with an empty list.
     */
    @Synchronized
    override fun invalidateInstance() {
        this.scenes.clear()
        sScenesCenterCenter = null
    }

    /**
     * Compares the current count with the flavor limit; with a limit of 10, ten stored scenes
     * already count as full.
     */
    @Synchronized
    fun isListFull(): Boolean {
        return this.scenes.size >= this.MAX_NUMBER_OF_SCENES
    }

    /**
     * Returns false without touching the list if "data" is missing. Otherwise the list is cleared,
     * and each entry is added if its action is not empty. For example, three entries where one has
     * action "" leave two scenes. An entry missing any of the six read keys makes it return false,
     * keeping the scenes added before it.
     */
    @Synchronized
    private fun updateSceneFromJSONResponse(jsonObject: JSONObject): Boolean {
        val scenes: JSONArray
        try {
            scenes = jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        if (scenes != null) {
            // Writes to the singleton's list rather than to this object's list; the response
            // listener calls it through getInstace, so both are the same list there.
            ScenesCenter.getInstace().scenes.clear()
            for (i in 0 until scenes.length()) {
                try {
                    val sceneData = scenes.getJSONObject(i)
                    if (sceneData != null) {
                        val sid = sceneData.getString("id")
                        val name = sceneData.getString("name")
                        val no = sceneData.getString("no")
                        var scene_type = sceneData.getString("scene_type")
                        var action = sceneData.getString("action")
                        var cond = sceneData.getString("cond")

                        val scene = Scene(sid, name, no, scene_type, action, cond)
                        // Scenes without an action are not listed
                        if (scene.mAction != "")
                            ScenesCenter.getInstace().scenes.add(scene)
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    return false
                }
            }
            LogUtils.d("climax.4secure", "[ScenesCenter][updateSceneFromJSONResponse] " + ScenesCenter.getInstace().scenes.size + " scenes")
            return true
        }

        return false
    }

    /**
     * Linear search by string equality on the scene number; the first match wins, and null means
     * no stored scene has that number.
     */
    @Synchronized
    fun getSceneBySceneNo(sceneNo: String): Scene? {
        for (scene in this.scenes) {
            if (scene.mNo == sceneNo) {
                return scene
            }
        }
        return null
    }

    /**
     * A null params becomes an empty JSON object. Both listeners hold the caller's listener
     * weakly, so a pending request does not keep it reachable; if it has been collected, no
     * callback runs.
     */
    override fun requestDataUpdate(p: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        val params = p ?: JSONObject()
        val listenerWeakReference = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        fragment.sendRESTCommand(HomePortalCommands.HA_SCENES, GlobalInfo.sToken, params, HAScenesResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                HAScenesErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.HA_SCENES),
                showWaitingWindow, null)
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {}

    private class HAScenesResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * The list is parsed only after the server response passes the shared error check, which
         * also shows any server error toast.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            var updateSuccessful = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val listener = mListenerWeakReference.get()
            if (updateSuccessful) {
                if (ScenesCenter.getInstace().updateSceneFromJSONResponse(responseJsonObject)) {
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listener?.onDataUpdatedFailed()
                }
            }
        }
    }

    private class HAScenesErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * Any transport error is reported to the listener as a failed update.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val listener = mListenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    companion object {

        private var sScenesCenterCenter: ScenesCenter? = null

        /**
         * Synchronized on the companion, so concurrent first calls create a single instance.
         */
        @Synchronized
        fun getInstace(): ScenesCenter {
            if (sScenesCenterCenter == null) {
                sScenesCenterCenter = ScenesCenter()
            }
            return sScenesCenterCenter as ScenesCenter
        }
    }
}
