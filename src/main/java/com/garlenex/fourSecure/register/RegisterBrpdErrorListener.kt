/*
 * Turns a failed Brpd registration request into an error dialog when the base URL contains "v2".
 * For responses below 500 that carry data, the body is decoded as a JSON map. Its HTTP status plus
 * the "code" string pick one of four localized messages; any other pairing leaves the message
 * empty and nothing is shown. Strings, context and the dialog list all come from the referenced
 * CommandFragment, not from the registration fragment held here.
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

internal class RegisterBrpdErrorListener(private val fragment: RegisterUserFragment2,
                                         private val showProgressDialog: Boolean,
                                         commandFragment: CommandFragment,
                                         showProgressDialog2: Boolean,
                                         requestTag: String) : VolleyErrorListener(commandFragment, showProgressDialog2, requestTag) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        // Base URLs without "v2" skip all handling below.
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            val networkResponse = volleyError.networkResponse
            if (networkResponse != null) {

                val statusCode = networkResponse.statusCode
                val message = volleyError.message
                // 5xx responses and responses with no data never produce a dialog.
                if (volleyError.networkResponse.data != null && statusCode < 500)
                    try {
                        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $body")
                        // An empty body yields null rather than throwing, which the null check
                        // covers; malformed JSON throws JsonSyntaxException and is caught below.
                        val json = Gson().fromJson<Map<*, *>>(body, MutableMap::class.java)
                        if (json != null) {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $json")
                            if (json.containsKey("code")) {
                                val codeStr = json["code"] as String
                                val msgStr = json["message"] as? String
                                // Stays empty unless the status and code match one of the cases
                                // below; empty means show nothing.
                                var errorString = ""
                                // Example: status 410 with code "004" selects the v2_cid_9999
                                // text, while 405 with code "023" matches no case and shows no
                                // dialog.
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

                                if (errorString != "") {
                                    // The dialog can be closed only through its OK button, whose
                                    // handler does nothing beyond the default dismissal.
                                    val builder = AlertDialog.Builder(referencedFragment.context)
                                    builder.setMessage(errorString)
                                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                                    val dialog = builder.create()
                                    dialog.setCancelable(false)
                                    dialog.setCanceledOnTouchOutside(false)
                                    // Added to the referenced fragment's dialog list before
                                    // showing, so that fragment holds a reference to it.
                                    referencedFragment.mDialogs.add(dialog)
                                    dialog.show()
                                }
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
            }
        }

    }
}
