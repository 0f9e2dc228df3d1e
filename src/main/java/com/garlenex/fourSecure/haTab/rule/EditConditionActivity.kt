/*
 * Opens EditConditionFragment in a single-fragment activity whose toolbar is titled with the
 * rule-condition string. newIntent stores the ParsedRuleCondition under
 * EditTriggerActivity.RULE_CONDITION_EXTRA, so both rule editors put the condition under the same
 * key. createFragment does not read that extra.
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

class EditConditionActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return EditConditionFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The toolbar lookup runs after super.onCreate; if it returns null, the cast to Toolbar
        // throws.
        super.onCreate(savedInstanceState)
        // 取得工具列物件
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // 將標題改為程式指定
        toolbar.title = getString(R.string.v2_ha_rule_condition)
        // 將工具列設為原生的 ActionBar
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {

        fun newIntent(packageContext: Context, ruleCondition: ParsedRuleCondition): Intent {
            val i = Intent(packageContext, EditConditionActivity::class.java)
            i.putExtra(EditTriggerActivity.RULE_CONDITION_EXTRA, ruleCondition)

            return i
        }
    }
}
