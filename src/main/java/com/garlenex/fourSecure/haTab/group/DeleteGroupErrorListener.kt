package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

/**
 * Error Event for the deleting group
 *
 * @property clickListener The click listener that was displayed deleting groups
 * @property showProgressDialog Whether the request sent to the server will show progress dialog
 * @param command The REST command that will be used for the request
 */
internal class DeleteGroupErrorListener(
    private val clickListener: DeleteGroupClickListener,
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    showError: Boolean,
    command: String
) : VolleyErrorListener(fragment, showError, command) {
    /**
     * Empty, so a failed delete leaves the local tag and group list untouched beyond what
     * VolleyErrorListener does with showError and command.
     */
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
