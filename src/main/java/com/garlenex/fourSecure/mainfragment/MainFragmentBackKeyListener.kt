/*
 * Handles a dialog button click by logging out from the parent activity, whichever button was
 * pressed.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class MainFragmentBackKeyListener(private val parentActivity: SingleFragmentActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Logout is skipped once the activity is already finishing.
        if (!parentActivity.isFinishing)
            UIHelper.logout(parentActivity, null)
    }
}
