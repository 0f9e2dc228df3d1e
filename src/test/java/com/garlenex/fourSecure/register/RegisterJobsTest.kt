package com.garlenex.fourSecure.register

import android.content.DialogInterface
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterJobsTest {

    private fun current(a: RegisterUserActivity): Fragment? = a.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** From the sign-in screen's "new user" to step 2 of the wizard. */
    private fun openStepTwo(): RegisterUserActivity {
        val login = SignIn.form()
        login.findViewById<Button>(R.id.new_user_button).performClick()
        val next = shadowOf(login).nextStartedActivity
        val reg = Robolectric.buildActivity(RegisterUserActivity::class.java, next).setup().get()
        reg.findViewById<Button>(R.id.next_button).performClick()
        Cloud.await { current(reg) is RegisterUserFragment2 }
        return reg
    }

    private fun fill(reg: RegisterUserActivity, account: String, mac: List<String>, password2: String = "Passw0rd1",
                     mail: String = "$account@example.com", address: String = "1 Main St") {
        fun t(id: Int, s: String) = reg.findViewById<EditText>(id).setText(s)
        t(R.id.username_text_field, account)
        t(R.id.email_text_field, mail)
        t(R.id.password_text_field, "Passw0rd1")
        t(R.id.confirm_password_text_field, password2)
        t(R.id.mac_address_4, mac[0]); t(R.id.mac_address_5, mac[1]); t(R.id.mac_address_6, mac[2])
        t(R.id.device_name_text_field, "New home")
        t(R.id.phone_number_text_field, "5550199")
        t(R.id.first_name_text_field, "New"); t(R.id.last_name_text_field, "User")
        t(R.id.address_text_field, address); t(R.id.city_text_field, "Springfield"); t(R.id.zip_code_text_field, "12345")
        reg.findViewById<Spinner>(R.id.time_zone_spinner).setSelection(1)
        reg.findViewById<Spinner>(R.id.state_spinner).setSelection(1)
        reg.findViewById<CheckBox>(R.id.agree_terms_checkBox).isChecked = true
    }

    private fun submitRefused(reg: RegisterUserActivity) {
        ShadowToast.reset()
        reg.findViewById<Button>(R.id.submit_button).performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(current(reg) is RegisterUserFragment2)
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun eachFieldRuleRefusesItsBadInput() {
        val reg = openStepTwo()
        val mac = listOf("7b", "01", "02")
        fill(reg, "rule" + System.nanoTime() % 100000, mac, password2 = "Other0pw9")
        submitRefused(reg)                                                  // passwords differ
        fill(reg, "rule" + System.nanoTime() % 100000, mac, mail = "not-an-address")
        submitRefused(reg)                                                  // bad e-mail
        fill(reg, "rule" + System.nanoTime() % 100000, listOf("7b", "01", ""))
        submitRefused(reg)                                                  // short MAC
        assertEquals(reg.getString(R.string.v2_mg_required_mac), ShadowToast.getTextOfLatestToast())
        fill(reg, "rule" + System.nanoTime() % 100000, mac, address = "")
        submitRefused(reg)                                                  // a required field empty
        assertEquals(reg.getString(R.string.v2_mg_geo_location_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theServersRefusalsShowTheirDialogs() {
        val reg = openStepTwo()
        fill(reg, "demo", listOf("7c", "03", "04"))                           // existing user
        reg.findViewById<Button>(R.id.submit_button).performClick()
        Cloud.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val d1 = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(reg.getString(R.string.v2_mg_name_exists_try_another), message(d1))
        d1.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        fill(reg, "fresh" + System.nanoTime() % 100000, listOf("0a", "1b", "2c"))   // the demo panel's MAC: in use
        reg.findViewById<Button>(R.id.submit_button).performClick()
        Cloud.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it !== d1 && it.isShowing } == true }
        val d2 = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(reg.getString(R.string.v2_mg_registration_has_been_registered_master), message(d2))
        assertTrue(current(reg) is RegisterUserFragment2)
    }
}
