package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

/**
 * Success Event for the shutter level click button
 *
 * @property clickListener The click listener that was displayed on the shutter level
 */
internal class ShutterLevelResponseListener (
    private val clickListener: ShutterLevelClickListener,
    fragment: CommandFragment,
    showError: Boolean
) : VolleyResponseListener(fragment, showError) {
    /**
     * The check's return value is ignored, so success or failure changes no local state here.
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
    }
}
