/*
 * Shows AccountListFragment in a single-fragment screen and sets the action bar title to the
 * account list string; other screens start it with the intent built by newIntent.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AccountListActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return AccountListFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs after super.onCreate. If there is no support action bar, the safe call skips
        // the title.
        supportActionBar?.title = getString(R.string.v2_account_list)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, AccountListActivity::class.java)
        }
    }
}
