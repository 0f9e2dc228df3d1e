/*
 * Shows PlayBackSettingFragment under a toolbar titled for SD recording settings. newIntent stores
 * the camera sid under PLAYBACK_SETTING_EXTRA for the fragment to read.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PlayBackSettingActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return PlayBackSettingFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup follows super.onCreate, so R.id.toolbar must be in the layout set up there.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_cm_setting_sdrecording)
        setSupportActionBar(toolbar)
    }

    companion object {
        /**
         * Extra holding the camera sid that PlayBackSettingFragment switches SD recording for.
         */
        const val PLAYBACK_SETTING_EXTRA = "playback_setting_extra"

        /**
         * The sid is the only extra this intent carries.
         */
        fun newIntent(packageContext: Context, sid: String): Intent {
            val intent = Intent(packageContext, PlayBackSettingActivity::class.java)
            intent.putExtra(PLAYBACK_SETTING_EXTRA, sid)
            return intent
        }
    }
}
