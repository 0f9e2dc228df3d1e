/*
 * Robolectric tests that drive the drawer menu's screens against the cloud, each starting from a
 * fresh sign-in through SignIn. A test opens a screen with Drawer.open, acts on its views or on
 * the dialog Drawer.dialog returns, and then waits with Cloud.await until the views or GlobalInfo
 * show the reply. GlobalInfo and the cloud account outlive a test. So tests that change the
 * account either write values made unique with System.nanoTime or put the old value back. Where a
 * test reads the next started activity, it first drains the queue with
 * shadowOf(...).nextStartedActivity, so the activity it reads comes from its own click.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.DialogInterface
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageView
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.mainfragment.tabContent
import com.garlenex.fourSecure.drawerMenu.privateGroup.PrivateGroupActivity
import android.webkit.WebView
import android.widget.ListView
import org.robolectric.Robolectric
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.garlenex.fourSecure.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * JUnit builds one instance per test, so the init block below sets the property again before every
 * test.
 */
@RunWith(RobolectricTestRunner::class)
class UserDrawerJobsTest {

    init {
        // spinners as on a phone: a new selection reaches the listener once laid out. Robolectric's own calls the
        // listener at every setSelection, so each user-info screen left open would send its date format, reload and
        // send it again, without end.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    /**
     * Joins the text of every TextView under v, depth first, with spaces. Buttons and EditTexts
     * count because they are TextViews. Any other leaf adds an empty string, so a row with
     * TextView "a", an ImageView and TextView "b" gives "a  b" with two spaces. Callers use
     * contains or split on it, never equality.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun userInfoShowsTheProfileAndChangesTheEmail() {
        val main = SignIn.asDemo()
        val info = Drawer.open(main, R.id.user_info)
        val email = info.findViewById<TextView>(R.id.email_textview)
        // An "@" in the e-mail field is the sign that the profile reply has filled the screen.
        Cloud.await { email.text.contains("@") }
        // a date format other than the first, which the reply selects, is sent back and the account reloaded; a
        // reload still on its way when the e-mail is saved could bring the old address after the new one
        Drawer.settle(1500)
        Cloud.settle()
        // The user id is read only after both settle calls, when no reply is left to change it.
        assertEquals("demo", info.findViewById<TextView>(R.id.userid_text_view).text.toString())

        info.findViewById<View>(R.id.email_block).performClick()
        val d = Drawer.dialog()
        // Clears earlier toasts, so the await below ends only on the toast for this refusal.
        ShadowToast.reset()
        d.findViewById<EditText>(R.id.email_editText)!!.setText("no-at-sign")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(d.isShowing)                                          // a bad address is refused

        val address = "demo${System.nanoTime() % 10000}@example.com"
        d.findViewById<EditText>(R.id.email_editText)!!.setText(address)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Cloud.await { email.text.toString() == address }
    }

    /**
     * Opens user info, then the password screen from it, fills the form and saves. It returns the
     * password screen so a test can call fill on it again. confirm defaults to new, which gives a
     * matching pair.
     */
    private fun changePassword(main: android.app.Activity, cur: String, new: String, confirm: String = new): android.app.Activity {
        val screen = Drawer.open(Drawer.open(main, R.id.user_info), R.id.password_block)
        fill(screen, cur, new, confirm)
        return screen
    }

    /**
     * Sets the three fields before the save click, which reads them. It does not wait; the caller
     * waits for whatever result it expects.
     */
    private fun fill(screen: android.app.Activity, cur: String, new: String, confirm: String) {
        screen.findViewById<EditText>(R.id.account_current_password_editText).setText(cur)
        screen.findViewById<EditText>(R.id.account_new_password_editText).setText(new)
        screen.findViewById<EditText>(R.id.account_confirm_password_editText).setText(confirm)
        screen.findViewById<Button>(R.id.account_password_save_button).performClick()
    }

    @Test
    fun changePasswordRefusesWrongAndMismatchedThenSignsOut() {
        val main = SignIn.asDemo()
        val screen = changePassword(main, "demo1234", "Changed99", "Other99")      // mismatch: refused before sending
        val reminder = screen.findViewById<TextView>(R.id.wrong_password_reminder_text_view)
        // The mismatch message is checked with no wait because no request is sent for it.
        assertEquals(screen.getString(R.string.v2_mg_confirm_password_failed), reminder.text.toString())

        // Cleared so the next await needs a new message, not the mismatch text still on screen.
        reminder.text = ""
        fill(screen, "not-the-one1", "Changed99", "Changed99")                    // wrong current password: 011
        Cloud.await { reminder.text.isNotEmpty() && reminder.visibility == View.VISIBLE }

        fill(screen, "demo1234", "Changed99", "Changed99")
        val ok = Drawer.dialog()
        assertEquals(screen.getString(R.string.v2_mg_pw_changed_require_login), ok.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each poll pops queued started intents until null and looks for LoginActivity among them.
        // Intents that don't match are used up and dropped. It allows 15 s, longer than the
        // default wait.
        Cloud.await(15_000) { generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name } }

        // the new password signs in; the old one is put back the same way
        changePassword(SignIn.asDemo("demo", "Changed99"), "Changed99", "demo1234")
        // Waits for the restore's own confirmation, a dialog other than ok. The old password is
        // then in place for the other tests.
        Drawer.dialog(ok)
    }

    @Test
    fun aboutShowsTheAppAndThePanel() {
        val main = SignIn.asDemo()
        val about = Drawer.open(main, R.id.about)
        val mac = about.findViewById<TextView>(R.id.mac_text_view)
        // The MAC shown is the panel's, so the await ends once the panel reply has been applied.
        Cloud.await { mac.text.toString() == "00:1d:94:0a:1b:2c" }
        // Report and dealer are checked with no further wait, so they must be set no later than
        // the MAC.
        assertEquals("1234", about.findViewById<TextView>(R.id.report_text_view).text.toString())
        assertEquals("Demo dealer", about.findViewById<TextView>(R.id.dealer_text_view).text.toString())
        assertTrue(about.findViewById<TextView>(R.id.version_text_view).text.startsWith(about.getString(R.string.app_name)))
    }

    /** In each build's main screen, alone: the page first shown is gone when the saved start page's tab is selected. */
    @Test
    fun theChosenStartPageOpensNextTime() {
        // Three runs: two app types with no flavor, then the merge flavor. Flavors.with runs the
        // block under each pairing in turn.
        for (build in listOf<Pair<FlavorBase?, AppType>>(null to AppType._4Secure, null to AppType._GX, FlavorSecomMergeFlavor() to AppType._4Secure)) Flavors.with(build.first, build.second) {
            val main = SignIn.asDemo()
            val startup = Drawer.open(main, R.id.startup)
            startup.findViewById<View>(R.id.startup_button).performClick()
            val list = Drawer.dialog().listView
            // Finds the events label's index in the dialog's list by its text. first throws if no
            // entry matches.
            val events = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == startup.getString(R.string.v2_hd_event) }
            list.performItemClick(list.adapter.getView(events, null, list), events, events.toLong())
            assertEquals(startup.getString(R.string.v2_hd_event), startup.findViewById<TextView>(R.id.startup_current).text.toString())

            // A second sign-in plays the part of the next start of the app.
            val next = SignIn.asDemo()
            Cloud.await { tabContent(next).any { it is EventsFragment } }
            Cloud.settle()
            // build.toString() is the failure message, naming the build that failed. The list
            // equality means the events page is the only tab content, not one page among several.
            assertEquals(build.toString(), listOf(EventsFragment::class.java), tabContent(next).map { it.javaClass })
            assertTrue(next.supportActionBar!!.title!!.startsWith(startup.getString(R.string.v2_hd_event)))   // the title, with the panel's name in some builds
        }
    }

