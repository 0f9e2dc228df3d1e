package com.garlenex.fourSecure.eventTab

import android.view.View
import com.garlenex.fourSecure.models.Event

/**
 * Opens an event: on the map when it carries a position, otherwise its detail. The detail screen
 * tells the server the event was read, so the row is shown as read at once.
 */
internal class ItemClickListener(private val adapter: EventsFragment.EventListAdapter,
                                 private val holder: EventsFragment.EventListRowViewHolder,
                                 private val event: Event) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = view.context
        val intent = if (event.mLatitude.isNotEmpty() && event.mLongitude.isNotEmpty()) {
            EventDetailMapActivity.newIntent(context, event)
        } else {
            EventDetailActivity.newIntent(context, event)
        }

        if (event.mRead != "true") {
            event.mRead = "true"
            holder.mUreadDot.visibility = View.INVISIBLE
            adapter.notifyDataSetChanged()
        }

        adapter.fragment.startNewActivity(false, intent)
    }
}
