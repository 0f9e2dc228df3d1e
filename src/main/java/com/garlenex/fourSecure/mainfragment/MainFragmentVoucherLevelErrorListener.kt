/*
 * Volley error callback for the voucher-level command that turns the server's error body into a
 * toast. The raw response bytes are decoded as UTF-8 and parsed with Gson into a map, and only a
 * map holding both code and message produces a toast.
 */
package com.garlenex.fourSecure.mainfragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException

import kotlin.text.Charsets

internal class MainFragmentVoucherLevelErrorListener(private val fragment: MainFragment,
                                                     private val showProgressDialog: Boolean,
                                                     private val command: String,
                                                     cmdFragment: CommandFragment,
                                                     showProgress: Boolean,
                                                     errorText: String) : VolleyErrorListener(cmdFragment, showProgress, errorText) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        var obj: Map<String, Any>?
        //Try to get response body and parse it
        if (null != volleyError.networkResponse?.data) {
            val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
            obj = try {
                // Malformed JSON gives null here instead of throwing.
                Gson().fromJson(body, MutableMap::class.java) as MutableMap<String, Any>?
            } catch (e: JsonParseException) {
                null
            }
            if (null != obj && obj.containsKey("code") && obj.containsKey("message")) {
                // Both values must be JSON strings for these casts to succeed.
                val errCode = obj["code"] as String
                val erroMsg = obj["message"] as String

                // Every code, 030 included, ends in the same toast of the message text.
                when (errCode) {
                    "030" -> {
                        UIHelper.showToast(erroMsg)
                    }
                    else -> UIHelper.showToast(erroMsg)
                }
            }
        }
    }
}
