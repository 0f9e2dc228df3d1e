/*
 * Drives the automation tab's device list and device detail screens under Robolectric, and checks
 * each user action against the device record read through HaTab.device. Every test runs its body
 * inside HaTab.withAutomationPlan and opens the main screen. It reaches the device list through
 * devicePage, and for a detail screen it goes on through detail. It then clicks, slides or
 * dispatches touches, and uses Cloud.await to poll until the record or a view shows the expected
 * value, because the request and its effect arrive asynchronously. Scenes, groups and button
 * bindings that a test needs are first written through HaTab.Other.
 */
package com.garlenex.fourSecure.haTab

import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.mainfragment.tabContent
import com.garlenex.fourSecure.haTab.HaTab.MAC
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.DeviceDetailActivity
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.haTab.scene.HaScreens
import com.garlenex.fourSecure.haTab.scene.SceneSelectActivity
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaDatabaseHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HaDeviceJobsTest {

    @Test
    fun theDeviceListByTypeAndARowSwitchFollowTheReplyAndAPush() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val list = devicePage(main)
        val page = main.supportFragmentManager.fragments.first { it is HADeviceFragment }.view!!
        // With no type picked the door device is absent. The HVAC and switch radio buttons each
        // show their own types and hide the other's.
        assertFalse(HaTab.names(list).contains("Front door"))
        page.findViewById<View>(R.id.radio_hvac).performClick()
        assertTrue(HaTab.names(list).containsAll(listOf("Thermostat", "Radiator valve")))
        assertFalse(HaTab.names(list).contains("Lamp switch"))
        page.findViewById<View>(R.id.radio_switch).performClick()
        assertTrue(HaTab.names(list).contains("Lamp switch"))
        assertFalse(HaTab.names(list).contains("Thermostat"))

        val toggle = { HaTab.row(list, "Lamp switch").findViewById<SwitchCompat>(R.id.toggle) }
        // on is the opposite of what the row shows now, so the click always aims at a change and
        // the test passes whatever state an earlier run left.
        val on = !toggle().isChecked
        toggle().performClick()
        // The record changes only after the request is handled, so await polls until status_switch
        // reads the on or off value that matches on.
        Cloud.await { HaTab.device("ZB0005").optString("status_switch") == if (on) "device_status.on" else "device_status.off" }
        assertEquals(on, toggle().isChecked)

        // the wall switch turns it back: the panel's DEVICE_STATUS push redraws the row
        HaTab.Other.call("PUT", "controller/$MAC/device", JSONObject().put("device_sid", "ZB0005")
                .put("status_switch", if (on) "device_status.off" else "device_status.on"))
        // Nothing in this screen was touched after the PUT, so the row reaching !on can only come
        // from the redraw described above.
        Cloud.await { toggle().isChecked == !on }

        // the events tab, then the automation tab again: its page shows, not the one the device page hid
        val tabs = main.findViewById<android.support.design.widget.TabLayout>(R.id.tabs)
        // Tab positions are fixed here: 3 shows EventsFragment and 2 returns to the automation
        // tab, whose device_button must be shown again.
        tabs.getTabAt(3)!!.select()
        Cloud.await { tabContent(main).any { it is EventsFragment } }
        tabs.getTabAt(2)!!.select()
        Cloud.await { main.findViewById<View>(R.id.device_button)?.isShown == true }
    }

    @Test
    fun theDimmerDetailSendsTheLevel() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Living dimmer")
        assertEquals("Living dimmer", d.findViewById<TextView>(R.id.name_text_view).text.toString())
        slide(d.findViewById(R.id.seekBar), 8)
        Cloud.await { HaTab.device("ZB0006").optString("status_dim_level") == "80" }
        Cloud.await { d.findViewById<TextView>(R.id.seekbar_value).text.toString() == "80%" }
    }

    @Test
    fun thePowerMeterDetailShowsItsReadings() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Lamp switch")
        Cloud.await { d.findViewById<TextView>(R.id.total_usage_text_view).text.toString() == "3.2" }
        assertEquals("12.5", d.findViewById<TextView>(R.id.current_usage_text_view).text.toString())
    }

    @Test
    fun theShutterDetailMovesTheShutterAndSetsItsPosition() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Bedroom shutter")
        // down_image_view drives status_dim_level to 0, and slider position 4 then gives 40. This
        // detail's label id is seekBar_value, unlike seekbar_value on the dimmer detail.
        d.findViewById<View>(R.id.down_image_view).performClick()
        Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "0" }
        slide(d.findViewById(R.id.seekBar), 4)
        Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "40" }
        Cloud.await { d.findViewById<TextView>(R.id.seekBar_value).text.toString() == "40%" }
    }

    @Test
    fun theHueDetailSendsAPresetColour() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Hue bulb")
        // the presets show under their tab
        d.findViewById<View>(R.id.preset_text_view).performClick()
        d.findViewById<View>(R.id.color_preset_6).performClick()
        d.findViewById<View>(R.id.apply_button).performClick()
        // #0d00ff: hue 243 degrees -> 171 of 254, full saturation
        Cloud.await { HaTab.device("ZB0007").optString("status_saturation") == "254" }
        assertEquals("171", HaTab.device("ZB0007").optString("status_hue"))
        assertEquals("2", HaTab.device("ZB0007").optString("status_cmode"))
    }

    @Test
    fun theAirQualityDetailShowsTheCo2AndPm25Levels() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Air quality")
        // createdFromResId tells which drawable resource each ImageView was given, so the level
        // indicators are checked without comparing pixels.
        assertEquals(R.drawable.indicator_co_2_orange_l, shadowOf(d.findViewById<ImageView>(R.id.co2_level_img).drawable).createdFromResId)
        assertEquals(R.drawable.indicator_pm_25_3_l, shadowOf(d.findViewById<ImageView>(R.id.aqs_img).drawable).createdFromResId)
    }

    @Test
    fun theDoorLockRowLocksAndUnlocks() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val list = devicePage(main)
        main.supportFragmentManager.fragments.first { it is HADeviceFragment }.view!!.findViewById<View>(R.id.radio_lock).performClick()
        // With the lock filter the list holds exactly one row.
        assertEquals(listOf("Door lock"), HaTab.names(list))
        val toggle = { HaTab.row(list, "Door lock").findViewById<SwitchCompat>(R.id.toggle) }
        // lock is the opposite of the current switch state, so the first click always changes it,
        // and the second click sends the reverse through status1.
        val lock = !toggle().isChecked
        toggle().performClick()
        Cloud.await { HaTab.device("ZB0015").optString("status1") == if (lock) "device_status.lock" else "device_status.unlock" }
        Cloud.await { toggle().isChecked == lock }
        toggle().performClick()
        Cloud.await { HaTab.device("ZB0015").optString("status1") == if (lock) "device_status.unlock" else "device_status.lock" }
    }

    @Test
    fun theSceneSwitchDetailBindsItToAShutterGroup() = HaTab.withAutomationPlan {
        // The modulo keeps a short suffix that is unlikely to clash with groups left by other
        // runs. For example, a nanoTime of 1234567890 gives "Shades 67890".
        val name = "Shades " + System.nanoTime() % 100000
        val id = HaTab.Other.call("POST", "group/$MAC/data", JSONObject().put("name", name).put("type", "shutter")).getJSONObject("data").getString("tagGroup_id")
        try {
            val groups = HaTab.Other.call("GET", "group/$MAC/data").getJSONArray("data")
            val shutters = (0 until groups.length()).map { groups.getJSONObject(it) }.filter { it.optString("type") == "shutter" }
            val main = HaTab.open()
            val d = detail(main, devicePage(main), "Scene switch")
            val spinner = d.findViewById<Spinner>(R.id.scs_spinner)
            // Waits for the two fixed entries plus every shutter group, so the new group is in the
            // adapter before it is selected.
            Cloud.await { spinner.adapter != null && spinner.adapter.count >= 2 + shutters.size }
            // the list: a placeholder, "not assigned", the shutter groups, the shutters
            spinner.setSelection(2 + shutters.indexOfFirst { it.optString("tagGroup_id") == id })
            Cloud.await { HaTab.device("ZB0014").optString("bind_device_tag") == id }
            Cloud.await { d.findViewById<View>(R.id.control_view).findViewById<TextView>(R.id.name_text_view).text.toString() == name }
            // Position 1 is the "not assigned" entry, and choosing it empties bind_device_tag.
            spinner.setSelection(1)
            Cloud.await { HaTab.device("ZB0014").optString("bind_device_tag").isEmpty() }
        } finally {
            // Runs even when an assertion fails, so the group does not linger among the shutter
            // groups seen by later runs.
            HaTab.Other.call("DELETE", "group/$MAC/data", JSONObject().put("tagGroup_id", id))
        }
    }

    @Test
    fun theTaiseiaDetailAppliesItsSettingsAndKeepsThemForTheMode() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Air conditioner")
        d.findViewById<View>(R.id.cool_text_view).performClick()
        slide(d.findViewById(R.id.temp_seekBar), 8)
        d.findViewById<View>(R.id.fan_two_btn).performClick()
        d.findViewById<View>(R.id.apply_button).performClick()
        Cloud.await { HaTab.device("ZB0023").getJSONObject("saanet_status").optString("temperature") == "24" }
        val s = HaTab.device("ZB0023").getJSONObject("saanet_status")
        assertEquals(listOf("1", "0", "2"), listOf(s.optString("power"), s.optString("mode"), s.optString("fan_speed")))
        // getTaiseiaSetting is keyed by panel, user, device and mode. "0" is the mode that cool
        // produced in saanet_status, so the kept setpoint and fan speed belong to it.
        val kept = TaiseiaDatabaseHandler(d).getTaiseiaSetting(GlobalInfo.sMacID, GlobalInfo.sUserID, "ZB0023", "0")!!
        assertEquals("24" to "2", kept.setpoint to kept.fanspeed)
    }

    @Test
    fun theDimmerAndHueRowSlidersSendTheirLevelAndZeroTurnsTheDimmerOff() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val list = devicePage(main)
        val bar = { name: String -> HaTab.row(list, name).findViewById<SeekBar>(R.id.seekBar) }
        // Picks 2 if the dimmer already reads 30 and 3 otherwise, so the slide always changes the
        // record and the await cannot pass on a stale value. For example, 3 gives "30".
        val level = if (HaTab.device("ZB0006").optString("status_dim_level") == "30") 2 else 3
        slide(bar("Living dimmer"), level)
        Cloud.await { HaTab.device("ZB0006").optString("status_dim_level") == "${level * 10}" }
        assertEquals("device_status.on", HaTab.device("ZB0006").optString("status_switch"))
        // level 0 is no level: the dimmer is turned off and keeps its last level
        slide(bar("Living dimmer"), 0)
        Cloud.await { HaTab.device("ZB0006").optString("status_switch") == "device_status.off" }
        // The level stays at level * 10 after switching off, for example "30" when level was 3.
        assertEquals("${level * 10}", HaTab.device("ZB0006").optString("status_dim_level"))
        Cloud.await { !HaTab.row(list, "Living dimmer").findViewById<SwitchCompat>(R.id.toggle).isChecked }
        // a hue lamp's row slider is its brightness
        val bright = if (HaTab.device("ZB0007").optString("status_dim_level") == "50") 4 else 5
        slide(bar("Hue bulb"), bright)
        Cloud.await { HaTab.device("ZB0007").optString("status_dim_level") == "${bright * 10}" }
    }

    @Test
    fun theHueDetailSendsAWhitePresetAsAColourTemperature() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Hue bulb")
        d.findViewById<View>(R.id.preset_text_view).performClick()
        d.findViewById<View>(R.id.color_preset_8).performClick()
        d.findViewById<View>(R.id.apply_button).performClick()
        // A white preset arrives as status_cmode 1 with status_ctemp, whereas the colour preset
        // test gets 2 with hue and saturation.
        Cloud.await { HaTab.device("ZB0007").optString("status_cmode") == "1" }
        // a warm white, in mireds (10^6 / kelvin): between 6500 K and 2700 K
        assertTrue(HaTab.device("ZB0007").optString("status_ctemp").toInt() in 154..370)
    }

    @Test
    fun theTaiseiaRowTurnsTheApplianceOnAndOff() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val list = devicePage(main)
        val toggle = { HaTab.row(list, "Air conditioner").findViewById<SwitchCompat>(R.id.toggle) }
        val power = { HaTab.device("ZB0023").getJSONObject("saanet_status").optString("power") }
        // on is true unless power already reads "1", so the first click turns the appliance to the
        // other state and the second click reverses it.
        val on = power() != "1"
        toggle().performClick()
        Cloud.await { power() == if (on) "1" else "0" }
        Cloud.await { toggle().isChecked == on }
        toggle().performClick()
        Cloud.await { power() == if (on) "0" else "1" }
    }

    @Test
    fun theWallSwitchDetailShowsTheSceneOfEachButtonAndOpensIt() = HaTab.withAutomationPlan {
        val name = "Evening " + System.nanoTime() % 100000
        // Creates scene 9911 under a timestamped name, so the first block's label can be matched
        // against exactly this scene.
        HaTab.Other.call("POST", "HASceneBases/scene", JSONObject().put("sn", "9911").put("name", name).put("type", "1").put("actions", "a=1&z=5&sw=on"))
        // its first button runs scene 9911 (the switch counts from 9900), the second runs none
        HaTab.Other.call("POST", "TAISEIA/set", JSONObject().put("device_sid", "ZB0024").put("sresp_button_1", "11").put("sresp_button_2", ""))
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Wall switch")
        val sceneOf = { block: Int -> d.findViewById<View>(block).findViewById<TextView>(R.id.scene_name_text_view).text.toString() }
        Cloud.await { sceneOf(R.id.sceneBlock1) == name }
        // An empty sresp_button value is shown with the "not assigned" string.
        assertEquals(d.getString(R.string.v2_de_wss_not_assigned), sceneOf(R.id.sceneBlock2))
        d.findViewById<View>(R.id.sceneBlock1).performClick()
        // nextStartedActivity reads the intent that Robolectric recorded for the click, and only
        // its component class name is compared.
        val next = shadowOf(d).nextStartedActivity
        assertEquals(com.garlenex.fourSecure.haTab.scene.SceneDetailActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun theIrRemoteDetailShowsItsAppliancesAndSendsTheButtonOfTheChosenOne() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "IR remote")
        val shown = { id: Int -> d.findViewById<TextView>(id).text.toString() }
        // a finger on a remote button: down, then up sends it
        val press = { id: Int ->
            val b = d.findViewById<View>(id)
            for (a in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
                // Each MotionEvent uses down and event time 0, the point (1, 1) inside the view
                // and no meta state.
                b.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, a, 1f, 1f, 0))
            }
        }
        Cloud.await { shown(R.id.name) == "Living TV" }
        assertEquals(d.getString(R.string.v2_de_upic_tv), shown(R.id.appliance_type))
        press(R.id.btn1)
        // The first appliance's btn1 is awaited as "1:1". After tab4 is chosen, btn4 is awaited as
        // "4:3", so the part before the colon follows the chosen appliance.
        Cloud.await { HaTab.device("ZB0025").optString("upic_last_control") == "1:1" }

        // the fourth appliance is an air conditioner with no name of its own
        d.findViewById<View>(R.id.tab4).performClick()
        assertEquals(d.getString(R.string.v2_de_upic_ac), shown(R.id.appliance_type))
        // With no name stored, the name field shows the generic appliance string, a space and the
        // appliance number.
        assertEquals(d.getString(R.string.v2_ha_upic_appliance) + " 4", shown(R.id.name))
        press(R.id.btn4)
        Cloud.await { HaTab.device("ZB0025").optString("upic_last_control") == "4:3" }
    }

    @Test
    fun aWindowCoveringRowMovesItAndItsDetailTellsWhatItIs() = HaTab.withAutomationPlan {
        // HaTab.learn adds the device before the screen opens, which is why the list is awaited to
        // contain it.
        HaTab.learn("ZB0026", "Window blind", "device_type.window_covering", "26")
        val main = HaTab.open()
        val list = devicePage(main)
        Cloud.await { HaTab.names(list).contains("Window blind") }     // the list an earlier test left may show first
        val button = { id: Int -> HaTab.row(list, "Window blind").findViewById<View>(id) }
        // On the row, down sends level 0 and up sends 100.
        button(R.id.down_image_view).performClick()
        Cloud.await { HaTab.device("ZB0026").optString("status_dim_level") == "0" }
        button(R.id.up_image_view).performClick()
        Cloud.await { HaTab.device("ZB0026").optString("status_dim_level") == "100" }

        HaTab.row(list, "Window blind").performClick()
        val d = HaTab.follow(main, DeviceDetailActivity::class.java)
        Cloud.await { d.findViewById<TextView>(R.id.name_text_view).text.toString() == "Window blind" }
        val type = d.findViewById<TextView>(R.id.area_type_text_view).text.toString()
        // type is passed as the failure message, so a failed check prints the text actually shown.
        // endsWith allows a prefix before the type name.
        assertTrue(type, type.endsWith(d.getString(R.string.v2_de_type_window_covering)))
    }

    @Test
    fun theSecomWallSwitchDetailAssignsASceneToAButton() = Flavors.with(FlavorSecomMergeFlavor()) {
        HaTab.withAutomationPlan {
            val name = "Leisure " + System.nanoTime() % 100000
            HaTab.Other.call("POST", "HASceneBases/scene", JSONObject().put("sn", "9912").put("name", name).put("type", "1").put("actions", "a=1&z=5&sw=on"))
            // the leisure button runs scene 9912 (the switch counts from 9900), the others none
            HaTab.Other.call("POST", "TAISEIA/set", JSONObject().put("device_sid", "ZB0024").put("sresp_button_1", "12")
                    .put("sresp_button_2", "0").put("sresp_button_3", "0").put("sresp_button_4", "0"))
            // this build's main screen has the automation tab second
            val main = com.garlenex.fourSecure.SignIn.asDemo()
            var tabs: android.support.design.widget.TabLayout? = null
            // tabs is captured inside the await lambda once at least five tabs exist, which is why
            // it is a nullable var read with !! afterwards.
            Cloud.await { main.findViewById<android.support.design.widget.TabLayout>(R.id.tabs)?.takeIf { it.tabCount >= 5 }?.also { tabs = it } != null }
            tabs!!.getTabAt(1)!!.select()
            Cloud.await { main.findViewById<View>(R.id.device_button)?.isShown == true }
            val d = detail(main, devicePage(main), "Wall switch")
            // Maps button numbers 1 to 4 onto sceneBlock1 to sceneBlock4 through index i - 1.
            val block = { i: Int -> d.findViewById<View>(listOf(R.id.sceneBlock1, R.id.sceneBlock2, R.id.sceneBlock3, R.id.sceneBlock4)[i - 1]) }
            val sceneOf = { i: Int -> block(i).findViewById<TextView>(R.id.scene_name_text_view).text.toString() }
            Cloud.await { sceneOf(1) == name }
            assertEquals(d.getString(R.string.v2_de_wss_leisure), block(1).findViewById<TextView>(R.id.scene_type_text_view).text.toString())
            assertEquals(d.getString(R.string.v2_de_wss_not_assigned), sceneOf(2))

            // the away button gets the same scene from the list its block opens, with the phone turned on the way
            block(2).performClick()
            // forResult returns the started SceneSelectActivity and its request code.
            // HaScreens.answer later hands that screen's result back to the detail after it
            // finishes.
            val (select, req) = HaScreens.forResult(d, SceneSelectActivity::class.java, turned = true)
            val rows = HaTab.rows(select.findViewById(R.id.recycler_view))
            rows.first { it.findViewById<TextView>(R.id.description_text_view).text.toString() == name }.performClick()
            Cloud.await { select.isFinishing }
            HaScreens.answer(d, req, select)
            // The chosen scene is written as "12", the same offset from 9900 used for button 1 in
            // the setup.
            assertEquals("12", HaTab.device("ZB0024").getString("sresp_button_2"))
            Cloud.await { sceneOf(2) == name }
        }
    }
}
