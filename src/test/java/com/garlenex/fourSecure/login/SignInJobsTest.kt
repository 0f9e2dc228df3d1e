/*
 * Drives the sign-in screens under Robolectric. SignIn.form() yields a login activity,
 * SignIn.submit sends credentials, and Cloud.await is given a condition that holds once the
 * asynchronous reply has changed the UI. Follow-on screens are never launched automatically: each
 * test reads the Intent the current activity started through shadowOf and builds the next activity
 * from it with Robolectric.buildActivity. Saved accounts and the locked state outlive a single
 * form, so the order of steps inside each test matters.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signInOpensTheMainScreen() {
        val main = SignIn.asDemo()
        // A non-empty token shows the sign-in stored its session before the main screen came up.
        assertTrue(GlobalInfo.sToken.isNotEmpty())
        assertTrue(main.supportFragmentManager.fragments.isNotEmpty())
    }

    @Test
    fun rememberMeAndTheSavedAccountListFillTheFormNextTime() {
        val login = SignIn.form()
        // Ticking remember me before submitting is what saves these credentials for the next form.
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true
        SignIn.submit(login, "demo", "demo1234")
        // Waiting for the MainActivity intent makes sure the sign-in finished, and the account was
        // saved, before a fresh form is opened.
        Cloud.await { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }

        val again = SignIn.form()
        val user = again.findViewById<AutoCompleteTextView>(R.id.username_text_field)
        val password = again.findViewById<EditText>(R.id.password_text_field)
        assertEquals("demo", user.text.toString())
        assertEquals("demo1234", password.text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked)

        // the saved accounts drop down under the account field; picking one fills its password
        user.setText("")
        // Both fields are emptied, so the later assertions can only pass if picking the drop-down
        // entry refills them.
        password.setText("")
        user.performClick()
        Cloud.await { user.isPopupShowing }
        // The drop-down list is reached by reading AutoCompleteTextView's private mPopup field
        // through reflection.
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(user) as ListPopupWindow
        assertEquals("demo", popup.listView!!.adapter.getItem(0))
        val list = popup.listView!!
        // Rows are laid out after the popup shows, and performItemClick needs a child view at
        // position 0.
        Cloud.await { list.childCount > 0 }
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        assertEquals("demo", user.text.toString())
        assertEquals("demo1234", password.text.toString())
    }

    @Test
    fun pickingAFilteredSavedAccountFillsItsOwnPassword() {
        // Each account is submitted with remember me ticked, waiting for a started activity before
        // the next one, so both end up saved.
        for ((account, pass) in listOf("demo" to "demo1234", "multi" to "multi1234")) {   // both saved
            val login = SignIn.form()
            login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true
            SignIn.submit(login, account, pass)
            Cloud.await { shadowOf(login).nextStartedActivity != null }
        }
        val again = SignIn.form()
        val user = again.findViewById<AutoCompleteTextView>(R.id.username_text_field)
        val password = again.findViewById<EditText>(R.id.password_text_field)
        password.setText("")
        user.setText("m")                                                     // lists multi only
        user.performClick()
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(user) as ListPopupWindow
        // All three conditions are needed: the popup is showing, the adapter is filtered down to
        // exactly one entry, and that row is laid out. Otherwise the click could land on a stale,
        // unfiltered row.
        Cloud.await { user.isPopupShowing && popup.listView?.adapter?.count == 1 && popup.listView!!.childCount > 0 }
        val list = popup.listView!!
        assertEquals("multi", list.adapter.getItem(0))
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        assertEquals("multi", user.text.toString())
        // The password was cleared, so this value can only come from the picked entry.
        assertEquals("multi1234", password.text.toString())
    }

    @Test
    fun wrongPasswordMarksTheFieldsAndStays() {
        val login = SignIn.form()
        SignIn.submit(login, "demo", "wrong-pass1")
        val error = login.findViewById<TextView>(R.id.wrong_password_reminder_text_view)
        // The reminder text is set only after the server's reply, hence the wait.
        Cloud.await { error.text.isNotEmpty() }
        assertEquals(app.getString(R.string.v2_mg_login_wrong_id_password), error.text.toString())
        // A rejected password leaves the password field empty.
        assertEquals("", login.findViewById<EditText>(R.id.password_text_field).text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun anEmptyFieldIsRefusedBeforeSending() {
        val login = SignIn.form()
        login.findViewById<EditText>(R.id.username_text_field).setText("demo")
        login.findViewById<EditText>(R.id.password_text_field).setText("")
        val submit = login.findViewById<Button>(R.id.submit_button)
        // Submit is disabled while either field is empty. It follows each text change at once,
        // with no await.
        assertFalse(submit.isEnabled)
        login.findViewById<EditText>(R.id.password_text_field).setText("demo1234")
        assertTrue(submit.isEnabled)
        login.findViewById<EditText>(R.id.username_text_field).setText("")
        assertFalse(submit.isEnabled)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aLockedAccountTypesTheCaptchaAndSignsInAgain() {
        val captcha = openCaptchaForLockedAccount()
        captcha.findViewById<EditText>(R.id.captcha_input).setText("7Q4K")
        captcha.findViewById<Button>(R.id.submit_button).performClick()
        // An accepted captcha shows an AlertDialog, and its positive button leads back to
        // LoginActivity.
        Cloud.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, started(captcha).component!!.className)

        // the account is restored: signing in now opens the main screen
        SignIn.asDemo("locked", "locked1234")
        assertEquals("locked", GlobalInfo.sUserID)
    }

    @Test
    fun aWrongCaptchaTextIsRefusedAndTheScreenStays() {
        val captcha = openCaptchaForLockedAccount()
        captcha.findViewById<EditText>(R.id.captcha_input).setText("XXXX")
        captcha.findViewById<Button>(R.id.submit_button).performClick()
        val message = captcha.findViewById<TextView>(R.id.message_text)
        // The wait is on the exact error string, so an unrelated message in message_text does not
        // satisfy it.
        Cloud.await { message.text.toString() == app.getString(R.string.v2_mg_login_captcha_error) }
        // No intent was started, so the captcha screen stays.
        assertNull(shadowOf(captcha).nextStartedActivity)
    }

    @Test
    fun forgotPasswordSendsTheMailAndReturnsToSignIn() {
        val forgot = openForgotPassword()
        forgot.findViewById<EditText>(R.id.username_text_field).setText("demo")
        forgot.findViewById<Button>(R.id.submit_button).performClick()
        Cloud.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, started(forgot).component!!.className)
        // Besides starting LoginActivity, the positive button finishes the forgot-password screen.
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun forgotPasswordForAnUnknownAccountSaysSoAndStays() {
        val forgot = openForgotPassword()
        // Earlier toasts are cleared so that only this submit's toast can end the wait.
        ShadowToast.reset()
        // The nanoTime suffix keeps the name in the range nobody0 to nobody99999, for example
        // nobody4217, and varies it from run to run.
        forgot.findViewById<EditText>(R.id.username_text_field).setText("nobody" + System.nanoTime() % 100000)
        forgot.findViewById<Button>(R.id.submit_button).performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.v2_mg_user_not_exist), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(forgot).nextStartedActivity)
    }

    /** The activity [a] starts next (a dialog button's click arrives through the main looper). */
    private fun started(a: android.app.Activity): android.content.Intent {
        var next: android.content.Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so it is captured
        // inside the condition rather than read a second time.
        Cloud.await { shadowOf(a).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun openForgotPassword(): LoginForgetPasswordActivity {
        val login = SignIn.form()
        login.findViewById<TextView>(R.id.forget_password_text_view).performClick()
        // The link starts its intent synchronously, so no wait is needed before reading it.
        val next = shadowOf(login).nextStartedActivity
        return Robolectric.buildActivity(LoginForgetPasswordActivity::class.java, next).setup().get()
    }

    /** Signs in as the locked account (locking it first, whatever earlier tests did) and opens the captcha screen it leads to. */
    private fun openCaptchaForLockedAccount(): LoginCaptchaActivity {
        val login = SignIn.form()
        // Three wrong-password attempts go straight to the login endpoint, bypassing the form, to
        // put the account in the locked state whatever earlier tests left behind.
        repeat(3) {
            val c = URL(app.getString(R.string.base_url) + "auth/login").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(JSONObject().put("account", "locked").put("password", "wrong-pass1").toString().toByteArray()) }
            // Reading responseCode makes HttpURLConnection send the request and wait for the reply
            // before disconnecting.
            c.responseCode
            c.disconnect()
        }
        // The correct password for a locked account leads to the captcha screen instead of the
        // main screen.
        SignIn.submit(login, "locked", "locked1234")
        var next: android.content.Intent? = null
        Cloud.await { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginCaptchaActivity::class.java.name, next!!.component!!.className)
        // The captcha_entry extra tells the captcha screen that it was reached from sign-in.
        assertEquals(LoginCaptchaActivity.CaptchaEntry.LOGIN, next!!.getSerializableExtra("captcha_entry"))
        val captcha = Robolectric.buildActivity(LoginCaptchaActivity::class.java, next).setup().get()
        val image = captcha.findViewById<ImageView>(R.id.captcha_image)
        Cloud.await { (image.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null }   // the image (and its cookie) is in
        return captcha
    }
}
