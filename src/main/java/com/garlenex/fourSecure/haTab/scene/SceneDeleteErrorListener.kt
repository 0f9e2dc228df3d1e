/*
 * Error listener paired with the scene delete command, tagged with that command's name; its own
 * error hook adds no handling beyond the VolleyErrorListener base.
 */
package com.garlenex.fourSecure.haTab.scene

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class SceneDeleteErrorListener(private val clickListener: SceneDeleteClickListener, private val showProgressDialog: Boolean,
                                        fragment: CommandFragment, showExceptionDialog: Boolean, tagName: String) : VolleyErrorListener(fragment, showExceptionDialog, tagName) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
