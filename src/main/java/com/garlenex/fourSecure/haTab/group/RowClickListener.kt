package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.models.Group

/**
 * A tap on a group row opens the group's detail.
 */
internal class RowClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.fragment.startNewActivity(false, GroupDetailActivity.newIntent(adapter.fragment.requireContext(), group))
    }
}
