/*
 * Handles a failed user-ID check when the configured base URL contains "v2". For responses below
 * 500 that carry data, it decodes the body as a JSON map and reads its "code" field. Only status
 * 409 with code "023" has a visible effect: it reveals the registration fragment's wrong-user-ID
 * text with a try-another message. Every other error ends here without any UI change.
 */
package com.garlenex.fourSecure.register

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.UnsupportedEncodingException

/**
 * The fragment is the screen whose error text this listener writes; the last three arguments go
 * only to VolleyErrorListener.
 */
internal class CheckUserIdErrorListener(private val fragment: RegisterUserFragment2,
                                        private val showProgressDialog: Boolean,
                                        commandFragment: CommandFragment,
                                        showProgressDialog2: Boolean,
                                        requestTag: String) : VolleyErrorListener(commandFragment, showProgressDialog2, requestTag) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        // Everything below runs only for v2 base URLs; for any other URL this method leaves the
        // error unhandled.
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {             //V2 error message.
            val networkResponse = volleyError.networkResponse
            if (networkResponse != null) {
                val statusCode = networkResponse.statusCode
                val message = volleyError.message
                // Bodies of 5xx responses and responses without data are skipped, so server-side
                // failures show nothing here.
                if (volleyError.networkResponse.data != null && statusCode < 500)
                    try {
                        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $body")
                        // Gson returns null for an empty body, hence the null check; a malformed
                        // or non-object body raises a JsonParseException subtype, which the catch
                        // below handles.
                        val json = Gson().fromJson<Map<*, *>>(body, MutableMap::class.java)
                        if (json != null) {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $json")
                            if (json.containsKey("code")) {
                                // Example: status 409 with body {"code":"023"} reaches the branch
                                // below. A numeric code would fail this unchecked cast with
                                // ClassCastException, which neither catch clause handles.
                                val codeStr = json["code"] as String
                                val msgStr = json["message"] as? String
                                if (statusCode == 409) {
                                    if (codeStr == "023") {        //MG_NAME_EXISTS
                                        fragment.mWrongUserIDTextView.visibility = View.VISIBLE
                                        fragment.mWrongUserIDTextView.setText(R.string.v2_mg_name_exists_try_another)
                                    }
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
