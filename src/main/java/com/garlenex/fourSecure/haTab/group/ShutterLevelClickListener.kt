/*
 * Sets a shutter group's level when its view is clicked. onClick takes the group at the fragment's
 * current mPosition and builds a body with the group id, switch "1" and ten times the stored
 * shutter value. It sends this as the shutter group post, passing this listener to both its
 * response and error listeners.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

internal class ShutterLevelClickListener(private val fragment: GroupListFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // The group comes from fragment state at click time, so mPosition must be a valid index
        // into mGroups by then.
        val group = fragment.mGroups[fragment.mPosition]
        val groupId = group.mId

        val requestObject = JSONObject()

        // The !! below throws a NullPointerException if no tag data exists, and the JSONException
        // catch does not stop it.
        val tagData = fragment.getTagData(group)

        try {
            requestObject.put("tagGroup_id", groupId)
            requestObject.put("switch", 1.toString())
            requestObject.put("level", (tagData!!.shutter.toInt() * 10).toString())
        } catch (e: JSONException) { Helper.logExecptionStackTrace(e) }

        fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_SHUTTER_POST, GlobalInfo.sToken, requestObject,
            ShutterLevelResponseListener(this, fragment, true),
            ShutterLevelErrorListener(this, fragment, true, HomePortalCommands.GROUP_GROUP_SHUTTER_POST),
            true, null
        )
    }

}
