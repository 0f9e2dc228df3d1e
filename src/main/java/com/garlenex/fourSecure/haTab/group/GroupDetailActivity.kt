package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Group

class GroupDetailActivity : SingleFragmentActivity() {
    private lateinit var mGroup: Group

    override fun createFragment(): Fragment {
        return GroupDetailFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Group)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which calls createFragment only when no fragment is restored;
        // the toolbar title below reads it either way. The cast throws if GROUP_EXTRA is missing
        // or holds something other than a Group.
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        super.onCreate(savedInstanceState)
        val actionBar = findViewById<Toolbar>(R.id.toolbar)
        actionBar.title = mGroup.mName
        setSupportActionBar(actionBar)

        hideToolbarLogo(true)
    }

    companion object {
        val GROUP_EXTRA = "groupExtra"

        /**
         * The group travels as a Serializable extra under GROUP_EXTRA, which createFragment reads
         * back.
         */
        fun newIntent(packageContext: Context, group: Group): Intent {
            val intent = Intent(packageContext, GroupDetailActivity::class.java)
            intent.putExtra(GROUP_EXTRA, group)
            return intent
        }
    }
}
