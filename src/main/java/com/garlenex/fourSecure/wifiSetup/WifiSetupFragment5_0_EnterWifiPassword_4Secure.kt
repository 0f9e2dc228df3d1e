/*
 * Sends the chosen Wi-Fi network's credentials to the device in two steps and moves the setup
 * wizard on when both succeed. A connect command goes first. A failed attempt schedules a delayed
 * resend, and after the retry limit a dialog that must be answered offers Retry or Cancel. On
 * success a second post with the same parameters follows, after which the wizard opens either the
 * device-name page or, for a login entry in the _4Secure and _4Both app types, a reset step. A
 * hidden waiting fragment is shown while requests run; onPause records its visibility so that
 * onResume can resend after an interruption.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment5_0_EnterWifiPassword_4Secure : CommandFragment() {
    /**
     * A new instance is added to the activity's fragment_container in a hidden state each time the
     * view is created. It is visible from the moment an attempt starts until the failure dialog or
     * the reset response hides it.
     */
    private lateinit var mWaitingCursorFragment: WifiSetupFragment3_VDPScan
    /**
     * Supplies the SSID, auth mode and encryption type for both requests, and the password when
     * mCustomWifi is true. It must be set before onCreateView, which reads the SSID.
     */
    private lateinit var mWifiAP: WifiAP
    private lateinit var mVolleyClient: VolleyClient

    private lateinit var mPasswordEditText: EditText
    private lateinit var mNextButton: Button
    private lateinit var mSelectedAP: TextView
    /**
     * Target of the Back button and of Cancel in the failure dialog for custom networks; when
     * null, both do nothing.
     */
    private var mPreviousFragment: Fragment? = null
    /**
     * When true, the password comes from mWifiAP instead of the text field, and the connect
     * request starts as soon as the view is built.
     */
    private var mCustomWifi: Boolean = false
    /**
     * Number of delayed resends already run in the current round, compared against
     * WIRELESS_CONNECT_RETRY_LIMIT.
     */
    private var mRetryCount: Int = 0
    /**
     * Holds every pending retry task so that onPause can drop them all in one call.
     */
    private val mRetryHandler = Handler()
    /**
     * Set in onPause when an attempt was in progress, and consumed once in onResume.
     */
    private var mResumeSetup = false
    /**
     * With a limit of 5 and a 5000 ms delay, a round is 1 first attempt plus up to 5 resends, so
     * at least 25 seconds pass before the dialog, not counting request time.
     */
    private val WIRELESS_CONNECT_DELAY_TIME: Long = 5000L
    private val WIRELESS_CONNECT_RETRY_LIMIT: Int = 5


    fun setWifiAP(wifiAP: WifiAP) {
        this.mWifiAP = wifiAP
    }

    fun setCustomWifi(customwifi: Boolean) {
        this.mCustomWifi = customwifi
    }

    fun setPreviousFragment(previousFragment: Fragment) {
        this.mPreviousFragment = previousFragment
    }

    /*
     * The method is called when Fragment should create its View object hierarchy
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Each request gets a 15000 ms timeout with 3 Volley retries and a backoff multiplier of
        // 1.0, so the timeout stays 15 s per try. The tag lets onPause cancel the requests this
        // fragment queued.
        mVolleyClient = object : VolleyClient(getContext()) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy = DefaultRetryPolicy(15000, 3, 1.0f)
                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add(req)
            }
        }
        mWaitingCursorFragment = WifiSetupFragment3_VDPScan()
        mWaitingCursorFragment.setDoOperation(false)
        mWaitingCursorFragment.setDescription(
            getString(R.string.v2_wifi_wizard_device_connect_to_wifi_loading_message))
        // Committing add and hide together puts the waiting fragment in place but keeps it
        // invisible until a request starts.
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, mWaitingCursorFragment)
            .hide(mWaitingCursorFragment)
            .commit()
        val view =
            inflater.inflate(R.layout.fragment_wifi_setup5, container, false)
        mNextButton = view.findViewById(R.id.next_button) as Button
        mNextButton.isEnabled = true
        val previousButton = view.findViewById(R.id.back_button) as Button
        mSelectedAP = view.findViewById(R.id.selected_wifi_name) as TextView
        mPasswordEditText = view.findViewById(R.id.password_text_field) as EditText
        val stepDots = view.findViewById(R.id.steps_indicator) as CircleIndicator

        // Appends the SSID after the label text that comes from the layout.
        mSelectedAP.text = mSelectedAP.text.toString() + " " + mWifiAP.ssid

        mNextButton.setOnClickListener {
            UIHelper.hideSoftKeyboard(requireActivity())
            showWaitingCursorFragment()
            doSetVDPWifiPassword()
        }

        previousButton.setOnClickListener{
            if (mPreviousFragment != null) {
                UIHelper.replaceFragmentWithAnimationBack(
                        activity as SingleFragmentActivity, mPreviousFragment!!)
            }
        }

        // Next is enabled only while the field holds at least one character; clearing the field
        // from the failure dialog disables it again.
        mPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
               mNextButton.isEnabled = s.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })
        // For a custom network the password is already known, so the connect step starts without
        // waiting for Next.
        if (mCustomWifi) {
            showWaitingCursorFragment()
            doSetVDPWifiPassword()
        }
        setStepDotsCount(stepDots)
        return view
    }

    override fun onPause() {
        super.onPause()
        // Cancelling by tag and clearing the handler stop both in-flight requests and scheduled
        // resends, so nothing fires while the fragment is paused.
        mVolleyClient.cancelAllRequests(mTagString)
        mRetryHandler.removeCallbacksAndMessages(null)
        // Records whether an attempt was interrupted. While the failure dialog is open the waiting
        // fragment is hidden, so nothing is resent on resume.
        mResumeSetup = !mWaitingCursorFragment.isHidden
    }

    override fun onResume() {
        super.onResume()
        // mRetryCount is not reset here, so a resumed round continues from the count it already
        // had.
        if (mResumeSetup) {
            mResumeSetup = false
            doSetVDPWifiPassword()
        }
    }

    private fun doSetVDPWifiPassword() {
        // The password is sent under both wpapsk and key, while ip_way and default_key_id are
        // fixed values.
        val params = HashMap<String, String>()
        params["ip_way"] = "2"
        params["ssid"] = mWifiAP.ssid as String
        params["auth_mode"] = mWifiAP.authMode as String
        params["encryp_type"] = mWifiAP.encryptType as String
        params["default_key_id"] = "0"
        if (mCustomWifi) {
            params["wpapsk"] = mWifiAP.wifipassword as String
            params["key"] = mWifiAP.wifipassword as String
        } else {
            params["wpapsk"] = mPasswordEditText.text.toString()
            params["key"] = mPasswordEditText.text.toString()
        }
        // A result of 1 moves on to the save step. Any other result, a body that is not JSON or
        // has no int result, and any network error all go to retryWirelessConnection.
        val request = Command.makePostStringRequest(
            VDPCommands.VDP_COMMAND_PREFIX,
            VDPCommands.ACTION_WIRELESS_CONNECT,
            null,
            params,
            Response.Listener { rsp ->
                LogUtils.d("climax.4secure", "Command response: $rsp")
                try {
                    val json = JSONObject(rsp)
                    if (json.getInt("result") == 1) {
                        doSaveVDPCondition()
                        LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] set wifi config succeeded")
                    } else {
                        retryWirelessConnection()
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    retryWirelessConnection()
                }
            },
            Response.ErrorListener {
                retryWirelessConnection()
            })
        mVolleyClient.addToRequestQueue(request)
    }

    /**
     * The counter is raised inside the delayed task, so it only counts retries that actually ran.
     * The dialog's "Retry" resets it, so it starts a fresh run of 5.
     */
    private fun retryWirelessConnection() {
        // Example: after the 5th resend fails, mRetryCount is 5, so instead of scheduling a 6th
        // resend it resets to 0 and shows the dialog.
        if (mRetryCount < WIRELESS_CONNECT_RETRY_LIMIT) {
            mRetryHandler.postDelayed({
                mRetryCount++
                doSetVDPWifiPassword()
                LogUtils.d("climax.4secure", "[VDP_WIRELESS_SETUP] Retry counts = $mRetryCount")
            }, WIRELESS_CONNECT_DELAY_TIME)
        } else {
            mRetryCount = 0
            failToConnectToWifiAP()
        }
    }

    private fun failToConnectToWifiAP() {
        // The cursor is hidden first so that onPause does not treat the attempt as pending while
        // the dialog is open.
        hideWaitingCursorFragment()
        val alertDialogBuilder = AlertDialog.Builder(context)
        // set title
        alertDialogBuilder.setTitle("")
        // set dialog message
        alertDialogBuilder
            .setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error)
            .setPositiveButton(R.string.v2_retry) { dialog, id ->
                mRetryCount = 0
                // Retry starts a new round with the count at 0 and shows the cursor again before
                // resending from the connect step.
                showWaitingCursorFragment()
                doSetVDPWifiPassword()
            }.setNegativeButton(R.string.v2_cancel) { dialog, id ->
                mPasswordEditText.setText("")
                // Cancel always clears the password. Only for custom networks does it also go back
                // to mPreviousFragment; otherwise the user stays on this page to enter a new
                // password.
                if (mCustomWifi) {
                    if (mPreviousFragment != null) {
                        UIHelper.replaceFragmentWithAnimationBack(
                            activity as SingleFragmentActivity,
                            mPreviousFragment!!
                        )
                    }
                }
            }

        // create alert dialog
        val dialog = alertDialogBuilder.create()
        // Because the dialog is not cancelable, it closes only through Retry or Cancel.
        dialog.setCancelable(false)
        mDialogs.add(dialog)
        // show it
        dialog.show()
    }

    /**
     * Posts the same parameters as the connect step, but under ACTION_WIRELESS_POST. Unlike that
     * step, any failure here shows the dialog at once, with no delayed resends.
     */
    private fun doSaveVDPCondition() {
        val params = HashMap<String, String>()
        params["ip_way"] = "2"
        params["ssid"] = mWifiAP.ssid as String
        params["auth_mode"] = mWifiAP.authMode as String
        params["encryp_type"] = mWifiAP.encryptType as String
        params["default_key_id"] = "0"
        if (mCustomWifi) {
            params["wpapsk"] = mWifiAP.wifipassword as String
            params["key"] = mWifiAP.wifipassword as String
        } else {
            params["wpapsk"] = mPasswordEditText.text.toString()
            params["key"] = mPasswordEditText.text.toString()
        }
        val request = Command.makePostStringRequest(
            VDPCommands.VDP_COMMAND_PREFIX,
            VDPCommands.ACTION_WIRELESS_POST,
            null,
            params,
            Response.Listener { rsp ->
                LogUtils.d("climax.4secure", "Command response: $rsp")
                try {
                    val json = JSONObject(rsp)
                    if (json.getInt("result") == 1) {
                        // For _4Secure or _4Both apps entered from login, a reset command follows
                        // and the finished page opens from its response. Every other combination
                        // opens the device-name page. The cast assumes the host is a
                        // WifiSetupActivity.
                        if (AppType.current == AppType._4Secure && (activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                            doResetVDP()
                            return@Listener
                        } else if (AppType.current == AppType._4Both && (activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                            doResetVDP()
                            return@Listener
                        }
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity,
                            WifiSetupFragment5_5_EnterDeviceName.newInstance())
                    } else {
                        failToConnectToWifiAP()
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    failToConnectToWifiAP()
                }
            },
            Response.ErrorListener { e ->
                VolleyClient.handleVolleyClientError(VDPCommands.ACTION_WIRELESS_POST, e)
                failToConnectToWifiAP()
            })
        mVolleyClient.addToRequestQueue(request)
    }

    private fun showWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .show(mWaitingCursorFragment)
            .commit()
    }

    private fun hideWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .hide(mWaitingCursorFragment)
            .commit()
    }

    /**
     * Sends ACTION_RESET with an empty JSON body. Only a result of 1 opens the finished page. Any
     * other result, a parse error or a network error just hides the waiting fragment and leaves
     * the user on this page without a dialog.
     */
    private fun doResetVDP() {
        val request = Command.makeCommandRequest(
            VDPCommands.VDP_COMMAND_PREFIX,
            VDPCommands.ACTION_RESET,
            null,
            JSONObject(),
            object : VolleyResponseListener(this, false) {
                override fun onResponseExecute(responseJsonObject: JSONObject, fragment: CommandFragment) {
                    LogUtils.d("climax.4secure", "Command response: $responseJsonObject")
                    val currentFragment = fragment as WifiSetupFragment5_0_EnterWifiPassword_4Secure
                    try {
                        // read the response
                        if (responseJsonObject.getInt("result") == 1) {
                            LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] reset VDP succeeded")
                            UIHelper.replaceFragmentWithAnimationNext(
                                    activity as SingleFragmentActivity, WifiSetupFragment6_Finished.newInstance())
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                    // Reached whether or not the result was 1, so the cursor does not stay up
                    // after a reset response.
                    currentFragment.hideWaitingCursorFragment()
                }
            },
            object : VolleyErrorListener(this@WifiSetupFragment5_0_EnterWifiPassword_4Secure, false, VDPCommands.ACTION_RESET) {
                override fun onErrorExecute(volleyError: VolleyError, fragment: CommandFragment) {
                    val currentFragment = fragment as WifiSetupFragment5_0_EnterWifiPassword_4Secure
                    currentFragment.hideWaitingCursorFragment()
                }
            })
        mVolleyClient.addToRequestQueue(request)
    }

    /**
     * Dot count and position depend on the app type and GlobalInfo.sXML_Version. For _4Both, any
     * version other than 6 gives 6 dots with index 3 current, and version 6 gives 5 dots.
     * Otherwise the count is 5 or 4 dots with index 2 current. A version of 6 removes one dot in
     * both branches.
     */
    private fun setStepDotsCount(stepDots: CircleIndicator) {
        if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                stepDots.count = 6
                stepDots.setCurrent(3)
            } else {
                stepDots.count = 5
                stepDots.setCurrent(3)
            }
        } else {
            if (GlobalInfo.sXML_Version != 6) {
                stepDots.count = 5
                stepDots.setCurrent(2)
            } else {
                stepDots.count = 4
                stepDots.setCurrent(2)
            }
        }
    }

    companion object {

        /**
         * Creates the fragment with no state. The caller must still call setWifiAP, and
         * setCustomWifi and setPreviousFragment where needed, before the view is created.
         */
        fun newInstance(): WifiSetupFragment5_0_EnterWifiPassword_4Secure {
            return WifiSetupFragment5_0_EnterWifiPassword_4Secure()
        }

    }
}
