package com.garlenex.fourSecure.homeTab

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.mainfragment.StandInPanel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecurityTabJobsTest {

    /** A dialog left showing would be torn down in the next test, after Robolectric has reset the looper: close them here. */
    @org.junit.After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private lateinit var main: MainActivity

    /** Signs in with the demo panel disarmed and returns the security tab's mode fragment, once the panel's modes have come. */
    private fun securityTab(): ModeChangeFragment {
        main = SignIn.asDemo()
        StandInPanel.mode("disarm")
        Cloud.await { main.supportFragmentManager.fragments.any { it is ModeChangeFragment && it.view != null } }
        val mode = main.supportFragmentManager.fragments.filterIsInstance<ModeChangeFragment>().single()
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_disarm) && button(mode, R.string.v2_security_mode_away).hasOnClickListeners() }
        return mode
    }

    private fun modeText(f: ModeChangeFragment) = f.view!!.findViewById<TextView>(R.id.current_mode_textview).text.toString()

    private fun button(f: ModeChangeFragment, tag: Int): View =
            listOf(R.id.left_button, R.id.center_button, R.id.right_button).map { f.view!!.findViewById<View>(it) }
                    .single { it.tag == main.getString(tag) }

    private fun pinPad(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun type(pad: Dialog, digits: String) {
        for (d in digits) {
            pad.findViewById<View>(main.resources.getIdentifier("button$d", "id", main.packageName)).performClick()
        }
    }

    /** The text of the latest dialog other than [not]. */
    private fun message(not: Dialog): String? = ShadowDialog.getLatestDialog()?.takeIf { it !== not && it.isShowing }
            ?.findViewById<TextView>(R.id.text2)?.text?.toString()

    @Test
    fun showsTheModeStatusAndDevices() {
        val mode = securityTab()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // two areas (House, Garage): a tab for each
        Cloud.await { mode.view!!.findViewById<View>(R.id.area2_text_view).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, mode.view!!.findViewById<View>(R.id.area1_text_view).visibility)
        assertEquals(View.GONE, mode.view!!.findViewById<View>(R.id.area3_text_view).visibility)
        // the demo panel reports 22 devices, one door contact, and no faults (ready to arm)
        Cloud.await { home.mTotalDeviceCountTextview.text.toString() == "22" && home.mTotalDCCountTextview.text.toString() == "1" }
        assertEquals(View.INVISIBLE, home.view!!.findViewById<View>(R.id.panel_status_dot).visibility)
        assertEquals(View.INVISIBLE, home.view!!.findViewById<View>(R.id.device_status_dot).visibility)
    }

    @Test
    fun tooFewDigitsAreNotSent() {
        val mode = securityTab()
        button(mode, R.string.v2_security_mode_away).performClick()
        val pad = pinPad()
        type(pad, "123")
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        assertTrue(pad.isShowing)
        assertEquals(main.getString(R.string.v2_security_mode_disarm), modeText(mode))
    }

    /** This build's flavor (ntact) has no one-time bypass: arming with faults shows the faults the server names, and stays disarmed. */
    @Test
    fun armingWithFaultsShowsTheFaults() {
        val mode = securityTab()
        try {
            StandInPanel.set(JSONObject().put("arm_faults", JSONArray().put(JSONObject().put("fault", "open")
                    .put("area", "1").put("zone", "1").put("device_id", "ZB0001").put("name", "Front door")
                    .put("type", "device_type.door_contact").put("type_no", "1"))))
            button(mode, R.string.v2_security_mode_away).performClick()
            val pad = pinPad()
            type(pad, "1234")
            var shown: String? = null
            Cloud.await { message(pad)?.also { shown = it } != null }
            assertEquals("Zone 1:\nfault;\nZone 2:\nfault", shown)
            assertEquals(main.getString(R.string.v2_security_mode_disarm), modeText(mode))
        } finally {
            StandInPanel.set(JSONObject().put("arm_faults", JSONArray()))
        }
    }
}
