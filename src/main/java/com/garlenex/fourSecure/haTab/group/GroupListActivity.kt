/*
 * Hosts GroupListFragment for one group type passed as an Intent extra, and sets the toolbar title
 * from that same type. createFragment stores the type in mType, which onCreate reads after
 * super.onCreate. If createFragment has not run by then, mType stays 0 and the switch title is
 * shown.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GroupListActivity : SingleFragmentActivity() {
    private var mType: Int = 0

    override fun createFragment(): Fragment {
        // newIntent stores a boxed Int, which reads back as a Serializable. If the extra is
        // missing, the null cannot be cast to Int and this line throws.
        mType = intent.getSerializableExtra(GROUP_EXTRA) as Int
        return GroupListFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // Types 0 to 5 match the row order in GroupFragment; any other value leaves the toolbar
        // title unchanged.
        when (mType) {
            0 -> toolbar.title = getString(R.string.v2_filter_switch)
            1 -> toolbar.title = getString(R.string.v2_de_type_dimmer)
            2 -> toolbar.title = getString(R.string.v2_de_type_hue)
            3 -> toolbar.title = getString(R.string.v2_de_type_shutter)
            4 -> toolbar.title = getString(R.string.v2_de_type_radiator)
            5 -> toolbar.title = getString(R.string.v2_de_type_thermostat)
        }
        // The title is set on the toolbar before it becomes the support action bar.
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {
        val GROUP_EXTRA = "groupExtra"

        fun newIntent(packageContext: Context, type: Int): Intent {
            val intent = Intent(packageContext, GroupListActivity::class.java)
            intent.putExtra(GROUP_EXTRA, type)
            return intent
        }
    }
}
