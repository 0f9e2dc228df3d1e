package com.garlenex.fourSecure.haTab

import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.HaTab.MAC
import com.garlenex.fourSecure.haTab.device.deviceDetail.RadiatorDetailFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.ThermostatBindingActivity
import com.garlenex.fourSecure.haTab.device.deviceDetail.VerticalSeekbar_2Thumbs
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Thermostat and radiator: modes, fan, schedule, and set points in the user's unit (°C for demo, °F for fahr). */
@RunWith(RobolectricTestRunner::class)
class HaClimateJobsTest {

    @Test
    fun theThermostatDetailChangesModeFanAndScheduleAndItsSetPointInCelsius() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Thermostat")
        d.findViewById<View>(R.id.radio_heat).performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == "4" }
        thumbUp(d.findViewById(R.id.seekBar), 1, 2240f)
        Cloud.await { HaTab.device("ZB0009").optString("thermo_setpoint") == "2200" }

        d.findViewById<View>(R.id.radio_cool).performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == "3" }
        val fan = if (HaTab.device("ZB0009").optString("thermo_fan_mode") == "1") R.id.radio_fan_auto to "0" else R.id.radio_fan_on to "1"
        d.findViewById<View>(fan.first).performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_fan_mode") == fan.second }
        val run = if (HaTab.device("ZB0009").optString("thermo_schd_setting") == "1") R.id.radio_off to "0" else R.id.radio_run to "1"
        d.findViewById<View>(run.first).performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_schd_setting") == run.second }
        d.findViewById<View>(R.id.radio_heat).performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == "4" }
    }

    @Test
    fun theRadiatorDetailSetsItsSetPointInCelsiusAndItsSchedule() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val d = detail(main, devicePage(main), "Radiator valve")
        assertEquals("19.5", d.findViewById<TextView>(R.id.temp_text_view).text.toString().take(4))
        assertFalse(d.findViewById<View>(R.id.seekBar).willNotDraw())     // its circles are drawn in onDraw
        thumbUp(d.findViewById(R.id.seekBar), 1, 2240f)
        Cloud.await { HaTab.device("ZB0010").optString("thermo_setpoint") == "2250" }
        val run = if (HaTab.device("ZB0010").optString("thermo_schd_setting") == "1") R.id.radio_no_schedule to "0" else R.id.radio_normal to "1"
        d.findViewById<View>(run.first).performClick()
        Cloud.await { HaTab.device("ZB0010").optString("thermo_schd_setting") == run.second }
    }

    /** The slider's thumb texts: the set point it shows. */
    private fun thumbTexts(d: android.app.Activity): List<String> = HaTab.texts(d.findViewById(R.id.seekBar))

    @Test
    fun underFahrenheitTheThermostatShowsItsSetPointInFahrenheitAndSendsItInCelsius() = HaTab.withAutomationPlan {
        val main = HaTab.open("fahr", "fahr1234")
        val d = detail(main, devicePage(main), "Thermostat")
        d.findViewById<View>(R.id.radio_heat).performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == "4" }
        // 72 °F is 22.2 °C: the thermostat gets hundredths of a degree Celsius, in steps of ten
        thumbUp(d.findViewById(R.id.seekBar), 1, 7200f)
        Cloud.await { HaTab.device("ZB0009").optString("thermo_setpoint") == "2220" }
        // the screen reads it back from the panel and shows it in °F again
        Cloud.await { thumbTexts(d).contains("72") }
    }

    /** A finger takes thumb [thumb] of the set point slider and drags it to [value] (hundredths of a degree shown). */
    private fun drag(slider: VerticalSeekbar_2Thumbs, thumb: Int, value: Float) {
        val top = { v: View -> (v.layoutParams as android.widget.FrameLayout.LayoutParams).topMargin }
        val upper = slider.findViewById<View>(R.id.upper_thumb)
        val lower = slider.findViewById<View>(R.id.lower_thumb)
        // the slider is linear: its two thumbs tell how much one pixel is
        val perPixel = (slider.upperThumbValue - slider.lowerThumbValue) / (top(upper) - top(lower))
        val now = if (thumb == R.id.upper_thumb) slider.upperThumbValue else slider.lowerThumbValue
        val y = 500f + Math.round((value - now) / perPixel)
        val t = slider.findViewById<View>(thumb)
        for ((action, at) in listOf(android.view.MotionEvent.ACTION_DOWN to 500f, android.view.MotionEvent.ACTION_MOVE to y, android.view.MotionEvent.ACTION_UP to y)) {
            t.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 10f, at, 0))
        }
    }

    @Test
    fun inAutoTheThermostatsTwoThumbsSendItsHeatAndCoolSetPoints() = HaTab.withAutomationPlan {
        // the thermostat was put in auto on the panel
        HaTab.Other.call("POST", "thermostat", JSONObject().put("device_id", "ZB0009").put("thermo_mode", "1"))
        try {
            val main = HaTab.open()
            val d = detail(main, devicePage(main), "Thermostat")
            val slider = d.findViewById<VerticalSeekbar_2Thumbs>(R.id.seekBar)
            Cloud.await {
                // laid out: the slider then listens to its thumbs and places them by its height
                slider.measuredHeight > 0 && d.findViewById<android.widget.RadioButton>(R.id.radio_auto).isChecked &&
                        listOf(R.id.upper_thumb, R.id.lower_thumb).all { slider.findViewById<View>(it).visibility == View.VISIBLE }
            }
            drag(slider, R.id.upper_thumb, 2600f)
            drag(slider, R.id.lower_thumb, 1900f)
            Cloud.await { HaTab.device("ZB0009").optString("thermo_c_setpoint") == "2600" }
            assertEquals("1900", HaTab.device("ZB0009").optString("thermo_setpoint"))
            assertEquals("1", HaTab.device("ZB0009").optString("thermo_mode"))
            Cloud.await { thumbTexts(d).containsAll(listOf("26", "19")) }
        } finally {
            HaTab.Other.call("POST", "thermostat", JSONObject().put("device_id", "ZB0009").put("thermo_mode", "4")
                    .put("thermo_setpoint", "2150").put("thermo_c_setpoint", "2500"))
        }
    }

    private var kept: DataCenter.OnDataCenterUpdatedListener? = null

    @Test
    fun underFahrenheitTheRadiatorsSetPointIsSentInCelsiusAndOutlivesAOneDeviceRefreshDuringAFullOne() = HaTab.withAutomationPlan {
        val main = HaTab.open("fahr", "fahr1234")
        val d = detail(main, devicePage(main), "Radiator valve")
        val shown = 3200 + HaTab.device("ZB0010").optString("thermo_setpoint").toFloat() * 9 / 5
        Cloud.await { thumbTexts(d).contains((ThermostatController.roundSetPoint(shown).toFloat() / 100).toString()) }
        // 73 °F is 22.8 °C, sent to the nearest half degree
        thumbUp(d.findViewById(R.id.seekBar), 1, 7250f)
        Cloud.await { HaTab.device("ZB0010").optString("thermo_setpoint") == "2300" }
        Cloud.await { thumbTexts(d).contains("73.0") }

        // A push about another device asks for that one device while the screen's full refresh is on its way:
        // each reply is read as the request it answers, so no device drops out and the screen stays.
        val radiator = d.supportFragmentManager.fragments.first { it is RadiatorDetailFragment } as RadiatorDetailFragment
        val screen = radiator.mDevicesCenterListener!!
        val center = DevicesCenter.getInstace()
        val count = center.devices.size
        var seen = -1
        var replies = 0
        kept = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {
                seen = center.devices.size
                screen.onDataUpdatedSuccessfulForControl()
                replies++
            }

            override fun onDataUpdatedSuccessful() {
                screen.onDataUpdatedSuccessful()
                replies++
            }

            override fun onDataUpdatedFailed() {
                replies++
            }
        }
        center.requestDataUpdateForControl(JSONObject().put("deviceId", "ZB0005"), kept!!)
        center.requestDataUpdate(null, radiator, kept!!, false)
        Cloud.await { replies == 2 }
        assertEquals(count, seen)
        assertNotNull(center.getDeviceBySID("ZB0010"))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.device_detail_blcok).visibility)
    }

    @Test
    fun theThermostatRowTurnsItOffAndBackOnInItsMode() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val list = devicePage(main)
        main.supportFragmentManager.fragments.first { it is HADeviceFragment }.view!!.findViewById<View>(R.id.radio_hvac).performClick()
        val toggle = { HaTab.row(list, "Thermostat").findViewById<SwitchCompat>(R.id.toggle) }
        if (!toggle().isChecked) {
            toggle().performClick()
            Cloud.await { !HaTab.device("ZB0009").optString("thermo_mode").startsWith("9") }
        }
        Cloud.await { toggle().isChecked }
        val mode = HaTab.device("ZB0009").optString("thermo_mode")
        val heat = HaTab.device("ZB0009").optString("thermo_setpoint")
        toggle().performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == "9" + mode.padStart(3, '0') }
        Cloud.await { !toggle().isChecked }
        toggle().performClick()
        Cloud.await { HaTab.device("ZB0009").optString("thermo_mode") == mode }
        assertEquals(heat, HaTab.device("ZB0009").optString("thermo_setpoint"))
        Cloud.await { toggle().isChecked }
    }

    @Test
    fun aRemoteThermostatSwitchesItsRemoteAndIsBoundToAPowerSwitch() = HaTab.withAutomationPlan {
        // the dealer's record says this thermostat is the remote kind (type 100)
        HaTab.Other.call("PUT", "controller/$MAC/device", JSONObject().put("device_sid", "ZB0009").put("type_no", "100"))
        try {
            val main = HaTab.open()
            val d = detail(main, devicePage(main), "Thermostat")
            assertEquals(View.VISIBLE, d.findViewById<View>(R.id.remote_control).visibility)
            assertEquals(View.GONE, d.findViewById<View>(R.id.radio_auto).visibility)
            d.findViewById<View>(R.id.radio_remote_off).performClick()
            Cloud.await { HaTab.device("ZB0009").optString("thermo_remote") == "0" }
            d.findViewById<View>(R.id.radio_remote_on).performClick()
            Cloud.await { HaTab.device("ZB0009").optString("thermo_remote") == "1" }

            d.findViewById<View>(R.id.remote_binding).performClick()
            val bind = HaTab.follow(d, ThermostatBindingActivity::class.java)
            val spinner = bind.findViewById<Spinner>(R.id.remote_binding_spinner)
            Cloud.await { spinner.adapter != null }
            val groups = HaTab.Other.call("GET", "group/$MAC/data").getJSONArray("data")
            val switchGroups = (0 until groups.length()).count { groups.getJSONObject(it).optString("type") == "switch" }
            // the list: a placeholder, the switch groups, then the power switches
            spinner.setSelection(1 + switchGroups)
            Cloud.await { HaTab.device("ZB0009").optString("bind_device_tag") == "ZB0005" }
            Cloud.await { bind.isFinishing }
        } finally {
            HaTab.Other.call("PUT", "controller/$MAC/device", JSONObject().put("device_sid", "ZB0009").put("type_no", "9").put("bind_device_tag", ""))
        }
    }
}
