/*
 * Hosts the panel location editing screen: newIntent packs a PanelLocationInfo into the launch
 * intent, createFragment supplies the fragment that reads it back, and onCreate titles and
 * installs the toolbar.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelLocationActivity : SingleFragmentActivity() {

    companion object {
        const val EXTRA_PANEL_LOCATION = "panel_location"

        fun newIntent(packageContext: Context, panelLocationInfo: PanelLocationInfo) : Intent {
            return Intent(packageContext, PanelLocationActivity::class.java).apply {
                putExtra(EXTRA_PANEL_LOCATION, panelLocationInfo)
            }
        }
    }

    override fun createFragment(): Fragment {
        return PanelLocationFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after super.onCreate; if the current layout has no view with this toolbar id, the
        // lookup yields null and setting the title throws.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_geo_panel_loc)
        setSupportActionBar(toolbar)
    }
}
