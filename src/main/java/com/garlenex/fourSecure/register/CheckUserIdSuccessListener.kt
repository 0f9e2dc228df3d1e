/*
 * Advances the registration form from page one to page two once the server accepts the chosen user
 * ID. The typed name is saved into the fragment's register-user object. Page one slides out to the
 * left while page two slides in from the right. The step indicator image then changes, and the
 * fragment's page position is set to page two.
 */
package com.garlenex.fourSecure.register

import android.view.View
import android.view.animation.AnimationUtils
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import org.json.JSONObject

internal class CheckUserIdSuccessListener(private val fragment: RegisterUserFragment2,
                                          private val showProgressDialog: Boolean,
                                          commandFragment: CommandFragment,
                                          showProgressDialog2: Boolean) : VolleyResponseListener(commandFragment, showProgressDialog2) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // Nothing changes unless this check returns true, so a rejected ID leaves the form on page
        // one.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            LogUtils.d("climax.4secure", "[Register] Check User ID succeeded")

            // mRegisterUser must already be set; the non-null assertion throws otherwise.
            fragment.mRegisterUser!!.mUserID = fragment.mUsernameEditText.text.toString()
            val animOut = AnimationUtils.loadAnimation(fragment.context, R.anim.exit_to_left)
            val animIn = AnimationUtils.loadAnimation(fragment.context, R.anim.enter_from_right)
            fragment.mPageOneBlock.startAnimation(animOut)
            fragment.mPageTwoBlock.startAnimation(animIn)
            fragment.mPageOneBlock.visibility = View.GONE
            fragment.mPageTwoBlock.visibility = View.VISIBLE
            fragment.mStepdot3.setImageResource(R.drawable.icon_step_1)
            fragment.mPagePosition = fragment.TAG_PAGETWO
        }
    }
}
