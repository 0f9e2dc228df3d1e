package com.garlenex.fourSecure.GspMainFragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * DrawerAlternateExitClickListener is an on click listener for exit button in GSP side menu drawer
 *
 *
 */
internal class DrawerAlternateExitClickListener(private val fragment: GspMainFragment) : View.OnClickListener {

    /**
     * on click of the exit button in the slide menu, show dialog to confirm system exit.
     */
    override fun onClick(v: View) {
        // Same host rule as the plain exit listener. The confirm action gets this listener, not
        // the fragment.
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity,
                DrawerExitConfirmAlternateAction(this))
    }
}

internal class DrawerExitConfirmAlternateAction(private val listener: DrawerAlternateExitClickListener) : () -> Unit {
    override fun invoke() {
    }
}
