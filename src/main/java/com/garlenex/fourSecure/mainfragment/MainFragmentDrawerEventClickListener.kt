/*
 * Drawer event click shows the confirm-exit dialog, and its callback marks all events read only
 * when the event tab is current.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View

import com.garlenex.fourSecure.GspMainFragment.GspMainFragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class MainFragmentDrawerEventClickListener(private val fragment: GspMainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        UIHelper.showConfirmExitDialog(fragment.activity as SingleFragmentActivity, {
            // indexOf gives -1 if mTabEvent is absent from mTabList, so then no tab position
            // matches.
            if (fragment.mCurrentTabPosition == fragment.mTabList.indexOf(fragment.mTabEvent))
                fragment.doEventReadAll()
        })
    }
}
