/*
 * Hosts DeleteAccountFragment as the only fragment of its screen and titles the action bar with
 * the account-deletion string.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class DeleteAccountActivity : SingleFragmentActivity() {

    companion object {
        /**
         * Callers start this screen with the returned Intent, which carries no extras.
         */
        fun newIntent(packageContext: Context) : Intent{
            return Intent(packageContext, DeleteAccountActivity::class.java)
        }
    }

    override fun createFragment(): Fragment = DeleteAccountFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(getString(R.string.v2_account_delete))
    }

}
