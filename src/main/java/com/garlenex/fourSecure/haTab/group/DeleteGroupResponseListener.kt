package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONObject

/**
 * Success Event for the deleting group
 *
 * @property clickListener The click listener that was displayed deleting groups
 * @property showProgressDialog Whether the request sent to the server will show progress dialog
 */
internal class DeleteGroupResponseListener(
    private val clickListener: DeleteGroupClickListener,
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    showError: Boolean
) : VolleyResponseListener(fragment, showError) {
    /**
     * The local tag is deleted and the list refreshed only when the server reports success;
     * otherwise nothing local changes.
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val commandSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (commandSuccess) {
            // This cast throws ClassCastException if the listener was registered from any
            // CommandFragment other than GroupListFragment.
            val fragment = referencedFragment as GroupListFragment

            fragment.mTagDB.deleteTag(GlobalInfo.sMacID, GlobalInfo.sUserID, clickListener.group.mId)

            // With no listener set, the tag is still deleted locally but no refresh of the groups
            // is requested.
            if (fragment.mGroupsCenterListener != null) {
                GroupsCenter.getInstace().requestDataUpdate(null, referencedFragment,
                    fragment.mGroupsCenterListener!!, false)
            }
        }
    }
}
