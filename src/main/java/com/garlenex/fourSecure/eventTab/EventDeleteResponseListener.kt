/*
 * Handles an HTTP reply to an event delete. It checks the JSON reply for a server-side error
 * before it refreshes the event list.
 */
package com.garlenex.fourSecure.eventTab

import com.android.volley.Response
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

/**
 * Closes the progress dialog and, when the server accepted the delete, reloads the list.
 */
internal class EventDeleteResponseListener(private val adapter: EventsFragment.EventListAdapter) : Response.Listener<String> {

    override fun onResponse(response: String) {
        val fragment = adapter.fragment
        // The dialog is closed before the isAdded check, so it is closed even when the fragment
        // has already been detached.
        fragment.clearCommandSentDialog()
        if (!fragment.isAdded) {
            return
        }
        try {
            // The list is reloaded only when the check returns true. A reply that is not JSON is
            // logged and changes nothing.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(JSONObject(response))) {
                fragment.updateEvent()
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
    }
}
