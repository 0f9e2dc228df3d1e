/*
 * Hosts an EventDetailFragment on a SingleFragmentActivity screen. newIntent packs an Event into
 * the launch Intent, createFragment reads it back and hands it to the fragment, and onCreate hides
 * the toolbar logo.
 */
package com.garlenex.fourSecure.eventTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Event

/**
 * 事件详细页面Activity
 */
class EventDetailActivity : SingleFragmentActivity() {
    companion object {
        /**
         * newIntent writes the Event under this key and createFragment reads it back, so both must
         * see the same value.
         */
        var EVENT_EXTRA : String = "eventExtra"

        //连接Fragment，所需资料
        fun newIntent(packageContext: Context, event: Event): Intent {
            val intent = Intent(packageContext, EventDetailActivity::class.java)
            intent.putExtra(EVENT_EXTRA, event)
            return intent
        }
    }
    //返回setEvent的EventDetailFragment物件
    override fun createFragment(): Fragment{
        val fragment = EventDetailFragment()
        (this.intent.getSerializableExtra(EVENT_EXTRA) as? Event)?.let {
            fragment.setEvent(it)
        }?: run {
            fragment.setEvent(Event())
        }
        return fragment
    }

    //覆写onCreate后，设置ToolBar Logo显示为隐藏
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbarLogo(true)
    }
}
