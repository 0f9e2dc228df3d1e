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
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Sign out (from the drawer and on idle) and live updates pushed by the cloud. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signOutFromTheDrawer() {
        val main = SignIn.asDemo()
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
        val mode = main.findViewById<TextView>(R.id.current_mode_textview)
        Cloud.await { mode.text.isNotEmpty() }
        val away = app.getString(R.string.v2_security_mode_away)
        val next = if (mode.text.toString() == away) "disarm" else "arm"
        val shown = if (next == "arm") away else app.getString(R.string.v2_security_mode_disarm)

        // another phone of the same account changes the mode
        val other = call("POST", "auth/login", null,
            JSONObject().put("account", "demo").put("password", "demo1234").put("login_entry", "Homeportal-1")).getString("token")
        call("POST", "controller/${GlobalInfo.sMacID}/mode/post", other, JSONObject().put("mode", next).put("area", "1"))

        Cloud.await(5_000) { mode.text.toString() == shown }
    }

    private fun assertBackAtSignIn(main: MainActivity, token: String) {
        Cloud.await { main.isFinishing }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        assertEquals("", GlobalInfo.sUserID)
        assertEquals("", GlobalInfo.sMacID)
        // AUTH_LOGOUT ended the session at the cloud
        assertEquals(401, status("auth/check", token))
    }

    private fun connect(method: String, path: String, token: String?): HttpURLConnection {
        val c = URL(app.getString(R.string.base_url) + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token != null) c.setRequestProperty("token", token)
        return c
    }

    private fun status(path: String, token: String) = connect("GET", path, token).responseCode

    private fun call(method: String, path: String, token: String?, body: JSONObject): JSONObject {
        val c = connect(method, path, token)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, c.responseCode)
        return JSONObject(c.inputStream.bufferedReader().readText())
    }
}
