package com.garlenex.fourSecure.GspMainFragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlin.text.Charsets

/**
 * Voucher level command error listener class, this is called if command error was retrieved
 * @see CommandFragment
 */
class VoucherLevelErrorListener(private val fragment: GspMainFragment, private val showProgressDialog: Boolean,
                                private val command: String, referencedFragment: CommandFragment,
                                 showProgress: Boolean, commandName: String) :
        VolleyErrorListener(referencedFragment, showProgress, commandName) {

    /**
     * run-after listener for command, shows the server error message if one was returned

     * @param volleyError the volley error
     * *
     * @param referencedFragment referenced fragment responsible for the command execution
     */

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        // Errors with no response body, such as no connection, show no toast.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val jsonBodyObj = String(volleyError.networkResponse.data, Charsets.UTF_8)
            // An empty body makes fromJson return null, and then no toast is shown.
            val responseMap = try {
                Gson().fromJson(jsonBodyObj, Map::class.java) as? Map<String, Any>
            } catch (e: JsonSyntaxException) {
                null
            }
            if (responseMap != null && responseMap.containsKey("code") && responseMap.containsKey("message")) {
                // Both "code" and "message" must be strings, or the cast throws.
                val code = responseMap["code"] as String
                val message = responseMap["message"] as String
                // Code "030" and every other code show the same server message.
                when (code) {
                    "030" -> {
                        UIHelper.showToast(message)
                    }
                    else -> UIHelper.showToast(message)
                }
            }
        }
    }
}
