/*
 * Drawer close click asks for confirmation through the shared confirm-exit dialog on the hosting
 * activity, passing a MainFragmentDrawerCloseAction built around this listener as its callback.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class MainFragmentDrawerCloseClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity, MainFragmentDrawerCloseAction(this))
    }
}

internal class MainFragmentDrawerCloseAction(private val listener: MainFragmentDrawerCloseClickListener) : () -> Unit {
    override fun invoke() {
    }
}
