/*
 * Collects a name for a device and registers it with the panel through two commands. Next shows a
 * loading overlay and sends a learn request with the panel MAC and the typed name. A result of 1
 * chains into a reset request, whose success opens the finished screen. Any other outcome of the
 * learn shows a dialog that leads back to the scan screen. onPause cancels every tagged request
 * and records whether the overlay was visible, and onResume sends the learn again in that case.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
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

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment5_5_EnterDeviceName : CommandFragment() {

    private lateinit var mDeviceNameEditText: EditText
    private lateinit var mNextButton: Button

    private lateinit var mVolleyClient: VolleyClient
    /**
     * Created and added hidden in onCreateView. Its hidden state is the only signal onPause uses
     * to tell that a command is still running.
     */
    private lateinit var mWaitingCursorFragment: WifiSetupFragment3_VDPScan
    /**
     * Set by onPause and consumed once by onResume.
     */
    private var mResumeLearn = false

    companion object {
        fun newInstance(): WifiSetupFragment5_5_EnterDeviceName {
            return WifiSetupFragment5_5_EnterDeviceName()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every request sent through this client gets a 15 s initial timeout, up to 3 retries and
        // no caching. Each also carries mTagString, so the single cancelAllRequests call in
        // onPause reaches both the learn and the reset.
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy = DefaultRetryPolicy(15000, 3, 1.0f)
                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add(req)
            }
        }

        // Loading overlay, added hidden and shown while the device is being learned
        mWaitingCursorFragment = WifiSetupFragment3_VDPScan()
        mWaitingCursorFragment.setDoOperation(false)
        mWaitingCursorFragment.setDescription(getString(R.string.v2_wifi_wizard_learning_loading_message))
        // The overlay goes into the activity's fragment manager, not a child manager. The later
        // show and hide transactions must use that same manager to find it.
        requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, mWaitingCursorFragment).hide(mWaitingCursorFragment).commit()

        val view = inflater.inflate(R.layout.fragment_wifi_setup5_5, container, false)

        mDeviceNameEditText = view.findViewById(R.id.name_text_field)
        mNextButton = view.findViewById(R.id.next_button)
        // Only the text watcher below turns this back on, so learning cannot start while the field
        // is empty.
        mNextButton.isEnabled = false
        val stepdots = view.findViewById<CircleIndicator>(R.id.steps_indicator)
        // The overlay is shown before the request goes out, so a pause at any point after this
        // click counts as an interrupted learn.
        mNextButton.setOnClickListener {
            showWaitingCursorFragment()
            doLearnDevice()
        }
        mDeviceNameEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                //If text length is greater than 0, enable next button
                mNextButton.isEnabled = charSequence.isNotEmpty()
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
        setStepDotsCount(stepdots)
        return view
    }

    override fun onPause() {
        super.onPause()

        // Cancelled Volley requests deliver no callback, so no learn or reset listener runs after
        // the fragment pauses; the learning that the overlay waited for is sent again on resume.
        mVolleyClient.cancelAllRequests(mTagString)
        // The overlay stays visible through both the learn and the reset. A pause during either
        // therefore makes onResume start over from the learn command.
        mResumeLearn = !mWaitingCursorFragment.isHidden
    }

    override fun onResume() {
        super.onResume()
        if (mResumeLearn) {
            // The flag is cleared before resending, so a later resume repeats the learn only if
            // onPause sets the flag again.
            mResumeLearn = false
            doLearnDevice()
        }
    }

    /**
     * The reply arrives as a string and is parsed as JSON. For example, {"result":1} leads to the
     * reset with the overlay still shown. {"result":0}, unparsable text or a network error all end
     * in failToLearnDevice.
     */
    private fun doLearnDevice() {
        val params = HashMap<String, String>()
        params["panel_mac"] = GlobalInfo.sMacID
        params["dev_name"] = mDeviceNameEditText.text.toString()

        val request: StringRequest = Command.makePostStringRequest(VDPCommands.VDP_COMMAND_PREFIX, VDPCommands.ACTION_DO_LEARN, null, params, Response.Listener { response ->
            LogUtils.d("climax.4secure", "Command response: $response")
            try {
                val jObj = JSONObject(response)
                if (jObj.getInt("result") == 1) {
                    // The overlay is left visible here; the reset's listeners hide it.
                    doResetVDP()
                    LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] add to panel succeeded")
                } else {
                    failToLearnDevice()
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                failToLearnDevice()
            }
        }, Response.ErrorListener { error ->
            VolleyClient.handleVolleyClientError(VDPCommands.ACTION_DO_LEARN, error)
            failToLearnDevice()
        })
        mVolleyClient.addToRequestQueue(request)
    }

    /**
     * Hides the overlay first, so the dialog is not covered by it. setCancelable(false) blocks
     * back and outside taps, which leaves the reconnect button, back to a new scan screen, as the
     * only way out.
     */
    private fun failToLearnDevice() {
        hideWaitingCursorFragment()
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("")
        alertDialogBuilder
                .setMessage(R.string.v2_wifi_wizard_learning_error)
                .setPositiveButton(R.string.v2_wifi_wizard_reconnect) { dialogInterface, i ->
                    UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity, WifiSetupFragment3_VDPScan.newInstance())
                }
        val dialog = alertDialogBuilder.create()
        dialog.setCancelable(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Sends the reset with an empty JSON body. Only a result of 1 moves on to the finished screen.
     * Any other result, a JSON error or a network error just hides the overlay and leaves the user
     * on this screen with no message.
     */
    private fun doResetVDP() {
        val request: JsonObjectRequest = Command.makeCommandRequest(VDPCommands.VDP_COMMAND_PREFIX, VDPCommands.ACTION_RESET, null, JSONObject(),
                responseListener = object : VolleyResponseListener(this, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        LogUtils.d("climax.4secure", "Command response: $responseJsonObject")
                        // The listener works on the fragment it hands back rather than on the
                        // outer instance.
                        val fragment = referencedFragment as WifiSetupFragment5_5_EnterDeviceName
                        try {
                            if (responseJsonObject.getInt("result") == 1) {
                                LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] reset VDP succeeded")
                                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment6_Finished.newInstance())
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                        // Runs after the try for every parsed reply, so the overlay is hidden
                        // whether or not the reset succeeded.
                        fragment.hideWaitingCursorFragment()
                    }
                },
                errorListener = object : VolleyErrorListener(this@WifiSetupFragment5_5_EnterDeviceName, false, VDPCommands.ACTION_RESET) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        (referencedFragment as WifiSetupFragment5_5_EnterDeviceName).hideWaitingCursorFragment()
                    }
                })
        mVolleyClient.addToRequestQueue(request)
    }

    private fun showWaitingCursorFragment() {
        // commit() schedules the transaction rather than running it immediately, so the overlay
        // appears on the next pass of the fragment manager.
        requireActivity().supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(mWaitingCursorFragment).commit()
    }

    private fun hideWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(mWaitingCursorFragment).commit()
    }

    /**
     * The dot count depends on the app type and on whether sXML_Version is 6. The current index
     * depends only on the app type. For example, _4Both with version 5 gives 6 dots at index 4,
     * while version 6 gives 5 dots at the same index.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.count = 6
                stepdots.current = 4
            } else {
                stepdots.count = 5
                stepdots.current = 4
            }
        } else {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.count = 5
                stepdots.current = 3
            } else {
                stepdots.count = 4
                stepdots.current = 3
            }
        }
    }
}
