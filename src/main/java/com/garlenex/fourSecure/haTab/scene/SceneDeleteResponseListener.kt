/*
 * Runs when the scene delete command answers. If the response passes the server-error check, it
 * asks ScenesCenter to reload through the fragment's scenes listener, which refreshes the empty
 * state and the list once the reload succeeds.
 */
package com.garlenex.fourSecure.haTab.scene

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.ScenesCenter

import org.json.JSONObject

internal class SceneDeleteResponseListener(private val clickListener: SceneDeleteClickListener, private val showProgressDialog: Boolean,
                                           fragment: CommandFragment, showExceptionDialog: Boolean) : VolleyResponseListener(fragment, showExceptionDialog) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            // The scenes listener is assigned in onCreateView, so before that point nothing is
            // reloaded.
            if (clickListener.fragment.mScenesCenterListener != null) {
                ScenesCenter.getInstace().requestDataUpdate(null, clickListener.fragment, clickListener.fragment.mScenesCenterListener!!, true)
            }
        }
    }
}
