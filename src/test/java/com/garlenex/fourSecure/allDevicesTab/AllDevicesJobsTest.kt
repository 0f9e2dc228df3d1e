package com.garlenex.fourSecure.allDevicesTab

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.eventTab.Screens
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.eventTab.Screens.MAC
import com.garlenex.fourSecure.eventTab.Screens.Other
import com.garlenex.fourSecure.eventTab.Screens.rows
import com.garlenex.fourSecure.eventTab.Screens.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AllDevicesJobsTest {

    /** A dialog left showing would be torn down in the next test, after Robolectric has reset the looper: close them here. */
    @org.junit.After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        // Idling runs the dismissal's posted work on this test's looper, before Robolectric
        // replaces it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The panel reports a change of [sid]; the stand-in pushes DEVICE_STATUS. */
    private fun report(sid: String, fields: JSONObject) = Other.call("POST", "controller/$MAC/device", fields.put("device_sid", sid))

    /**
     * Gives one entry per visible row, built from that row's texts, for matching device names.
     */
    private fun names(list: RecyclerView) = rows(list).map { texts(it) }

    @Test
    fun theFiltersCountAndListDevicesAndFollowDeviceStatusPushes() {
        val main = SignIn.asDemo()
        Screens.tab(main, 1)
        // The tab's views appear asynchronously. Looking them up before the fault counter exists
        // would return null.
        Cloud.await { main.findViewById<View>(R.id.fault_text_view) != null }
        val all = main.findViewById<TextView>(R.id.all_text_view)
        val fault = main.findViewById<TextView>(R.id.fault_text_view)
        val dc = main.findViewById<TextView>(R.id.dc_text_view)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        val total = Other.call("GET", "controller/$MAC/devices").getJSONArray("data").length()
        Cloud.await { all.text.toString() == main.getString(R.string.v2_all) + " : " + total }
        assertEquals(total, rows(list).size)

        try {
            // a bypassed device with a fault, then one without bypass; and the front door opens
            report("ZB0002", JSONObject().put("bypass", "1").put("status_fault", JSONArray().put("device_status.low_battery")))
            report("ZB0003", JSONObject().put("status_fault", JSONArray().put("device_status.low_battery")))
            report("ZB0001", JSONObject().put("status_open", JSONArray().put("device_status.dc_open")))
            // Counted after the reports, so the count includes the two new faults. A device with
            // no status_fault array counts as 0 through the elvis, and (x ?: 0) > 0 binds in that
            // order.
            val faults = Other.call("GET", "controller/$MAC/devices").getJSONArray("data").let { d ->
                (0 until d.length()).count { d.getJSONObject(it).optJSONArray("status_fault")?.length() ?: 0 > 0 }
            }
            // Both counters are awaited together because each push updates the screen on its own.
            // The door count of 1 assumes ZB0001 is the only open device.
            Cloud.await {
                fault.text.toString() == main.getString(R.string.v2_hd_fault) + " : " + faults &&
                        dc.text.toString() == main.getString(R.string.v2_de_status_dc_open) + " : 1"
            }

            // The rows are read right after the click, with no wait, so the filter must apply
            // synchronously.
            fault.performClick()
            val faulty = names(list)
            assertEquals(faults, faulty.size)
            assertEquals(true, faulty.last().contains("Hall motion")) // bypassed: listed last
            assertEquals(true, faulty.any { it.contains("Kitchen smoke") })

            dc.performClick()
            assertEquals(1, rows(list).size)
            assertEquals(true, names(list)[0].contains("Front door"))
        } finally {
            // Undoes all three reports even when an assertion above fails: bypass off, empty fault
            // list, door closed.
            report("ZB0002", JSONObject().put("bypass", "0").put("status_fault", JSONArray()))
            report("ZB0003", JSONObject().put("status_fault", JSONArray()))
            report("ZB0001", JSONObject().put("status_open", JSONArray().put("device_status.dc_close")))
        }
        // The door counter reaching 0 shows the reset pushes have arrived. The door filter is
        // still selected, so its list is now empty.
        Cloud.await { dc.text.toString() == main.getString(R.string.v2_de_status_dc_open) + " : 0" }
        assertEquals(View.GONE, list.visibility)    // no open door left: the empty message instead
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.list_empty).visibility)
    }

    /** The Secom merge build's security screen lists the devices of the area picked above them. */
    @Test
    fun theSecurityScreenListsTheDevicesOfThePickedArea() = Flavors.with(FlavorSecomMergeFlavor()) {
        // Read once before sign-in; inArea picks names by the string value of each device's area
        // field.
        val devices = Other.call("GET", "controller/$MAC/devices").getJSONArray("data")
        fun inArea(area: String) = (0 until devices.length()).map { devices.getJSONObject(it) }.filter { it.getString("area") == area }.map { it.getString("name") }
        val main = SignIn.asDemo()
        val box = main.findViewById<View>(R.id.spinner_container)
        var list: RecyclerView? = null
        // Waits until the second area tab shows and the recycler_view under spinner_container has
        // rows, and keeps that list for the checks below.
        Cloud.await { main.findViewById<View>(R.id.area2_text_view)?.isShown == true &&
                box.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { rows(it).isNotEmpty() }?.also { list = it } != null }
        assertEquals(View.GONE, box.findViewById<View>(R.id.filter_block).visibility)
        assertTrue(main.findViewById<View>(R.id.area1_text_view).isSelected)
        assertEquals(inArea("1").size, rows(list!!).size)

        // Switching to area 2 must replace the rows at once, since they are read without waiting.
        main.findViewById<View>(R.id.area2_text_view).performClick()
        val shown = names(list!!)
        assertEquals(inArea("2").size, shown.size)
        assertTrue(shown.any { it.contains("Radiator valve") } && shown.none { it.contains("Front door") })
    }
}
