/*
 * Shows GeoFencingFragment as the only content of a single-fragment screen, and puts the smart
 * alert title on its toolbar.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GeoFencingActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return GeoFencingFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The toolbar is looked up only after super.onCreate has run, because that call sets up
        // the screen that contains it.
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_hd_smart_alert)
        setSupportActionBar(toolbar)
    }

    companion object {
        /**
         * Builds an explicit intent for this screen; callers start it with their own context.
         */
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, GeoFencingActivity::class.java)
        }
    }
}
