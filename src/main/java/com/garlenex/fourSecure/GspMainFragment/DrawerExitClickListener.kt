package com.garlenex.fourSecure.GspMainFragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * DrawerExitClickListener is an on click listener for exit button in GSP side menu drawer
 *
 *
 */
internal class DrawerExitClickListener(private val fragment: GspMainFragment) : View.OnClickListener {

    /**
     * on click of the exit button in the slide menu, show dialog to confirm system exit.
     */
    override fun onClick(v: View) {
        // The fragment must be attached to a SingleFragmentActivity. The cast throws if it is
        // detached or hosted elsewhere.
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity, DrawerExitConfirmAction(this))
    }
}

internal class DrawerExitConfirmAction(private val listener: DrawerExitClickListener) : () -> Unit {
    override fun invoke() {
    }
}
