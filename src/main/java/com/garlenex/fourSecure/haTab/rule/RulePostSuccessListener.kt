/*
 * Handles a successful rule save: the response first passes CommandFragment's server check, and
 * only then is the rules data requested again through the fragment's listener, the same refresh
 * RuleCancelConfirmListener uses.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.RulesCenter

import org.json.JSONObject

class RulePostSuccessListener(
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    showDialog: Boolean,
    private val outer: RuleDetailFragment,
    private val ruleNo: String,
    private val command: String
) : VolleyResponseListener(fragment, showDialog) {
    override fun onResponseExecute(
        responseJsonObject: JSONObject,
        referencedFragment: CommandFragment
    ) {
        val isSuccess =
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (!isSuccess) {
            return
        }

        // With no listener set, a successful save triggers no refresh.
        if (outer.mRulesCenterListener != null) {
            RulesCenter.getInstace().requestDataUpdate(
                null,
                outer,
                outer.mRulesCenterListener!!,
                true
            )
        }
    }

}
