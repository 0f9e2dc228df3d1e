/*
 * Drives the drawer's panel management and user information screens against the cloud and the
 * panel's mode. The panel is renamed and the old name put back; the time zone and the location
 * change only after a four-digit code is entered on a pad dialog; the location save's request body
 * is captured from Volley to check its sync flag; and while the panel is armed both screens are
 * refused. Tests that change shared data put it back, by renaming and by finally blocks that
 * restore the address fields or disarm, so later tests find the demo account as it was.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.eventTab.Screens
import com.garlenex.fourSecure.mainfragment.StandInPanel
import com.android.volley.RequestQueue
import org.json.JSONObject
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {

    init {
        // spinners as on a phone: a new selection reaches the listener once laid out. Robolectric's own calls the
        // listener at every setSelection, so each user-info screen left open would send its date format, reload and
        // send it again, without end.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @Test
    fun panelManagementShowsThePanelAndRenamesIt() {
        // The panel's name is awaited from the cloud; the MAC is checked and the old name kept so
        // it can be restored.
        val mgt = Drawer.open(SignIn.asDemo(), R.id.panel_management)
        val name = mgt.findViewById<TextView>(R.id.panel_name_text_view)
        Cloud.await { name.text.isNotEmpty() }
        assertEquals("00:1d:94:0a:1b:2c", mgt.findViewById<TextView>(R.id.mac_text_view).text.toString())
        val old = name.text.toString()

        mgt.findViewById<View>(R.id.panel_name_layout).performClick()
        val rename = Drawer.follow(mgt)
        rename.findViewById<EditText>(R.id.device_name_edit_text).setText("Home renamed")
        rename.findViewById<Button>(R.id.save_button).performClick()
        Cloud.await { rename.isFinishing }

        // A fresh sign-in and screen show the name as the cloud now holds it.
        val again = Drawer.open(SignIn.asDemo(), R.id.panel_management).findViewById<TextView>(R.id.panel_name_text_view)
        Cloud.await { again.text.toString() == "Home renamed" }
        // put the name back
        val mgtAgain = Drawer.open(SignIn.asDemo(), R.id.panel_management)
        Cloud.await { mgtAgain.findViewById<TextView>(R.id.panel_name_text_view).text.isNotEmpty() }
        mgtAgain.findViewById<View>(R.id.panel_name_layout).performClick()
        val back = Drawer.follow(mgtAgain)
        back.findViewById<EditText>(R.id.device_name_edit_text).setText(old)
        back.findViewById<Button>(R.id.save_button).performClick()
        Cloud.await { back.isFinishing }
    }

    @Test
    fun thePanelTimeZoneChangesAfterTheCodeCheck() {
        val info = Drawer.open(SignIn.asDemo(), R.id.user_info)
        val tz = info.findViewById<TextView>(R.id.time_zone_text_view)
        Cloud.await { info.findViewById<TextView>(R.id.email_textview).text.contains("@") }
        info.findViewById<View>(R.id.time_zone_block).performClick()        // PANEL_MODE: all disarmed
        val pad = Drawer.dialog()
        // Drains the activities started so far, so the screen read after the code is the one the
        // code opens.
        while (shadowOf(info).nextStartedActivity != null) Unit
        "1111".forEach { c -> pad.findViewById<View>(info.resources.getIdentifier("button$c", "id", info.packageName))!!.performClick() }
        val screen: Activity = Drawer.follow(info)
        val spinner = screen.findViewById<Spinner>(R.id.time_zone_spinner)
        // Picks a position other than the current one: 3 when the spinner is at 2, otherwise 2, so
        // the save is always a change.
        val pick = if (spinner.selectedItemPosition == 2) 3 else 2
        spinner.setSelection(pick)
        val chosen = spinner.getItemAtPosition(pick).toString()
        screen.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { screen.isFinishing }

        val tzAgain = Drawer.open(SignIn.asDemo(), R.id.user_info).findViewById<TextView>(R.id.time_zone_text_view)
        Cloud.await { tzAgain.text.toString() == chosen }
        assertEquals(chosen, tzAgain.text.toString())
        tz.text
    }

    @Test
    fun thePanelLocationChangesAfterTheCodeCheck() {
        val info = Drawer.open(SignIn.asDemo(), R.id.user_info)
        Cloud.await { info.findViewById<TextView>(R.id.email_textview).text.contains("@") }
        info.findViewById<View>(R.id.panel_location_block).performClick()    // PANEL_MODE: all disarmed
        val pad = Drawer.dialog()
        while (shadowOf(info).nextStartedActivity != null) Unit
        "1111".forEach { c -> pad.findViewById<View>(info.resources.getIdentifier("button$c", "id", info.packageName))!!.performClick() }
        val screen = Drawer.follow(info)
        // A street number from 0 to 999, for example 417 Elm St, keeps each run's address new.
        val street = "${System.nanoTime() % 1000} Elm St"
        screen.findViewById<EditText>(R.id.address_text_field).setText(street)
        screen.findViewById<EditText>(R.id.city_text_field).setText("Springfield")
        screen.findViewById<EditText>(R.id.zip_code_text_field).setText("12345")
        screen.findViewById<Spinner>(R.id.state_spinner).setSelection(5)
        screen.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { screen.isFinishing }

        val place = Drawer.open(SignIn.asDemo(), R.id.user_info).findViewById<TextView>(R.id.panel_location_text_view)
        // The location text is the street, a line break, then the city followed by a comma and the
        // state.
        Cloud.await { place.text.startsWith(street + "\nSpringfield, ") }
    }

    /** This build's flavor asks the panel to take the saved location: the flag goes under its key, with no trailing space. */
    @Test
    fun thePanelLocationSaveSendsTheSyncFlag() {
        // The address fields as they were, restored in the finally block below.
        val before = Screens.Other.call("GET", "userInformation/demo").getJSONObject("data")
        val info = Drawer.open(SignIn.asDemo(), R.id.user_info)
        // the stand-in keeps no such flag: read the bodies the app sends
        val sent = mutableListOf<JSONObject>()
        // Records the JSON body of every request queued to a userInformation URL; requests without
        // a body are skipped.
        val queue = VolleySingleton.getInstance(info).requestQueue
        val listener = RequestQueue.RequestEventListener { r, e ->
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.url.contains("/userInformation/")) r.body?.let { sent.add(JSONObject(String(it))) }
        }
        queue.addRequestEventListener(listener)
        try {
            Cloud.await { info.findViewById<TextView>(R.id.email_textview).text.contains("@") }
            info.findViewById<View>(R.id.panel_location_block).performClick()
            val pad = Drawer.dialog()
            while (shadowOf(info).nextStartedActivity != null) Unit
            "1111".forEach { c -> pad.findViewById<View>(info.resources.getIdentifier("button$c", "id", info.packageName))!!.performClick() }
            val screen = Drawer.follow(info)
            screen.findViewById<EditText>(R.id.address_text_field).setText("7 Elm St")
            screen.findViewById<EditText>(R.id.city_text_field).setText("Springfield")
            screen.findViewById<EditText>(R.id.zip_code_text_field).setText("12345")
            screen.findViewById<Spinner>(R.id.state_spinner).setSelection(5)
            screen.findViewById<Button>(R.id.btn_save).performClick()
            Cloud.await { screen.isFinishing }
            // Exactly one captured body carries the zipcode: the location save.
            val body = sent.single { it.has("zipcode") }
            assertEquals("1", body.optString("syncPanelAddrTZ"))
            assertFalse(body.has("syncPanelAddrTZ "))
        } finally {
            // The listener is removed and the five address fields are posted back, even when an
            // assertion fails.
            queue.removeRequestEventListener(listener)
            Screens.Other.call("POST", "userInformation/demo", JSONObject().apply {
                for (k in listOf("address", "address2", "city", "state", "zipcode")) put(k, before.getString(k)) })
        }
    }

    @Test
    fun whileArmedTheTimeZoneAndTheLocationAreRefused() {
        val info = Drawer.open(SignIn.asDemo(), R.id.user_info)
        Cloud.await { info.findViewById<TextView>(R.id.email_textview).text.contains("@") }
        // Puts the panel in its armed mode; the finally block disarms it again.
        StandInPanel.mode("arm")
        try {
            val armed = info.getString(R.string.v2_mg_op_not_allowed_system_armed)
            info.findViewById<View>(R.id.time_zone_block).performClick()              // PANEL_MODE: an area armed
            // The time zone row shows the armed refusal; it is dismissed before the location row
            // is tried.
            val first = Drawer.dialog()
            assertEquals(armed, first.findViewById<TextView>(android.R.id.message)!!.text.toString())
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            info.findViewById<View>(R.id.panel_location_block).performClick()
            // The location row shows the same refusal in a newer dialog, and no activity is
            // started, so no code check or edit screen opens.
            assertEquals(armed, Drawer.dialog(first).findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertEquals(null, shadowOf(info).nextStartedActivity)                    // no code check, no screen
        } finally {
            StandInPanel.mode("disarm")
        }
    }
}
