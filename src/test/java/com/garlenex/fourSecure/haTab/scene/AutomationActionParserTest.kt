/*
 * Decodes action strings with AutomationActionParser under a Robolectric context, so that string
 * resources resolve. Each case feeds one string, with a device type, and checks the editor fields
 * it yields: the action index, zone, levels, group, scene or mode, and the words shown.
 */
package com.garlenex.fourSecure.haTab.scene

import com.garlenex.fourSecure.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The action strings the action editor writes, read back for display and for reopening the editor. */
@RunWith(RobolectricTestRunner::class)
class AutomationActionParserTest {
    /**
     * The application context supplies the string resources that the expected words are built
     * from.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = ctx.getString(id)
    /**
     * Device type defaults to a power switch meter, and the last argument is always null here.
     */
    private fun d(a: String, type: String = "device_type.power_switch_meter") = AutomationActionParser.decodeSceneAction(ctx, a, type, null)

    @Test
    fun switchActionsGiveTheEditorsSpinnerIndexAndWords() {
        d("a=1&z=5&sw=toggle").run { assertEquals(EditActionFragment.ACTION_TOGGLE_INDEX, action); assertEquals(s(R.string.v2_ha_action_toggle), actionString) }
        d("a=1&z=5&sw=on").run { assertEquals(EditActionFragment.ACTION_SWITCH_ON_INDEX, action); assertEquals("5", zone) }
        d("a=1&z=5&sw=off").run { assertEquals(EditActionFragment.ACTION_SWITCH_OFF_INDEX, action); assertEquals(s(R.string.v2_ha_action_switch_off), actionString) }
        // A pd value with a leading colon is read as seconds, as in ;30 followed by the seconds
        // word. The words part is joined to the action word by ;.
        d("a=1&z=5&sw=on&pd=:30").run {
            assertEquals(EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX, action); assertEquals(":30", switchOnTime)
            assertEquals(s(R.string.v2_ha_action_switch_on_for) + ";30 " + s(R.string.v2_second), actionString)
        }
        // Without the colon, pd=15 is read as 15 minutes.
        d("a=1&z=5&sw=on&pd=15").run { assertTrue(actionString.endsWith("15 " + s(R.string.v2_minute))) }
        // ut=2130 selects switch-on-until, not switch-on-for.
        d("a=1&z=5&sw=on&ut=2130").run { assertEquals(EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX, action) }
        // a door lock and a shutter word the same codes in their own terms
        assertEquals(s(R.string.v2_ha_action_to_lock), d("a=1&z=15&sw=on", "device_type.door_lock").actionString)
        assertEquals(s(R.string.v2_ha_action_close), d("a=1&z=8&sw=off", "device_type.shutter").actionString)
    }

    @Test
    fun levelsColoursAndSetPointsKeepTheirValues() {
        // On a dimmer, sw holds a level: sw=40 gives the switch-on index, level 40 and the words
        // ending in ;40%.
        d("a=1&z=6&sw=40", "device_type.dimmer").run {
            assertEquals(EditActionFragment.ACTION_HUE_SWITCH_ON_INDEX, action); assertEquals("40", hueBrightnessLevel)
            assertEquals(s(R.string.v2_ha_action_switch_on) + ";40%", actionString)
        }
        // A shutter's sw=99 is shown as open at 100%.
        assertEquals(s(R.string.v2_ha_action_open) + ";100%", d("a=1&z=8&sw=99", "device_type.shutter").actionString)
        // A level combined with pd still selects switch-on-for, and the level stays 60.
        d("a=1&z=6&sw=60&pd=:10", "device_type.dimmer").run { assertEquals(EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX, action); assertEquals("60", hueBrightnessLevel) }
        // hue=120,80 splits into a hue of 120 and a saturation of 80.
        d("a=1&z=7&hue=120,80", "device_type.hue").run {
            assertEquals(EditActionFragment.ACTION_HUE_CONTROL_INDEX, action); assertEquals("120", hueHueLevel); assertEquals("80", hueSaturationLevel)
        }
        // tmst=4,2000,2500 gives mode 4, a heat set point of 2000 and a cool set point of 2500,
        // with power on.
        d("a=1&z=9&tmst=4,2000,2500", "device_type.thermostat").run {
            assertEquals("4", mThermoMode); assertEquals("2000", mThermoHeatTemp); assertEquals("2500", mThermoCoolTemp); assertTrue(mThermoPower)
        }
        // tmst=0 is read as power off.
        assertEquals(false, d("a=1&z=9&tmst=0", "device_type.thermostat").mThermoPower)
    }

    @Test
    fun modeSceneAndGroupActionsAreTold() {
        // With a=2&m=1, the a value is taken as the area, 2, and m as the mode, 1.
        d("a=2&m=1").run { assertEquals(EditActionFragment.MODE_CHANGE, actionType); assertEquals(1, mode); assertEquals("2", area) }
        // trigger=USR3 is read as applying scene number 3.
        d("a=1&trigger=USR3").run { assertEquals(EditActionFragment.APPLY_SCENE, actionType); assertEquals("3", sceneNo) }
        // A string that starts with tag is a group action, and tag=1 gives group ID 1.
        d("tag=1&sw=on").run { assertEquals(EditActionFragment.GROUP_ACTION, actionType); assertEquals("1", mGroupID); assertEquals(EditActionFragment.ACTION_SWITCH_ON_INDEX, action) }
        d("tag=1&sw=30").run { assertEquals(EditActionFragment.GROUP_ACTION, actionType); assertEquals("30", hueBrightnessLevel) }
        // A req value without a zone is read as an image request from all cameras without flash.
        d("a=1&req=img_all_nf").run { assertEquals(EditActionFragment.REQUEST_IMAGE_ALL_NO_FLASH, actionType) }
        d("a=1&z=16&req=img").run { assertEquals(EditActionFragment.REQUEST_IMAGE, actionType) }
    }
}
