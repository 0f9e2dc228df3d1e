/*
 * Checks that the package's launcher intent names LoginActivity, and that building LoginActivity
 * from that intent with Robolectric inflates the username, password and submit views.
 * Cloud.start() runs before anything is launched.
 */
package com.garlenex.fourSecure.login

import android.widget.Button
import android.widget.EditText
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun launcherShowsTheSignInForm() {
        Cloud.start()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test with a null-pointer error if the package declares no launcher
        // activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertTrue(launch.component!!.className == LoginActivity::class.java.name)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.username_text_field))
        assertNotNull(activity.findViewById<EditText>(R.id.password_text_field))
        assertNotNull(activity.findViewById<Button>(R.id.submit_button))
    }
}
