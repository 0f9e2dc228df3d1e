/*
 * Runs when Yes is tapped in the dialog from RuleCancelListener.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.DialogInterface

import com.garlenex.fourSecure.models.RulesCenter

/**
 * Confirm listener for cancelling in RuleDetailFragment.
 */
class RuleCancelConfirmListener(val listener: RuleCancelListener) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, n: Int) {
        val fragment = listener.fragment
        // An empty name marks a rule never saved, so the activity just closes; a named rule has
        // the rules data requested again through the fragment's listener, and with no listener
        // nothing happens.
        if (fragment.mRule.mName == "") {
            fragment.finishCurrentActivity()
        } else {
            if (fragment.mRulesCenterListener != null) {
                // This is editing existing rule
                RulesCenter.getInstace().requestDataUpdate(
                    null,
                    fragment,
                    fragment.mRulesCenterListener!!,
                    true
                )
            }
        }
    }
}
