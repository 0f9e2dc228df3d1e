/*
 * Holds one rule as its raw server action and condition strings, plus separately edited trigger
 * and condition strings that generateConditionRawString joins back into a raw condition string.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.haTab.rule.ParsedRuleCondition

import java.io.Serializable

class Rule(var mName: String = "", var mNo: String = "", var mEnable: Boolean = true, var mSceneType: String = "",
           var mActionRawString: String = "", var mConditionRawString: String = "",
           var mSceneOwnerNumber: String = "", var mEmptyRule: Boolean = false) : Serializable {

    var mParsedConditions = arrayListOf<ParsedRuleCondition>()

    var mTriggerString: String = ""
    var mConditionString: String = ""

    fun generateConditionRawString(): String {
        val enable = when (mEnable) {
            false -> "0"
            else -> "1"
        }
        // An empty condition drops its separator, so an enabled rule with trigger "T" gives
        // "1&&T", and with condition "C" it gives "1&&T&&C".
        return when (mConditionString) {
            "" -> enable + "&&" + mTriggerString
            else -> enable + "&&" + mTriggerString + "&&" + mConditionString
        }
    }


}
