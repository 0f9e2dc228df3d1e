/*
 * Drawer click handler that reuses the confirm-exit dialog and passes it a callback that marks all
 * events read. The callback does this only when the fragment's current tab is the events tab.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class DrawerReadAllClickListener(private val fragment: GXMainFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity) {
            if (fragment.mCurrentTabPosition == fragment.TAB_POSITION_EVENTS) {
                fragment.doEventReadAll()
            }
        }
    }
}
