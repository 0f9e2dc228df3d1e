/*
 * Turns a failed panel registration request into a blocking alert when the server replies with a
 * known error. onErrorExecute reads the HTTP status and the "code" field of the JSON body, then
 * maps a few status/code pairs to localized messages. The message is shown in a non-cancelable
 * dialog that is also recorded in the command fragment's mDialogs. Unknown pairs, 5xx statuses,
 * missing responses and bodies that are not JSON objects produce no dialog in this override.
 */
package com.garlenex.fourSecure.register

import android.support.v7.app.AlertDialog
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException

/**
 * commandFragment, showErrorToast and command are passed straight to VolleyErrorListener.
 */
class RegisterPanelErrorListener(
    private val fragment: RegisterUserFragment2,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    showErrorToast: Boolean,
    command: String
) : VolleyErrorListener(commandFragment, showErrorToast, command) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        // The body is parsed only when the configured base URL contains "v2"; for any other base
        // URL this override does nothing.
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            volleyError.networkResponse?.let { networkResponse ->
                val errorCode = networkResponse.statusCode
                val errorMessage = volleyError.message
                networkResponse.data?.let {
                    // Status 500 and above skips body parsing entirely, so only replies below 500
                    // can produce a dialog.
                    if (errorCode < 500) {
                        try {
                            val body = volleyError
                                .networkResponse.data
                                .toString(Charsets.UTF_8)
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $body")
                            @Suppress("UNCHECKED_CAST")
                            val bodyJson = Gson().fromJson(body, Map::class.java) as Map<String, Any?>?
                            if (bodyJson != null) {
                                LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $bodyJson")
                                if (bodyJson.containsKey("code")) {
                                    // as? String yields null when "code" is a number or another
                                    // non-string value, so such bodies match no case below.
                                    val errorCodeV2 = bodyJson["code"] as? String
                                    val errorMessageV2 = bodyJson["message"] as? String
                                    var errorMessageToShow = ""
                                    // Each status accepts its own codes. For example, status 405
                                    // with code "025" shows the already-registered-master message,
                                    // while 404 with "025" leaves the message empty.
                                    when (errorCode) {
                                        404 -> when (errorCodeV2) {
                                            "015" -> errorMessageToShow = referencedFragment.getString(R.string.v2_mg_registration_wrong_mac)
                                        }
                                        405 -> {
                                            errorMessageToShow =
                                                when (errorCodeV2) {
                                                    "021" -> referencedFragment.getString(R.string.v2_mg_registration_panel_uptime_error)
                                                    "025" -> referencedFragment.getString(R.string.v2_mg_registration_has_been_registered_master)
                                                    else -> ""
                                                }
                                        }
                                        409 -> if (errorCodeV2 == "023") {
                                            errorMessageToShow = referencedFragment.getString(R.string.v2_mg_name_exists_try_another)
                                        }
                                        410 -> if (errorCodeV2 == "004") {
                                            errorMessageToShow = referencedFragment.getString(R.string.v2_cid_9999)
                                        }
                                    }

                                    // An empty string marks an unmatched status/code pair, and no
                                    // dialog is shown for it.
                                    if (errorMessageToShow != "") {
                                        val builder =
                                            AlertDialog.Builder(referencedFragment.context)
                                        builder.setMessage(errorMessageToShow)
                                        builder.setPositiveButton(R.string.v2_ok, RegisterPanelErrorDialogClickListener)
                                        val alert = builder.create()
                                        // The dialog cannot be dismissed by back or outside touch,
                                        // so the OK button and RegisterPanelErrorDialogClickListener are the
                                        // only way out.
                                        alert.setCancelable(false)
                                        alert.setCanceledOnTouchOutside(false)
                                        // Adding the dialog to mDialogs gives the command fragment
                                        // a reference to the open dialog.
                                        referencedFragment.mDialogs.add(alert)
                                        alert.show()
                                    }
                                }
                            }
                        } catch (e: UnsupportedEncodingException) {
                            // Couldn't properly decode data to string
                            e.printStackTrace()
                        } catch (e: JsonSyntaxException) {
                            // Body is not a JSON object
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
