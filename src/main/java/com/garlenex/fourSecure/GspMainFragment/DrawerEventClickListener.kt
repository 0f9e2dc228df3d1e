package com.garlenex.fourSecure.GspMainFragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * DrawerEventClickListener is an on click listener for a button in GSP side menu drawer
 *
 *
 */
internal class DrawerEventClickListener(private val fragment: GspMainFragment) : View.OnClickListener {

    /**
     * on click, show dialog to confirm system exit, with a callback that marks all events as read
     * when the event tab is the current tab.
     */
    override fun onClick(v: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity, {
            // indexOf returns -1 when mTabEvent is not in mTabList. So read-all runs only when the
            // event tab exists and is the current tab.
            if (fragment.mCurrentTabPosition == fragment.mTabList.indexOf(fragment.mTabEvent)) {
                fragment.doEventReadAll()
            }
        })
    }
}