    @Test
    fun theCodeCheckLetsTheRightCodeThroughAndRefusesAWrongOne() {
        val main = SignIn.asDemo()
        val row = main.findViewById<View>(R.id.code)
        // The row only gets its click listener once the cloud reply arrives, so clicking before
        // that would do nothing.
        Cloud.await { row.hasOnClickListeners() }
        row.performClick()
        val pad = Drawer.dialog()
        // Maps each digit to the view id "button<digit>". "9876" presses button9, button8, button7
        // and button6. An id that isn't found gives a null view, and !! throws.
        fun press(code: String) = code.forEach { c ->
            pad.findViewById<View>(main.resources.getIdentifier("button$c", "id", main.packageName))!!.performClick()
        }
        ShadowToast.reset()
        press("9876")
        Cloud.await { ShadowToast.getTextOfLatestToast() != null }
        // The wrong code leaves the pad showing with a toast, and no screen opens.
        assertEquals(main.getString(R.string.v2_mg_master_code_wrong), ShadowToast.getTextOfLatestToast())
        assertTrue(pad.isShowing)
        // Drains the activities started so far, so the activity Drawer.follow reads next comes
        // from the right code.
        while (shadowOf(main).nextStartedActivity != null) Unit
        press("1111")                                                      // the master code
        // Compared by class name as a string.
        assertEquals("com.garlenex.fourSecure.drawerMenu.code.CodeActivity", Drawer.follow(main).javaClass.name)
    }

