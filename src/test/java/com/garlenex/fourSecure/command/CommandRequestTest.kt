/*
 * Checks how Command.makeCommandRequest and Command.makePostStringRequest turn a base URL and a
 * "METHOD:path" command into a Volley request, and that the app's command constants carry the
 * expected method and path. The prefix before the colon picks the Volley method. GET and DELETE
 * put the JSON params into a form-encoded query, while POST and PUT send the JSON as the body. A
 * non-null token, even an empty one, becomes a token header. For device commands, the Wi-Fi
 * shadow's DHCP gateway decides the URL prefix.
 */
package com.garlenex.fourSecure.command

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import com.android.volley.Request
import com.android.volley.Response
import com.garlenex.fourSecure.GlobalInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** How a "METHOD:path" command becomes a request: method, URL, query string, body and token header. */
@RunWith(RobolectricTestRunner::class)
class CommandRequestTest {
    /**
     * These are no-op listeners: the tests only inspect the built requests and never send them.
     */
    private val ok = Response.Listener<JSONObject> { }
    private val okText = Response.Listener<String> { }
    private val fail = Response.ErrorListener { }

    @Test
    fun readsAndDeletesCarryTheParamsInTheQueryAndTheTokenInAHeader() {
        // For a GET, the params are form-encoded into the query in the order they were put, so "a
        // b&c" becomes a+b%26c and the ampersand cannot split the pair.
        val get = Command.makeCommandRequest("https://h/api/v2/", "GET:controller/00AA/mode", "tok1",
            JSONObject().put("area", "1").put("name", "a b&c"), ok, fail)
        assertEquals(Request.Method.GET, get.method)
        assertEquals("https://h/api/v2/controller/00AA/mode?area=1&name=a+b%26c", get.url)
        // The header map holds exactly the token and nothing else.
        assertEquals(mapOf("token" to "tok1"), get.headers)

        val delete = Command.makeCommandRequest("https://h/", "DELETE:room/00AA/data", "", JSONObject().put("room_id", "7"), ok, fail)
        assertEquals(Request.Method.DELETE, delete.method)
        assertEquals("https://h/room/00AA/data?room_id=7", delete.url)
        // an empty token still goes out as a header; only a null one leaves it off
        assertEquals(mapOf("token" to ""), delete.headers)
    }

    @Test
    fun writesCarryTheParamsInTheBodyOnly() {
        val body = JSONObject().put("account", "demo").put("password", "x:y")
        // With a null token there is no token header at all. The JSON body goes out verbatim, and
        // the URL gets no query even though params were given.
        val post = Command.makeCommandRequest("https://h/", "POST:auth/login", null, body, ok, fail)
        assertEquals(Request.Method.POST, post.method)
        assertEquals("https://h/auth/login", post.url)
        assertEquals(body.toString(), String(post.body))
        assertFalse(post.headers.containsKey("token"))

        val put = Command.makeCommandRequest("https://h/", "PUT:controller/00AA/pinCode", "t", JSONObject().put("a", "1"), ok, fail)
        assertEquals(Request.Method.PUT, put.method)
        assertEquals("https://h/controller/00AA/pinCode", put.url)
    }

    @Test
    fun aFormRequestSendsItsFieldsUrlEncodedWithTheToken() {
        // The form builder takes a map of fields rather than JSON and sends them as a form-encoded
        // body, so the space in the SSID becomes a plus.
        val form = Command.makePostStringRequest("http://192.168.1.1/v2/commands/", "POST:wireless/actions/connect", "t2",
            mutableMapOf("ssid" to "my net"), okText, fail)
        assertEquals(Request.Method.POST, form.method)
        assertEquals("http://192.168.1.1/v2/commands/wireless/actions/connect", form.url)
        // Only a prefix is checked, so whatever follows the first pair does not matter.
        assertTrue(String(form.body).startsWith("ssid=my+net"))
        assertEquals(mapOf("token" to "t2"), form.headers)
        assertTrue(form.bodyContentType.startsWith("application/x-www-form-urlencoded"))

        // The method still comes from the command prefix, here GET, whatever the builder's name
        // suggests.
        val noToken = Command.makePostStringRequest("http://h/", "GET:wireless/actions/wlsitesurvey", null, mutableMapOf(), okText, fail)
        assertEquals(Request.Method.GET, noToken.method)
        assertFalse(noToken.headers.containsKey("token"))
    }

    @Test
    fun theAppsCommandsGoToTheBaseUrlWithTheirMethodAndTheSignedInUsersPaths() {
        // These are set before the commands are read, and the user and panel paths below come out
        // with these values.
        GlobalInfo.sUserID = "someone"
        GlobalInfo.sMacID = "00AABB"
        val base = HomePortalCommands.commandPrefix
        assertTrue(base.startsWith("https://") && base.endsWith("/"))
        // Each command is built with an empty params object, so only the method and URL are
        // compared.
        fun req(c: String) = Command.makeCommandRequest(base, c, "t", JSONObject(), ok, fail)

        assertEquals(Request.Method.POST, req(HomePortalCommands.AUTH_LOGIN).method)
        assertEquals(base + "auth/logout", req(HomePortalCommands.AUTH_LOGOUT).url)
        req(HomePortalCommands.USER_INFO).let {
            assertEquals(Request.Method.GET, it.method)
            assertEquals(base + "userInformation/someone", it.url)
        }
        req(HomePortalCommands.PANEL_MODE_POST).let {
            assertEquals(Request.Method.POST, it.method)
            assertEquals(base + "controller/00AABB/mode/post", it.url)
        }
        assertEquals(Request.Method.PUT, req(HomePortalCommands.PIN_CODE_PUT).method)
        assertEquals(Request.Method.DELETE, req(HomePortalCommands.ROOM_ROOM_DATA_DELETE).method)
        assertEquals(Request.Method.GET, req(HomePortalCommands.ROOM_ROOM_DATA).method)
    }

    @Test
    fun deviceCommandsGoToTheGatewayOfTheNetworkJoinedNow() {
        // The shadow of Robolectric's Wi-Fi service lets the test set the DHCP info that the
        // device prefix is built from.
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        fun join(gateway: Int) = shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { this.gateway = gateway })
        join(0x0101A8C0) // 192.168.1.1, as the platform packs it
        assertEquals("http://192.168.1.1/v2/commands/", VDPCommands.VDP_COMMAND_PREFIX)
        // The prefix follows a second gateway, so it is computed on each read, not fixed at first
        // use.
        join(0x01F9A8C0)
        assertEquals("http://192.168.249.1/v2/commands/", VDPCommands.VDP_COMMAND_PREFIX)
        assertTrue(VDPCommands.ACTION_WLSITESURVEYLIST.startsWith("GET:"))
        assertTrue(VDPCommands.ACTION_WIRELESS_CONNECT.startsWith("POST:"))
    }
}
