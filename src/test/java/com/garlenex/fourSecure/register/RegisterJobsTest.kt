package com.garlenex.fourSecure.register

import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.Drawer
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.flavor.FlavorBPFlavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.mainfragment.BRPDMainFragment
import com.garlenex.fourSecure.mainfragment.MainFragment
import android.view.View
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.garlenex.fourSecure.session.OtherPhone
import org.json.JSONObject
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
    fun aNewUserWithAPanelRegistersAndSignsIn() {
        val reg = openStepTwo()
        val n = System.nanoTime()
        val account = "new" + n % 1000000
        fill(reg, account, listOf("7a", "%02x".format((n / 7 % 256).toInt()), "%02x".format((n / 13 % 256).toInt())))
        reg.findViewById<Button>(R.id.submit_button).performClick()
        Cloud.await { current(reg) is RegisterUserFragmentFinished }

        // finished -> the billing page the server names, then back to sign in
        reg.findViewById<Button>(R.id.next_button).performClick()
        Cloud.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && message(it) == reg.getString(R.string.v2_mg_go_to_billing) } == true }
        while (shadowOf(reg).nextStartedActivity != null) Unit
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Cloud.await { reg.isFinishing }
        val browser = generateSequence { shadowOf(reg).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(browser.dataString!!.endsWith("static/billing"))
        assertTrue(reg.isFinishing)

        val login = SignIn.form()
        SignIn.submit(login, account, "Passw0rd1")
        var started: Intent? = null
        Cloud.await { shadowOf(login).nextStartedActivity?.also { started = it } != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        assertTrue(GlobalInfo.sToken.isNotEmpty())
    }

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
        val nameTaken = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(reg.getString(R.string.v2_mg_name_exists_try_another), message(nameTaken))
        nameTaken.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        fill(reg, "fresh" + System.nanoTime() % 100000, listOf("0a", "1b", "2c"))   // the demo panel's MAC: in use
        reg.findViewById<Button>(R.id.submit_button).performClick()
        Cloud.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it !== nameTaken && it.isShowing } == true }
        val macTaken = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(reg.getString(R.string.v2_mg_registration_has_been_registered_master), message(macTaken))
        assertTrue(current(reg) is RegisterUserFragment2)
    }

    @Test
    fun aVideoDoorStationRegistersWhereTheFlavorOffersTheChoice() { Flavors.with(FlavorSecomMergeFlavor()) {
        val login = SignIn.form()
        login.findViewById<Button>(R.id.new_user_button).performClick()
        val reg = Robolectric.buildActivity(RegisterUserActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        reg.findViewById<RadioGroup>(R.id.radio_group).check(R.id.radio_vdp)
        reg.findViewById<Button>(R.id.next_button).performClick()
        Cloud.await { current(reg) is RegisterUserFragment2 }
        val n = System.nanoTime()
        fill(reg, "door" + n % 1000000, listOf("7d", "%02x".format((n / 7 % 256).toInt()), "%02x".format((n / 13 % 256).toInt())))
        reg.findViewById<EditText>(R.id.mac_address_1).setText("00")                     // this flavor types all six bytes
        reg.findViewById<EditText>(R.id.mac_address_2).setText("1d")
        reg.findViewById<EditText>(R.id.mac_address_3).setText("94")
        reg.findViewById<Button>(R.id.submit_button).performClick()                      // REGISTER_IPCAM
        Cloud.await { current(reg) is RegisterUserFragmentFinished }
        reg.findViewById<Button>(R.id.next_button).performClick()                        // no service plan here: done
        assertTrue(reg.isFinishing)
    } }

    @Test
    fun aMultiPanelUserLinksAnExistingPanelFromThePanelSelection() { Flavors.with(Flavor4SecureUSFlavor()) {
        val login = SignIn.form()
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true        // the link sends the saved password
        SignIn.submit(login, "multi", "multi1234")
        val selection = Drawer.laidOut(login)
        val panels = selection.findViewById<RecyclerView>(R.id.panel_list)
        Cloud.await { panels.adapter?.itemCount == 2 }
        selection.findViewById<android.view.View>(R.id.add_panel_image_view).performClick()
        val reg = Drawer.follow(selection) as RegisterUserActivity
        reg.findViewById<Button>(R.id.next_button).performClick()
        Cloud.await { current(reg) is RegisterLinkPanelInfoFragment }
        fun t(id: Int, s: String) = reg.findViewById<EditText>(id).setText(s)
        t(R.id.mac_address_4, "0a"); t(R.id.mac_address_5, "1b"); t(R.id.mac_address_6, "6e")   // the front gate's station
        t(R.id.device_name_text_field, "Gate")
        reg.findViewById<Button>(R.id.submit_button).performClick()                      // REGISTER_LINK_PANEL_POST
        Cloud.await { current(reg) is RegisterUserFragmentFinished }

        val again = SignIn.form()
        SignIn.submit(again, "multi", "multi1234")
        val list = Drawer.laidOut(again).findViewById<RecyclerView>(R.id.panel_list)
        Cloud.await { list.adapter?.itemCount == 3 }
    } }

    @Test
    fun linkingAPanelToAnAccountLockedMeanwhileAsksForTheCaptcha() { Flavors.with(Flavor4SecureUSFlavor()) {
        val login = SignIn.form()
        SignIn.submit(login, "multi", "multi1234")
        val selection = Drawer.laidOut(login)
        val panels = selection.findViewById<RecyclerView>(R.id.panel_list)
        Cloud.await { (panels.adapter?.itemCount ?: 0) >= 2 }
        repeat(3) {                                                                      // wrong passwords elsewhere lock it
            val c = OtherPhone.connect("POST", "auth/login", null)
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(JSONObject().put("account", "multi").put("password", "wrong-pass1").toString().toByteArray()) }
            assertEquals(406, c.responseCode)
            c.disconnect()
        }
        selection.findViewById<android.view.View>(R.id.add_panel_image_view).performClick()
        val reg = Drawer.follow(selection) as RegisterUserActivity
        reg.findViewById<Button>(R.id.next_button).performClick()
        Cloud.await { current(reg) is RegisterLinkPanelInfoFragment }
        fun t(id: Int, s: String) = reg.findViewById<EditText>(id).setText(s)
        t(R.id.mac_address_4, "0a"); t(R.id.mac_address_5, "1b"); t(R.id.mac_address_6, "7f")
        t(R.id.device_name_text_field, "Shop")
        while (shadowOf(reg).nextStartedActivity != null) Unit
        reg.findViewById<Button>(R.id.submit_button).performClick()                      // REGISTER_LINK_PANEL_POST: "018"
        val captcha = Drawer.follow(reg) as LoginCaptchaActivity
        assertEquals(LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_PANEL, captcha.intent.getSerializableExtra("captcha_entry"))
        val image = captcha.findViewById<android.widget.ImageView>(R.id.captcha_image)
        Cloud.await { (image.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null }   // the image (and its cookie) is in
        captcha.findViewById<EditText>(R.id.captcha_input).setText("7Q4K")
        captcha.findViewById<Button>(R.id.submit_button).performClick()                  // unlocked: back to the link page
        Cloud.await { captcha.isFinishing }
        assertTrue(current(reg) is RegisterLinkPanelInfoFragment)
    } }

    @Test
    fun theThreePageVariantChecksTheIdThenRegistersWithTheLanguageAndTerms() {
        val account = "bpuser" + System.nanoTime() % 100000
        Flavors.with(FlavorBPFlavor()) {
            val login = SignIn.form()
            login.findViewById<Button>(R.id.new_user_button).performClick()
            val reg = Robolectric.buildActivity(RegisterUserActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            repeat(3) { reg.findViewById<Button>(R.id.next_button).performClick(); Drawer.settle(500) }   // three guide pictures
            Cloud.await { current(reg) is RegisterUserFragment2 }
            fun t(id: Int, s: String) = reg.findViewById<EditText>(id).setText(s)
            fun shown(id: Int) = reg.findViewById<android.view.View>(id).visibility == android.view.View.VISIBLE
            val next = reg.findViewById<Button>(R.id.next_button)

            t(R.id.userid_editText, "short")                                                  // page 1: too short an id
            next.performClick()
            assertEquals(reg.getString(R.string.v2_mg_account_username_too_short), reg.findViewById<TextView>(R.id.userid_error_text).text.toString())
            t(R.id.userid_editText, account); t(R.id.password_editText, "Passw0rd1"); t(R.id.password_confirm_editText, "Passw0rd1")
            t(R.id.email_editText, "$account@example.com"); t(R.id.mobilephone_editText, "5550142")
            next.performClick()                                                               // REGISTER_CHECK_USER_ID
            Cloud.await { shown(R.id.register_second_block) && !shown(R.id.register_first_block) }

            t(R.id.firstname_editText, "Bea"); t(R.id.lastname_editText, "Punkt"); t(R.id.address_editText, "2 Side St")
            t(R.id.state_editText, "Berlin"); t(R.id.zip_editText, "10115")
            next.performClick()
            assertTrue(shown(R.id.register_third_block))
            val n = System.nanoTime()
            t(R.id.mac_address_4, "7e"); t(R.id.mac_address_5, "%02x".format((n / 7 % 256).toInt())); t(R.id.mac_address_6, "%02x".format((n / 13 % 256).toInt()))
            t(R.id.panelname_editText, "Flat")
            Drawer.settle(100)
            val tos = reg.findViewById<TextView>(R.id.tos_label)
            Cloud.await { (tos.text as? android.text.Spanned)?.getSpans(0, tos.text.length, android.text.style.URLSpan::class.java)?.firstOrNull()?.url == Language.English.basicTosLink }
            reg.findViewById<CheckBox>(R.id.agree_terms_checkBox).isChecked = true
            next.performClick()                                                               // REGISTER_PANEL
            Cloud.await { current(reg) is RegisterUserFragmentFinished }
            reg.findViewById<Button>(R.id.next_button).performClick()
            assertTrue(reg.isFinishing)
        }
        val login = SignIn.form()                                                             // the account signs in
        SignIn.submit(login, account, "Passw0rd1")
        Cloud.await { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    /** A GX build: the new user picks a personal device, types its whole MAC (doRegisterBRPD) and signs in to its screen. */
    @Test
    fun aNewUserRegistersWithAPersonalDeviceAndSignsIn() = Flavors.with(null, AppType._GX) {
        val login = SignIn.form()
        login.findViewById<Button>(R.id.new_user_button).performClick()
        val reg = Robolectric.buildActivity(RegisterUserActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        reg.findViewById<RadioGroup>(R.id.radio_group).check(R.id.radio_vdp)                  // the personal device, not a panel
        reg.findViewById<Button>(R.id.next_button).performClick()
        Cloud.await { current(reg) is RegisterUserFragment2 }
        assertEquals(View.GONE, reg.findViewById<View>(R.id.device_name_text_field).visibility)
        val account = "gxnew" + System.nanoTime() % 100000
        fill(reg, account, listOf("0a", "1b", "a1"))                                          // the stand-in's unregistered device
        reg.findViewById<EditText>(R.id.mac_address_1).setText("00")
        reg.findViewById<EditText>(R.id.mac_address_2).setText("1d")
        reg.findViewById<EditText>(R.id.mac_address_3).setText("94")
        reg.findViewById<Button>(R.id.submit_button).performClick()                          // REGISTER_PANEL
        Cloud.await { current(reg) is RegisterUserFragmentFinished }

        val main = SignIn.asDemo(account, "Passw0rd1")
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is BRPDMainFragment)
    }
}
