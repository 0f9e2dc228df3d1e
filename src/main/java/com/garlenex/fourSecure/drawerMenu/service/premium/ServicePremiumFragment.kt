/*
 * Lets the user redeem a voucher code once they tick a terms checkbox, and shows a terms link in
 * the user's language. onCreateView binds the views and wires the checkbox to enable and tint the
 * apply button. It then requests the user's language so the terms label can be filled in
 * asynchronously. Pressing apply posts the voucher code. The response listener shows a success
 * dialog that sets the activity result and finishes. The error listener reads a JSON error body
 * and shows a failure dialog that only finishes. Both dialogs are tracked in mDialogs.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.register.Language
import com.garlenex.fourSecure.register.getLanguage
import com.garlenex.fourSecure.register.getPremiumTosLink
import com.google.gson.Gson

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class ServicePremiumFragment : CommandFragment() {

    /**
     * Result code given to the host activity's setResult after a successful upgrade; the response
     * listener reads it through the fragment reference.
     */
    val UPGRADE_PREMIUM_SUCCESS = 1
    /**
     * Stays English until the language request succeeds, then becomes getLanguage of the server's
     * "data" string, which picks the terms link.
     */
    var mLanguage = Language.English
    /**
     * These lateinit views are assigned in onCreateView; reading them before the view exists
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mAgreesTerms: CheckBox
    private lateinit var mToS: TextView
    private lateinit var mPromotionEditText: EditText
    private lateinit var mApplyButton: Button

    companion object {
        fun newInstance(): ServicePremiumFragment {
            val fragment = ServicePremiumFragment()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_service_premium, container, false)
        mAgreesTerms = view.findViewById(R.id.agree_terms_checkBox)
        mToS = view.findViewById(R.id.tos_label)
        mPromotionEditText = view.findViewById(R.id.promotion_editText)
        mApplyButton = view.findViewById(R.id.apply_button)

        // The grey tint suits an unchecked box. isEnabled is only changed by the checkbox
        // listener, so the button's starting enabled state comes from the layout.
        mApplyButton.background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        mAgreesTerms.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                // Enabled mirrors the checked state. Clearing the filter restores the drawable's
                // own colour, while MULTIPLY with grey darkens it.
                mApplyButton.isEnabled = mAgreesTerms.isChecked
                if (mApplyButton.isEnabled) {
                    mApplyButton.background.clearColorFilter();
                } else {
                    mApplyButton.background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                }
            }
        })
        mApplyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends whatever the field holds, including an empty string; nothing is checked
                // locally.
                doPostVoucherLevel()
            }
        })
        // Runs on every view creation; the terms label is filled only when the response arrives.
        doGetUserlanguage()
        return view
    }

    private fun doGetUserlanguage() {
        var jsonObject = JSONObject()
        sendRESTCommand(
            HomePortalCommands.USER_LANGUAGE_GET,
            GlobalInfo.sToken,
            jsonObject,
            object : VolleyResponseListener(this@ServicePremiumFragment, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // The label is only rewritten when this shared check passes; otherwise it
                    // keeps its layout text.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        try {
                            val data = responseJsonObject.getString("data")
                            mLanguage = getLanguage(data)
                            // Produces markup like <a href=LINK>terms text</a>. LinkMovementMethod
                            // below makes the anchor clickable.
                            var url = "<a href=" + getPremiumTosLink(mLanguage) + ">" + getString(
                                R.string.v2_terms_and_conditions
                            ) + "</a>"
                            mToS.setMovementMethod(LinkMovementMethod.getInstance())
                            // API 24 and later take the two-argument fromHtml; older releases only
                            // have the single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                mToS.setText(Html.fromHtml(url, Html.FROM_HTML_MODE_LEGACY))
                            } else {
                                mToS.setText(Html.fromHtml(url))
                            }
                        } catch (e: JSONException) {
                            // A missing "data" key lands here, leaving mLanguage and the label
                            // unchanged.
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            }, object : VolleyErrorListener(
                this@ServicePremiumFragment,
                true,
                HomePortalCommands.PANEL_PASS_CODE
            ) {
                // Empty, so on a failed request the label and default language stay as they are.
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {

                }
            }, true, null
        )
    }

    private fun doPostVoucherLevel() {
        var jsonObject = JSONObject()
        try {
            jsonObject.put("voucher_code", mPromotionEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // The listeners are nested rather than inner classes, so they reach this fragment only
        // through the referencedFragment argument.
        sendRESTCommand(
            HomePortalCommands.VOUCHER_LEVEL_POST,
            GlobalInfo.sToken,
            jsonObject,
            PostVoucherLevelResponseListener(this@ServicePremiumFragment, true),
            PostVoucherLevelErrorListener(this@ServicePremiumFragment, true),
            true,
            null
        )
    }

    /**
     * Holds no implicit fragment reference; it works on the CommandFragment handed to
     * onResponseExecute.
     */
    private class PostVoucherLevelResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(
            outerclass,
            mShowProgressDialog
        ) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // Throws ClassCastException if this listener is ever given a different fragment
                // type.
                var servicePremiumFragment = referencedFragment as ServicePremiumFragment
                var builder = AlertDialog.Builder(servicePremiumFragment.context)
                builder.setMessage(R.string.v2_service_voucher_code_upgrade_success_app)
                builder.setPositiveButton(R.string.v2_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // The result is set before finishing so the caller receives
                        // UPGRADE_PREMIUM_SUCCESS, which is 1.
                        servicePremiumFragment.requireActivity().setResult(servicePremiumFragment.UPGRADE_PREMIUM_SUCCESS)
                        servicePremiumFragment.finishCurrentActivity()
                    }
                })

                val dialog = builder.create()
                // Back and outside taps cannot dismiss the dialog, so the OK button is the only
                // way out and the result is always set.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                // Added to mDialogs inherited from CommandFragment so the base class can track it.
                servicePremiumFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    private class PostVoucherLevelErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyErrorListener(
            outerclass,
            mShowProgressDialog,
            HomePortalCommands.PIN_CODE_ADD
        ) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            // The error dialog is only attempted when the base_url string resource contains "v2";
            // otherwise the error is ignored here.
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                var servicePremiumFragment = referencedFragment as ServicePremiumFragment
                // networkResponse is present only when the server actually replied, so connection
                // failures and timeouts show nothing.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        val body: String
                        body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        var map =
                            Gson().fromJson(body, Map::class.java) as Map<String, Any>?
                        if (map != null && map.containsKey("code")) {
                            // A numeric "code" arrives from Gson as Double, and a missing
                            // "message" is null. Either cast throws a ClassCastException subtype,
                            // which is caught below without a dialog.
                            var code = map.get("code") as String
                            var message = map.get("message") as String
                            // An empty code string shows nothing.
                            if (code.length > 0) {
                                var builder = AlertDialog.Builder(servicePremiumFragment.context)
                                builder.setMessage(R.string.v2_service_voucher_code_error)
                                builder.setPositiveButton(
                                    R.string.v2_ok,
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(p0: DialogInterface?, p1: Int) {
                                            // Unlike the success path, OK only finishes without
                                            // setting a result.
                                            servicePremiumFragment.finishCurrentActivity()
                                        }
                                    })

                                val dialog = builder.create()
                                dialog.setCancelable(false)
                                dialog.setCanceledOnTouchOutside(false)
                                servicePremiumFragment.mDialogs.add(dialog)
                                dialog.show()
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: RuntimeException) {
                        // Covers the Gson parse and cast failures above; each is printed and the
                        // user sees no dialog.
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
