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

class RoomDetailActivity : SingleFragmentActivity() {

    private lateinit var mRoom: Room

    override fun createFragment(): Fragment {
        return RoomDetailFragment.newInstance(intent.getSerializableExtra(ROOM_EXTRA) as Room)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which calls createFragment only when no fragment is restored;
        // the toolbar title below reads it either way. A missing extra fails the cast.
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        super.onCreate(savedInstanceState)
        // 取得工具列物件
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // 將標題改為程式指定
        toolbar.title = mRoom.mName
        // 將工具列設為原生的 ActionBar
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {
        /**
         * The setter is private, so callers can read the key but never change it.
         */
        var ROOM_EXTRA = "roomExtra"
            private set

        fun newIntent(packageContext: Context, room: Room): Intent {
            val i = Intent(packageContext, RoomDetailActivity::class.java)
            // The Room goes in as a Serializable extra, which createFragment reads back under the
            // same key.
            i.putExtra(ROOM_EXTRA, room)

            return i
        }
    }
}
