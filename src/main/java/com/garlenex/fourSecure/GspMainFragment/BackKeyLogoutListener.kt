package com.garlenex.fourSecure.GspMainFragment

import android.content.DialogInterface
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * BackKeyLogoutListener is a click listener helper class
 * used by the dialog shown when the back key is pressed, to log the user out
 *
 *
 */
@Suppress("UNUSED_PARAMETER")
internal class BackKeyLogoutListener(private val parentActivity: SingleFragmentActivity) : DialogInterface.OnClickListener {

    /**
     * on button click, call logout from UIHelper unless the activity is finishing
     */
    override fun onClick(di: DialogInterface, i: Int) {
        // A click that arrives while the activity is already finishing does not trigger a second
        // logout.
        if (!parentActivity.isFinishing) {
            UIHelper.logout(parentActivity, null)
        }
    }
}
