/*
 * Hosts the panel management screen: createFragment gives the SingleFragmentActivity base a new
 * PanelManagementFragment, and onCreate, after the base setup, titles the toolbar and installs it
 * as the support action bar.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelManagementActivity : SingleFragmentActivity() {

    companion object {

        /**
         * Builds an explicit intent with no extras, because this screen loads everything it shows
         * through its fragment.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, PanelManagementActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        return PanelManagementFragment.newInstance()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if no Toolbar with R.id.toolbar exists once super.onCreate has run, so
        // the base layout must contain one.
        val toolbar = this.findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = this.resources.getString(R.string.v2_hd_panel_mgt)
        this.setSupportActionBar(toolbar)
    }
}
