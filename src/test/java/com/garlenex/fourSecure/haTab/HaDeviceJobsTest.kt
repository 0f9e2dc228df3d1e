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
import com.garlenex.fourSecure.haTab.HaTab.MAC
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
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
        assertFalse(HaTab.names(list).contains("Front door"))
        page.findViewById<View>(R.id.radio_hvac).performClick()
        assertTrue(HaTab.names(list).containsAll(listOf("Thermostat", "Radiator valve")))
        assertFalse(HaTab.names(list).contains("Lamp switch"))
        page.findViewById<View>(R.id.radio_switch).performClick()
        assertTrue(HaTab.names(list).contains("Lamp switch"))
        assertFalse(HaTab.names(list).contains("Thermostat"))

        val toggle = { HaTab.row(list, "Lamp switch").findViewById<SwitchCompat>(R.id.toggle) }
        val on = !toggle().isChecked
        toggle().performClick()
        Cloud.await { HaTab.device("ZB0005").optString("status_switch") == if (on) "device_status.on" else "device_status.off" }
        assertEquals(on, toggle().isChecked)

        // the wall switch turns it back: the panel's DEVICE_STATUS push redraws the row
        HaTab.Other.call("PUT", "controller/$MAC/device", JSONObject().put("device_sid", "ZB0005")
                .put("status_switch", if (on) "device_status.off" else "device_status.on"))
        Cloud.await { toggle().isChecked == !on }
    }

    @Test
    fun theDimmerDetailSendsTheLevel() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Living dimmer")
        assertEquals("Living dimmer", d.findViewById<TextView>(R.id.name_text_view).text.toString())
        slide(d.findViewById(R.id.seekBar), 8)
        Cloud.await { HaTab.device("ZB0006").optString("status_dim_level") == "80" }
        assertEquals("80%", d.findViewById<TextView>(R.id.seekbar_value).text.toString())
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
        d.findViewById<View>(R.id.down_image_view).performClick()
        Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "0" }
        slide(d.findViewById(R.id.seekBar), 4)
        Cloud.await { HaTab.device("ZB0008").optString("status_dim_level") == "40" }
        assertEquals("40%", d.findViewById<TextView>(R.id.seekBar_value).text.toString())
    }

    @Test
    fun theHueDetailSendsAPresetColour() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Hue bulb")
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
        assertEquals(R.drawable.indicator_co_2_orange_l, shadowOf(d.findViewById<ImageView>(R.id.co2_level_img).drawable).createdFromResId)
        assertEquals(R.drawable.indicator_pm_25_3_l, shadowOf(d.findViewById<ImageView>(R.id.aqs_img).drawable).createdFromResId)
    }

    @Test
    fun theDoorLockRowLocksAndUnlocks() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val list = devicePage(main)
        main.supportFragmentManager.fragments.first { it is HADeviceFragment }.view!!.findViewById<View>(R.id.radio_lock).performClick()
        assertEquals(listOf("Door lock"), HaTab.names(list))
        val toggle = { HaTab.row(list, "Door lock").findViewById<SwitchCompat>(R.id.toggle) }
        val lock = !toggle().isChecked
        toggle().performClick()
        Cloud.await { HaTab.device("ZB0015").optString("status1") == if (lock) "device_status.lock" else "device_status.unlock" }
        toggle().performClick()
        Cloud.await { HaTab.device("ZB0015").optString("status1") == if (lock) "device_status.unlock" else "device_status.lock" }
    }

    @Test
    fun theSceneSwitchDetailBindsItToAShutterGroup() = HaTab.withAutomationPlan {
        val name = "Shades " + System.nanoTime() % 100000
        val id = HaTab.Other.call("POST", "group/$MAC/data", JSONObject().put("name", name).put("type", "shutter")).getJSONObject("data").getString("tagGroup_id")
        try {
            val groups = HaTab.Other.call("GET", "group/$MAC/data").getJSONArray("data")
            val shutters = (0 until groups.length()).map { groups.getJSONObject(it) }.filter { it.optString("type") == "shutter" }
            val main = HaTab.open()
            val d = detail(main, devicePage(main), "Scene switch")
            val spinner = d.findViewById<Spinner>(R.id.scs_spinner)
            Cloud.await { spinner.adapter != null && spinner.adapter.count >= 2 + shutters.size }
            // the list: a placeholder, "not assigned", the shutter groups, the shutters
            spinner.setSelection(2 + shutters.indexOfFirst { it.optString("tagGroup_id") == id })
            Cloud.await { HaTab.device("ZB0014").optString("bind_device_tag") == id }
            Cloud.await { d.findViewById<View>(R.id.control_view).findViewById<TextView>(R.id.name_text_view).text.toString() == name }
            spinner.setSelection(1)
            Cloud.await { HaTab.device("ZB0014").optString("bind_device_tag").isEmpty() }
        } finally {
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
        val kept = TaiseiaDatabaseHandler(d).getTaiseiaSetting(GlobalInfo.sMacID, GlobalInfo.sUserID, "ZB0023", "0")!!
        assertEquals("24" to "2", kept.setpoint to kept.fanspeed)
    }
}
