/*
 * Screen that hosts ContactFragment under the v2_setting_reporting title, the same title
 * ReportingActivity and ScaipActivity show.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ContactActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return ContactFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Found after super.onCreate has set the layout; a layout without R.id.toolbar would fail
        // here.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.v2_setting_reporting)
        setSupportActionBar(toolbar)
    }
}
