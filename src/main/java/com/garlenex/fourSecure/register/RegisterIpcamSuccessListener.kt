/*
 * Completes Ipcam registration after a successful response. When the server result passes the
 * command check, the finished page is created with the form's username and password in its
 * arguments. That page then replaces the current fragment with the forward animation.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONObject

internal class RegisterIpcamSuccessListener(private val fragment: RegisterUserFragment2,
                                            private val showProgressDialog: Boolean,
                                            commandFragment: CommandFragment,
                                            showProgressDialog2: Boolean) : VolleyResponseListener(commandFragment, showProgressDialog2) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // On a failed check nothing happens here and the form stays in place.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            //finish success
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            // The finished page requires the username and password as its arguments.
            val frag = RegisterUserFragmentFinished.newInstance()
            val bundle = Bundle()
            bundle.putString("username", fragment.mUsernameEditText.text.toString())
            bundle.putString("password", fragment.mPasswordEditText.text.toString())
            frag.arguments = bundle
            // The cast throws unless the registration fragment is attached to a
            // SingleFragmentActivity.
            UIHelper.replaceFragmentWithAnimationNext(fragment.activity as SingleFragmentActivity, frag)
        }
    }
}
