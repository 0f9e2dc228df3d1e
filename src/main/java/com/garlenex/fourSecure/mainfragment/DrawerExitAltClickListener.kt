/*
 * Drawer click handler that casts the fragment's host to SingleFragmentActivity and shows the
 * shared confirm-exit dialog. It passes a DrawerExitAltAction, which is built with this listener,
 * as the callback.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class DrawerExitAltClickListener(private val fragment: GXMainFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity, DrawerExitAltAction(this))
    }
}

internal class DrawerExitAltAction(private val listener: DrawerExitAltClickListener) : () -> Unit {
    override fun invoke() {
    }
}
