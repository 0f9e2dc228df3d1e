package com.garlenex.fourSecure.haTab.rule

import android.content.DialogInterface
import android.view.View

/**
 * Confirm listener for deleting a condition in RuleDetailFragment.
 */
class RuleDeleteConfirmListener(val listener: ConditionLongClickListener, val view: View) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, n: Int) {
        val fragment = listener.fragment
        val rule = fragment.mRule
        // Rows map to mParsedConditions with an offset of one, because entry 0 is the trigger.
        val index = listener.conditionViews.indexOf(view) + 1
        if (index < 1 || index >= rule.mParsedConditions.size) return
        rule.mParsedConditions.removeAt(index)

        // Rebuild the condition string from every item after the trigger
        rule.mConditionString = ""
        rule.mParsedConditions.forEachIndexed { i, parsedRuleCondition ->
            if (i != 0) {
                if (i == rule.mParsedConditions.size - 1)
                    rule.mConditionString += parsedRuleCondition.mRawString
                else
                    rule.mConditionString += "${parsedRuleCondition.mRawString}&&"
            }
        }

        rule.mConditionRawString = rule.generateConditionRawString()
        fragment.parseRule(rule)
        fragment.updateAllUI()
    }
}
