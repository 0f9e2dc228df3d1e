/*
 * Drawer exit click asks for confirmation through the shared confirm-exit dialog on the hosting
 * activity, passing a MainFragmentDrawerExitAction built around this listener as its callback.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class MainFragmentDrawerExitClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity, MainFragmentDrawerExitAction(this))
    }
}

internal class MainFragmentDrawerExitAction(private val listener: MainFragmentDrawerExitClickListener) : () -> Unit {
    override fun invoke() {
    }
}
