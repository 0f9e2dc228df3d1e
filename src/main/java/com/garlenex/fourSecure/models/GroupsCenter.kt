/*
 * Keeps an in-memory list of Group entries fetched from the server and serves filtered views of
 * it. requestDataUpdate sends GROUP_GROUP_DATA through the calling CommandFragment. On reply,
 * GroupDataResponseListener gets the singleton via getInstace, lets parseGetGroupsResponse replace
 * the list, and tells the listener whether that worked; GroupDataErrorListener reports failure on
 * a network error. The list lives in the companion singleton until invalidateInstance, and the
 * filter and lookup methods read whatever the last parse left.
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

class GroupsCenter private constructor(): DataCenter.DataService {
    /**
     * This is the live backing list, not a copy; each parse refills it in place, so callers
     * holding it see later changes.
     */
    val groups = ArrayList<Group>()
        get() = field

    /**
     * Clears the list and drops the singleton, so the next getInstace call builds an empty
     * instance; a reply still in flight is then parsed into that new instance.
     */
    override fun invalidateInstance() {
        groups.clear()
        sGroupsCenter = null
    }

    /**
     * Each get...List method builds a new list of the groups whose type equals one fixed string,
     * compared case-sensitively. The Group objects are shared with groups, and the list is empty
     * when nothing matches.
     */
    fun getSwitchList():ArrayList<Group>{
        val switchList:ArrayList<Group> = ArrayList()
        for(g in groups){
            if(g.mType.equals("switch"))
                switchList.add(g)
        }
        return switchList
    }

    fun getDimmerList():ArrayList<Group>{
        val dimmerList:ArrayList<Group> = ArrayList()
        for(g in groups){
            if(g.mType.equals("dimmer"))
                dimmerList.add(g)
        }
        return dimmerList
    }
    fun getHueList():ArrayList<Group>{
        val hueList:ArrayList<Group> = ArrayList()
        for(g in groups){
            if(g.mType.equals("hue"))
                hueList.add(g)
        }
        return hueList
    }
    fun getShutterList():ArrayList<Group>{
        val shutterList:ArrayList<Group> = ArrayList()
        for(g in groups){
            if(g.mType.equals("shutter"))
                shutterList.add(g)
        }
        return shutterList
    }
    fun getRadiatorList():ArrayList<Group>{
        val radiatorList:ArrayList<Group> = ArrayList()
        for(g in groups){
            if(g.mType.equals("radiator"))
                radiatorList.add(g)
        }
        return radiatorList
    }
    fun getThermostaList():ArrayList<Group>{
        val thermostaList:ArrayList<Group> = ArrayList()
        for(g in groups){
            if(g.mType.equals("thermostat"))
                thermostaList.add(g)
        }
        return thermostaList
    }

    companion object {

        private var sGroupsCenter: GroupsCenter? = null

        @Synchronized
        fun getInstace(): GroupsCenter {
            if (sGroupsCenter == null) {
                sGroupsCenter = GroupsCenter()
            }
            return sGroupsCenter as GroupsCenter
        }
    }

    override fun requestDataUpdate(params: JSONObject?, sender: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showProgressDialog: Boolean) {
        val p = params ?: JSONObject()
        // Held weakly so a pending request does not keep the listener alive; if it has been
        // collected by reply time, no callback is made.
        val refListener = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        sender.sendRESTCommand(HomePortalCommands.GROUP_GROUP_DATA, GlobalInfo.sToken, p, GroupDataResponseListener(sender, showProgressDialog, refListener),
                GroupDataErrorListener(sender, showProgressDialog, refListener, HomePortalCommands.GROUP_GROUP_DATA), showProgressDialog, null)
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
    }

    //get groups data
    private class GroupDataResponseListener(referencedFragment: CommandFragment, showProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(referencedFragment, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The shared check also shows a toast for a server-reported error; the data is parsed
            // only when it passes.
            val successful = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener = mListenerWeakReference.get()
            if (successful) {
                // Goes through getInstace rather than an outer reference, so the result lands in
                // whichever instance is current when the reply arrives.
                val hasParsed = GroupsCenter.getInstace().parseGetGroupsResponse(responseJsonObject)
                if (hasParsed && listener != null)
                    listener.onDataUpdatedSuccessful()
                else if (!hasParsed && listener != null)
                    listener.onDataUpdatedFailed()
            } else {
                if (listener != null)
                    listener.onDataUpdatedFailed()
            }
        }
    }

    private class GroupDataErrorListener(referencedFragment: CommandFragment, showProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, commandName: String) : VolleyErrorListener(referencedFragment, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val listener = mListenerWeakReference.get()
            if (listener != null)
                listener.onDataUpdatedFailed()
        }

    }

    /**
     * Returns false and leaves groups untouched when the reply has no data array. Otherwise groups
     * is cleared first and refilled in order; for an empty array the loop runs zero times, and the
     * result is true with no groups.
     */
    private fun parseGetGroupsResponse(responseJsonObject: JSONObject): Boolean {
        val dataArr: JSONArray
        try {
            dataArr = responseJsonObject.getJSONArray("data")
        } catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
            return false
        }

        if (dataArr != null) {
            groups.clear()

            for (i in 0..(dataArr.length() - 1)) {
                try {
                    val obj = dataArr.getJSONObject(i)
                    if (obj != null) {
                        val id = obj.getString("tagGroup_id")
                        val name = obj.getString("name")
                        val type = obj.getString("type")
                        groups.add(Group(id, name, type))
                    }
                } catch (ex: JSONException) {
                    // A bad entry stops the parse with false but keeps the entries read before it:
                    // with three entries where the second lacks type, groups holds one group.
                    Helper.logExecptionStackTrace(ex)
                    return false
                }
            }

            LogUtils.d("climax.4secure", "parseGetRoomsResponse ${groups.size} groups")

            return true
        }
        return false
    }

    /**
     * Linear scan that returns the first group whose id equals group_id, or null when none matches
     * or nothing has been parsed yet.
     */
    fun getGroupByID(group_id: String): Group? {
        for (g in groups) {
            if (g.mId == group_id) {
                return g
            }
        }
        return null
    }
}
