/*
 * Shows a spinning waiting image while it either joins the phone to an auto-scanned access point
 * and then asks the device for its site-survey list, or asks for that list at once. onResume picks
 * the path. connectPhoneWifiToVDP_AP has setVDPAp enable or add the network, then a one-second
 * Timer polls the phone's Wi-Fi until the SSID matches, Wi-Fi is enabled and a network is
 * connected. Only then does it call doGetWifiScannedResult. Every request goes through the Volley
 * client built in onCreateView and is tagged with mTagString, so onPause can cancel it along with
 * the timers. A returned "aps" array opens the scanned-list fragment, and failures show a
 * non-cancelable retry dialog kept in mDialogs.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment3_VDPScan : CommandFragment() {

    /**
     * Passed to Volley as the maximum retry count, so each request is sent at most twice, starting
     * with a 15 second timeout.
     */
    private val HTTP_POST_RETRY_TIMES = 1
    /**
     * The poller ticks once a second, so this gives the phone about 20 seconds to join the access
     * point before the error dialog appears.
     */
    private val PHONE_CONNECTION_AVAIBLE_WAIT_TIMES = 20

    private var mVolleyClient:VolleyClient? = null
    private var mWaitingCursor: ImageView? = null
    private var mWaitForPhoneWifiFunctionalTimer: Timer? = null
    private var mDoOperation = true
    private var mDescription = ""
    internal var mAutoScannedWifiAP: WifiAP? = null
    internal var mWaitForPhoneReconnectionTimer: Timer? = null
    /**
     * Counts down once per poll tick and is reset to the full value at the start of every
     * connectPhoneWifiToVDP_AP call, so a retry from the dialog gets a fresh window.
     */
    internal var mPhoneReconnectionWaitTimes = PHONE_CONNECTION_AVAIBLE_WAIT_TIMES


    /**
     * Only read in onResume when no auto-scanned access point is set. False makes the screen just
     * animate, with no request sent.
     */
    fun setDoOperation(doOperation:Boolean){
        mDoOperation = doOperation
    }

    /**
     * When set before onResume, the fragment joins this access point first and ignores the
     * mDoOperation flag.
     */
    fun setmAutoScannedWifiAP(ap:WifiAP){
        mAutoScannedWifiAP = ap
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created. An empty string
     * keeps the layout's own text.
     */
    fun setDescription(s:String){
        mDescription = s
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Overriding addToRequestQueue gives every request from this fragment the same policy: 15
        // s initial timeout, one retry, default backoff and no caching. It also tags the request
        // so onPause can cancel it by mTagString.
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy = DefaultRetryPolicy(
                        15000,
                        HTTP_POST_RETRY_TIMES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add(req)
            }
        }

        val view = inflater.inflate(R.layout.fragment_wifi_setup3, container, false)

        mWaitingCursor = view.findViewById<View>(R.id.app_image_view) as ImageView
        val description = view.findViewById<View>(R.id.description) as TextView
        if (mDescription != "") {
            description.setText(mDescription!!)
        }

        return view
    }

    /**
     * Invalidates the cached IP cams, then either connects the phone to the
     * auto-scanned VDP access point or requests the site survey list directly.
     * */
    override fun onResume() {
        super.onResume()

        UIHelper.startAnimation(mWaitingCursor)

        DevicesCenter.getInstace().invalidateIPCams()
        if(mAutoScannedWifiAP != null){
            connectPhoneWifiToVDP_AP()
        }else{
            if(mDoOperation) {
                doGetWifiScannedResult()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling by tag stops pending responses from reaching listeners after the fragment is
        // paused. Both timers are also cancelled and nulled so the next onResume starts a fresh
        // poller.
        mVolleyClient!!.cancelAllRequests(mTagString)
        if(mWaitForPhoneReconnectionTimer != null){
            mWaitForPhoneReconnectionTimer!!.cancel()
            mWaitForPhoneReconnectionTimer = null
        }

        if(mWaitForPhoneWifiFunctionalTimer != null){
            mWaitForPhoneWifiFunctionalTimer!!.cancel()
            mWaitForPhoneWifiFunctionalTimer = null
        }
    }

    internal fun connectPhoneWifiToVDP_AP() {

        if(mAutoScannedWifiAP != null){
            mPhoneReconnectionWaitTimes = PHONE_CONNECTION_AVAIBLE_WAIT_TIMES
            val WifiSupplicantIntentFilter = IntentFilter()
            WifiSupplicantIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
            val ssid = mAutoScannedWifiAP!!.ssid as String
            setVDPAp(ssid)

            // Cancel any earlier poller first, so a retry does not leave two timers decrementing
            // the same counter.
            mWaitForPhoneReconnectionTimer?.cancel()
            mWaitForPhoneReconnectionTimer = null
            mWaitForPhoneReconnectionTimer = Timer()
            // Poll once per second until the phone is connected to the VDP access point
            mWaitForPhoneReconnectionTimer!!.schedule(object : TimerTask() {
                override fun run() {

                    // The counter is decremented before checking. Starting from 20, the first tick
                    // runs at 0 ms and leaves 19, and the twentieth tick, about 19 s in, reaches 0
                    // and triggers the timeout branch.
                    mPhoneReconnectionWaitTimes--
                    val wm = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val info = wm.connectionInfo
                    LogUtils.d("climax.4secure", "[WifiSetupFragment3_VDPScan][mWaitForPhoneReconnectionTimer] check WifiInfo, ssid = " + info.ssid)
                    // WifiInfo reports the SSID wrapped in double quotes, so they are stripped
                    // before comparing with the plain SSID held by the access point.
                    val connectedSsid = info.ssid.replace("\"", "")

                    // All three conditions must hold on the same tick: matching SSID, Wi-Fi
                    // enabled and an active connected network.
                    if (connectedSsid == mAutoScannedWifiAP!!.ssid && wm.wifiState == WifiManager.WIFI_STATE_ENABLED && isNetworkAvailable()) {
                        mWaitForPhoneReconnectionTimer?.cancel()
                        mWaitForPhoneReconnectionTimer = null
                        LogUtils.d("climax.4secure", "[WifiSetupFragment3_VDPScan][connectPhoneWifiToVDP_AP] wait for 15 secs to actually  new wifi connection functional " + info.ssid)
                        // Called on the Timer thread, but it only enqueues a Volley request, whose
                        // listeners Volley delivers on the main thread.
                        doGetWifiScannedResult()
                        return
                    }

                    // The success check runs first, so a connection found on the last tick still
                    // wins over the timeout.
                    if (mPhoneReconnectionWaitTimes <= 0) {
                        mWaitForPhoneReconnectionTimer?.cancel()
                        mWaitForPhoneReconnectionTimer = null

                        // The timer can fire after the fragment is detached, so the dialog is only
                        // shown while an activity exists, and it is built on the UI thread.
                        activity?.let {
                            requireActivity().runOnUiThread(Runnable{
                                // show error alert dialog to user
                                val builder = AlertDialog.Builder(context)
                                builder.setTitle("")
                                builder.setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error)
                                // Retry re-enters connectPhoneWifiToVDP_AP, which resets the
                                // counter, re-enables the network and starts a new poller.
                                builder.setPositiveButton(R.string.v2_retry) { dialog, which -> connectPhoneWifiToVDP_AP() }
                                builder.setNegativeButton(R.string.v2_wifi_wizard_manually_connect) { dialog, which ->
                                    val fmgr = requireActivity().supportFragmentManager
                                    val trans = fmgr.beginTransaction()
                                    trans.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                                    trans.replace(R.id.fragment_container, WifiSetupFragment2_LeaveAppDescription.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION).commit()
                                }
                                val dialog = builder.create()
                                // Non-cancelable, so the user has to choose retry or manual
                                // connection.
                                dialog.setCancelable(false)
                                mDialogs.add(dialog)
                                dialog.show()
                            })
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    /**
     * Returns true only when there is an active network whose info reports it as connected. With
     * no active network, the null info gives false.
     */
    internal fun isNetworkAvailable(): Boolean {
        var isNetworkAvailable = false
        val connectivityManager = MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected)
            isNetworkAvailable = true
        return isNetworkAvailable
    }

    /**
     * Steers the phone to the given SSID. It enables a saved configuration with that SSID if one
     * exists, or else adds an open (KeyMgmt NONE) configuration with priority 100 and enables
     * that.
     */
    private fun setVDPAp(ssid:String){
        val wifiManager = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // configuredNetworks may return null. It is treated as empty, which falls through to
        // adding a new configuration.
        val list = wifiManager.configuredNetworks ?: emptyList<WifiConfiguration>()

        var wifiConfigNetwork: WifiConfiguration? = null
        for (i in list) {
            // Saved configurations store the SSID in quotes, so for ssid abc the entry must read
            // "abc" with the quotes. The first match wins.
            if (i.SSID != null && i.SSID == "\"" + ssid + "\"") {
                wifiConfigNetwork = i
                break
            }
        }

        var networkId: Int = -1

        if (wifiConfigNetwork != null) {
            // Passing true disables the other saved networks, so the phone does not fall back to
            // its previous access point.
            wifiManager.enableNetwork(wifiConfigNetwork.networkId, true)
        } else {
            val wifiConfig = WifiConfiguration()
            wifiConfig.SSID = "\"" + ssid + "\""
            wifiConfig.status = WifiConfiguration.Status.DISABLED
            wifiConfig.priority = 100
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            wifiConfig.allowedAuthAlgorithms.clear()
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            wifiConfig.allowedAuthAlgorithms.clear()
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)

            networkId = wifiManager.addNetwork(wifiConfig)

            // Save the configuration and switch to the new network.
            wifiManager.saveConfiguration()
            // addNetwork returns -1 on failure. Nothing is enabled then, and the poller eventually
            // times out into the error dialog.
            if (networkId != -1) {
                wifiManager.enableNetwork(networkId, true)
            }
        }

    }

    /**
     * Sends the site-survey list command with an empty JSON body. Only a response with result
     * equal to 1 and an "aps" array moves on to the scanned-list fragment.
     */
    internal fun doGetWifiScannedResult() {
        val request = Command.makeCommandRequest(VDPCommands.VDP_COMMAND_PREFIX, VDPCommands.ACTION_WLSITESURVEYLIST, null, JSONObject(),
                Response.Listener<JSONObject> { response ->
                    LogUtils.d("climax.4secure", "Command response: " + response)
                    var aps: JSONArray? = null
                    try {
                        // A missing or non-integer "result" throws and is caught, so aps stays
                        // null. The same happens when result is not 1 or "aps" is absent.
                        if (response.getInt("result") == 1) {
                            try {
                                aps = response.getJSONArray("aps")
                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }

                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                    // With no list, the fragment stays on this screen with the animation stopped
                    // and no dialog shown.
                    if(aps != null){
                        val nextFragment = WifiSetupFragment4_ScannedListShown.newInstance()
                        nextFragment.setsWifiList(aps)
                        val fmgr = requireActivity().supportFragmentManager
                        val trans = fmgr.beginTransaction()
                        trans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        trans.replace(R.id.fragment_container,nextFragment, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN).commit()
                    }

                    // Runs for every successful response, whether or not the fragment navigated.
                    UIHelper.stopAnimation(mWaitingCursor)

                },
                Response.ErrorListener { error ->
                    // show error alert dialog to user
                    val builder = AlertDialog.Builder(context)
                    // Reached once the retry policy is used up or the device returns an error.
                    // Retry re-sends the same command, and cancel returns to the leave-app
                    // description screen with the reverse animation.
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error)
                    builder.setPositiveButton(R.string.v2_retry) { dialog, which -> doGetWifiScannedResult() }
                    builder.setNegativeButton(R.string.v2_cancel) { dialog, which ->
                        val fmgr = requireActivity().supportFragmentManager
                        val trans = fmgr.beginTransaction()
                        trans.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                        trans.replace(R.id.fragment_container, WifiSetupFragment2_LeaveAppDescription.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION).commit()
                    }
                    val dialog = builder.create()
                    dialog.setCancelable(false)
                    mDialogs.add(dialog)
                    dialog.show()
                })

        // mVolleyClient is created in onCreateView, so this must not be called before the view
        // exists.
        mVolleyClient!!.addToRequestQueue(request)
    }

    companion object {
        /**
         * Takes no arguments. The description, flag and access point are passed through the
         * setters before the fragment is shown.
         */
        fun newInstance(): WifiSetupFragment3_VDPScan {
            return WifiSetupFragment3_VDPScan()
        }
    }
}
