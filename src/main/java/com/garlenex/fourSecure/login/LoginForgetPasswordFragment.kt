/*
 * Screen for requesting a password-reset email: the user enters a username, it is validated
 * locally, and if it passes it is posted to the forgot-password endpoint. A validation failure
 * shows the exception's message as a toast and stops the submit. A special-character failure is
 * the exception: it blocks only when the current flavor enables that check. A successful response
 * shows a dialog that cannot be cancelled, whose OK button starts LoginActivity and finishes the
 * host activity. A request error shows a user-not-exist toast.
 */
package com.garlenex.fourSecure.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import org.json.JSONException
import org.json.JSONObject

class LoginForgetPasswordFragment: CommandFragment() {
    private val TAG = LoginForgetPasswordFragment::class.java.simpleName
    /**
     * A lateinit field set in initEditTextFields during onCreateView, so the submit handler must
     * not run before the view is created.
     */
    private lateinit var mUsernameEditText: EditText
    private lateinit var mSendButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as SingleFragmentActivity).hideToolbar(true)

        val v = inflater.inflate(R.layout.fragment_login_forget_password, container, false)

        initEditTextFields(v)
        mSendButton = v.findViewById<Button>(R.id.submit_button)
        mSendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                try {
                    with(mUsernameEditText) {
                        // validated signals failure only by throwing a ValidationException
                        // subtype; its return value is not used here.
                        text.toString().validated(ValidatorType.username)
                    }
                } catch (e: ValidationException.IsEmptyException) {
                    LogUtils.d(TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                } catch (e: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                } catch (e: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                } catch (e: ValidationException.ContainsSpecialCharException) {
                    // When the flavor does not check special characters, this catch swallows the
                    // exception and execution falls through to doSendEmail.
                    if (FlavorFactory.getFlavorInstance().isCheckContainsSpecialCharException()) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    }
                } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, e.message ?: "")
                    e.message?.let { UIHelper.showToast(it) }
                    return
                }

                // Reached only when validation passed or a special-character failure was ignored.
                doSendEmail(v)
            }
        })
        val versionTextView = v.findViewById<TextView>(R.id.version_text_view)
        versionTextView.setText(Helper.getVersion())


        return v
    }

    private fun initEditTextFields(v: View) {
        mUsernameEditText = v.findViewById<EditText>(R.id.username_text_field)
    }

    private fun doSendEmail(v: View) {
        // The field is looked up again through the root view rather than through
        // mUsernameEditText; the UTF-8 encode and decode leaves ordinary text unchanged.
        val usernameString: String? = v.findViewById<EditText>(R.id.username_text_field).text.toString().toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8)

        val postParam = JSONObject()
        try {
            postParam.put("id", usernameString)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The request is sent from this fragment, so both callbacks receive it as
        // referencedFragment.
        this.sendRESTCommand(
                HomePortalCommands.REGISTER_FORGOT, null, postParam,

                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // This local extension sets the message and the OK handler on the
                            // builder before create() is called.
                            fun AlertDialog.Builder.applyCommonDialogOptions(): AlertDialog.Builder {
                                return this.apply {
                                    setMessage(UIHelper.getResString(R.string.v2_mg_email_sent))
                                    // OK starts a fresh LoginActivity and finishes the current
                                    // activity; if the fragment has no activity at that point, the
                                    // button only closes the dialog.
                                    setPositiveButton(R.string.v2_ok) { di, i ->
                                        activity?.let { activity ->
                                            val intent = Intent()
                                            intent.setClass(activity, LoginActivity::class.java)
                                            startActivity(intent)
                                            activity.finish()
                                        }
                                    }
                                }
                            }

                            val emailSentDialog = AlertDialog.Builder(referencedFragment.context).applyCommonDialogOptions().create()
                            // Back and outside touches are disabled, so OK, which returns to
                            // login, is the only way out of the dialog.
                            emailSentDialog.setCancelable(false)
                            emailSentDialog.setCanceledOnTouchOutside(false)
                            referencedFragment.mDialogs.add(emailSentDialog)
                            emailSentDialog.show()
                        }
                    }
                },

                object : VolleyErrorListener(this@LoginForgetPasswordFragment, true, HomePortalCommands.REGISTER_FORGOT) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // Every request error, whatever its cause, is reported as the user not
                        // existing.
                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_user_not_exist))
                    }
                },
                true, null)

    }

    /**
     * newInstance passes no arguments Bundle, because the fragment needs no setup beyond
     * onCreateView.
     */
    companion object {
        fun newInstance(): LoginForgetPasswordFragment {
            return LoginForgetPasswordFragment()
        }
    }
}
