/*
 * Moves to the finished page once panel registration succeeds. A response that passes the command
 * check causes the username and password typed into the form to be packed into a bundle for the
 * finished fragment. That fragment then replaces the current screen with the forward transition.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONObject

internal class RegisterPanelSuccessListener(private val fragment: RegisterUserFragment2,
                                            private val showProgressDialog: Boolean,
                                            commandFragment: CommandFragment,
                                            showProgressDialog2: Boolean) : VolleyResponseListener(commandFragment, showProgressDialog2) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        // Only a response that passes this check continues; otherwise the form is left as it is.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            //finish success
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")

            //passing username & password
            val frag = RegisterUserFragmentFinished.newInstance()
            val bundle = Bundle()
            bundle.putString("username", fragment.mUsernameEditText.text.toString())
            bundle.putString("password", fragment.mPasswordEditText.text.toString())
            frag.arguments = bundle

            // fragment.activity must be a SingleFragmentActivity; otherwise the cast throws.
            UIHelper.replaceFragmentWithAnimationNext(fragment.activity as SingleFragmentActivity, frag)
        }
    }
}
