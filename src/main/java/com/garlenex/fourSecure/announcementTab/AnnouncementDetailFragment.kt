/*
 * Shows one announcement. The fragment has no arguments of its own: onCreateView takes the
 * Announcement from the host activity's intent, inflates the layout and fills in the date-time,
 * title and content. It therefore works only inside an activity launched through
 * AnnouncementDetailActivity.newIntent.
 */
package com.garlenex.fourSecure.announcementTab

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class AnnouncementDetailFragment: CommandFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val intent = requireActivity().intent
        // The extra must be present: if the intent has no extras, or no entry under this key, this
        // line throws.
        val announcement = intent.extras.getSerializable(AnnouncementDetailActivity.EXTRA_ANNOUNCEMENT) as Announcement
        val view = inflater.inflate(R.layout.fragment_announcement_detail, container, false)
        val dataTimeTextView = view.findViewById(R.id.data_time_text_view) as TextView
        val titleTextView = view.findViewById(R.id.title_text_view) as TextView
        val contentTextView = view.findViewById(R.id.content_text_view) as TextView
        // Lets the content view scroll its own text when the text is longer than the view.
        contentTextView.movementMethod = ScrollingMovementMethod()

        dataTimeTextView.text = announcement.dataTime
        titleTextView.text = announcement.title

        val sb = StringBuilder(announcement.content)
        contentTextView.text = sb.toString()
        return view
    }

    companion object {

        fun newInstance() : AnnouncementDetailFragment {
            return AnnouncementDetailFragment()
        }
    }
}