    @Test
    fun aNewSubAccountIsAddedToTheListAndDeleted() {
        val info = Drawer.open(SignIn.asDemo(), R.id.user_info)
        val add = info.findViewById<View>(R.id.add_slave_user_button)
        // Waits for both the profile and the add button's listener, because the button does
        // nothing before the reply.
        Cloud.await { info.findViewById<TextView>(R.id.email_textview).text.contains("@") && add.hasOnClickListeners() }
        add.performClick()
        val form = Drawer.dialog()
        // Unique per run, e.g. nanoTime ending in ...1234567 gives "sub34567". The same string is
        // used as the password-free check in the list later.
        val id = "sub" + System.nanoTime() % 100000
        form.findViewById<EditText>(R.id.userid_editText)!!.setText(id)
        form.findViewById<EditText>(R.id.password_editText)!!.setText("Subpass12")
        form.findViewById<EditText>(R.id.email_editText)!!.setText("$id@example.com")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Drawer.dialog(form).getButton(DialogInterface.BUTTON_POSITIVE).performClick()     // "updated": the list reloads
        val slaves = info.findViewById<ViewGroup>(R.id.slave_accounts)
        // The new sub-account's id appearing in the reloaded list shows the add went through.
        Cloud.await { texts(slaves).contains(id) }

        val del = Drawer.open(info, R.id.delete_slave_user_button)                   // DeleteAccountActivity
        val rows = del.findViewById<RecyclerView>(R.id.account_recycler_view)
        // Rows are only read once the adapter has items.
        Cloud.await { (rows.adapter?.itemCount ?: 0) > 0 }
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)                        // the newest is the last row
        Cloud.await { texts(rows).contains(id) }
        // Splits into whole tokens, so "demo" matches only an exact entry, not a longer id that
        // contains it.
        assertFalse(texts(rows).split(" ").contains("demo"))                          // not the signed-in account itself
        // Only rows that are laid out are children, which is why the list was scrolled to the last
        // row first.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(id) }
        row.findViewById<CheckBox>(R.id.delete_select_check_box).performClick()
        del.findViewById<Button>(R.id.delete_button).performClick()
        Drawer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // childCount > 0 keeps a list that is briefly empty during reload from passing.
        Cloud.await { rows.childCount > 0 && !texts(rows).contains(id) }
    }

    @Test
    fun userInfoChangesTheDateFormatAndThePhone() {
        val info = Drawer.open(SignIn.asDemo(), R.id.user_info)
        Cloud.await { info.findViewById<TextView>(R.id.email_textview).text.contains("@") }
        val format = info.findViewById<Spinner>(R.id.date_format_spinner)
        Drawer.settle(1500)                                                          // the replies still on their way
        // Picks a position other than the current one: 2 becomes 1, and 0 or 1 becomes 2. The
        // change then always reaches the server.
        val pick = if (format.selectedItemPosition == 2) 1 else 2
        format.setSelection(pick)
        Cloud.await { GlobalInfo.sUserInfo.mDateFormat == pick }                     // kept by the server's reply

        val phone = Drawer.open(info, R.id.phone_block)
        assertFalse(phone.findViewById<Spinner>(R.id.country_code).isEnabled)        // the flavor's locked country code
        // A new number each run, e.g. nanoTime ending in ...4321 gives "5554321".
        val number = "555" + System.nanoTime() % 10000
        phone.findViewById<EditText>(R.id.account_no_editText).setText(number)
        phone.findViewById<Button>(R.id.btn_save).performClick()
        // The phone screen finishes only after the save has been accepted.
        Cloud.await { phone.isFinishing }

        // A fresh sign-in and user-info screen read both values back from the server, not from the
        // screens just used.
        val again = Drawer.open(SignIn.asDemo(), R.id.user_info)
        // Shown as the locked country code, a dash, then the number, e.g. "1-5554321".
        Cloud.await { again.findViewById<TextView>(R.id.phone_textview).text.toString() == "1-$number" }
        Cloud.await { again.findViewById<Spinner>(R.id.date_format_spinner).selectedItemPosition == pick }
    }

    @Test
    fun anExistingAccountIsLinkedAndALockedOneAsksForTheCaptcha() { Flavors.with(Flavor4SecureUSFlavor()) {
        val list = Drawer.open(SignIn.asDemo(), R.id.account_list)                   // this flavor's drawer: the account list
        val slaves = list.findViewById<ViewGroup>(R.id.slave_accounts)
        // The existing list must be loaded before linking, or the later contains check could run
        // against an empty view.
        Cloud.await { texts(slaves).isNotBlank() }
        // Opens the add options and picks entry 1, then fills the link form and submits. It drains
        // started activities first, so Drawer.follow(list) afterwards sees only what this submit
        // starts. It returns the form so the caller can look up the dialog that follows it.
        fun link(account: String, password: String): android.support.v7.app.AlertDialog {
            list.findViewById<View>(R.id.add_slave_user_button).performClick()
            val options = Drawer.dialog()
            options.listView.let { it.performItemClick(it.adapter.getView(1, null, it), 1, 1L) }                          // link to an existing account
            val form = Drawer.dialog(options)
            form.findViewById<EditText>(R.id.userid_editText)!!.setText(account)
            form.findViewById<EditText>(R.id.password_editText)!!.setText(password)
            while (shadowOf(list).nextStartedActivity != null) Unit
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()            // REGISTER_LINK_USER_POST
            return form
        }
        val form = link("vdoor", "vdoor1234")
        Drawer.dialog(form).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The linked account shows in the list once the confirmation is accepted.
        Cloud.await { texts(slaves).contains("vdoor") }

        link("locked", "locked1234")                                                  // 018: the captcha screen
        val captcha = Drawer.follow(list)
        assertTrue(captcha is LoginCaptchaActivity)
        // The captcha screen is told it was opened for adding a linked user.
        assertEquals(LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER, captcha.intent.getSerializableExtra("captcha_entry"))
    } }

    @Test
    fun thePrivateGroupSwitchesTheGatewayAndThePrivateSettingsPageOpens() { Flavors.with(FlavorSecomMergeFlavor()) {
        val main = SignIn.asDemo("multi", "multi1234")
        val settings = Drawer.open(main, R.id.private_setting)
        val page = settings.findViewById<WebView>(R.id.activity_content_web)
        // The settings page's URL carries the signed-in account name.
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("account=multi"))

        val row = main.findViewById<View>(R.id.private_group)
        // Drains earlier starts, so the next request read is the one from this click.
        while (shadowOf(main).nextStartedActivity != null) Unit
        row.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The screen is started for a result, so it is built by hand from the requested intent to
        // run it.
        val group = Robolectric.buildActivity(PrivateGroupActivity::class.java, request.intent).setup().get()
        val list = group.findViewById<ListView>(R.id.private_group_lv)
        // Two gateways are listed for this account.
        Cloud.await { list.adapter.count == 2 }
        list.performItemClick(list.adapter.getView(1, null, list), 1, 0L)            // the other gateway
        Cloud.await { group.isFinishing }
        // Picking the other gateway switches the global MAC before the screen closes.
        assertEquals("00:1d:94:0a:1b:3d", GlobalInfo.sMacID)
        assertEquals(200, shadowOf(group).resultCode)
        // Hands the result back to the main screen by hand; the main screen reloads on receiving
        // it.
        shadowOf(main).receiveResult(request.intent, shadowOf(group).resultCode, null)   // the main screen reloads
        // The title becomes the security label plus " - " and the chosen gateway's name.
        Cloud.await { main.supportActionBar?.title?.toString() == main.getString(R.string.v2_hd_security) + " - Cabin" }
    } }

    @Test
    fun theAvatarShowsOnTheUserInfoWhereTheFlavorHasIt() { Flavors.with(Flavor4SecureUSFlavor()) {
        val login = SignIn.form()
        SignIn.submit(login, "multi", "multi1234")
        // Signing in with this account opens the panel selection instead of the main screen.
        val selection = Drawer.laidOut(login)                                       // the panel selection
        Cloud.await { selection.findViewById<TextView>(R.id.name_text_view).text.isNotEmpty() }    // USER_INFO
        // Drains earlier starts, so Drawer.follow returns the screen opened by the header click.
        while (shadowOf(selection).nextStartedActivity != null) Unit
        selection.findViewById<View>(R.id.user_header).performClick()
        val info = Drawer.follow(selection)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.avatar_block).visibility)
        val avatar = info.findViewById<ImageView>(R.id.avatar_imageView)
        Cloud.await(15_000) { avatar.drawable?.javaClass?.simpleName == "PicassoDrawable" }    // the loaded picture, not the placeholder
    } }
}
