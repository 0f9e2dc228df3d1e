package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

/**
 * Error Event for the Shutter Stop click button
 *
 * @property clickListener The click listener that was displayed on this shutter
 * @param command The REST command that was used for the request
 */
internal class ShutterStopErrorListener(
    private val clickListener: ShutterStopClickListener,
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
