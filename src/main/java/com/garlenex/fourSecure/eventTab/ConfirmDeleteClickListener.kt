/*
 * Acts on the user's confirmation of a delete: it closes the dialog first and then passes this one
 * event to the adapter's delete.
 */
package com.garlenex.fourSecure.eventTab

import android.content.DialogInterface
import com.garlenex.fourSecure.models.Event

internal class ConfirmDeleteClickListener(private val adapter: EventsFragment.EventListAdapter,
                                          private val event: Event) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        adapter.doDeleteEventEvent(event)
    }
}
