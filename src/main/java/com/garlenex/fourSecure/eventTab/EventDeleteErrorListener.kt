/*
 * Reports a failed delete of events to the user, reading any message the server put in the error
 * body. The adapter is used only to reach its fragment and close the progress dialog.
 */
package com.garlenex.fourSecure.eventTab

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Closes the progress dialog and shows the server's message, or a general failure.
 */
internal class EventDeleteErrorListener(private val adapter: EventsFragment.EventListAdapter) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        adapter.fragment.clearCommandSentDialog()

        var message = UIHelper.getResString(R.string.v2_mg_command_error_control_failed)
        // When there is no network response, as on a timeout or a lost connection, the general
        // message stays.
        val data = error.networkResponse?.data
        if (data != null) {
            try {
                // The body is decoded as UTF-8. If it is not a JSON object, or has no "message"
                // key, the general text stays, and a parse error is only logged.
                val body = JSONObject(String(data, Charsets.UTF_8))
                if (body.has("message")) {
                    message = body.getString("message")
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }
        UIHelper.showToast(message)
    }
}
