package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Group

class GroupDeleteDeviceActivity : SingleFragmentActivity() {
    private lateinit var mGroup: Group

    override fun createFragment(): Fragment {
        return GroupDeleteDeviceFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Group)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which calls createFragment only when no fragment is restored;
        // the toolbar title below reads it either way. The extra must hold a Group, or the cast
        // fails.
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        super.onCreate(savedInstanceState)

        val toolbar = findViewById(R.id.toolbar) as Toolbar

        toolbar.title = mGroup!!.mName

        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {
        val GROUP_EXTRA = "groupExtra"

        /**
         * The Group travels as a Serializable extra under GROUP_EXTRA, which createFragment casts
         * back to a Group.
         */
        fun newIntent(packageContext: Context, group: Group): Intent{
            val intent = Intent(packageContext, GroupDeleteDeviceActivity::class.java)
            intent.putExtra(GROUP_EXTRA, group)
            return intent
        }
    }
}
