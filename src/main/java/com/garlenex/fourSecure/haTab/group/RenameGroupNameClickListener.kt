/*
 * Sends a rename for one existing group when its dialog is confirmed. The typed name goes through
 * groupNameAccepted with this group passed in, then a JSON body with the group's id and the new
 * name is sent as GROUP_GROUP_DATA_PUT with the session token. A good reply only asks GroupsCenter
 * for a fresh load, and the fragment's groups listener redraws from that result; the local Group
 * object is not edited here.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONException
import org.json.JSONObject

/**
 * Click Listener for the OK button of the rename group dialog: checks the name, then puts the new
 * name and refreshes the groups.
 */
internal class RenameGroupNameClickListener(private val fragment: GroupListFragment, private val nameText: EditText, private val group: Group) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val name = nameText.text.toString()
        // Returns before any request is built.
        if (!groupNameAccepted(fragment, name, group)) {
            return
        }

        val requestObject = JSONObject()
        try {
            // Same key under which the create reply returns a new group's id.
            requestObject.put("tagGroup_id", group.mId)
            requestObject.put("name", name)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_DATA_PUT,
                GlobalInfo.sToken,
                requestObject,
                object : VolleyResponseListener(fragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val groupListFragment = referencedFragment as GroupListFragment
                        // With no groups listener set, the reply is dropped and no reload is
                        // requested.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) && groupListFragment.mGroupsCenterListener != null) {
                            GroupsCenter.getInstace().requestDataUpdate(null, groupListFragment, groupListFragment.mGroupsCenterListener!!, false)
                        }
                    }
                },
                object : VolleyErrorListener(fragment, true, HomePortalCommands.GROUP_GROUP_DATA_PUT) {
                    // Adds no handling of its own, so a failed rename leaves everything local
                    // unchanged.
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null)
    }
}
