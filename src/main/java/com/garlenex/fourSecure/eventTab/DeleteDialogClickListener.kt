package com.garlenex.fourSecure.eventTab

import android.content.DialogInterface
import com.garlenex.fourSecure.models.Event

/**
 * The delete option of the long-press menu; it asks for confirmation first.
 */
internal class DeleteDialogClickListener(private val adapter: EventsFragment.EventListAdapter,
                                         private val event: Event) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        adapter.showConfirmDeleteDialog(event)
    }
}
