/*
 * Posts a shutter command with switch value "1" for the selected group, but first calls
 * fragment.getTagData on it, which the down and stop listeners do not do.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

internal class ShutterUpClickListener(private val fragment: GroupListFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val group = fragment.mGroups[fragment.mPosition]
        val groupId = group.mId

        val requestObject = JSONObject()

        // This call runs before the request is built and sent, whatever the command's later
        // outcome.
        fragment.getTagData(group)

        // If put throws, the error is only logged and the request still goes out, possibly without
        // the switch field.
        try {
            requestObject.put("tagGroup_id", groupId)
            requestObject.put("switch", "1")
        } catch (e: JSONException) { Helper.logExecptionStackTrace(e) }

        fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_SHUTTER_POST, GlobalInfo.sToken, requestObject,
            ShutterUpResponseListener(this, fragment, true),
            ShutterUpErrorListener(this, fragment, true, HomePortalCommands.GROUP_GROUP_SHUTTER_POST),
            true, null
        )
    }

}
