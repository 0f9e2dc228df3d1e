/*
 * Posts a shutter command with switch value "2" for the group the fragment has selected, with the
 * reply handled by ShutterStopResponseListener or ShutterStopErrorListener.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

internal class ShutterStopClickListener(private val fragment: GroupListFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // The group is looked up from fragment.mPosition in fragment.mGroups at click time, so
        // that index must be valid then.
        val group = fragment.mGroups[fragment.mPosition]
        val groupId = group.mId

        val requestObject = JSONObject()

        try {
            requestObject.put("tagGroup_id", groupId)
            // This switch value is the only field that differs between the down, stop and up
            // listeners.
            requestObject.put("switch", "2")
        } catch (e: JSONException) { Helper.logExecptionStackTrace(e) }

        fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_SHUTTER_POST, GlobalInfo.sToken, requestObject,
            ShutterStopResponseListener(this, fragment, true),
            ShutterStopErrorListener(this, fragment, true, HomePortalCommands.GROUP_GROUP_SHUTTER_POST),
            true, null
        )
    }

}
