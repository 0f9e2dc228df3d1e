package com.garlenex.fourSecure.haTab.rule

import android.support.v7.widget.SwitchCompat
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab
import com.garlenex.fourSecure.haTab.pick
import com.garlenex.fourSecure.haTab.scene.HaScreens
import com.garlenex.fourSecure.haTab.scene.HaScreens.list
import com.garlenex.fourSecure.haTab.scene.HaScreens.row
import com.garlenex.fourSecure.haTab.shownDialog
import com.garlenex.fourSecure.models.RulesCenter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleJobsTest {

    /** A rule of the test's own, put on the cloud from another client, then the list reloaded. */
    private fun ownRule(rules: RuleFragment, no: String, name: String, cond: String = "1&&a1z1.open") {
        HaTab.Other.call("POST", "HARules", JSONObject().put("no", no).put("name", name).put("cond", cond).put("action", "a=1&z=5&sw=on"))
        RulesCenter.getInstace().requestDataUpdate(null, rules, rules.mRulesCenterListener!!, false)
        Cloud.await { row(list(rules), name) != null }
    }

    @Test
    fun theRuleListShowsTheCloudsRules() = HaTab.withAutomationPlan {
        val rules = HaScreens.rules(HaTab.open())
        Cloud.await { row(list(rules), "Lamp at dusk") != null }
    }

}
