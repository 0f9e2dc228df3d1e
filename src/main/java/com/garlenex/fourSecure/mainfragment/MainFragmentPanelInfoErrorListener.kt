/*
 * Volley error callback for a panel-info command, built on VolleyErrorListener, which receives the
 * command fragment, progress flag and error text, while this class keeps the main fragment, a
 * progress-dialog flag and the command name.
 */
package com.garlenex.fourSecure.mainfragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

/**
 * Only the last three parameters go to the base class; the first three are stored as private
 * fields.
 */
internal class MainFragmentPanelInfoErrorListener (private val fragment: MainFragment,
                                                   private val showProgressDialog: Boolean,
                                                   private val command: String,
                                                   cmdFragment: CommandFragment,
                                                   showProgress: Boolean,
                                                   errorText: String) : VolleyErrorListener(cmdFragment, showProgress, errorText) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
