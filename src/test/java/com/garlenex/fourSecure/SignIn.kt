package com.garlenex.fourSecure

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.garlenex.fourSecure.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signs in through the sign-in screen, as a person does, and starts the activity it opens. */
object SignIn {
    fun form(): LoginActivity {
        Cloud.start()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    fun submit(login: Activity, account: String, password: String) {
        login.findViewById<EditText>(R.id.username_text_field).setText(account)
        login.findViewById<EditText>(R.id.password_text_field).setText(password)
        login.findViewById<Button>(R.id.submit_button).performClick()
    }

    /** Signs in as [account] and returns the started main screen's activity. */
    fun asDemo(account: String = "demo", password: String = "demo1234"): MainActivity {
        val login = form()
        submit(login, account, password)
        var next: android.content.Intent? = null
        Cloud.await { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        Cloud.await { main.supportFragmentManager.fragments.isNotEmpty() }
        return main
    }
}
