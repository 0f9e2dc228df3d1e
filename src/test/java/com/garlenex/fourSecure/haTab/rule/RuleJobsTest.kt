/*
 * Checks the rule list against the cloud: listing, switching on and off, deleting and the
 * read-only detail view. Each test that needs a rule of its own posts it as a second client with
 * ownRule, under a fixed number and a time-based name, and waits until the reloaded list shows it.
 * Results are checked by polling the cloud through HaScreens.rulesOnCloud, keyed by rule number.
 */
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
        // Every rule posted here has the same single lamp action. Only the number, the name and
        // the condition vary.
        HaTab.Other.call("POST", "HARules", JSONObject().put("no", no).put("name", name).put("cond", cond).put("action", "a=1&z=5&sw=on"))
        RulesCenter.getInstace().requestDataUpdate(null, rules, rules.mRulesCenterListener!!, false)
        Cloud.await { row(list(rules), name) != null }
    }

    @Test
    fun theRuleListShowsTheCloudsRules() = HaTab.withAutomationPlan {
        val rules = HaScreens.rules(HaTab.open())
        // The rule named Lamp at dusk is expected to be on the cloud before any test runs.
        Cloud.await { row(list(rules), "Lamp at dusk") != null }
    }

    @Test
    fun switchingARuleOffAndOnReachesTheCloud() = HaTab.withAutomationPlan {
        val rules = HaScreens.rules(HaTab.open())
        val name = "Toggle " + System.nanoTime()
        ownRule(rules, "91", name)

        // The switch belongs to this rule's row, not to the first row in the list.
        val toggle = row(list(rules), name)!!.findViewById<SwitchCompat>(R.id.toggle)
        assertTrue(toggle.isChecked)
        // The switch is marked as pressed, as under a finger, before each click.
        toggle.isPressed = true
        toggle.performClick()
        // The first click turns the rule off on the cloud and the second turns it back on. Each is
        // awaited before the next click.
        Cloud.await { !HaScreens.rulesOnCloud().getValue("91").getBoolean("enable") }
        toggle.isPressed = true
        toggle.performClick()
        Cloud.await { HaScreens.rulesOnCloud().getValue("91").getBoolean("enable") }
    }

    @Test
    fun aRuleIsDeletedAfterTheTwoConfirmations() = HaTab.withAutomationPlan {
        val rules = HaScreens.rules(HaTab.open())
        val name = "Gone " + System.nanoTime()
        ownRule(rules, "92", name)

        row(list(rules), name)!!.performLongClick()
        // The long click offers a list, and its first entry starts the delete.
        shownDialog().pick(0)
        // After only the first confirmation the rule is still on the cloud.
        assertTrue("92" in HaScreens.rulesOnCloud())
        // The second confirmation deletes it; the row leaves the list and the cloud no longer has
        // number 92.
        HaScreens.press()
        Cloud.await { row(list(rules), name) == null }
        assertFalse("92" in HaScreens.rulesOnCloud())
    }

    @Test
    fun anOpenedRuleTellsTriggerConditionAndActionsInWords() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val rules = HaScreens.rules(main)
        val name = "Words " + System.nanoTime()
        // The time condition HHMM_0900_1000 is expected to be shown as 09:00 and 10:00.
        ownRule(rules, "93", name, "1&&a1z1.open&&HHMM_0900_1000")
        row(list(rules), name)!!.performClick()
        val detail = HaTab.follow(main, RuleDetailActivity::class.java)
        // The detail screen fills in its texts later, so the test waits for the trigger text
        // before it reads them.
        Cloud.await { detail.findViewById<TextView>(R.id.trigger_item_textview).text.isNotEmpty() }
        // Only visible views are collected, so hidden editing fields do not count.
        val shown = HaScreens.texts(detail.window.decorView)
        assertEquals(name, detail.findViewById<TextView>(R.id.rule_name_textview).text.toString())
        assertTrue(shown.toString(), shown.any { it.contains("Front door") })
        assertTrue(shown.toString(), shown.any { it.contains("09:00") } && shown.any { it.contains("10:00") })
        assertTrue(shown.toString(), shown.any { it.contains("Lamp switch") })
        // The switch-on words must be a whole text, not only part of one.
        assertTrue(shown.toString(), shown.contains(detail.getString(R.string.v2_ha_action_switch_on)))
    }
}
