package com.garlenex.fourSecure.homeTab

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ScrollView
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SecomZ1HomeFragment
import com.garlenex.fourSecure.SecomZ1ModeChangeFragment
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.eventTab.Screens
import com.garlenex.fourSecure.flavor.Flavor4SecureEUFlavor
import com.garlenex.fourSecure.flavor.FlavorMyZenoFlavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.mainfragment.StandInPanel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        Screens.Other.disarm() // before signing in, so the screen's first mode reply is disarmed already
        main = SignIn.asDemo()
        // the mode fragment is a child of the home fragment it sits in
        val modes = { main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().filter { it.isAdded }
                .flatMap { it.childFragmentManager.fragments }.filterIsInstance<ModeChangeFragment>() }
        Cloud.await { modes().any { it.view != null } }
        val mode = modes().single()
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_disarm) && button(mode, R.string.v2_security_mode_away).hasOnClickListeners() }
        Cloud.settle()      // no status read before a change may come back after it
        return mode
    }

    private fun modeText(f: ModeChangeFragment) = f.view!!.findViewById<TextView>(R.id.current_mode_textview).text.toString()

    private fun buttons(f: ModeChangeFragment): List<View> =
            listOf(R.id.left_button, R.id.center_button, R.id.right_button).map { f.view!!.findViewById<View>(it) }

    private fun button(f: ModeChangeFragment, tag: Int): View = buttons(f).single { it.tag == main.getString(tag) }

    private fun pinPad(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.button1) != null }

    private fun type(pad: Dialog, digits: String) {
        for (d in digits) {
            pad.findViewById<View>(main.resources.getIdentifier("button$d", "id", main.packageName)).performClick()
        }
    }

    /** The text of the latest dialog other than [not]. */
    private fun message(not: Dialog): String? = ShadowDialog.getShownDialogs()
            .lastOrNull { it !== not && it.isShowing && it.findViewById<TextView>(R.id.text2) != null }?.findViewById<TextView>(R.id.text2)?.text?.toString()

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
        // each status view the screen fills in can be seen: within the window, or in a view that scrolls to it
        for (id in listOf(R.id.dc_status_icon, R.id.dc_status_textview, R.id.device_status_icon, R.id.panel_status_icon,
                R.id.panel_status_textview, R.id.total_dc_count_textview, R.id.total_device_count_textview)) {
            assertTrue(main.resources.getResourceEntryName(id), reachable(home.view!!.findViewById(id)))
        }
    }

    private fun reachable(v: View): Boolean {
        var p = v.parent
        while (p is View) {
            if (p is ScrollView) return true
            p = p.parent
        }
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return at[1] >= 0 && at[1] + v.height <= v.rootView.height && at[0] >= 0 && at[0] + v.width <= v.rootView.width
    }

    @Test
    fun armsAndDisarmsWithThePinPad() {
        val mode = securityTab()
        button(mode, R.string.v2_security_mode_away).performClick()
        type(pinPad(), "1234")
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_away) }
        button(mode, R.string.v2_security_mode_disarm).performClick()
        type(pinPad(), "1234")
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_disarm) }
    }

    @Test
    fun aWrongPinShowsTheServersMessage() {
        val mode = securityTab()
        button(mode, R.string.v2_security_mode_home).performClick()
        val pad = pinPad()
        type(pad, "9999")
        var shown: String? = null
        Cloud.await { message(pad)?.also { shown = it } != null }
        assertEquals("pin code wrong", shown)
        assertEquals(main.getString(R.string.v2_security_mode_disarm), modeText(mode))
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

    private val frontDoorFault = JSONObject().put("fault", "open").put("area", "1").put("zone", "1").put("device_id", "ZB0001")
            .put("name", "Front door").put("type", "device_type.door_contact").put("type_no", "1")

    /** A flavor with the one-time bypass: arming with faults offers the bypass list of the faults, and arms once all are ticked. */
    @Test
    fun armingWithFaultsOffersTheOneTimeBypassThenArms() = Flavors.with(Flavor4SecureEUFlavor()) {
        val mode = securityTab()
        try {
            StandInPanel.set(JSONObject().put("arm_faults", JSONArray().put(frontDoorFault)))
            button(mode, R.string.v2_security_mode_away).performClick()
            val pad = pinPad()
            type(pad, "1234")
            val offerText = main.getString(R.string.v2_mg_security_mode_change_fault_one_time_bypass)
            var offer: Dialog? = null
            Cloud.await { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.text2)?.text?.toString() == offerText }
                    ?.also { offer = it } != null }
            offer!!.findViewById<View>(R.id.ok_button).performClick()
            var started: Intent? = null
            Cloud.await { shadowOf(main).nextStartedActivityForResult?.also { started = it.intent } != null }
            assertEquals(ByPassActivity::class.java.name, started!!.component!!.className)

            val bypass = Robolectric.buildActivity(ByPassActivity::class.java, started).setup().get()
            val row = Screens.row(bypass.findViewById(R.id.recycler_view), "Front door")
            assertEquals("open", row.findViewById<TextView>(R.id.device_fault).text.toString())
            val confirm = bypass.findViewById<Button>(R.id.bypass_button)
            assertFalse(confirm.isEnabled)
            row.findViewById<CheckBox>(R.id.check_bypass).performClick()
            assertTrue(confirm.isEnabled)
            confirm.performClick()
            assertTrue(bypass.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(bypass).resultCode)

            shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent())
            Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_away) }
        } finally {
            StandInPanel.set(JSONObject().put("arm_faults", JSONArray()))
        }
    }

    /** The drawer's device bypass (behind the master code): the devices with their bypass state; bypassing one and un-bypassing it reach the panel. */
    @Test
    fun aDeviceIsBypassedAndUnbypassedFromTheDrawer() {
        securityTab()
        for (wanted in listOf(true, false)) {
            val box = Screens.row(bypassList(), "Hall motion").findViewById<CheckBox>(R.id.check_bypass)
            assertEquals(!wanted, box.isChecked)
            box.performClick()
            Cloud.await { hallMotionBypass() == (if (wanted) "1" else "0") }
        }
        assertFalse(Screens.row(bypassList(), "Hall motion").findViewById<CheckBox>(R.id.check_bypass).isChecked)
    }

    private fun bypassList(): RecyclerView {
        shadowOf(main).clickMenuItem(R.id.open_drawer)
        main.findViewById<View>(R.id.nav_right_view).findViewById<View>(R.id.device_bypass).performClick()
        var started: Intent? = null
        var typedInto: Dialog? = null
        Cloud.await {
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !== typedInto && it.findViewById<View>(R.id.button1) != null }
                    ?.let { pad -> type(pad, "1111"); typedInto = pad }
            shadowOf(main).nextStartedActivity?.also { started = it } != null
        }
        val list = Robolectric.buildActivity(ByPassActivity::class.java, started).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        Cloud.await { list.adapter != null }
        return list
    }

    private fun hallMotionBypass(): String {
        val devices = Screens.Other.call("GET", "controller/${Screens.MAC}/devices").getJSONArray("data")
        return (0 until devices.length()).map { devices.getJSONObject(it) }.single { it.getString("name") == "Hall motion" }.getString("bypass")
    }

    /** The Secom merge build's security tab (Z1 home): areas with devices, the all-devices list, and arming through the PIN pad. */
    @Test
    fun theSecomSecurityTabShowsAreasAndDevicesAndArms() = Flavors.with(FlavorSecomMergeFlavor()) {
        Screens.Other.disarm()
        main = SignIn.asDemo()
        var home: SecomZ1HomeFragment? = null
        Cloud.await { main.supportFragmentManager.fragments.filterIsInstance<SecomZ1HomeFragment>().firstOrNull { it.view != null }?.also { home = it } != null }
        Cloud.await { home!!.childFragmentManager.fragments.any { it is AllDevicesFragment && it.view != null } }
        val mode = home!!.childFragmentManager.fragments.filterIsInstance<SecomZ1ModeChangeFragment>().single()
        Cloud.await { mode.view!!.findViewById<View>(R.id.area2_text_view).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, mode.view!!.findViewById<View>(R.id.area1_text_view).visibility)
        assertEquals(View.GONE, mode.view!!.findViewById<View>(R.id.area3_text_view).visibility)
        val arm = mode.view!!.findViewById<ImageView>(R.id.right_button)
        Cloud.settle()
        arm.performClick()
        type(pinPad(), "1234")
        Cloud.await { shadowOf(arm.drawable).createdFromResId == R.drawable.mode_arm_on }
    }

    /** The flavor with the Elkron mode screen: it shows the panel's mode and arms through the PIN pad. */
    @Test
    fun theElkronModeScreenArmsWithThePinPad() = Flavors.with(FlavorMyZenoFlavor()) {
        val mode = securityTab()
        assertTrue(mode is ElkronModeChangeFragment)
        // the panel's own modes have come once its areas show (the screen starts out showing disarm)
        Cloud.await { mode.view!!.findViewById<View>(R.id.area2_text_view).visibility == View.VISIBLE }
        Cloud.settle()      // a status read still out would put disarm back over the change
        button(mode, R.string.v2_security_mode_away).performClick()
        type(pinPad(), "1234")
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_away) }
    }

    /** On the Elkron mode screen, Home arms the home modes picked in its home dialog: home 2 alone sends home_2. */
    @Test
    fun theElkronHomeArmsTheHomeModesPickedInItsDialog() = Flavors.with(FlavorMyZenoFlavor()) {
        val mode = securityTab()
        Cloud.await { mode.view!!.findViewById<View>(R.id.area2_text_view).visibility == View.VISIBLE }
        Cloud.settle()
        mode.view!!.findViewById<View>(R.id.home_select).performClick()
        val pick = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.checkBoxHome2) != null }
        assertTrue(pick.findViewById<CheckBox>(R.id.checkBoxHome1).isChecked)
        pick.findViewById<CheckBox>(R.id.checkBoxHome1).isChecked = false
        pick.findViewById<CheckBox>(R.id.checkBoxHome2).isChecked = true
        pick.findViewById<View>(R.id.btn_home_select).performClick()
        buttons(mode).single { it.tag != main.getString(R.string.v2_security_mode_away) && it.tag != main.getString(R.string.v2_security_mode_disarm) }
                .performClick()
        type(pinPad(), "1234")
        Cloud.await {
            val modes = Screens.Other.call("GET", "controller/${Screens.MAC}/mode").getJSONArray("data")
            (0 until modes.length()).any { modes.getJSONObject(it).getString("mode") == "home_2" }
        }
    }

    /** On the Elkron mode screen, Home with two home modes picked sends both; a mode change made elsewhere afterwards is shown. */
    @Test
    fun theElkronScreenShowsALaterModeChangeAfterATwoHomeArm() = Flavors.with(FlavorMyZenoFlavor()) {
        val mode = securityTab()
        try {
            Cloud.await { mode.view!!.findViewById<View>(R.id.area2_text_view).visibility == View.VISIBLE }
            Cloud.settle()
            mode.view!!.findViewById<View>(R.id.home_select).performClick()
            val pick = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.checkBoxHome2) != null }
            pick.findViewById<CheckBox>(R.id.checkBoxHome2).isChecked = true       // Home 1 stays checked
            pick.findViewById<View>(R.id.btn_home_select).performClick()
            buttons(mode).single { it.tag != main.getString(R.string.v2_security_mode_away) && it.tag != main.getString(R.string.v2_security_mode_disarm) }
                    .performClick()
            type(pinPad(), "1234")
            // home_1 then home_2 go to area 1: it ends in home_2, and the screen leaves disarm once both are answered
            Cloud.await { Screens.Other.call("GET", "controller/${Screens.MAC}/mode").getJSONArray("data").getJSONObject(0).getString("mode") == "home_2"
                    && modeText(mode) != main.getString(R.string.v2_security_mode_disarm) }
            Screens.Other.disarm()
            Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_disarm) }
        } finally {
            Screens.Other.disarm()
        }
    }

    /** A panel whose firmware is Z1 gets the Z1 home: arming there waits out the area's exit delay (3 s) with a countdown. */
    @Test
    fun aZ1PanelArmsAfterTheExitDelayCountdown() {
        main = SignIn.asDemo("z1", "z11234")
        var home: Z1HomeFragment? = null
        Cloud.await { main.supportFragmentManager.fragments.filterIsInstance<Z1HomeFragment>().firstOrNull { it.view != null }?.also { home = it } != null }
        Cloud.await { home!!.childFragmentManager.fragments.any { it is ModeChangeFragment && it.view != null } }
        val mode = home!!.childFragmentManager.fragments.filterIsInstance<ModeChangeFragment>().single()
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_disarm) && button(mode, R.string.v2_security_mode_away).hasOnClickListeners() }
        Cloud.settle()
        button(mode, R.string.v2_security_mode_away).performClick()
        type(pinPad(), "4444")
        val countdown = home!!.view!!.findViewById<View>(R.id.loding_block)
        Cloud.await { countdown.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.v2_security_mode_disarm), modeText(mode))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        Cloud.await { countdown.visibility == View.GONE && modeText(mode) == main.getString(R.string.v2_security_mode_away) }
    }

    /** With two areas, a mode change goes to the area picked above the buttons only. */
    @Test
    fun aModeChangeAppliesToThePickedAreaOnly() {
        val mode = securityTab()
        val house = mode.view!!.findViewById<View>(R.id.area1_text_view)
        val garage = mode.view!!.findViewById<View>(R.id.area2_text_view)
        Cloud.await { garage.visibility == View.VISIBLE && garage.hasOnClickListeners() }
        garage.performClick()
        button(mode, R.string.v2_security_mode_home).performClick()
        type(pinPad(), "1234")
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_home) }
        house.performClick()
        Cloud.await { modeText(mode) == main.getString(R.string.v2_security_mode_disarm) }
        val modes = Screens.Other.call("GET", "controller/${Screens.MAC}/mode").getJSONArray("data")
        assertEquals(listOf("disarm", "home"), (0 until modes.length()).map { modes.getJSONObject(it).getString("mode") })
    }
}
