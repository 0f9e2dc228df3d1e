/*
 * Drives the scene editor end to end under Robolectric: creating, editing, opening a scene with a
 * deleted group, the flavor's scene limit, and set points in either temperature unit. Actions are
 * added through the action editor with action, which starts it for a result and hands the result
 * back with HaScreens.answer. Saved scenes are polled from the cloud through
 * HaScreens.scenesOnCloud, and their action strings are compared whole, joined by ; in the order
 * they were added. Tests that post filler or broken scenes remove them in finally and wait until
 * the phone's scene list has shrunk. Any temperature unit they change is restored, because both
 * are shared with later tests.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab
import com.garlenex.fourSecure.haTab.message
import com.garlenex.fourSecure.haTab.scene.HaScreens.choose
import com.garlenex.fourSecure.haTab.scene.HaScreens.list
import com.garlenex.fourSecure.haTab.scene.HaScreens.ownScene
import com.garlenex.fourSecure.haTab.scene.HaScreens.row
import com.garlenex.fourSecure.haTab.shownDialog
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.ScenesCenter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SceneEditJobsTest {

    /**
     * Finds a view by id, typed by the caller.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /** Adds one action through the action editor, set up by [setUp]. */
    private fun action(detail: Activity, setUp: (EditActionActivity) -> Unit) {
        detail.v<View>(R.id.add_action_button).performClick()
        val (a, req) = HaScreens.forResult(detail, EditActionActivity::class.java)
        setUp(a)
        a.v<View>(R.id.save_button).performClick()
        HaScreens.answer(detail, req, a)
    }

    @Test
    fun aNewSceneGetsNameIconAndFiveActionsThenIsListed() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val scenes = HaScreens.scenes(main)
        // Waits for the existing scene list, the devices and group 1, which the group action
        // chooses as All lights.
        Cloud.await { row(list(scenes), "Good night") != null && DevicesCenter.getInstace().devices.isNotEmpty() && GroupsCenter.getInstace().getGroupByID("1") != null }
        shadowOf(main).clickMenuItem(R.id.add_button)
        val detail = HaTab.follow(main, SceneDetailActivity::class.java)

        action(detail) {
            choose(it.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION); choose(it.v(R.id.device_spinner), "Lamp switch")
            choose(it.v(R.id.action_spinner), it.getString(R.string.v2_ha_action_switch_on_for))
            // Duration entry 15 is expected to be written as pd=10.
            HaScreens.select(it.v(R.id.extra_spinner), 15)
        }
        action(detail) {
            choose(it.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION); choose(it.v(R.id.device_spinner), "Living dimmer")
            choose(it.v(R.id.action_spinner), it.getString(R.string.v2_ha_action_switch_on))
            // Brightness progress 6 is expected to be written as sw=60.
            it.v<SeekBar>(R.id.brightness_seekBar).progress = 6
        }
        action(detail) {
            // Mode entry 2 is expected to be written as a=1&m=2.
            choose(it.v(R.id.action_type_spinner), EditActionFragment.MODE_CHANGE); HaScreens.select(it.v(R.id.mode_spinner), 2)
        }
        action(detail) {
            choose(it.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION); choose(it.v(R.id.device_spinner), "Lamp switch")
            choose(it.v(R.id.action_spinner), it.getString(R.string.v2_ha_action_toggle))
        }
        action(detail) {
            choose(it.v(R.id.action_type_spinner), EditActionFragment.GROUP_ACTION); choose(it.v(R.id.group_spinner), "All lights")
            choose(it.v(R.id.action_spinner), it.getString(R.string.v2_ha_action_switch_on))
        }
        // a sixth is refused
        detail.v<View>(R.id.add_action_button).performClick()
        // With five actions the add button starts no editor. Requests started without a result are
        // passed over in this search.
        assertFalse(generateSequence { shadowOf(detail).nextStartedActivityForResult }.any { it.intent.component?.className == EditActionActivity::class.java.name })
        assertEquals(detail.getString(R.string.v2_mg_max_limit_reached), shownDialog().message())
        // The dialog is dismissed so that the save button can be reached.
        shownDialog().dismiss()

        // an empty name is refused
        detail.v<View>(R.id.save_button).performClick()
        HaScreens.frames()
        // A save with an empty name shows a toast that starts with the required-name text.
        assertTrue(ShadowToast.getTextOfLatestToast()?.startsWith(detail.getString(R.string.v2_mg_required_name)) == true)
        // Nothing was written to the cloud: no scene has the toggle action yet.
        assertFalse(HaScreens.scenesOnCloud().values.any { it.getString("action").contains("sw=toggle") })

        val name = "Mine " + System.nanoTime() % 100000
        detail.v<EditText>(R.id.scene_name_editText).setText(name)
        // The party type is saved as scene_type party.
        detail.v<View>(R.id.party_type).performClick()
        detail.v<View>(R.id.save_button).performClick()
        var saved: JSONObject? = null
        Cloud.await { HaScreens.scenesOnCloud().values.firstOrNull { it.getString("name") == name }?.also { saved = it } != null }
        assertEquals("party", saved!!.getString("scene_type"))
        // The five actions appear in the order they were added. The last one is group 1 switched
        // on.
        assertEquals("a=1&z=5&sw=on&pd=10;a=1&z=6&sw=60;a=1&m=2;a=1&z=5&sw=toggle;tag=1&sw=on", saved!!.getString("action"))
        // the saved scene is shown in words, and listed
        Cloud.await { detail.v<TextView>(R.id.name_text_view).text.toString() == name }
        val shown = HaScreens.texts(detail.window.decorView)
        assertTrue(shown.toString(), shown.contains("Living dimmer") && shown.contains("All lights"))
        ScenesCenter.getInstace().requestDataUpdate(null, scenes, scenes.mScenesCenterListener!!, false)
        Cloud.await { row(list(scenes), name) != null }
    }

    @Test
    fun aSceneIsEditedInPlace() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val scenes = HaScreens.scenes(main)
        val name = "Edit " + System.nanoTime() % 100000
        // Scene 10006 starts with the lamp on and the dimmer at 40.
        ownScene(scenes, "10006", name, "a=1&z=5&sw=on;a=1&z=6&sw=40")
        Cloud.await { DevicesCenter.getInstace().devices.isNotEmpty() }
        row(list(scenes), name)!!.performClick()
        val detail = HaTab.follow(main, SceneDetailActivity::class.java)
        shadowOf(detail).clickMenuItem(R.id.edit_button)

        // the first action reopens in the editor as it was saved, and becomes "switch off"
        detail.v<View>(R.id.action_item_1).performClick()
        val (a, req) = HaScreens.forResult(detail, EditActionActivity::class.java)
        // Device entries read as area / type / name, so only the part after the last separator is
        // compared.
        assertEquals("Lamp switch", HaScreens.label(a.v<Spinner>(R.id.device_spinner).selectedItem).substringAfterLast(" / "))
        assertEquals(a.getString(R.string.v2_ha_action_switch_on), HaScreens.label(a.v<Spinner>(R.id.action_spinner).selectedItem))
        choose(a.v(R.id.action_spinner), a.getString(R.string.v2_ha_action_switch_off))
        a.v<View>(R.id.save_button).performClick()
        HaScreens.answer(detail, req, a)
        // the second is deleted after its confirmation
        detail.v<View>(R.id.action_item_2).performLongClick()
        HaScreens.press()
        detail.v<EditText>(R.id.scene_name_editText).setText("$name x")
        detail.v<View>(R.id.save_button).performClick()
        Cloud.await { HaScreens.scenesOnCloud()["10006"]?.getString("name") == "$name x" }
        // Only the first action is left, now switched off.
        assertEquals("a=1&z=5&sw=off", HaScreens.scenesOnCloud().getValue("10006").getString("action"))
    }

    @Test
    fun aSceneWhoseHueGroupWasDeletedStillOpensWithItsRows() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val scenes = HaScreens.scenes(main)
        val name = "Orphan " + System.nanoTime() % 100000
        // group 987 is gone: a hue group's colour action, as the app saves it, is left in the scene
        try {
            // Both tag=987 actions name a group that the group list does not have.
            ownScene(scenes, "10008", name, "a=1&z=5&sw=on;tag=987&sw=50;tag=987&hue=0,254")
            Cloud.await { DevicesCenter.getInstace().devices.isNotEmpty() && GroupsCenter.getInstace().getGroupByID("1") != null }
            assertNull(GroupsCenter.getInstace().getGroupByID("987"))
            row(list(scenes), name)!!.performClick()
            val detail = HaTab.follow(main, SceneDetailActivity::class.java)
            // Three saved actions are expected to fill two visible rows, with the third row gone.
            assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.action_item_1, R.id.action_item_2, R.id.action_item_3).map { detail.v<View>(it).visibility })
            assertTrue(HaScreens.texts(detail.v(R.id.action_item_1)).contains("Lamp switch"))
        } finally {
            // The scene is deleted even if an assertion failed, and the test waits until it has
            // left the list.
            HaTab.Other.call("DELETE", "HASceneBases/scene", JSONObject().put("sn", "10008"))
            ScenesCenter.getInstace().requestDataUpdate(null, scenes, scenes.mScenesCenterListener!!, false)
            Cloud.await { row(list(scenes), name) == null }
        }
    }

    @Test
    fun theFlavorsSceneCountIsTheLimit() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val scenes = HaScreens.scenes(main)
        // The limit comes from the flavor in use.
        val max = com.garlenex.fourSecure.flavor.FlavorFactory.getFlavorInstance().sceneMaxCount
        // Enough fillers are made to reach the limit, never a negative count. For example, a limit
        // of 10 with 7 scenes already gives numbers 9700 to 9702.
        val fillers = (0 until maxOf(0, max - HaScreens.scenesOnCloud().size)).map { (9700 + it).toString() }
        try {
            for (sn in fillers) HaTab.Other.call("POST", "HASceneBases/scene", JSONObject().put("sn", sn).put("name", "Filler $sn").put("type", "1").put("actions", "a=1&z=5&sw=on"))
            ScenesCenter.getInstace().requestDataUpdate(null, scenes, scenes.mScenesCenterListener!!, false)
            // The phone must know of every filler before the add button is pressed, or the limit
            // would not apply yet.
            Cloud.await { ScenesCenter.getInstace().scenes.size >= max }
            shadowOf(main).clickMenuItem(R.id.add_button)
            assertEquals(main.getString(R.string.v2_mg_max_limit_reached), shownDialog().message())
            // No detail screen was started.
            assertNull(shadowOf(main).nextStartedActivity)
        } finally {
            for (sn in fillers) HaTab.Other.call("DELETE", "HASceneBases/scene", JSONObject().put("sn", sn))
            // the phone hears of it, so the next test starts below the limit
            ScenesCenter.getInstace().requestDataUpdate(null, scenes, scenes.mScenesCenterListener!!, false)
            // Waits until the phone sees fewer scenes than the limit after the fillers are
            // deleted.
            Cloud.await { ScenesCenter.getInstace().scenes.size < max }
        }
    }

    @Test
    fun setPointsAreWrittenInCelsiusFromEitherUnitShuttersCloseAndAHueTakesThePickedColour() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val scenes = HaScreens.scenes(main)
        Cloud.await { DevicesCenter.getInstace().devices.isNotEmpty() }
        shadowOf(main).clickMenuItem(R.id.add_button)
        val detail = HaTab.follow(main, SceneDetailActivity::class.java)
        val unit = com.garlenex.fourSecure.GlobalInfo.sTempertureFormat
        try {
            // The unit is a global. It is restored in finally, so later tests see the unit they
            // started with.
            com.garlenex.fourSecure.GlobalInfo.sTempertureFormat = "C"
            action(detail) {
                choose(it.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION); choose(it.v(R.id.device_spinner), "Thermostat")
                // The thermostat action is chosen by its index, not by its words.
                HaScreens.select(it.v(R.id.action_spinner), EditActionFragment.ACTION_THERMO_ON_INDEX)
                // Runs the main looper's pending work before the cool button is clicked.
                shadowOf(android.os.Looper.getMainLooper()).idle()
                it.v<View>(R.id.thermo_cool).performClick()
                // Progress 14 is 25 °C and is written as 2500 in the cool slot.
                it.v<SeekBar>(R.id.thermo_cool_setpoint_seekBar).progress = 14 // 25 °C
            }
            // a radiator set in °F is sent in °C
            com.garlenex.fourSecure.GlobalInfo.sTempertureFormat = "F"
            action(detail) {
                choose(it.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION)
                // The radiator valve is in area 2, and it is written as a=2&z=10.
                choose(it.v(R.id.area_spinner), it.getString(R.string.v2_area) + " 2"); choose(it.v(R.id.device_spinner), "Radiator valve")
                HaScreens.select(it.v(R.id.action_spinner), EditActionFragment.ACTION_THERMO_ON_INDEX)
                shadowOf(android.os.Looper.getMainLooper()).idle()
                // Progress 27 is 68 °F, which is 20 °C, so it is written as 2000 in the heat slot.
                it.v<SeekBar>(R.id.thermo_heat_setpoint_seekBar).progress = 27 // 68 °F
            }
        } finally {
            com.garlenex.fourSecure.GlobalInfo.sTempertureFormat = unit
        }
        action(detail) {
            choose(it.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION); choose(it.v(R.id.device_spinner), "Bedroom shutter")
            // Closing the shutter is written as sw=off.
            choose(it.v(R.id.action_spinner), it.getString(R.string.v2_ha_action_close))
        }
        action(detail) {
            choose(it.v(R.id.action_type_spinner), EditActionFragment.DEVICE_ACTION); choose(it.v(R.id.device_spinner), "Hue bulb")
            choose(it.v(R.id.action_spinner), it.getString(R.string.v2_de_hue_color))
            // Brightness progress 5 is written as a separate sw=50 action before the colour.
            it.v<SeekBar>(R.id.brightness_seekBar).progress = 5
            // a finger on the palette, drawn out to its right rim: red at full saturation
            val p = it.v<View>(R.id.colorPickerView)
            // The finger goes down at three quarters of the width and comes up 50 pixels past the
            // right edge, at mid-height.
            for ((x, act) in listOf(p.width * 0.75f to MotionEvent.ACTION_DOWN, p.width + 50f to MotionEvent.ACTION_UP)) {
                p.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, p.height / 2f, 0))
            }
        }
        val name = "Climate " + System.nanoTime() % 100000
        detail.v<EditText>(R.id.scene_name_editText).setText(name)
        detail.v<View>(R.id.save_button).performClick()
        var saved: JSONObject? = null
        Cloud.await { HaScreens.scenesOnCloud().values.firstOrNull { it.getString("name") == name }?.also { saved = it } != null }
        // The bulb's colour is saved as hue=0,254, after its brightness of sw=50.
        assertEquals("a=1&z=9&tmst=3,x,2500,x,x,x;a=2&z=10&tmst=4,2000,x,x,x,x;a=1&z=8&sw=off;a=1&z=7&sw=50;a=1&z=7&hue=0,254", saved!!.getString("action"))
    }
}
