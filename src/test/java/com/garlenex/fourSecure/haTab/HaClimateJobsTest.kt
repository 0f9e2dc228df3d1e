package com.garlenex.fourSecure.haTab

import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import org.junit.Assert.assertEquals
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
        thumbUp(d.findViewById(R.id.seekBar), 1, 2240f)
        Cloud.await { HaTab.device("ZB0010").optString("thermo_setpoint") == "2250" }
        val run = if (HaTab.device("ZB0010").optString("thermo_schd_setting") == "1") R.id.radio_no_schedule to "0" else R.id.radio_normal to "1"
        d.findViewById<View>(run.first).performClick()
        Cloud.await { HaTab.device("ZB0010").optString("thermo_schd_setting") == run.second }
    }
}
