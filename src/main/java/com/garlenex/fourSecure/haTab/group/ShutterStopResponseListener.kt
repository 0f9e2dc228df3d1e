package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

/**
 * Success Event for the Shutter Stop click button
 *
 * @property clickListener The click listener that was displayed on this shutter
 */
internal class ShutterStopResponseListener(
    private val clickListener: ShutterStopClickListener,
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
