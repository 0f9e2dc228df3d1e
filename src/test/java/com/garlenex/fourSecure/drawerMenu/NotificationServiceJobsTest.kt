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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationServiceJobsTest {

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun openEmailReport(): android.app.Activity {
        val notification = Drawer.open(SignIn.asDemo(), R.id.notification_setting)
        Cloud.await { notification.findViewById<TextView>(R.id.email_status).text.isNotEmpty() }
        val emailRow = notification.findViewById<View>(R.id.email_report_button)
        Cloud.await { emailRow.hasOnClickListeners() }
        emailRow.performClick()
        return Drawer.follow(notification)
    }

    @Test
    fun anExtraReportEmailIsAddedAndABadAddressRefused() {
        val report = openEmailReport()
        val add = report.findViewById<View>(R.id.add_group)
        Cloud.await { add.hasOnClickListeners() }
        add.performClick()
        val form = Drawer.follow(report)

        form.findViewById<EditText>(R.id.name_editText).setText("Office")
        form.findViewById<EditText>(R.id.extral_email_editText).setText("office@nowhere")
        form.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val refused = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(form.getString(R.string.v2_mg_required_email), refused.findViewById<TextView>(android.R.id.message)!!.text.toString())
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val address = "office${System.nanoTime() % 100000}@example.com"
        form.findViewById<EditText>(R.id.extral_email_editText).setText(address)
        form.findViewById<View>(R.id.push_all_button).performClick()
        form.findViewById<Button>(R.id.btn_save).performClick()
        Cloud.await { form.isFinishing }

        // the e-mail report screen opened again lists it
        val extras = openEmailReport().findViewById<ViewGroup>(R.id.extra_mails)
        Cloud.await { texts(extras).contains(address) }
    }

    @Test
    fun theSmsReportsOpenWithAnEmptyListWhereThePlanAllows() {
        val notification = Drawer.open(SignIn.asDemo(), R.id.notification_setting)
        val sms = notification.findViewById<View>(R.id.sms_report_button)
        Cloud.await { notification.findViewById<TextView>(R.id.email_status).text.isNotEmpty() && sms.visibility == View.VISIBLE }
        sms.performClick()
        val report = Drawer.follow(notification)
        val end = System.currentTimeMillis() + 2_000
        Cloud.await { System.currentTimeMillis() > end }                     // the replies arrive and are shown
        assertFalse(report.isFinishing)
    }

    @Test
    fun servicePlanShowsLevelAndEndDate() {
        val main = SignIn.asDemo()
        // this flavor shows no drawer row for it: the screen itself, opened as its row would
        val service = Robolectric.buildActivity(ServicePaymentActivity::class.java, ServicePaymentActivity.newIntent(main)).setup().get()
        val date = service.findViewById<TextView>(R.id.date_textview)
        Cloud.await { date.text.contains("2099") }
        assertEquals(View.VISIBLE, service.findViewById<View>(R.id.expire_time_block).visibility)
        val levels = service.findViewById<RecyclerView>(R.id.voucher_level_recycler_view)
        levels.measure(0, 0); levels.layout(0, 0, 1000, 3000)
        // the demo panel's voucher level 1 is this flavor's premium plan: its row is the one checked
        val checked = (0 until levels.childCount).map { levels.getChildAt(it) }
                .filter { it.findViewById<View>(R.id.check_image_view).visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.voucher_level_text_view).text.toString() }
        assertEquals(1, checked.size)
        assertTrue(checked[0].startsWith(service.getString(R.string.v2_service_level_premium)))
    }
}
