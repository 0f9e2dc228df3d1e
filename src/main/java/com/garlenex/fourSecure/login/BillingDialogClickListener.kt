/*
 * Handles a button press on a billing dialog by posting the username and password typed into the
 * login fragment to the billing-link endpoint, then opening the returned link. The request is sent
 * through the outer fragment of the given error listener, and both callbacks read strings and
 * start activities through that same fragment. A valid link in the response's data field is opened
 * with an ACTION_VIEW intent. An invalid link or any request error shows the same page-not-found
 * toast.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

internal class BillingDialogClickListener(private val listener: LoginFragment.AUTH_LOGINErrorListener, private val referencedFragment: LoginFragment) : DialogInterface.OnClickListener {
     override fun onClick(di: DialogInterface, i: Int) {
        // The dialog is dismissed first, so it does not stay open while the billing link is
        // fetched.
        di.dismiss()

        // The credentials are read when the button is clicked, so whatever is typed in the login
        // fields at that moment is sent.
        val jsonParam = JSONObject()
        jsonParam.put("account", referencedFragment.mUsernameEditText.text.toString())
        jsonParam.put("password", referencedFragment.mPasswordEditText.text.toString())

        this.listener.outerclass.sendRESTCommand(
                HomePortalCommands.POST_BILLING_URL, null, jsonParam,

                object : VolleyResponseListener(this.listener.outerclass, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                       // Only a response that passes the server-status check is read; if the check
                       // fails, this callback does nothing more.
                       if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            LogUtils.d("climax.4secure", "[Billing Link] Get Billing Link succeeded")
                            try {
                                // getString throws JSONException when data is missing, and the
                                // catch below only logs it, so the user sees no message in that
                                // case.
                                val url = responseJsonObject.getString("data")
                                val isValidUrl = URLUtil.isValidUrl(url)
                                if (isValidUrl) {
                                    val intentV = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                                    listener.outerclass.startActivity(intentV)
                                } else if (!isValidUrl){
                                    val errorMessage = listener.outerclass.getString(R.string.v2_mg_page_not_found)
                                    UIHelper.showToast(errorMessage)
                                }
                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }
                },

                object : VolleyErrorListener(this@BillingDialogClickListener.listener.outerclass, false, HomePortalCommands.REGISTER_CHECK_USER_ID) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // Every request failure is reported as page-not-found, whatever the
                        // error's cause.
                        val errorMessage = listener.outerclass.getString(R.string.v2_mg_page_not_found)
                        UIHelper.showToast(errorMessage)
                    }
                },
                false, null)

    }
}
