/*
 * Drawer click handler that shows the shared confirm-exit dialog on the fragment's
 * SingleFragmentActivity. It passes a DrawerExitAction, which is built with this listener, as the
 * dialog's callback.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class DrawerExitClickListener(private val fragment: GXMainFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity, DrawerExitAction(this))
    }
}

internal class DrawerExitAction(private val listener: DrawerExitClickListener) : () -> Unit {
    override fun invoke() {
    }
}
