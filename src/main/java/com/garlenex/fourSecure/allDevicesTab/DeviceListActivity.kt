package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class DeviceListActivity : SingleFragmentActivity(){
    override fun createFragment(): Fragment = DeviceListFragment.instance()

    override var mCheckIdle: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        var title: CharSequence = ""
        // The title follows the mode passed in the intent extra. If the intent carries no
        // mode, the mode is null and the title stays empty.
        when (intent.getSerializableExtra(EXTRA_KEY_PANEL_MODE) as? DeviceListFragment.PanelMode){
            DeviceListFragment.PanelMode.LEARNING_MODE -> title = getString(R.string.v2_setting_add)
            DeviceListFragment.PanelMode.EXCLUSION_MODE -> title = getString(R.string.v2_setting_exclusion)
            null -> {}
        }
        setTitle(title)
    }

    companion object {
        const val EXTRA_KEY_PANEL_MODE = "panel_mode"
        /**
         * This is written only by newIntent and is shared by every instance of this activity.
         */
        private var currentPanelMode: DeviceListFragment.PanelMode? = null

        /**
         * For launch the DeviceListActivity.
         * @param packageContext current context
         * @param panelMode panel's current mode
         * @return a ready to launch intent
         */
        fun newIntent(packageContext: Context, panelMode: DeviceListFragment.PanelMode): Intent {
            currentPanelMode = panelMode
            return Intent(packageContext, DeviceListActivity::class.java).apply {
                putExtra(EXTRA_KEY_PANEL_MODE, panelMode)
            }
        }
    }
}
