/*
 * Opens the announcement detail screen. newIntent stores an Announcement in the intent, and the
 * hosted fragment reads it back from the same extra. onCreate names the toolbar and then makes it
 * the action bar.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AnnouncementDetailActivity: SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return AnnouncementDetailFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        // The title goes on the toolbar before setSupportActionBar makes that toolbar this
        // activity's action bar.
        toolbar.title = resources.getString(R.string.v2_hd_accouncement)
        setSupportActionBar(toolbar)
    }


    companion object {
        /**
         * AnnouncementDetailFragment reads the Announcement back under this key, so both classes
         * must use it.
         */
        const val EXTRA_ANNOUNCEMENT = "extra_announcement"

        fun newIntent(packageContext: Context, announcement: Announcement): Intent {
            return Intent(packageContext, AnnouncementDetailActivity::class.java).apply{
                putExtra(EXTRA_ANNOUNCEMENT, announcement)
            }
        }
    }
}
