/*
 * A long press on an event row opens the adapter's delete dialog for that event. Returning true
 * consumes the press, so no click follows it.
 */
package com.garlenex.fourSecure.eventTab

import android.view.View
import com.garlenex.fourSecure.models.Event

internal class ItemLongClickListener(private val adapter: EventsFragment.EventListAdapter,
                                     private val event: Event) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        adapter.showDeleteDialog(event)
        return true
    }
}
