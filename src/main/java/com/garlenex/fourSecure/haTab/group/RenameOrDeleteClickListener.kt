/*
 * Hands the group this dialog was built for to the fragment's rename dialog or the adapter's
 * delete dialog, by tapped item index.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import com.garlenex.fourSecure.models.Group

/**
 * Item listener of the rename-or-delete dialog: item 0 renames, item 1 deletes.
 */
internal class RenameOrDeleteClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Other indexes do nothing.
        when (which) {
            0 -> adapter.fragment.showRenameGroupNameDialog(group)
            1 -> adapter.showDeleteGroupDialog(group)
        }
    }
}
