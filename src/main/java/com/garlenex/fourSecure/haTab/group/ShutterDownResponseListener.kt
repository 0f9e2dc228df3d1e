package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

/**
 * Success Event for the click down shutter button
 *
 * @property clickListener the click listener displayed on the shutter
 */
internal class ShutterDownResponseListener (
    private val clickListener: ShutterDownClickListener,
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
