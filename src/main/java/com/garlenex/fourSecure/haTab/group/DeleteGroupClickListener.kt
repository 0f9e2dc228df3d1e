package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

/**
 * Click Listener for the confirm button of the delete group dialog.
 *
 * @property adapter The adapter list that is associated with this layout
 * @property group The group to delete
 */
internal class DeleteGroupClickListener(
    private val adapter: GroupListFragment.ListAdapter,
    val group: Group
) : DialogInterface.OnClickListener {
    /**
     * Runs on the dialog's confirm button. The which argument is ignored, so any button wired to
     * this listener sends the delete.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val requestObject = JSONObject()

        try {
            // If put throws, the exception is only logged and the request is still sent without
            // tagGroup_id.
            requestObject.put("tagGroup_id", group.mId)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // send REST command
        adapter.fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_DATA_DELETE, GlobalInfo.sToken, requestObject,
            DeleteGroupResponseListener(this, true, adapter.fragment, true),
            DeleteGroupErrorListener(this, true, adapter.fragment, true, HomePortalCommands.GROUP_GROUP_DATA_DELETE),
            true, null
        )
    }
}
