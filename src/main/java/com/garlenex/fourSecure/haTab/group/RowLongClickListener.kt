package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.models.Group

/**
 * Long press on a group row offers rename and delete.
 */
internal class RowLongClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        adapter.showRenameOrDeleteDialog(group)
        return true
    }
}
