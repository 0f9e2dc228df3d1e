/*
 * Hosts RuleDetailFragment for the rule passed in the intent and titles the toolbar by whether
 * that rule is new.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Rule

class RuleDetailActivity : SingleFragmentActivity() {
    private lateinit var mRule: Rule

    override fun createFragment(): Fragment {
        // The extra must hold a Rule or this cast throws; mRule must be set here before onCreate
        // reads it, or the lateinit access throws.
        mRule = intent.getSerializableExtra(RULE_DETAIL_EXTRA) as Rule
        return RuleDetailFragment.newInstance(mRule)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // An empty name means a rule not yet saved, so the title reads as adding one.
        if (mRule.mName == "") {
            toolbar.title = getString(R.string.v2_ha_rule_add)
        } else {
            toolbar.title = getString(R.string.v2_details)
        }
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {
        val RULE_DETAIL_EXTRA = "extraRule"

        fun newIntent(packageContext: Context, rule: Rule): Intent {
            val intent = Intent(packageContext, RuleDetailActivity::class.java)
            // Stored under the same key that createFragment reads back with getSerializableExtra.
            intent.putExtra(RULE_DETAIL_EXTRA, rule)
            return intent
        }
    }
}
