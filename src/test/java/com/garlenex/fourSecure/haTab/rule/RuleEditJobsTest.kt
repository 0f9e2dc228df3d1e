/*
 * Drives the rule editor end to end under Robolectric and checks what reaches the cloud. Each test
 * opens the automation tab and starts a new rule, or opens one posted by a second client. It fills
 * the trigger, condition and action editors; each editor is started for a result and its result is
 * handed back to the detail screen with HaScreens.forResult and HaScreens.answer. The string an
 * editor returns is matched exactly, or against a pattern, and read back with RuleConditionParser.
 * Saved rules are polled from the cloud and from the reloaded rule list.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab
import com.garlenex.fourSecure.haTab.message
import com.garlenex.fourSecure.haTab.scene.EditActionActivity
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.haTab.scene.HaScreens
import com.garlenex.fourSecure.haTab.scene.HaScreens.choose
import com.garlenex.fourSecure.haTab.scene.HaScreens.list
import com.garlenex.fourSecure.haTab.scene.HaScreens.row
import com.garlenex.fourSecure.haTab.shownDialog
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.RulesCenter
import com.garlenex.fourSecure.models.ScenesCenter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuleEditJobsTest {

    /**
     * Finds a view by id, typed by the caller, so each lookup needs no cast.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * Waits until the device list has loaded, because the trigger and action editors build their
     * device spinners from it. Then it presses the add button and returns the rule list page with
     * the new rule's detail screen.
     */
    private fun newRule(): Pair<RuleFragment, RuleDetailActivity> {
        val main = HaTab.open()
        val rules = HaScreens.rules(main)
        Cloud.await { DevicesCenter.getInstace().devices.isNotEmpty() }
        shadowOf(main).clickMenuItem(R.id.add_button)
        return rules to HaTab.follow(main, RuleDetailActivity::class.java)
    }

    /** Sets the trigger editor to [kind] and returns the string it hands back. */
    private fun trigger(detail: RuleDetailActivity, setUp: (EditTriggerActivity) -> Unit): String {
        // The trigger editor is started for a result. forResult finds that request among the
        // started activities and builds the editor from its intent.
        detail.v<View>(R.id.add_trigger_button).performClick()
        val (t, req) = HaScreens.forResult(detail, EditTriggerActivity::class.java)
        setUp(t)
        // A valid trigger makes the editor finish at once. If it stayed open, the result intent
        // would be empty and the extra below would be null.
        t.v<View>(R.id.save_button).performClick()
        assertTrue(t.isFinishing)
        // The trigger editor hands its string back under the same extra key that the condition
        // editor uses.
        val s = shadowOf(t).resultIntent.getStringExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA)!!
        // The string is read before the result goes back to the detail screen, so the caller can
        // check it whatever the screen then shows.
        HaScreens.answer(detail, req, t)
        return s
    }

    @Test
    fun aNewRuleIsBuiltFromTriggerConditionAndActionThenListed() = HaTab.withAutomationPlan {
        val (rules, detail) = newRule()
        // The time-based suffix makes the names differ from run to run, so rows left by earlier
        // runs on the same cloud are not matched.
        val name = "New " + System.nanoTime() % 100000
        val target = "Target " + System.nanoTime() % 100000
        HaTab.Other.call("POST", "HASceneBases/scene", JSONObject().put("sn", "10007").put("name", target).put("type", "1").put("actions", "a=1&z=5&sw=off"))
        // The scene list is reloaded so that the action editor's scene spinner offers the new
        // target scene.
        ScenesCenter.getInstace().requestDataUpdate(null, rules, rules.mRulesCenterListener!!, false)
        Cloud.await { ScenesCenter.getInstace().scenes.any { it.mName == target } }
        detail.v<EditText>(R.id.rule_name_edittext).setText(name)

        trigger(detail) { t ->
            choose(t.v(R.id.trigger_type_spinner), Triggers.DC_OPEN)
            choose(t.v(R.id.device_spinner), "Front door")
        }
        assertTrue(detail.v<TextView>(R.id.trigger_item_textview).text.isNotEmpty())

        // a time period whose start is after its end is refused
        detail.v<View>(R.id.add_condition_button).performClick()
        val (c, creq) = HaScreens.forResult(detail, EditConditionActivity::class.java)
        choose(c.v(R.id.condition_spinner), Conditions.TIME_PERIOD)
        c.v<View>(R.id.everyday).performClick()
        // The start of 22:00 lies after the end of 06:30, so saving is expected to fail.
        c.v<TimePicker>(R.id.start_timePicker).apply { hour = 22; minute = 0 }
        c.v<TimePicker>(R.id.end_timePicker).apply { hour = 6; minute = 30 }
        c.v<View>(R.id.save_button).performClick()
        // The refused editor stays open and shows a dialog instead of returning a result.
        assertFalse(c.isFinishing)
        assertEquals(c.getString(R.string.v2_mg_ha_rule_time_period), shownDialog().message())
        // Dismisses the dialog with its positive button. The end is then moved to 23:30, after the
        // start, and the save succeeds.
        HaScreens.press()
        c.v<TimePicker>(R.id.end_timePicker).apply { hour = 23; minute = 30 }
        c.v<View>(R.id.save_button).performClick()
        HaScreens.answer(detail, creq, c)
        // The first condition slot becomes visible once the detail screen receives the condition.
        assertEquals(View.VISIBLE, detail.v<View>(R.id.condition1).visibility)

        addLampOn(detail)
        // a rule's action may apply a scene
        detail.v<View>(R.id.add_action_button).performClick()
        val (sa, sreq) = HaScreens.forResult(detail, EditActionActivity::class.java)
        choose(sa.v(R.id.action_type_spinner), EditActionFragment.APPLY_SCENE)
        choose(sa.v(R.id.scene_spinner), target)
        sa.v<View>(R.id.save_button).performClick()
        HaScreens.answer(detail, sreq, sa)

        detail.v<View>(R.id.save_button).performClick()
        var saved: JSONObject? = null
        // The cloud is polled through the second client until a rule with this name appears. The
        // match is kept in saved.
        Cloud.await { HaScreens.rulesOnCloud().values.firstOrNull { it.getString("name") == name }?.also { saved = it } != null }
        // The trigger and the time condition are joined by &&, after the leading 1. The times
        // 22:00 and 23:30 appear as 2200 and 2330.
        assertEquals("1&&a1z1.open&&HHMM_2200_2330", saved!!.getString("cond"))
        // Actions are joined by ; in the order they were added: the lamp first, then the scene.
        assertEquals("a=1&z=5&sw=on;a=1&trigger=USR8", saved!!.getString("action"))
        // The rule list is reloaded so that the new row can appear.
        RulesCenter.getInstace().requestDataUpdate(null, rules, rules.mRulesCenterListener!!, false)
        Cloud.await { row(list(rules), name) != null }
    }

    @Test
    fun editingARuleDropsAConditionSavesItAndCancelAsksFirst() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val rules = HaScreens.rules(main)
        val name = "Edit " + System.nanoTime() % 100000
        // The rule is posted as number 94 with one time condition, so the test can check
        // afterwards that the save updated this number.
        HaTab.Other.call("POST", "HARules", JSONObject().put("no", "94").put("name", name)
                .put("cond", "1&&a1z1.open&&HHMM_0900_1000").put("action", "a=1&z=5&sw=on"))
        RulesCenter.getInstace().requestDataUpdate(null, rules, rules.mRulesCenterListener!!, false)
        Cloud.await { row(list(rules), name) != null }
        row(list(rules), name)!!.performClick()
        val detail = HaTab.follow(main, RuleDetailActivity::class.java)

        // cancel asks first, then leaves the rule as it was
        shadowOf(detail).clickMenuItem(R.id.edit_button)
        detail.v<EditText>(R.id.rule_name_edittext).setText("$name x")
        // Cancelling after a change asks for confirmation before anything is dropped.
        detail.v<View>(R.id.cancel_button).performClick()
        assertEquals(detail.getString(R.string.v2_mg_confirm_cancel), shownDialog().message())
        HaScreens.press()
        // After the confirmation the read-only name view is shown again with the old name, so the
        // typed change was discarded.
        Cloud.await { detail.v<TextView>(R.id.rule_name_textview).let { it.isShown && it.text.toString() == name } }

        // a condition is deleted after its confirmation, and the rule is saved in place
        shadowOf(detail).clickMenuItem(R.id.edit_button)
        // A long click on a condition asks to delete it, and the press confirms.
        detail.v<View>(R.id.condition1).performLongClick()
        HaScreens.press()
        assertEquals(View.GONE, detail.v<View>(R.id.condition1).visibility)
        detail.v<View>(R.id.save_button).performClick()
        // Only the time condition is removed from number 94. The trigger stays.
        Cloud.await { HaScreens.rulesOnCloud().getValue("94").getString("cond") == "1&&a1z1.open" }
        // Exactly one rule keeps the name, so the save updated the rule instead of adding a copy.
        assertEquals(1, HaScreens.rulesOnCloud().values.count { it.getString("name") == name })
    }

    @Test
    fun conditionsAreWrittenAsTheParserReadsThemWithTemperaturesInCelsius() = HaTab.withAutomationPlan {
        val (_, detail) = newRule()
        // Unlike trigger, this helper reads the editor's result without handing it back to the
        // detail screen. Each returned condition string is checked on its own.
        fun condition(setUp: (EditConditionActivity) -> Unit): String {
            detail.v<View>(R.id.add_condition_button).performClick()
            val (c, _) = HaScreens.forResult(detail, EditConditionActivity::class.java)
            setUp(c)
            c.v<View>(R.id.save_button).performClick()
            assertTrue(c.isFinishing)
            return shadowOf(c).resultIntent.getStringExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA)!!
        }
        // conditions follow a trigger
        trigger(detail) { t ->
            choose(t.v(R.id.trigger_type_spinner), Triggers.DC_OPEN)
            choose(t.v(R.id.device_spinner), "Front door")
        }
        val mode = condition {
            // Area spinner entries read as the area word followed by a space and the number.
            choose(it.v(R.id.condition_spinner), Conditions.MODE); choose(it.v(R.id.area_spinner), detail.getString(R.string.v2_area) + " 1")
            // Mode entry 2 is expected to be written as mode==2.
            HaScreens.select(it.v(R.id.mode_spinner), 2)
        }
        assertEquals("a1.mode==2", mode)
        // The parser reads the string back as a mode change to mode 2.
        RuleConditionParser.decodeRuleCondition(mode).run { assertEquals(RuleConditionParser.MODE_CHANGE, type); assertEquals("2", mMode) }

        // a range picked in °F is written in hundredths of °C
        val unit = com.garlenex.fourSecure.GlobalInfo.sTempertureFormat
        val range = try {
            com.garlenex.fourSecure.GlobalInfo.sTempertureFormat = "F"
            condition {
                choose(it.v(R.id.condition_spinner), Conditions.TEMPERATURE_RANGE)
                choose(it.v(R.id.temp_lowerbound_spinner), "68" + it.getString(R.string.v2_degree_f))
                choose(it.v(R.id.temp_upperbound_spinner), "77" + it.getString(R.string.v2_degree_f))
            }
        } finally {
            com.garlenex.fourSecure.GlobalInfo.sTempertureFormat = unit
        }
        // The backreference \1 requires both bounds to name the same zone. 68 °F is 20 °C, written
        // 2000, and 77 °F is 25 °C, written 2500.
        assertTrue(range, Regex("a1z(\\d+)\\.temp>=2000&&a1z\\1\\.temp<=2500").matches(range))
        RuleConditionParser.decodeRuleCondition(range).run {
            assertEquals(RuleConditionParser.TEMPERATURE_RANGE, type); assertEquals("2000", mTemperatureRangeMin); assertEquals("2500", mTemperatureRangeMax)
        }
    }

    @Test
    fun eachTriggerKindIsWrittenAsTheParserReadsIt() = HaTab.withAutomationPlan {
        val (_, detail) = newRule()
        val area1 = detail.getString(R.string.v2_area) + " 1"
        // Runs the trigger editor with setUp, then checks the returned string against the pattern
        // and the parser's type. The string itself is the failure message.
        fun check(expected: Regex, type: Int, setUp: (EditTriggerActivity) -> Unit) {
            val s = trigger(detail, setUp)
            assertTrue("$s !~ $expected", expected.matches(s))
            assertEquals(s, type, RuleConditionParser.decodeRuleCondition(s).type)
        }
        check(Regex("a1\\.mode==2"), RuleConditionParser.MODE_CHANGE) {
            choose(it.v(R.id.trigger_type_spinner), Triggers.MODE_CHANGE); choose(it.v(R.id.area_spinner), area1)
            HaScreens.select(it.v(R.id.mode_spinner), 2)
        }
        check(Regex("a1z1\\.open"), RuleConditionParser.DC_OPEN) {
            choose(it.v(R.id.trigger_type_spinner), Triggers.DC_OPEN); choose(it.v(R.id.device_spinner), "Front door")
        }
        check(Regex("\\{a1z1\\.open\\}>=120"), RuleConditionParser.DC_OPEN_FOR_AWHILE) {
            choose(it.v(R.id.trigger_type_spinner), Triggers.DC_OPEN_For_Awhile); choose(it.v(R.id.device_spinner), "Front door")
            // Duration entry 11 is expected to become the threshold of 120 in the written string.
            HaScreens.select(it.v(R.id.action_spinner), 11)
        }
        check(Regex("a1z2\\.motion"), RuleConditionParser.MOTION_DETECTED) {
            choose(it.v(R.id.trigger_type_spinner), Triggers.MOTION); choose(it.v(R.id.device_spinner), "Hall motion")
        }
        check(Regex("a1\\.alarm>0"), RuleConditionParser.TRIGGER_ALARM) {
            choose(it.v(R.id.trigger_type_spinner), Triggers.TRIGGER_ALARM)
        }
        // Nothing but the kind is chosen, so the pattern accepts any zone and any whole number of
        // degrees, including below zero, in hundredths.
        check(Regex("a1z\\d+\\.temp>=-?\\d+00"), RuleConditionParser.TEMPERATURE_ABOVE) {
            choose(it.v(R.id.trigger_type_spinner), Triggers.TEMP_ABOVE)
        }
        check(Regex("a1z\\d+\\.pm2_5_aqi>100"), RuleConditionParser.AIR_QUALITY_INDEX) {
            // Air-quality entry 2 is expected to become the threshold >100.
            choose(it.v(R.id.trigger_type_spinner), Triggers.AIR_QUALITY_INDEX); HaScreens.select(it.v(R.id.aqs_spinner), 2)
        }
        check(Regex("a1z\\d+\\.power>=250"), RuleConditionParser.POWER_CONSUMPTION_ABOVE) {
            // Typing 25 is expected to be written as a threshold of 250.
            choose(it.v(R.id.trigger_type_spinner), Triggers.POWER_CONSUMPTION); it.v<EditText>(R.id.power_edit_text).setText("25")
        }
        // Each picked weekday becomes its own term, joined by ||. The term is the day digit
        // followed by HHMM: Monday-type day 1 at 07:30 gives 10730, and day 3 gives 30730.
        check(Regex("\\(WHHMM_10730_10730\\|\\|WHHMM_30730_30730\\)"), RuleConditionParser.SCHEDULE_EVERYWEEK) {
            choose(it.v(R.id.trigger_type_spinner), Triggers.SCHEDULE)
            choose(it.v(R.id.schedule_spinner), it.getString(R.string.v2_schedule_weekly))
            it.v<TimePicker>(R.id.timePicker).apply { hour = 7; minute = 30 }
            it.v<View>(R.id.week_1).performClick(); it.v<View>(R.id.week_3).performClick()
        }
    }

    /** Adds the action "Lamp switch on" to the rule through the action editor. */
    private fun addLampOn(detail: RuleDetailActivity) {
        // Picks the device action, the lamp device and the switch-on entry, saves, and hands the
        // result back to the detail screen.
        detail.v<View>(R.id.add_action_button).performClick()
        val (a, areq) = HaScreens.forResult(detail, EditActionActivity::class.java)
        choose(a.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION)
        choose(a.v(R.id.device_spinner), "Lamp switch")
        choose(a.v(R.id.action_spinner), a.getString(R.string.v2_ha_action_switch_on))
        a.v<View>(R.id.save_button).performClick()
        HaScreens.answer(detail, areq, a)
    }

    /** Gives the new rule [name] the action "Lamp switch on", saves it and returns it as the cloud keeps it, once listed. */
    private fun saveWithLampOn(rules: RuleFragment, detail: RuleDetailActivity, name: String): JSONObject {
        // Only the name and one action are set here. The trigger, and any condition, must already
        // be on the detail screen.
        detail.v<EditText>(R.id.rule_name_edittext).setText(name)
        addLampOn(detail)
        detail.v<View>(R.id.save_button).performClick()
        var saved: JSONObject? = null
        Cloud.await { HaScreens.rulesOnCloud().values.firstOrNull { it.getString("name") == name }?.also { saved = it } != null }
        // The list is reloaded after the cloud holds the rule, so that the row exists before the
        // rule is returned.
        RulesCenter.getInstace().requestDataUpdate(null, rules, rules.mRulesCenterListener!!, false)
        Cloud.await { row(list(rules), name) != null }
        return saved!!
    }

    @Test
    fun aRuleTriggeredByAWallSwitchButtonIsSavedAndListed() = HaTab.withAutomationPlan {
        val (rules, detail) = newRule()
        val s = trigger(detail) { t ->
            choose(t.v(R.id.trigger_type_spinner), Triggers.SCENE_BUTTON)
            choose(t.v(R.id.device_spinner), "Wall switch")
            // Button entry 2 is expected to be read back as button 3 of the wall switch's zone 24.
            HaScreens.select(t.v(R.id.scene_button_spinner), 2)
        }
        RuleConditionParser.decodeRuleCondition(s).run {
            assertEquals(RuleConditionParser.SCENE_PRESSED, type); assertEquals("24", mZone); assertEquals("3", mSceneButtonPressed)
        }
        val saved = saveWithLampOn(rules, detail, "Button " + System.nanoTime() % 100000)
        // The saved condition has the same leading 1&& as the other saved rules.
        assertEquals("1&&a1z24.button==3", saved.getString("cond"))
    }

    @Test
    fun aLuxConditionOfALightMeterIsSavedAsTheParserReadsIt() = HaTab.withAutomationPlan {
        HaTab.learn("ZB0027", "Light meter", "device_type.light_meter", "27")
        val (rules, detail) = newRule()
        // Waits until the light meter is in the device list, or the condition editor could not
        // offer it.
        Cloud.await { DevicesCenter.getInstace().devices.any { it.name == "Light meter" } }
        trigger(detail) { t ->
            choose(t.v(R.id.trigger_type_spinner), Triggers.DC_OPEN)
            choose(t.v(R.id.device_spinner), "Front door")
        }
        detail.v<View>(R.id.add_condition_button).performClick()
        val (c, creq) = HaScreens.forResult(detail, EditConditionActivity::class.java)
        choose(c.v(R.id.condition_spinner), Conditions.LUX_LEVEL_RANGE)
        choose(c.v(R.id.device_spinner), "Light meter")
        choose(c.v(R.id.lux_lowerbound_spinner), "2")
        choose(c.v(R.id.lux_upperbound_spinner), "10")
        c.v<View>(R.id.save_button).performClick()
        val s = shadowOf(c).resultIntent.getStringExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA)!!
        HaScreens.answer(detail, creq, c)
        // Both lux bounds refer to the meter's zone 27 and are joined by &&.
        assertEquals("a1z27.lux>=2&&a1z27.lux<=10", s)
        RuleConditionParser.decodeRuleCondition(s).run {
            assertEquals(RuleConditionParser.LUX_RANGE, type); assertEquals("2", mLuxRangeMin); assertEquals("10", mLuxRangeMax)
        }
        val saved = saveWithLampOn(rules, detail, "Dusk " + System.nanoTime() % 100000)
        // The condition follows the trigger in the saved string, joined by &&.
        assertEquals("1&&a1z1.open&&a1z27.lux>=2&&a1z27.lux<=10", saved.getString("cond"))
    }
}
