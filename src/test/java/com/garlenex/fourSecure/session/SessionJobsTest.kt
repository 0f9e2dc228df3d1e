/*
 * Drives a signed-in demo MainActivity under Robolectric through three session paths: signing out
 * from the drawer, the automatic sign-out after idle time, and a mode change made by a second
 * client that must reach the security tab. Both sign-out tests end in assertBackAtSignIn, which
 * waits for the activity to finish, checks that LoginActivity was started and the GlobalInfo ids
 * were cleared, and asks the cloud whether the old token is still accepted.
 */
package com.garlenex.fourSecure.session

import android.os.Looper
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.login.LoginActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Sign out (from the drawer and on idle) and live updates pushed by the cloud. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signOutFromTheDrawer() {
        val main = SignIn.asDemo()
        // The token is read before signing out so that it can be checked against the cloud
        // afterwards.
        val token = GlobalInfo.sToken
        shadowOf(main).clickMenuItem(R.id.open_drawer)
        main.findViewById<android.view.View>(R.id.logout).performClick()
        assertBackAtSignIn(main, token)
    }

    @Test
    fun idleSignOut() {
        val main = SignIn.asDemo()
        val token = GlobalInfo.sToken
        // three minutes without a touch
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertBackAtSignIn(main, token)
        assertEquals(app.getString(R.string.v2_mg_idle_warning), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aModeChangedElsewhereShowsOnTheSecurityTab() {
        val main = SignIn.asDemo()
        Cloud.await { main.findViewById<TextView>(R.id.current_mode_textview)?.text?.isNotEmpty() == true }
        val mode = main.findViewById<TextView>(R.id.current_mode_textview)
        val away = app.getString(R.string.v2_security_mode_away)
        // The target mode is the opposite of what the label shows: if it reads the away text the
        // other phone disarms, otherwise it arms, so the label must change whatever the starting
        // mode.
        val next = if (mode.text.toString() == away) "disarm" else "arm"
        val shown = if (next == "arm") away else app.getString(R.string.v2_security_mode_disarm)

        // another phone of the same account changes the mode
        val other = OtherPhone.signIn()
        OtherPhone.call("POST", "controller/${GlobalInfo.sMacID}/mode/post", other, JSONObject().put("mode", next).put("area", "1"))

        Cloud.await(5_000) { mode.text.toString() == shown }
    }

    private fun assertBackAtSignIn(main: MainActivity, token: String) {
        // Waits for MainActivity to finish before reading the next started activity, so the intent
        // to LoginActivity has been issued.
        Cloud.await { main.isFinishing }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        assertEquals("", GlobalInfo.sUserID)
        assertEquals("", GlobalInfo.sMacID)
        // AUTH_LOGOUT ended the session at the cloud
        assertEquals(401, status("auth/check", token))
    }

    /**
     * Uses connect rather than call because call asserts 200, and here a 401 status is the
     * expected answer.
     */
    private fun status(path: String, token: String) = OtherPhone.connect("GET", path, token).responseCode
}
