/*
 * Shows a blocking error dialog when an Ipcam registration request fails against a v2 base URL.
 * The error body of any response below 500 is parsed into a map. Its HTTP status together with the
 * "code" string choose a localized message; unmatched combinations leave the message empty, and no
 * dialog appears. Text lookup, dialog context and dialog tracking go through the referenced
 * CommandFragment, not through the registration fragment passed to the constructor.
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
import com.google.gson.JsonParseException
import java.io.UnsupportedEncodingException

internal class RegisterIpcamErrorListener(private val fragment: RegisterUserFragment2,
                                          private val showProgressDialog: Boolean,
                                          commandFragment: CommandFragment,
                                          showProgressDialog2: Boolean,
                                          requestTag: String) : VolleyErrorListener(commandFragment, showProgressDialog2, requestTag) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            val networkResponse = volleyError.networkResponse
            if (networkResponse != null) {

                val statusCode = networkResponse.statusCode
                val message = volleyError.message
                // No dialog for server errors of 500 and above or for responses lacking data.
                if (volleyError.networkResponse.data != null && statusCode < 500)
                    try {
                        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $body")
                        // Malformed or non-object JSON raises a JsonParseException subtype, caught
                        // below; an empty body gives null instead.
                        val json = Gson().fromJson<Map<*, *>>(body, MutableMap::class.java)
                        if (json != null) {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $json")
                            if (json.containsKey("code")) {
                                // The code is cast unchecked to String; a numeric value would
                                // throw ClassCastException, which neither catch clause handles.
                                val codeStr = json["code"] as String
                                val msgStr = json["message"] as? String
                                var errorString = ""
                                // Example: 405 with code "021" yields the vdp uptime error text
                                // and 409 with "023" the name-exists text; any pairing not listed
                                // leaves errorString empty.
                                when (statusCode) {
                                    405 ->
                                        if (codeStr == "025") {
                                            errorString = referencedFragment.getString(R.string.v2_mg_registration_has_been_registered_master)
                                        } else if (codeStr == "021") {
                                            errorString = referencedFragment.getString(R.string.v2_mg_registration_vdp_uptime_error)
                                        }
                                    409 ->
                                        if (codeStr == "023") {        //MG_NAME_EXISTS
                                            errorString = referencedFragment.getString(R.string.v2_mg_name_exists_try_another)
                                        }
                                    410 ->
                                        if (codeStr == "004") {    //CID_9999
                                            errorString = referencedFragment.getString(R.string.v2_cid_9999)
                                        }
                                }

                                // An empty string means no case matched, so nothing is shown.
                                if (errorString != "") {
                                    val builder = AlertDialog.Builder(referencedFragment.context)
                                    builder.setMessage(errorString)
                                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                                    val dialog = builder.create()
                                    // Both flags are off, so back presses and outside taps cannot
                                    // dismiss it; only the OK button closes it.
                                    dialog.setCancelable(false)
                                    dialog.setCanceledOnTouchOutside(false)
                                    // Added to mDialogs before show, so the referenced fragment
                                    // holds the dialog.
                                    referencedFragment.mDialogs.add(dialog)
                                    dialog.show()
                                }
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }
            }
        }

    }
}
