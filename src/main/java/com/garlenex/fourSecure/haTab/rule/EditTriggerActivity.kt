/*
 * Opens EditTriggerFragment in a single-fragment activity whose toolbar is titled with the
 * rule-trigger string. It owns RULE_CONDITION_EXTRA, the intent key
 * EditConditionActivity.newIntent also uses. newIntent is the intended way to pass a
 * ParsedRuleCondition to this screen; createFragment builds the fragment without arguments.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class EditTriggerActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return EditTriggerFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 取得工具列物件
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // 將標題改為程式指定
        toolbar.title = getString(R.string.v2_ha_rule_trigger)
        // 將工具列設為原生的 ActionBar
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {
        /**
         * The setter is private, so other classes can read this key but cannot reassign it.
         */
        var RULE_CONDITION_EXTRA = "ruleConditionExtra"
            private set

        fun newIntent(packageContext: Context, ruleCondition: ParsedRuleCondition): Intent {
            val i = Intent(packageContext, EditTriggerActivity::class.java)
            // The putExtra overload chosen depends on ParsedRuleCondition being Serializable or
            // Parcelable, and a reader has to retrieve the extra the same way.
            i.putExtra(RULE_CONDITION_EXTRA, ruleCondition)

            return i
        }
    }
}
