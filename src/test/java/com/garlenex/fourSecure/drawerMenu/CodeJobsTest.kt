/*
 * Drives the drawer's code and fingerprint screens end to end against a live panel, signed in as
 * the demo user. The master code 1111 and the demo user's pin 1234 are assumed throughout. Other
 * sessions from OtherPhone and Screens.Other change the panel from outside: they add pin codes,
 * arm an area, and read the master code or mode back. Tests that change shared state restore it in
 * finally blocks, so later tests still find the panel disarmed with 1111 as master code.
 * Flavors.with runs a test under a given flavor, and Drawer builds each started screen and finds
 * each dialog.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SecomZ1HomeFragment
import com.garlenex.fourSecure.SecomZ1ModeChangeFragment
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.eventTab.Screens
import com.garlenex.fourSecure.flavor.FlavorBPFlavor
import com.garlenex.fourSecure.flavor.FlavorMyZenoFlavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.session.OtherPhone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CodeJobsTest {

    /**
     * Digit order matters: index n holds the id of the key for digit n, which is how enter maps a
     * character to a key.
     */
    private val keys = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)

    /**
     * Taps one key per character: for '7', c - '0' is 7 and keys[7] is R.id.button7. A non-digit
     * character would index outside the list.
     */
    private fun enter(pad: android.app.Dialog, code: String) =
        code.forEach { c -> pad.findViewById<View>(keys[c - '0'])!!.performClick() }

    /** Taps a drawer row guarded by the code check and enters the master code on the pin pad. */
    private fun openGuarded(rowId: Int, main: Activity = SignIn.asDemo()): Activity {
        // The row only gets its click listener once the main screen is set up, so the test waits
        // for it before tapping.
        val row = main.findViewById<View>(rowId)
        Cloud.await { row.hasOnClickListeners() }
        row.performClick()
        val pad = Drawer.dialog()
        // Drains every intent already queued, so the Drawer.follow below sees the screen started
        // by the code, not an earlier one.
        while (shadowOf(main).nextStartedActivity != null) Unit
        enter(pad, "1111")
        return Drawer.follow(main)
    }

    /**
     * Collects text depth-first from every TextView under the view, EditTexts included. Views that
     * are neither contribute nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list's rows, each bound as the list binds it. */
    private fun rows(list: RecyclerView, min: Int): List<View> {
        // Waits until at least min items are listed, meaning the reply has arrived.
        Cloud.await { list.adapter != null && list.adapter!!.itemCount >= min }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates and binds a holder for every position directly, bypassing layout, so rows beyond
        // the screen exist too. The returned views are never attached to the list.
        return (0 until adapter.itemCount).map { p ->
            adapter.createViewHolder(list, adapter.getItemViewType(p)).also { adapter.bindViewHolder(it, p) }.itemView
        }
    }

    private fun openPinCodes(code: Activity): Activity {
        code.findViewById<View>(R.id.pin_code_button).performClick()
        return Drawer.follow(code)
    }

    /**
     * Yields a four-digit code from 2000 to 8999. For example, 5 123 456 µs gives 5123456 % 7000 =
     * 3456, plus 2000 = 5456. The range keeps clear of 1111 and 1234.
     */
    private fun freeCode(): String = "%04d".format((System.nanoTime() / 1000 % 7000 + 2000).toInt())

    @Test
    fun thePinCodeListAddsAUserCodeAndRefusesShortOrTakenOnes() {
        val code = openGuarded(R.id.code)
        val setting = openPinCodes(code)
        val list = setting.findViewById<RecyclerView>(R.id.recycler_view)
        // The panel's user code must already be listed by its name before anything is added.
        assertTrue(rows(list, 3).any { texts(it).contains("Demo") })          // the panel's user code, by name

        shadowOf(setting).clickMenuItem(R.id.add_button)
        val add = Drawer.follow(setting)
        val reminder = add.findViewById<TextView>(R.id.wrong_pincode_reminder_text_view)
        add.findViewById<EditText>(R.id.username_editText).setText("Guest")
        add.findViewById<EditText>(R.id.pin_code_editText).setText("12")
        add.findViewById<Button>(R.id.pin_code_save_button).performClick()
        // A two-digit code is refused on the form itself, with the format reminder text.
        assertEquals(add.getString(R.string.v2_mg_pin_format), reminder.text.toString())   // too short

        add.findViewById<EditText>(R.id.pin_code_editText).setText("1234")                // the demo user's code: taken
        add.findViewById<Button>(R.id.pin_code_save_button).performClick()
        // The taken-code refusal comes as a dialog. Once it is dismissed the form stays open, so
        // the next attempt reuses it.
        Drawer.dialog().dismiss()
        assertFalse(add.isFinishing)

        add.findViewById<EditText>(R.id.pin_code_editText).setText(freeCode())
        add.findViewById<Button>(R.id.pin_code_save_button).performClick()
        Cloud.await { add.isFinishing }
        // A result code of 1 is Activity.RESULT_FIRST_USER, which the list screen receives after a
        // save.
        assertEquals(1, shadowOf(add).resultCode)
    }

    @Test
    fun aPinCodeIsRenamedAndSeveralAreRemovedAtOnce() {
        val main = SignIn.asDemo()
        // The tag makes the names unique per run, so codes left on the shared panel by earlier
        // runs never match.
        val tag = System.nanoTime() % 100000
        val other = OtherPhone.signIn()
        val names = listOf("Keep$tag", "GoA$tag", "GoB$tag")
        names.forEach {                                                       // three codes set on the panel elsewhere
            // These three codes are added through another session, so the app sees them only
            // through its own list request.
            OtherPhone.call("POST", "controller/${GlobalInfo.sMacID}/pinCode", other,
                JSONObject().put("area", "1").put("name", it).put("pincode", freeCode()).put("latch", "0"))
        }
        val code = openGuarded(R.id.code, main)

        // edit: a row opens the form with its name; a new name and code are saved
        var setting = openPinCodes(code)
        // The test waits for at least five rows. first throws, failing the test, if the kept code
        // is not among them.
        rows(setting.findViewById(R.id.recycler_view), 5).first { texts(it).contains(names[0]) }.performClick()
        val edit = Drawer.follow(setting)
        assertEquals(names[0], edit.findViewById<EditText>(R.id.username_editText).text.toString())
        edit.findViewById<EditText>(R.id.username_editText).setText("Kept$tag")
        edit.findViewById<EditText>(R.id.pin_code_editText).setText(freeCode())
        edit.findViewById<Button>(R.id.pin_code_save_button).performClick()
        Cloud.await { edit.isFinishing }

        // remove: tick two rows, delete
        setting = openPinCodes(code)
        val shown = rows(setting.findViewById(R.id.recycler_view), 5).map { texts(it) }
        // The rename replaced the entry rather than adding one: the new name is shown and the old
        // one is gone.
        assertTrue(shown.any { it.contains("Kept$tag") } && shown.none { it.contains(names[0]) })
        shadowOf(setting).clickMenuItem(R.id.remove_button)
        val remove = Drawer.follow(setting)
        // Exact equality ticks only the two Go rows, never the renamed Kept row.
        rows(remove.findViewById(R.id.recycler_view), 4).filter { texts(it).any { t -> t == names[1] || t == names[2] } }
            .forEach { it.findViewById<CheckBox>(R.id.delete_select).performClick() }
        remove.findViewById<Button>(R.id.delete_button).performClick()
        Cloud.await { remove.isFinishing }

        // The list is reopened from the code screen to read the panel's state after the delete.
        val after = rows(openPinCodes(code).findViewById(R.id.recycler_view), 3).flatMap { texts(it) }
        assertTrue(after.contains("Kept$tag"))
        assertFalse(after.contains(names[1]) || after.contains(names[2]))
    }

    @Test
    fun theCodeCheckRefusesAWrongCodeAndAUserPinAndLetsTheMasterCodeThrough() {
        val main = SignIn.asDemo()
        val row = main.findViewById<View>(R.id.code)
        Cloud.await { row.hasOnClickListeners() }
        row.performClick()
        val pad = Drawer.dialog()
        // Drains queued intents so the null check below reflects only what the pad does.
        while (shadowOf(main).nextStartedActivity != null) Unit

        enter(pad, "9999")                                                     // not a code of the panel
        Cloud.await { ShadowToast.getTextOfLatestToast() == main.getString(R.string.v2_mg_master_code_wrong) }
        // Clearing the toasts makes the next wait see a fresh toast, not the earlier one with the
        // same text.
        ShadowToast.reset()
        // A user's pin is refused with the same message as an unknown code, and the pad stays open
        // with no screen started.
        enter(pad, "1234")                                                     // a user's pin, not the master code
        Cloud.await { ShadowToast.getTextOfLatestToast() == main.getString(R.string.v2_mg_master_code_wrong) }
        assertTrue(pad.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)

        enter(pad, "1111")
        // Only the master code starts CodeActivity and closes the pad.
        assertEquals(CodeActivity::class.java.name, Drawer.follow(main).javaClass.name)
        assertFalse(pad.isShowing)
    }

    @Test
    fun theCodeScreensAreRefusedWhileAnAreaIsArmed() {
        val main = SignIn.asDemo()
        val other = OtherPhone.signIn()
        val mac = GlobalInfo.sMacID
        // Arming area 2 from another session is enough to block the code screens. The finally
        // block disarms it again for the other tests.
        OtherPhone.call("POST", "controller/$mac/mode/post", other, JSONObject().put("mode", "arm").put("area", "2"))
        try {
            val row = main.findViewById<View>(R.id.code)
            Cloud.await { row.hasOnClickListeners() }
            row.performClick()
            val warning = Drawer.dialog()
            assertEquals(main.getString(R.string.v2_mg_op_not_allowed_system_armed),
                warning.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Only the warning dialog appears; no code screen is started.
            assertNull(shadowOf(main).nextStartedActivity)
        } finally {
            OtherPhone.call("POST", "controller/$mac/mode/post", other, JSONObject().put("mode", "disarm").put("area", "2"))
        }
    }

    @Test
    fun theAccountPasswordGuardsTheCodesWhereTheFlavorAsksForIt() = Flavors.with(FlavorMyZenoFlavor()) {
        val login = SignIn.form()
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true      // a remembered user
        SignIn.submit(login, "demo", "demo1234")
        var next: Intent? = null
        // The started intent is captured, and MainActivity is built from it, so the main screen
        // gets the sign-in's extras.
        Cloud.await { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val row = main.findViewById<View>(R.id.code)
        Cloud.await { row.hasOnClickListeners() }
        row.performClick()
        val ask = Drawer.dialog()
        while (shadowOf(main).nextStartedActivity != null) Unit
        val field = ask.findViewById<EditText>(R.id.check_password)!!
        field.setText("demo9999")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A wrong password shows the toast and starts nothing; the same dialog is then reused for
        // the right one.
        Cloud.await { ShadowToast.getTextOfLatestToast() == main.getString(R.string.v2_mg_pw_wrong) }
        assertNull(shadowOf(main).nextStartedActivity)

        field.setText("demo1234")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(CodeActivity::class.java.name, Drawer.follow(main).javaClass.name)
    }

    @Test
    fun theMasterCodeIsChangedWhereTheFlavorShowsIt() = Flavors.with(FlavorBPFlavor()) {
        val code = openGuarded(R.id.code)
        // In this flavor the master code entry is visible, with its title.
        val entry = code.findViewById<View>(R.id.passcode_button)
        assertEquals(View.VISIBLE, entry.visibility)
        assertEquals(code.getString(R.string.v2_panel_master_code), code.findViewById<TextView>(R.id.passcode_title).text.toString())
        entry.performClick()
        val master = Drawer.follow(code)
        val field = master.findViewById<EditText>(R.id.master_code_editText)
        field.setText("12")
        master.findViewById<Button>(R.id.save_button).performClick()
        // On this screen a too-short code is refused with a dialog, not an inline reminder.
        val refused = Drawer.dialog()
        assertEquals(master.getString(R.string.v2_mg_pin_format), refused.findViewById<TextView>(android.R.id.message)!!.text.toString())
        refused.dismiss()

        val other = OtherPhone.signIn()
        val mac = GlobalInfo.sMacID
        try {
            field.setText("5678")
            master.findViewById<Button>(R.id.save_button).performClick()
            Cloud.await { master.isFinishing }
            // The panel is read back through the other session, to check the save reached it
            // rather than just closing the screen.
            val now = OtherPhone.connect("GET", "controller/$mac/getPinMaster", other).inputStream.bufferedReader().readText()
            assertEquals("5678", JSONObject(now).getJSONObject("data").getString("pincode"))
        } finally {                                                            // the other tests' master code
            // Restoring 1111 keeps openGuarded and the other tests working whatever happened
            // above.
            OtherPhone.call("POST", "controller/$mac/postPinMaster", other, JSONObject().put("code", "1111"))
        }
    }

    /** A phone with a fingerprint sensor and one finger enrolled. */
    private fun fingerprintSensor() {
        Cloud.start()
        val app = RuntimeEnvironment.getApplication()
        // Both the system feature and the manager's hardware flag are set. One enrolled
        // fingerprint completes the sensor setup.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
    }

    @Test
    fun fingerprintSignInIsTurnedOnAndAPinIsBoundPerArea() = Flavors.with(FlavorSecomMergeFlavor()) {
        fingerprintSensor()
        val main = SignIn.asDemo()
        var screen = Drawer.open(main, R.id.fingerprint)
        assertEquals(FingerprintActivity::class.java.name, screen.javaClass.name)
        val login = screen.findViewById<SwitchCompat>(R.id.login_toggle)
        assertFalse(login.isChecked)
        // Turning sign-in on is checked by reopening the screen, which shows the setting was kept.
        login.performClick()                                                   // on

        // opened again: on, and each area can bind a PIN for mode change
        screen = Drawer.open(main, R.id.fingerprint)
        assertTrue(screen.findViewById<SwitchCompat>(R.id.login_toggle).isChecked)
        val areas = screen.findViewById<android.view.ViewGroup>(R.id.mode_change_toggle)
        val area1 = areas.getChildAt(0).findViewById<SwitchCompat>(R.id.area_toggle)
        val area2 = areas.getChildAt(1).findViewById<SwitchCompat>(R.id.area_toggle)
        // Area toggles are enabled only while sign-in is on; the end of the test shows them
        // disabled once it is off.
        assertTrue(area1.isEnabled)

        area1.performClick()
        var pad = Drawer.dialog()
        enter(pad, "1234")                                                     // the area's user code
        // buttonB sends the entered code.
        pad.findViewById<View>(R.id.buttonB)!!.performClick()
        // A success shows nothing to wait for, so the test waits a fixed two seconds, long enough
        // for a refusal dialog to appear.
        val end = System.currentTimeMillis() + 2_000                           // the reply arrives: no refusal
        Cloud.await { System.currentTimeMillis() > end }
        assertTrue(area1.isChecked)

        area2.performClick()
        // Passing the previous pad makes the wait return the new pad instance, not the old one if
        // it is still listed.
        pad = Drawer.dialog(pad)
        enter(pad, "9999")                                                     // no code of area 2
        pad.findViewById<View>(R.id.buttonB)!!.performClick()
        val wrong = Drawer.dialog(pad)
        assertEquals(screen.getString(R.string.v2_mg_pin_wrong), wrong.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(area2.isChecked)

        // opened again: area 1 bound, area 2 not; then off again
        screen = Drawer.open(main, R.id.fingerprint)
        val again = screen.findViewById<android.view.ViewGroup>(R.id.mode_change_toggle)
        assertTrue(again.getChildAt(0).findViewById<SwitchCompat>(R.id.area_toggle).isChecked)
        assertFalse(again.getChildAt(1).findViewById<SwitchCompat>(R.id.area_toggle).isChecked)
        screen.findViewById<SwitchCompat>(R.id.login_toggle).performClick()
        // Turning sign-in off disables the area toggles at once, and a reopened screen shows it
        // off.
        assertFalse(again.getChildAt(0).findViewById<SwitchCompat>(R.id.area_toggle).isEnabled)
        assertFalse(Drawer.open(main, R.id.fingerprint).findViewById<SwitchCompat>(R.id.login_toggle).isChecked)
    }

    @Test
    fun afterAPasswordSignInTheTypedPinIsSentNotTheBoundOne() { Flavors.with(FlavorSecomMergeFlavor()) {
        fingerprintSensor()
        // The test starts from a disarmed panel, because the arm tap below is judged by the mode
        // staying disarm.
        Screens.Other.disarm()
        val main = SignIn.asDemo()                                             // by password
        Drawer.open(main, R.id.fingerprint).findViewById<SwitchCompat>(R.id.login_toggle).performClick()
        val screen = Drawer.open(main, R.id.fingerprint)
        val area1 = screen.findViewById<android.view.ViewGroup>(R.id.mode_change_toggle).getChildAt(0).findViewById<SwitchCompat>(R.id.area_toggle)
        area1.performClick()
        val bind = Drawer.dialog()
        enter(bind, "1234")                                                    // area 1's pin, bound
        bind.findViewById<View>(R.id.buttonB)!!.performClick()
        val end = System.currentTimeMillis() + 2_000
        Cloud.await { System.currentTimeMillis() > end }
        assertTrue(area1.isChecked)
        try {
            var home: SecomZ1HomeFragment? = null
            // Waits until the home fragment has its view. The mode-change fragment inside it must
            // be the only one, or single throws.
            Cloud.await { main.supportFragmentManager.fragments.filterIsInstance<SecomZ1HomeFragment>().firstOrNull { it.view != null }?.also { home = it } != null }
            val arm = home!!.childFragmentManager.fragments.filterIsInstance<SecomZ1ModeChangeFragment>().single().view!!.findViewById<ImageView>(R.id.right_button)
            Cloud.settle()
            arm.performClick()
            enter(Drawer.dialog(), "9999")                                     // a wrong pin typed
            val refused = { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "pin code wrong" } }
            // The wait ends on either outcome, a refusal dialog or the arm icon switching on, so
            // the test cannot hang if the bound pin were sent.
            Cloud.await { refused() || shadowOf(arm.drawable).createdFromResId == R.drawable.mode_arm_on }
            assertTrue("the typed pin is refused", refused())
            // The panel itself still reports disarm, so the typed wrong pin, not the bound 1234,
            // reached it.
            assertEquals("disarm", Screens.Other.call("GET", "controller/${Screens.MAC}/mode").getJSONArray("data").getJSONObject(0).getString("mode"))
            screen.findViewById<SwitchCompat>(R.id.login_toggle).performClick()   // off again
        } finally {
            Screens.Other.disarm()
        }
    } }
}
