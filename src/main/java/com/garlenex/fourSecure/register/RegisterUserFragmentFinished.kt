/*
 * Shows the final registration screen and decides what the Next button does. The layout depends on
 * whether the activity was entered for panel selection, and the username and password come from
 * the fragment arguments. When the flavor enables service plan levels, Next posts those
 * credentials to the billing endpoint. If the response carries a valid URL, the user is offered to
 * open it with a VIEW intent before the activity finishes. Otherwise Next simply finishes the
 * activity.
 */
package com.garlenex.fourSecure.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

class RegisterUserFragmentFinished : CommandFragment() {

    private lateinit var mPassword: String
    private lateinit var mUsername: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The host must be a RegisterUserActivity; any other activity makes this cast throw.
        val entry = (activity as RegisterUserActivity).mEntry
        val contentView = when (entry) {
            RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION -> inflater.inflate(R.layout.fragment_new_panel_finished, container, false)
            else -> inflater.inflate(R.layout.fragment_new_user_finished, container, false)
        }
        val nextButton = contentView.findViewById<Button>(R.id.next_button)
        // Both arguments are required: a missing username or password throws here, when the view
        // is created.
        mUsername = arguments!!.getString("username")!!
        mPassword = arguments!!.getString("password")!!
        nextButton.setOnClickListener {
            val f = FlavorFactory.getFlavorInstance()
            val enableServicePlanLevel = f.isEnableServicePlanLevel
            if (enableServicePlanLevel) {
                doPostBillingUrl()
            } else if (!enableServicePlanLevel) {
                finishCurrentActivity()
            }
        }
        return contentView
    }

    /**
     * Must run after onCreateView, since it reads the lateinit credentials set there.
     */
    private fun doPostBillingUrl() {
        val postUrl: String = HomePortalCommands.POST_BILLING_URL
        val payload = JSONObject()
        payload.put("account", mUsername)
        payload.put("password", mPassword)

        this.sendRESTCommand(
            postUrl,
            null,
            payload,
            object : VolleyResponseListener(this@RegisterUserFragmentFinished, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // A response code of "038" finishes the activity at once, with no billing
                    // dialog and no generic server-error check.
                    if (responseJsonObject.getString("code") == "038") {
                        finishCurrentActivity()
                    } else if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        LogUtils.d("climax.4secure", "[Billing Link] Get Billing Link succeeded")
                        try {
                            val status = responseJsonObject.getString("data")
                            // The "data" field is treated as the billing link. A value that
                            // URLUtil rejects, such as a plain status string, ends with a
                            // page-not-found toast and leaves the activity open.
                            val isValidUrl = URLUtil.isValidUrl(status)

                            if (isValidUrl) {
                                showBillingDialog(status)
                            } else if (!isValidUrl) {
                                val message = getString(R.string.v2_mg_page_not_found)
                                UIHelper.showToast(message)
                            }
                        } catch (e1: JSONException) {
                            Helper.logExecptionStackTrace(e1)
                        }

                    }
                }
            },
            object : VolleyErrorListener(this@RegisterUserFragmentFinished, true, postUrl) {
                // Any failure of this request shows the same page-not-found toast as an invalid
                // link, and the activity stays open so Next can be pressed again.
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    val message = getString(R.string.v2_mg_page_not_found)
                    UIHelper.showToast(message)
                }
            },
            true,
            null
        )
    }

    internal fun showBillingDialog(url: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(getString(R.string.v2_mg_go_to_billing))

        // The activity finishes only after the VIEW intent is started. The dialog cannot be
        // cancelled, so OK is the only way forward.
        builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
            dialog.dismiss()

            val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(url))
            startActivity(viewIntent)
            finishCurrentActivity()
        }
        val alert = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    companion object {
        fun newInstance(): RegisterUserFragmentFinished {
            return RegisterUserFragmentFinished()
        }
    }
}
