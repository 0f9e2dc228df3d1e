package com.garlenex.fourSecure.login

import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {

    @Test
    fun signInOpensTheMainScreen() {
        val main = SignIn.asDemo()
        assertTrue(GlobalInfo.sToken.isNotEmpty())
        assertTrue(main.supportFragmentManager.fragments.isNotEmpty())
    }

    @Test
    fun wrongPasswordMarksTheFieldsAndStays() {
        val login = SignIn.form()
        SignIn.submit(login, "demo", "wrong-pass1")
        val error = login.findViewById<TextView>(R.id.wrong_password_reminder_text_view)
        Cloud.await { error.text.isNotEmpty() }
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun anEmptyFieldIsRefusedBeforeSending() {
        val login = SignIn.form()
        SignIn.submit(login, "demo", "")
        val error = login.findViewById<TextView>(R.id.wrong_password_reminder_text_view)
        assertTrue(error.text.isNotEmpty())
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }
}
