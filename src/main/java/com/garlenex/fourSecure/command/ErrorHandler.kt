/*
 * Turns a Volley error's response body into a server code and a localized message.
 * getErrorResponse decodes the body as UTF-8 JSON into a map with Gson, reads "code" and asks
 * mapCodeToMessage for a string resource. For code "024", that resource also depends on which
 * command was sent.
 */
package com.garlenex.fourSecure.command

import com.android.volley.VolleyError
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.google.gson.Gson

object ErrorHandler {
    data class ErrorResponse(
        val code: String,
        val message: String
    )

    fun getErrorResponse(volleyError: VolleyError, command: String? = null): ErrorResponse? {
        val response = volleyError.networkResponse
        /**
         * With no network response or no body there is nothing to parse, so null is returned.
         */
        if (response?.data == null) return null

        return try {
            val json = volleyError.networkResponse.data.toString(Charsets.UTF_8)
            val map: Map<*, *>? = Gson().fromJson(json, MutableMap::class.java)

            if (map == null) {
                null
            } else {
                // Gson reads JSON numbers as Double, so a non-string code makes this cast throw;
                // the catch then returns null.
                val code = map["code"] as String
                val message = mapCodeToMessage(map["code"] as String, command)
                ErrorResponse(code, message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("climax.4secure", "[ErrorHandler] handleError(), exception = $e")
            null
        }
    }


    /**
     * Unlisted codes, "018" and "024" from other commands map to an empty message.
     */
    private fun mapCodeToMessage(code: String, command: String?): String {
        return when (code) {
            "003" -> MyApplication.instance.getString(R.string.v2_mg_login_userid_not_supported)
            "004" -> MyApplication.instance.getString(R.string.v2_cid_9999)
            "011" -> MyApplication.instance.getString(R.string.v2_mg_pw_wrong)
            "013" -> MyApplication.instance.getString(R.string.v2_mg_link_userid_not_found)
            "015" -> MyApplication.instance.getString(R.string.v2_mg_registration_wrong_mac)
            "018" -> ""
            "020" -> MyApplication.instance.getString(R.string.v2_mg_account_has_been_linked_previously)
            "021" -> MyApplication.instance.getString(R.string.v2_mg_registration_panel_uptime_error)
            "023" -> MyApplication.instance.getString(R.string.v2_mg_name_exists_try_another)
            "024" -> {
                when (command) {
                    HomePortalCommands.REGISTER_LINK_PANEL_POST -> MyApplication.instance.getString(R.string.v2_mg_registration_wrong_mac)
                    HomePortalCommands.REGISTER_LINK_USER_POST -> MyApplication.instance.getString(R.string.v2_mg_linking_slave_mismatch_dealer)
                    else -> ""
                }
            }

            "025" -> MyApplication.instance.getString(R.string.v2_mg_registration_has_been_registered_master)
            else -> ""
        }
    }
}
