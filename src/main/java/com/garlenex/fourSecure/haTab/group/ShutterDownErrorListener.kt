package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

/**
 * Error Event for the click down shutter button
 *
 * @property clickListener the click listener displayed on the shutter
 * @param command The REST command that will be used for the request
 */
internal class ShutterDownErrorListener (
    private val clickListener: ShutterDownClickListener,
    fragment: CommandFragment,
    showError: Boolean,
    command: String
) : VolleyErrorListener(fragment, showError, command) {
    /**
     * Empty, so a failed request changes no local state beyond what VolleyErrorListener does with
     * showError and command.
     */
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
