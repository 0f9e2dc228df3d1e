/*
 * Shows the basic plan's name and price, then asks the server for the user's language with
 * USER_LANGUAGE_GET and, on a good reply, turns tos_label into a tappable terms link for that
 * language. The request starts from onCreateView, and the reply fills mToS, which is set just
 * before it.
 */
package com.garlenex.fourSecure.drawerMenu.service.basic

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.register.getBasicTosLink
import com.garlenex.fourSecure.register.getLanguage

import org.json.JSONException
import org.json.JSONObject

/**
 * Page of the basic plan: its name and price, and the basic terms link in the user's language.
 */
class ServiceBasicFragment : CommandFragment() {
    /**
     * Set in onCreateView before the request is sent, so the reply handler can use it.
     */
    private lateinit var mToS: TextView

    companion object {
        fun newInstance(): ServiceBasicFragment {
            return ServiceBasicFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_service_plan, container, false)
        val planTextView = view.findViewById<TextView>(R.id.plan_text_view)
        // Same text as ServiceBasicDefaultFragment: a name "N" and a price "P" show as "N - $P".
        planTextView.text = getString(R.string.v2_service_level_basic) + " - $" + getString(R.string.v2_service_basic_price)
        mToS = view.findViewById(R.id.tos_label)
        doGetUserlanguage()
        return view
    }

    private fun doGetUserlanguage() {
        sendRESTCommand(
            HomePortalCommands.USER_LANGUAGE_GET,
            GlobalInfo.sToken,
            JSONObject(),
            object : VolleyResponseListener(this@ServiceBasicFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        try {
                            // The language comes from the reply's "data" string via getLanguage; a
                            // missing key throws JSONException, which is logged, and the label
                            // keeps its layout text.
                            val language = getLanguage(responseJsonObject.getString("data"))
                            // Wrapped in an anchor so Html.fromHtml produces a link span;
                            // LinkMovementMethod makes that span respond to taps.
                            val url = "<a href=" + getBasicTosLink(language) + ">" + getString(R.string.v2_terms_and_conditions) + "</a>"
                            mToS.setMovementMethod(LinkMovementMethod.getInstance())
                            // From API 24 fromHtml takes a mode flag; the one-argument form is
                            // used below that level.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                mToS.setText(Html.fromHtml(url, Html.FROM_HTML_MODE_LEGACY))
                            } else {
                                mToS.setText(Html.fromHtml(url))
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            }, object : VolleyErrorListener(this@ServiceBasicFragment, true, HomePortalCommands.USER_LANGUAGE_GET) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                }
            }, true, null
        )
    }
}
