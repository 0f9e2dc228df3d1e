/*
 * Dialog button handler that logs the user out of the parent activity, but does nothing once that
 * activity is already finishing.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class BackKeyLogoutListener(private val parentActivity: SingleFragmentActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (!parentActivity.isFinishing) {
            UIHelper.logout(parentActivity, null)
        }
    }
}
