/*
 * Handles a failed rule save. It acts only when the base_url resource contains "v2"; then a failed
 * new-rule post has its number cleared and the response body is checked for server codes with
 * their own toast. Failures with no response, and other codes, show nothing from this method.
 */
package com.garlenex.fourSecure.haTab.rule

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException

class RulePostErrorListener(
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    showDialog: Boolean,
    tag: String,
    private val outer: RuleDetailFragment,
    private val ruleNo: String,
    private val command: String
) : VolleyErrorListener(fragment, showDialog, tag) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            // The rule number is cleared only when a new rule failed to post, so the next save
            // posts it again; a failed edit keeps its number.
            if (command == HomePortalCommands.HA_RULE_POST) outer.mRule.mNo = ""
            val networkResponse = volleyError.networkResponse
            var errorMessage: String? = null
            if (networkResponse != null) {
                val networkStatusCode = networkResponse.statusCode
                errorMessage = volleyError.message
                // A missing body or any 5xx status goes to handleHTTPErrorCode; for example 503
                // goes there, while 409 with a body is parsed below.
                if (networkResponse.data == null || networkStatusCode >= 500) {
                    handleHTTPErrorCode(networkResponse.statusCode)
                } else {
                    try {
                        val jsonError = String(networkResponse.data, charset("UTF-8"))
                        val gson = Gson()
                        // Gson reads the body into a generic Map; a map without a "code" key is
                        // skipped.
                        val errorMap = gson.fromJson(jsonError, Map::class.java)
                        if (errorMap != null && errorMap.containsKey("code")) {
                            val code = errorMap["code"] as String
                            val message = errorMap["message"] as String
                            // A 409 with code "036" shows the name-exists toast and "039" the
                            // length-limit toast; other codes, or other statuses, get no toast.
                            if (networkStatusCode == 409 && code == "036") {
                                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                            }

                            if (networkStatusCode == 409 && code == "039") {
                                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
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

}
