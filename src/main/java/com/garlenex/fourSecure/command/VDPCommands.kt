/*
 * Builds the device's command URL prefix and the method-and-path strings of its commands, picking
 * the v1 or v2 form by whether the base_url resource contains "v2". The prefix is recomputed on
 * every read from the current Wi-Fi gateway. Each action string is computed once, on first access,
 * and then cached by lazy, so a later change to base_url would not alter it.
 */
package com.garlenex.fourSecure.command

import android.content.Context
import android.net.wifi.WifiManager
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import java.util.Locale

object VDPCommands {

    /**
     * The device's address is the gateway of the network joined now (its access point), so it is
     * read on each access; each path below picks its v1 or v2 form by whether the base_url
     * resource contains "v2".
     */
    val VDP_COMMAND_PREFIX : String
        get() {
            val wifi = MyApplication.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val gw = wifi.dhcpInfo.gateway
            // The gateway int keeps the first octet in its lowest byte, so shifting by 0, 8, 16
            // and 24 yields the octets in order; e.g. 0x0100007F gives 127.0.0.1. Locale.US keeps
            // the digits ASCII.
            val host = String.format(Locale.US, "%d.%d.%d.%d", gw and 0xff, gw shr 8 and 0xff, gw shr 16 and 0xff, gw shr 24 and 0xff)
            return "http://" + host + initVdpCommandPrefix()
        }
    private fun initVdpCommandPrefix() : String {
        val resString = UIHelper.getResString(R.string.base_url)
        return if (!resString.contains("v2")) {
            "/commands/"
        } else "/v2/commands/"
    }

    /**
     * Each action value has the form METHOD:path, with the HTTP method before the colon and the v1
     * or v2 path after it.
     */
    val ACTION_WLSITESURVEYLIST : String by lazy {
        initActionWlsitesurveylist()
    }
    private fun initActionWlsitesurveylist() : String {
        val resString = UIHelper.getResString(R.string.base_url)
        return if (!resString.contains("v2")) {
            "GET:wlsitesurveylist"
        } else "GET:wireless/actions/wlsitesurvey"
    }

    val ACTION_RESET : String by lazy {
        initActionReset()
    }

    private fun initActionReset() : String {
        val resString = UIHelper.getResString(R.string.base_url)
        return if (!resString.contains("v2")) {
            "POST:reset"
        } else "POST:panel/reset"
    }

    val ACTION_WIRELESS_CONNECT : String by lazy {
        initActionWirelessConnect()
    }




    private fun initActionWirelessConnect() : String {
        val resString = UIHelper.getResString(R.string.base_url)
        return if (!resString.contains("v2")) {
            "POST:wlconnect"
        } else "POST:wireless/actions/connect"
    }

    val ACTION_WIRELESS_POST : String by lazy {
        initActionWirelessPost()
    }

    private fun initActionWirelessPost() : String {
        val resString = UIHelper.getResString(R.string.base_url)
        return if (!resString.contains("v2")) {
            "POST:wlpost"
        } else "POST:wireless/actions/post"
    }

    val ACTION_DO_LEARN : String by lazy {
        initActionDoLearn()
    }

    private fun initActionDoLearn(): String {
        val resString = UIHelper.getResString(R.string.base_url)
        return if (!resString.contains("v2")) {
            "POST:dolearn"
        } else "POST:panel/actions/add_devices"
    }

    val ACTION_WIRELESS_TEST_CONNECT : String by lazy {
        initActionWirelessTestConnect()
    }

    /**
     * The v1 test form is the connect command with a test=1 query, while v2 uses a separate path.
     */
    private fun initActionWirelessTestConnect() : String {
        val resString = UIHelper.getResString(R.string.base_url)
        return if (!resString.contains("v2")) {
            "POST:wlconnect?test=1"
        } else "POST:wireless/actions/test/connect"
    }
}
