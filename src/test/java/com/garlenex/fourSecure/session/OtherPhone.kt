/*
 * Lets a test act as a second client of the same account by sending raw HttpURLConnection requests
 * to the app's configured base_url. connect only builds a request, call sends a JSON body,
 * requires HTTP 200 and parses the JSON reply, and signIn posts credentials to auth/login and
 * returns the token that later calls put in the "token" header.
 */
package com.garlenex.fourSecure.session

import com.garlenex.fourSecure.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** A second phone of the same account, talking to the cloud stand-in directly (changes made elsewhere). */
object OtherPhone {
    fun connect(method: String, path: String, token: String?): HttpURLConnection {
        val base = RuntimeEnvironment.getApplication().getString(R.string.base_url)
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // A null token sends no token header, which the sign-in request relies on.
        if (token != null) c.setRequestProperty("token", token)
        return c
    }

    fun call(method: String, path: String, token: String?, body: JSONObject): JSONObject {
        val c = connect(method, path, token)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, c.responseCode)
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun signIn(account: String = "demo", password: String = "demo1234"): String =
        call("POST", "auth/login", null, JSONObject().put("account", account).put("password", password)
            .put("login_entry", "Homeportal-1")).getString("token")
}
