package com.garlenex.fourSecure.haTab.group

import android.view.View

/**
 * A tap on a group type row opens the list of groups of that type (0 switch to 5 thermostat).
 */
class GroupItemClickListener(private val adapter: GroupFragment.ListAdapter, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.fragment.startNewActivity(false, GroupListActivity.newIntent(adapter.fragment.requireContext(), position))
    }
}
