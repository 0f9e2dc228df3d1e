/*
 * Opens the screen for removing devices from a room. newIntent stores the room in the intent as a
 * Serializable extra, createFragment passes it to RoomDeleteDeviceFragment, and onCreate puts the
 * room's name in the toolbar. Both reads rely on the same extra key.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Room
import java.io.Serializable

class RoomDeleteDeviceActivity : SingleFragmentActivity() {

    lateinit private var mRoom: Room

    override fun createFragment(): Fragment {
        // Throws on the cast if the intent has no room extra, which happens when it was not built
        // by newIntent.
        return RoomDeleteDeviceFragment.newInstance(intent.getSerializableExtra(ROOM_EXTRA) as Room)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which calls createFragment only when no fragment is restored;
        // the toolbar title below reads it either way.
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = mRoom.mName
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {
        /**
         * Key used by newIntent and by both reads in this class.
         */
        val ROOM_EXTRA: String = "roomExtra"
        fun newIntent(packageContext: Context, room: Room): Intent {
            val intent = Intent(packageContext, RoomDeleteDeviceActivity::class.java)
            // Casting to Serializable picks the matching putExtra overload.
            intent.putExtra(ROOM_EXTRA, room as Serializable)
            return intent
        }
    }
}
