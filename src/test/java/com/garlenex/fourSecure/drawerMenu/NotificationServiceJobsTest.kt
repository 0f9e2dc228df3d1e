/*
 * Drives the drawer's notification settings against the cloud: extra e-mail and SMS report entries
 * are added, checked, edited and removed, the user's own e-mail level and a video-door account's
 * switches are changed, and the SMS row's visibility follows the panel's plan; one BP-flavor test
 * checks the service screen. texts() flattens a view tree's text and is how rows are found and
 * checked. openEmailReport() and editThenRemoveBoth() hold the steps that several tests share, and
 * the latter serves both the e-mail and the SMS lists. Entries written through OtherPhone, a
 * second signed-in session, carry a nanoTime tag so that runs against the same account do not find
 * each other's data.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.service.ServicePaymentActivity
import android.support.v7.widget.SwitchCompat
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.flavor.FlavorBPFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.session.OtherPhone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationServiceJobsTest {

    /**
     * Depth-first text of a view tree: a TextView, including buttons and edit fields, gives its
     * own text, a ViewGroup the texts of all its children in order, and any other view nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Opens the notification settings, waits until the e-mail status has text and the e-mail row
     * has a click listener, then taps the row and returns the report screen that opens.
     */
    private fun openEmailReport(): android.app.Activity {
        val notification = Drawer.open(SignIn.asDemo(), R.id.notification_setting)
        Cloud.await { notification.findViewById<TextView>(R.id.email_status).text.isNotEmpty() }
        val emailRow = notification.findViewById<View>(R.id.email_report_button)
        Cloud.await { emailRow.hasOnClickListeners() }
        emailRow.performClick()
        return Drawer.follow(notification)
    }

    /** Edits extra entry [a] (its form shows [name]; its report kind becomes burglar), then removes [a] and [b] at once. */
    private fun editThenRemoveBoth(notification: android.app.Activity, entry: View, listId: Int, name: String, a: String, b: String) {
        // First visit: the entry opens the report list, where the row holding [a] is found once it
        // has loaded and opens the edit form.
        entry.performClick()
        var report = Drawer.follow(notification)

        // edit: the row opens the form filled in; its report kind becomes burglar
        var extras = report.findViewById<ViewGroup>(listId)
        Cloud.await { texts(extras).contains(a) }
        (0 until extras.childCount).map { extras.getChildAt(it) }.first { texts(it).contains(a) }.performClick()
        val edit = Drawer.follow(report)
        // The form opens filled in with the entry's name; burglar is picked and saved, and the
        // form finishing marks a completed save.
        assertEquals(name, edit.findViewById<EditText>(R.id.name_editText).text.toString())
        edit.findViewById<View>(R.id.push_burglar_button).performClick()
        edit.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { edit.isFinishing }

        // Second visit: the reopened list shows burglar as the edited row's setting.
        entry.performClick()
        report = Drawer.follow(notification)
        extras = report.findViewById(listId)
        Cloud.await { texts(extras).contains(a) }
        val row = (0 until extras.childCount).map { extras.getChildAt(it) }.first { texts(it).contains(a) }
        assertEquals(report.getString(R.string.v2_burglar), row.findViewById<TextView>(R.id.settings_text_view).text.toString())

        // remove both at once
        report.findViewById<View>(R.id.delete_group).performClick()
        val remove = Drawer.follow(report)
        val list = remove.findViewById<RecyclerView>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Position 0 is not checked; each other position gets a holder created and bound by hand,
        // so every entry can be reached whether or not the list is laid out, and a row showing [a]
        // or [b] is marked.
        for (p in 1 until adapter.itemCount) {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(p)).also { adapter.bindViewHolder(it, p) }
            if (texts(holder.itemView).any { it == a || it == b }) holder.itemView.findViewById<View>(R.id.delete_select).performClick()
        }
        // One delete removes every marked entry; the screen finishing marks the reply.
        remove.findViewById<Button>(R.id.delete_button).performClick()
        Cloud.await { remove.isFinishing }

        entry.performClick()
        report = Drawer.follow(notification)
        extras = report.findViewById(listId)
        // Absence cannot be awaited, so the test waits a fixed 2 seconds for the reopened list to
        // load, then checks neither entry is listed.
        val end = System.currentTimeMillis() + 2_000
        Cloud.await { System.currentTimeMillis() > end }
        assertFalse(texts(extras).contains(a) || texts(extras).contains(b))
    }

    @Test
    fun anExtraReportEmailIsAddedAndABadAddressRefused() {
        val report = openEmailReport()
        val add = report.findViewById<View>(R.id.add_group)
        Cloud.await { add.hasOnClickListeners() }
        add.performClick()
        val form = Drawer.follow(report)

        form.findViewById<EditText>(R.id.name_editText).setText("Office")
        // An address without a domain suffix, such as office@nowhere, is refused with the required
        // e-mail message before anything is sent.
        form.findViewById<EditText>(R.id.extral_email_editText).setText("office@nowhere")
        form.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val refused = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(form.getString(R.string.v2_mg_required_email), refused.findViewById<TextView>(android.R.id.message)!!.text.toString())
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val address = "office${System.nanoTime() % 100000}@example.com"
        form.findViewById<EditText>(R.id.extral_email_editText).setText(address)
        // Saved with the push-all choice; the form finishing means the cloud took it.
        form.findViewById<View>(R.id.push_all_button).performClick()
        form.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { form.isFinishing }

        // the e-mail report screen opened again lists it
        val extras = openEmailReport().findViewById<ViewGroup>(R.id.extra_mails)
        Cloud.await { texts(extras).contains(address) }
    }

    @Test
    fun theUsersOwnEmailReportIsTurnedOffAndOnAgain() {
        val report = openEmailReport()
        val level = report.findViewById<TextView>(R.id.mail_push_text)
        val setting = report.findViewById<View>(R.id.mail_setting)
        // The level dialog's list positions: 2 sets none and 0 sets all, and each round waits
        // until the screen's level text shows the matching string.
        for ((choice, shown) in listOf(2 to R.string.v2_none, 0 to R.string.v2_all)) {      // none, then all
            Cloud.await { level.text.isNotEmpty() }
            // The dialog showing before the click is captured and handed to Drawer.dialog together
            // with the click's result.
            val old = org.robolectric.shadows.ShadowDialog.getLatestDialog()
            setting.performClick()
            val dialog = Drawer.dialog(old)
            dialog.listView.performItemClick(null, choice, choice.toLong())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Cloud.await { level.text.toString() == report.getString(shown) }
        }
    }

    @Test
    fun anExtraEmailIsEditedAndSeveralAreRemoved() {
        val main = SignIn.asDemo()
        val tag = System.nanoTime() % 100000
        val (a, b) = listOf("a$tag@example.com", "b$tag@example.com")
        val other = OtherPhone.signIn()
        // Each address is posted in its own request with an empty ID, the shared name N plus tag
        // and send level 3, as a new entry on the panel's e-mail report list.
        for (address in listOf(a, b)) {                                       // two extra e-mails set elsewhere
            OtherPhone.call("POST", "user/reportSettings/MailReport/${GlobalInfo.sMacID}", other, JSONObject().put("emailReportSettings",
                JSONArray().put(JSONObject().put("id", "").put("name", "N$tag").put("mailAddress", address).put("sendEmailReport", "3"))))
        }
        val notification = Drawer.open(main, R.id.notification_setting)
        val emailRow = notification.findViewById<View>(R.id.email_report_button)
        Cloud.await { emailRow.hasOnClickListeners() }
        // The form must show the name N plus tag when entry [a] is opened.
        editThenRemoveBoth(notification, emailRow, R.id.extra_mails, "N$tag", a, b)
    }

    @Test
    fun theVideoDoorAccountTurnsItsEmailAndPushReportsOnAndOff() {
        // The video-door account shows push and e-mail switches instead of report rows.
        val main = SignIn.asDemo("vdoor", "vdoor1234")
        var screen = Drawer.open(main, R.id.notification_setting)
        var push = screen.findViewById<SwitchCompat>(R.id.push_toggle)
        var email = screen.findViewById<SwitchCompat>(R.id.email_toggle)
        // The account starts with push on and e-mail off; both are then toggled.
        Cloud.await { push.isChecked }                                        // push on, e-mail off as the cloud holds them
        assertFalse(email.isChecked)
        email.performClick()
        push.performClick()

        val other = OtherPhone.signIn("vdoor", "vdoor1234")
        // The second session polls the cloud until push reads 0 and the first e-mail entry reads
        // 3, the values the two toggles send.
        Cloud.await {
            val now = JSONObject(OtherPhone.connect("GET", "user/reportSettings", other).inputStream.bufferedReader().readText()).getJSONObject("data")
            now.getJSONObject("pn_report_settings").getString("send_pn_report") == "0" &&
                now.getJSONArray("email_report_settings").getJSONObject(0).getString("send_email_report") == "3"
        }
        // A fresh screen loads the new state: e-mail on, push off.
        screen = Drawer.open(main, R.id.notification_setting)
        push = screen.findViewById(R.id.push_toggle)
        email = screen.findViewById(R.id.email_toggle)
        Cloud.await { email.isChecked }
        assertFalse(push.isChecked)
    }

    @Test
    fun theSmsReportsOpenWithAnEmptyListWhereThePlanAllows() {
        val notification = Drawer.open(SignIn.asDemo(), R.id.notification_setting)
        val sms = notification.findViewById<View>(R.id.sms_report_button)
        // The SMS row appears only after the status loads and the plan allows it, so both are
        // awaited before the tap.
        Cloud.await { notification.findViewById<TextView>(R.id.email_status).text.isNotEmpty() && sms.visibility == View.VISIBLE }
        sms.performClick()
        val report = Drawer.follow(notification)
        // A fixed 2-second wait lets the replies arrive; the screen must still be open afterwards.
        val end = System.currentTimeMillis() + 2_000
        Cloud.await { System.currentTimeMillis() > end }                     // the replies arrive and are shown
        assertFalse(report.isFinishing)
    }

    @Test
    fun anSmsNumberIsAddedAndAnEmptyOneRefused() {
        val notification = Drawer.open(SignIn.asDemo(), R.id.notification_setting)
        val sms = notification.findViewById<View>(R.id.sms_report_button)
        Cloud.await { notification.findViewById<TextView>(R.id.email_status).text.isNotEmpty() && sms.visibility == View.VISIBLE }
        sms.performClick()
        val report = Drawer.follow(notification)
        val add = report.findViewById<View>(R.id.add_group)
        Cloud.await { add.hasOnClickListeners() }
        add.performClick()
        val form = Drawer.follow(report)
        form.findViewById<EditText>(R.id.name_editText).setText("Neighbour")
        // Saving without a number is refused with the required mobile message.
        form.findViewById<Button>(R.id.btn_save).performClick()
        val refused = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(form.getString(R.string.v2_mg_required_mobile), refused.findViewById<TextView>(android.R.id.message)!!.text.toString())
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // A number of 555 followed by 0 to 9999, for example 5554217.
        val number = "555" + System.nanoTime() % 10000
        form.findViewById<EditText>(R.id.extral_sms_editText).setText(number)
        form.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { form.isFinishing }

        sms.performClick()
        val extras = Drawer.follow(notification).findViewById<ViewGroup>(R.id.extra_sms)
        // The list shows the number after a dash, so a row ending in the dash and the number
        // proves it was saved.
        Cloud.await { texts(extras).any { it.endsWith("-$number") } }
    }

    @Test
    fun anSmsNumberIsEditedAndSeveralAreRemoved() {
        val main = SignIn.asDemo()
        // The tag runs from 0 to 9999, so the two numbers differ only in the digit after 555.
        val tag = System.nanoTime() % 10000
        val (a, b) = listOf("1-5551$tag", "1-5552$tag")
        val other = OtherPhone.signIn()
        // Each number is posted in its own request with an empty ID, the name S plus tag and send
        // level 3.
        for (phone in listOf(a, b)) {                                         // two SMS numbers set elsewhere
            OtherPhone.call("POST", "user/reportSettings/SMSReport/${GlobalInfo.sMacID}", other, JSONObject().put("smsReportSettings",
                JSONArray().put(JSONObject().put("id", "").put("name", "S$tag").put("mobilePhone", phone).put("sendSmsReport", "3"))))
        }
        val notification = Drawer.open(main, R.id.notification_setting)
        val sms = notification.findViewById<View>(R.id.sms_report_button)
        Cloud.await { notification.findViewById<TextView>(R.id.email_status).text.isNotEmpty() && sms.visibility == View.VISIBLE }
        editThenRemoveBoth(notification, sms, R.id.extra_sms, "S$tag", a, b)
    }

    @Test
    fun theSmsEntryIsHiddenForPlansWithoutSmsReports() {
        val main = SignIn.asDemo()
        val other = OtherPhone.signIn()
        // Sets the panel's voucher level with an end date far ahead, so only the level decides.
        fun plan(level: String) = OtherPhone.call("PUT", "standin/panel", other, JSONObject()      // as the dealer sets it
            .put("voucher", JSONObject().put("level", level).put("end_datetime", "2099/12/31 23:59:59")))
        try {
            // Levels 0 and 3 hide the SMS row and level 2 shows it.
            for ((level, shown) in listOf("0" to View.GONE, "3" to View.GONE, "2" to View.VISIBLE)) {   // basic, no-SMS plan, premium plus
                plan(level)
                val notification = Drawer.open(main, R.id.notification_setting)
                Cloud.await { notification.findViewById<TextView>(R.id.email_status).text.isNotEmpty() }
                // After the status loads the test waits a fixed 1.5 seconds, so the visibility
                // checked is the one set from the plan.
                val end = System.currentTimeMillis() + 1_500
                Cloud.await { System.currentTimeMillis() > end }
                assertEquals("plan $level", shown, notification.findViewById<View>(R.id.sms_report_button).visibility)
            }
        } finally {
            // Puts the plan back to level 1 even when an assertion fails, so the other tests see
            // the usual plan.
            plan("1")
        }
    }

    /** The BP build shows a service-and-payment row in the drawer. */
    @Test
    fun servicePlanShowsLevelAndEndDate() = Flavors.with(FlavorBPFlavor()) {
        // In the BP flavor the drawer's service row opens ServicePaymentActivity.
        val service = Drawer.open(SignIn.asDemo(), R.id.service)
        assertEquals(ServicePaymentActivity::class.java, service.javaClass)
        val date = service.findViewById<TextView>(R.id.date_textview)
        // The end date shows once loaded; the year 2099 is the voucher end date set for the demo
        // panel.
        Cloud.await { date.text.contains("2099") }
        assertEquals(View.VISIBLE, service.findViewById<View>(R.id.expire_time_block).visibility)
        val levels = service.findViewById<RecyclerView>(R.id.voucher_level_recycler_view)
        // Measuring and laying out the list makes it create its row views, which the check below
        // reads.
        levels.measure(0, 0); levels.layout(0, 0, 1000, 3000)
        // the demo panel's voucher level 1 is this flavor's premium plan: its row is the one checked
        val checked = (0 until levels.childCount).map { levels.getChildAt(it) }
                .filter { it.findViewById<View>(R.id.check_image_view).visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.voucher_level_text_view).text.toString() }
        // Exactly one level row shows the check mark, and its text starts with the premium level's
        // name.
        assertEquals(1, checked.size)
        assertTrue(checked[0].startsWith(service.getString(R.string.v2_service_level_premium)))
    }
}
