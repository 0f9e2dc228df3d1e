/*
 * Shows the current user's announcements in a list and keeps their read state. When the view is
 * created, the adapter starts from the stored list. The fragment then calls showCommandSentDialog
 * and asks AnnouncementsManager for a fresh copy, and it calls clearCommandSentDialog when the
 * callback arrives, on success or failure. Tapping a row marks that announcement read and opens
 * its detail screen. When the view is destroyed, every announcement is marked read and the list is
 * written back through the manager.
 */
package com.garlenex.fourSecure.announcementTab

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class AnnouncementFragment: CommandFragment() {

    /**
     * Lazy because requireContext only works once the fragment is attached; the first access
     * happens in onCreateView, and every fragment gets the same shared manager.
     */
    private val mAnnouncementsManager: AnnouncementsManager by lazy { AnnouncementsManager.instance(requireContext()) }
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: AnnouncementsAdapter

    companion object {
        fun newInstance(): AnnouncementFragment {
            return AnnouncementFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_announcements, container, false)
        mRecyclerView = view.findViewById(R.id.announcement_list)
        mAdapter = AnnouncementsAdapter()
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context)
        showCommandSentDialog()
        // The manager calls back on both success and failure; on failure shouldUpdate is false and
        // the list is empty, so the stored list stays on screen.
        mAnnouncementsManager.requestUpdate(object : AnnouncementsManager.OnUpdateListener{
            override fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>) {
                if(shouldUpdate) {
                    mAdapter.setData(newData)
                }
                clearCommandSentDialog()
            }
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // saveData marks all items read before saving, so leaving this view counts even unopened
        // announcements as read.
        mAdapter.saveData()
    }

    inner class AnnouncementsAdapter : RecyclerView.Adapter<AnnouncementsAdapter.ViewHolder>() {
        private val mInflater: LayoutInflater by lazy { layoutInflater }
        /**
         * Set when the adapter is built, from the list stored under the current user ID; it stays
         * null when nothing is stored, which shows an empty list until setData runs.
         */
        private var mAnnouncements: ArrayList<Announcement>? = mAnnouncementsManager.restoreAnnouncements()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(mInflater.inflate(R.layout.announcement_list_row, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mAnnouncements?.let {
                val announcement = it[position]
                updateUI(holder, announcement)
                holder.itemView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // This changes the same object held in mAnnouncements, so the new flag is
                        // what saveData later writes.
                        announcement.hasRead = true
                        updateUI(holder, announcement)
                        startNewActivity(false, AnnouncementDetailActivity.newIntent(requireContext(), announcement))
                    }
                })
            }
        }

        override fun getItemCount(): Int {
            // A null list counts as zero rows.
            return mAnnouncements?.let { it.size } ?: 0
        }

        /**
         * Read items hide the unread marker and use normal text; unread items show the marker and
         * use bold. INVISIBLE keeps the marker's space so rows stay aligned.
         */
        private fun updateUI(holder: ViewHolder, announcement: Announcement) {
            var typeFace : Int

            if(announcement.hasRead) {
                holder.mUnReadImageView.visibility = View.INVISIBLE
                typeFace = Typeface.NORMAL
            }
            else {
                holder.mUnReadImageView.visibility = View.VISIBLE
                typeFace = Typeface.BOLD
            }

            holder.mDataTimeTextView.setTypeface(null, typeFace)
            holder.mDataTimeTextView.text = announcement.dataTime
            holder.mTitleTextView.setTypeface(null, typeFace)
            holder.mTitleTextView.text = announcement.title
        }

        /**
         * Replaces the list reference outright and redraws every row.
         */
        fun setData(announcements: ArrayList<Announcement>) {
            this.mAnnouncements = announcements
            notifyDataSetChanged()
        }

        /**
         * Does nothing when no list is loaded.
         */
        fun saveData() {
            mAnnouncements?.let {
                for(announcement in it) announcement.hasRead = true
                mAnnouncementsManager.saveAnnouncements(it)
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mUnReadImageView: ImageView = itemView.findViewById(R.id.announcement_unread_image_view)
            val mDataTimeTextView: TextView = itemView.findViewById(R.id.announcement_data_time_text_view)
            val mTitleTextView: TextView = itemView.findViewById(R.id.announcement_title_text_view)

        }
    }
}
