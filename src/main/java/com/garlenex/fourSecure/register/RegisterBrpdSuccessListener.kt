package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONObject

/**
 * On a successful registration reply, this replaces the current screen with the finished page.
 */
internal class RegisterBrpdSuccessListener(private val fragment: RegisterUserFragment2,
                                           private val showProgressDialog: Boolean,
                                           commandFragment: CommandFragment,
                                           showProgressDialog2: Boolean
) : VolleyResponseListener(commandFragment, showProgressDialog2) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            //             finish success
            LogUtils.d("climax.4secure", "[Register]new user register succeeded")
            // The cast assumes the host activity is a SingleFragmentActivity. Unlike the panel
            // flow, no username or password is passed on.
            UIHelper.replaceFragmentWithAnimationNext(fragment.activity as SingleFragmentActivity, RegisterUserFragmentFinished.newInstance())
        }
    }
}
