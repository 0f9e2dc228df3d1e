/*
 * Drives the automation tab's group screens under Robolectric, and checks each action against the
 * group list read through HaTab.Other and the device records read through HaTab.device. The
 * private helpers list groups from group/MAC/data, create a group and optionally fill it with
 * devices, and remove devices and group again. Every test drops the group it made in a finally
 * block. kind opens the group page, picks a kind row and returns the list screen and its
 * RecyclerView. From there the tests click through to the detail, add and delete screens, and
 * check levels and set points both in the device record and in the TagGroupsDatabaseHandler copy.
 */
package com.garlenex.fourSecure.haTab

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab.MAC
import com.garlenex.fourSecure.haTab.HaTab.Other
import com.garlenex.fourSecure.haTab.group.GroupAddDeviceActivity
import com.garlenex.fourSecure.haTab.group.GroupDeleteDeviceActivity
import com.garlenex.fourSecure.haTab.group.GroupDetailActivity
import com.garlenex.fourSecure.haTab.group.GroupFragment
import com.garlenex.fourSecure.haTab.group.GroupListActivity
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HaGroupJobsTest {

    private fun groups(): List<JSONObject> {
        // Fetches the whole group list from the server on each call, so every check sees the
        // current state rather than a stored copy.
        val a: JSONArray = Other.call("GET", "group/$MAC/data").getJSONArray("data")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /**
     * Returns null when no group has that id, which is how deletion is confirmed.
     */
    private fun group(id: String): JSONObject? = groups().firstOrNull { it.optString("tagGroup_id") == id }

    /**
     * Returns the first exact, case-sensitive name match, or null if none matches.
     */
    private fun groupId(name: String): String? = groups().firstOrNull { it.optString("name") == name }?.optString("tagGroup_id")

    private fun newGroup(name: String, type: String, vararg sids: String): String {
        // Returns the tagGroup_id assigned by the server. Devices are added in one call as a
        // comma-joined list; for example, newGroup(n, "switch", "ZB0005") posts device_id
        // "ZB0005".
        val id = Other.call("POST", "group/$MAC/data", JSONObject().put("name", name).put("type", type)).getJSONObject("data").getString("tagGroup_id")
        if (sids.isNotEmpty()) Other.call("POST", "group/$MAC/devices", JSONObject().put("tagGroup_id", id).put("device_id", sids.joinToString(",")))
        return id
    }

    private fun dropGroup(id: String) {
        // Removes a fixed list of six devices whatever the group holds, covering each device these
        // tests put in a group. The group itself is deleted only if it still exists, because one
        // test deletes it through the screen.
        Other.call("DELETE", "group/$MAC/devices", JSONObject().put("tagGroup_id", id).put("device_id", "ZB0005,ZB0006,ZB0007,ZB0008,ZB0009,ZB0010"))
        if (group(id) != null) Other.call("DELETE", "group/$MAC/data", JSONObject().put("tagGroup_id", id))
    }

    /**
     * tag holds the device's group ids separated by commas. Splitting and matching whole items
     * keeps one id from matching inside another; for example, tag "12,34" contains "34" but not
     * "3".
     */
    private fun inGroup(sid: String, id: String) = HaTab.device(sid).optString("tag").split(",").contains(id)

    /** Opens the groups of one kind (0 switch, 1 dimmer, 2 hue, 3 shutter, ...). */
    private fun kind(main: MainActivity, kind: Int, shows: String? = null): Pair<GroupListActivity, RecyclerView> {
        val page = HaTab.page(main, R.id.group_button, GroupFragment::class.java)
        val kinds = page.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Clicks a kind row by index only after at least four rows are drawn.
        Cloud.await { HaTab.rows(kinds).size >= 4 }
        HaTab.rows(kinds)[kind].performClick()
        val screen = HaTab.follow(main, GroupListActivity::class.java)
        val list = screen.shown().view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // When shows is given, waits until some row's texts contain it, so a group just created
        // through HaTab.Other has reached the list.
        if (shows != null) Cloud.await { HaTab.rows(list).any { HaTab.texts(it).contains(shows) } }
        return screen to list
    }

    private fun enterName(screen: GroupListActivity, name: String) {
        // Opens the add dialog from the menu, types the name and confirms. The caller checks the
        // outcome, which may be a toast, a dialog or a new screen.
        shadowOf(screen).clickMenuItem(R.id.add_button)
        val d = shownDialog()
        d.findViewById<EditText>(R.id.group_name_edit_text)!!.setText(name)
        d.ok()
    }

    /**
     * Reads a string from the application's resources without needing an activity.
     */
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun aNewGroupOfAKindNeedsAFreeNameThenTakesDevices() = HaTab.withAutomationPlan {
        val (screen, list) = kind(HaTab.open(), 0, "All lights")
        val before = groups().size
        enterName(screen, "")
        // An empty name is refused with a toast, but the toast's text is not checked.
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // This name differs only in case from the existing "All lights", and it is refused with
        // the name-exists dialog.
        enterName(screen, "all lights")
        assertEquals(text(R.string.v2_mg_name_exists_try_another), shownDialog().message())
        shownDialog().dismiss()
        // Neither refused name added a group.
        assertEquals(before, groups().size)

        val name = "Plugs " + System.nanoTime() % 100000
        enterName(screen, name)
        // A valid name leads straight to the add-device screen, and by then the group exists on
        // the server, so groupId finds it.
        val add = HaTab.follow(screen, GroupAddDeviceActivity::class.java)
        val id = groupId(name)!!
        try {
            // Kind 0 creates a group of type "switch".
            assertEquals("switch", group(id)!!.optString("type"))
            tick(add.findViewById(R.id.recycler_view), "Lamp switch")
            add.findViewById<View>(R.id.btn_add).performClick()
            Cloud.await { inGroup("ZB0005", id) }
            Cloud.await { HaTab.rows(list).any { HaTab.texts(it).contains(name) } }
        } finally {
            dropGroup(id)
        }
    }

    @Test
    fun aGroupIsRenamedAndDeletedFromItsRow() = HaTab.withAutomationPlan {
        val name = "Dims " + System.nanoTime() % 100000
        val id = newGroup(name, "dimmer")
        try {
            val (_, list) = kind(HaTab.open(), 1, name)
            HaTab.row(list, name).performLongClick()
            // The long-press menu's first item renames the group and opens a second dialog with
            // the name field.
            shownDialog().pick(0)
            val d = shownDialog()
            d.findViewById<EditText>(R.id.group_name_edit_text)!!.setText("$name b")
            d.ok()
            Cloud.await { group(id)!!.optString("name") == "$name b" }
            Cloud.await { HaTab.rows(list).any { HaTab.texts(it).contains("$name b") } }

            HaTab.row(list, "$name b").performLongClick()
            // The second item deletes the group after a confirmation dialog.
            shownDialog().pick(1)
            shownDialog().ok()
            Cloud.await { group(id) == null }
            Cloud.await { HaTab.rows(list).none { HaTab.texts(it).contains("$name b") } }
        } finally {
            dropGroup(id)
        }
    }

    @Test
    fun aSwitchGroupsOnAndOffReachItsDevices() = HaTab.withAutomationPlan {
        val name = "Sw " + System.nanoTime() % 100000
        val id = newGroup(name, "switch", "ZB0005")
        try {
            val (_, list) = kind(HaTab.open(), 0, name)
            // The row's on and off buttons act on each member device, here only ZB0005.
            HaTab.row(list, name).findViewById<View>(R.id.switch_on).performClick()
            Cloud.await { HaTab.device("ZB0005").optString("status_switch") == "device_status.on" }
            HaTab.row(list, name).findViewById<View>(R.id.switch_off).performClick()
            Cloud.await { HaTab.device("ZB0005").optString("status_switch") == "device_status.off" }
        } finally {
            dropGroup(id)
        }
    }

    @Test
    fun aShutterGroupsDetailLevelAndItsOverlayMoveItsShutters() = HaTab.withAutomationPlan {
        val name = "Blinds " + System.nanoTime() % 100000
        val id = newGroup(name, "shutter", "ZB0008")
        try {
            val (screen, list) = kind(HaTab.open(), 3, name)
            // the detail's level is sent and kept for the group
            val detail = groupDetail(screen, list, name)
            // Slider 3 arrives as level 30 only after apply is clicked.
            slide(detail.findViewById(R.id.level_seekBar), 3)
            detail.findViewById<View>(R.id.group_apply_image_view).performClick()
            Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "30" }
            // Closes the detail so that the list screen's row buttons can be reached.
            HaTab.leave(detail)

            HaTab.row(list, name).findViewById<View>(R.id.btn_shutter_block).performClick()
            // btn_shutter_block shows an overlay on the list screen instead of starting an
            // activity.
            val mask = screen.findViewById<View>(R.id.shutter_control_mask)
            assertEquals(View.VISIBLE, mask.visibility)
            mask.findViewById<View>(R.id.btn_shutter_down).performClick()
            Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "0" }
            // layout_shutter_level sends the group's kept level, 30 from the detail, after the
            // down button had set 0.
            mask.findViewById<View>(R.id.layout_shutter_level).performClick()
            Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "30" }
            mask.findViewById<View>(R.id.btn_shutter_up).performClick()
            Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "100" }
        } finally {
            dropGroup(id)
        }
    }

    @Test
    fun aDimmerGroupsDetailTakesDevicesSendsItsLevelKeepsItAndLetsDevicesGo() = HaTab.withAutomationPlan {
        val name = "Glow " + System.nanoTime() % 100000
        val id = newGroup(name, "dimmer")
        try {
            val (screen, list) = kind(HaTab.open(), 1, name)
            HaTab.row(list, name).performClick()
            // turned = true is passed for the detail and for the add and delete screens, so each
            // is exercised after the phone is turned.
            val detail = HaTab.follow(screen, GroupDetailActivity::class.java, turned = true)
            val devices = detail.findViewById<RecyclerView>(R.id.recycler_view)

            detail.findViewById<View>(R.id.add_image_view).performClick()
            val add = HaTab.follow(detail, GroupAddDeviceActivity::class.java, turned = true)   // the phone turned
            tick(add.findViewById(R.id.recycler_view), "Living dimmer")
            add.findViewById<View>(R.id.btn_add).performClick()
            Cloud.await { inGroup("ZB0006", id) }
            Cloud.await { add.isFinishing }
            // Returns to the detail, so its device list can be awaited to show the new member.
            HaTab.comeBack(detail)
            Cloud.await { HaTab.names(devices).contains("Living dimmer") }

            val level = detail.findViewById<SeekBar>(R.id.brightness_seekBar)
            slide(level, 4)
            // level 0 is out of range: refused, and the bar goes back to 40 %
            slide(level, 0)
            // The refusal dialog must be confirmed before progress is read. Progress 4 shows that
            // the earlier level was kept.
            shownDialog().ok()
            assertEquals(4, level.progress)
            detail.findViewById<View>(R.id.group_apply_image_view).performClick()
            Cloud.await { HaTab.device("ZB0006").optString("status_dim_level") == "40" }
            // The local tag keeps the slider step "4", not the 40 sent to the device.
            val tag = TagGroupsDatabaseHandler(detail).getTag(GlobalInfo.sMacID, GlobalInfo.sUserID, id)!!
            assertEquals("4", tag.dimmer)

            detail.findViewById<View>(R.id.delete_image_view).performClick()
            val del = HaTab.follow(detail, GroupDeleteDeviceActivity::class.java, turned = true)
            tick(del.findViewById(R.id.recycler_view), "Living dimmer")
            del.findViewById<View>(R.id.btn_delete).performClick()
            Cloud.await { !inGroup("ZB0006", id) }
        } finally {
            dropGroup(id)
        }
    }

    /** Opens the detail screen of the group row [name]. */
    private fun groupDetail(screen: GroupListActivity, list: RecyclerView, name: String): GroupDetailActivity {
        HaTab.row(list, name).performClick()
        return HaTab.follow(screen, GroupDetailActivity::class.java)
    }

    @Test
    fun aHueGroupsDetailSendsAPresetColourAndBrightnessAndItsRowTurnsItOffAndOn() = HaTab.withAutomationPlan {
        val name = "Hues " + System.nanoTime() % 100000
        val id = newGroup(name, "hue", "ZB0007")
        try {
            val (screen, list) = kind(HaTab.open(), 2, name)
            val detail = groupDetail(screen, list, name)
            val apply = detail.findViewById<View>(R.id.group_apply_image_view)
            // Apply is disabled on entry. It is clicked only after a preset and a brightness have
            // been chosen.
            assertFalse(apply.isEnabled)
            detail.findViewById<View>(R.id.preset_text_view).performClick()
            detail.findViewById<View>(R.id.color_preset_6).performClick()
            // Picks 7 if the lamp already reads 60 and 6 otherwise, so the awaited 60 or 70 is
            // always a change.
            val bright = if (HaTab.device("ZB0007").optString("status_dim_level") == "60") 7 else 6
            slide(detail.findViewById(R.id.hue_bright_seekBar), bright)
            apply.performClick()
            // #0d00ff: hue 243 degrees -> 171 of 254, full saturation
            Cloud.await { HaTab.device("ZB0007").optString("status_dim_level") == "${bright * 10}" }
            assertEquals("171" to "254", HaTab.device("ZB0007").optString("status_hue") to HaTab.device("ZB0007").optString("status_saturation"))
            HaTab.leave(detail)

            HaTab.row(list, name).findViewById<View>(R.id.dimmer_off).performClick()
            Cloud.await { HaTab.device("ZB0007").optString("status_switch") == "device_status.off" }
            HaTab.row(list, name).findViewById<View>(R.id.dimmer_on).performClick()
            Cloud.await { HaTab.device("ZB0007").optString("status_switch") == "device_status.on" }
            // The brightness survives off and on, for example "60" when bright was 6.
            assertEquals("${bright * 10}", HaTab.device("ZB0007").optString("status_dim_level"))
        } finally {
            dropGroup(id)
        }
    }

    @Test
    fun aRadiatorGroupsDetailSendsItsHeatSetPointAndItsRowTurnsItOffAndOn() = HaTab.withAutomationPlan {
        val name = "Rads " + System.nanoTime() % 100000
        val id = newGroup(name, "radiator", "ZB0010")
        try {
            val (screen, list) = kind(HaTab.open(), 4, name)
            val detail = groupDetail(screen, list, name)
            // half degrees from 5 °C: 31 is 20.5 °C
            slide(detail.findViewById(R.id.radoator_heat_setpoint_seekBar), 31)
            assertTrue(detail.findViewById<TextView>(R.id.radiator_heat_setpoint_value).text.startsWith("20.5"))
            detail.findViewById<View>(R.id.group_apply_image_view).performClick()
            // The set point arrives in hundredths of a degree: 20.5 °C is "2050".
            Cloud.await { HaTab.device("ZB0010").optString("thermo_setpoint") == "2050" }
            HaTab.leave(detail)

            HaTab.row(list, name).findViewById<View>(R.id.switch_off).performClick()
            // Off is accepted as any thermo_mode starting with "9", and on is awaited as "4", with
            // the set point unchanged by the off.
            Cloud.await { HaTab.device("ZB0010").optString("thermo_mode").startsWith("9") }
            HaTab.row(list, name).findViewById<View>(R.id.switch_on).performClick()
            Cloud.await { HaTab.device("ZB0010").optString("thermo_mode") == "4" }
            assertEquals("2050", HaTab.device("ZB0010").optString("thermo_setpoint"))
        } finally {
            dropGroup(id)
        }
    }

    @Test
    fun aThermostatGroupsDetailSendsItsModeAndSetPointsAndKeepsThem() = HaTab.withAutomationPlan {
        val name = "Thermos " + System.nanoTime() % 100000
        val id = newGroup(name, "thermostat", "ZB0009")
        try {
            val (screen, list) = kind(HaTab.open(), 5, name)
            val detail = groupDetail(screen, list, name)
            val apply = detail.findViewById<View>(R.id.group_apply_image_view)
            detail.findViewById<View>(R.id.thermo_heat).performClick()
            // whole degrees from 9 °C: 12 is 21 °C
            slide(detail.findViewById(R.id.thermo_heat_setpoint_seekBar), 12)
            apply.performClick()
            Cloud.await { HaTab.device("ZB0009").optString("thermo_setpoint") == "2100" }
            // Heat mode arrives as thermo_mode "4" with thermo_setpoint, whereas cool arrives
            // below as "3" with thermo_c_setpoint.
            assertEquals("4", HaTab.device("ZB0009").optString("thermo_mode"))

            detail.findViewById<View>(R.id.thermo_cool).performClick()
            // Cool mode hides the heat block, so only the cool bar is slid.
            assertEquals(View.GONE, detail.findViewById<View>(R.id.thermo_heat_setpoint_block).visibility)
            // whole degrees from 11 °C: 14 is 25 °C
            slide(detail.findViewById(R.id.thermo_cool_setpoint_seekBar), 14)
            apply.performClick()
            Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == "3" }
            assertEquals("2500", HaTab.device("ZB0009").optString("thermo_c_setpoint"))
            val tag = TagGroupsDatabaseHandler(detail).getTag(GlobalInfo.sMacID, GlobalInfo.sUserID, id)!!
            // The local tag keeps mode "1" for cool and the raw slider steps 14 and 12, not
            // degrees.
            assertEquals(listOf("1", "14", "12"), listOf(tag.thermostat_mode, tag.thermostat_cool, tag.thermostat_heat))
        } finally {
            dropGroup(id)
        }
    }

    @Test
    fun aThermostatGroupKeepsItsNormalHeatSetPointAcrossAwayAndBackToAuto() = HaTab.withAutomationPlan {
        val name = "Away " + System.nanoTime() % 100000
        val id = newGroup(name, "thermostat", "ZB0009")
        try {
            val (screen, list) = kind(HaTab.open(), 5, name)
            val detail = groupDetail(screen, list, name)
            val heat = detail.findViewById<SeekBar>(R.id.thermo_heat_setpoint_seekBar)
            // away heat 16 (25 °C) raises away cool to 16 too; the normal pair stays cool 13, heat 11 (20 °C)
            detail.findViewById<View>(R.id.thermo_away).performClick()
            slide(heat, 16)
            detail.findViewById<View>(R.id.thermo_auto).performClick()
            // Back in auto, the heat bar shows the normal step again, not the away step 16.
            assertEquals(11, heat.progress)
            assertEquals("20" + text(R.string.v2_degree_c), detail.findViewById<TextView>(R.id.thermo_heat_setpoint_value).text.toString())
            val tag = TagGroupsDatabaseHandler(detail).getTag(GlobalInfo.sMacID, GlobalInfo.sUserID, id)!!
            assertEquals(listOf("0", "13", "11", "16"), listOf(tag.thermostat_mode, tag.thermostat_cool, tag.thermostat_heat, tag.thermostat_heat_away))
            detail.findViewById<View>(R.id.group_apply_image_view).performClick()
            // Auto arrives as thermo_mode "1", while the tag above holds mode "0".
            Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == "1" }
            // Only the mode was awaited, so the test settles before reading both set points at
            // once.
            Cloud.settle()
            // With the offsets above, heat step 11 gives 20 °C ("2000") and cool step 13 gives 24
            // °C ("2400").
            assertEquals("2000" to "2400", HaTab.device("ZB0009").optString("thermo_setpoint") to HaTab.device("ZB0009").optString("thermo_c_setpoint"))
        } finally {
            dropGroup(id)
            // Restores heat mode with set points 2150 and 2500, so the record does not stay in
            // auto for later tests.
            HaTab.Other.call("POST", "thermostat", JSONObject().put("device_id", "ZB0009").put("thermo_mode", "4")
                    .put("thermo_setpoint", "2150").put("thermo_c_setpoint", "2500"))
        }
    }
}
