/*
 * Loads the SCAIP registration settings from the home portal each time the screen resumes, and
 * lets the user edit and save them. onCreateView binds the buttons and fields, and onResume calls
 * initData to send SCAIP_GET. ResponseListener fills the fields and mScaip from the reply's "data"
 * object. Save sends the edited values with SCAIP_REGISTER, and PostResponseListener closes the
 * activity once the reply passes the check. The listeners cast the referenced fragment to
 * ScaipFragment to reach its fields.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Scaip

import org.json.JSONException
import org.json.JSONObject

class ScaipFragment : PollingCommandFragment() {

    /**
     * Stays null until a SCAIP_GET reply carrying all five keys has been parsed.
     */
    var mScaip: Scaip? = null

    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button

    private lateinit var mAccountNoEditText: EditText
    private lateinit var mPhoneNoeditText: EditText
    private lateinit var mServerEditText: EditText
    private lateinit var mServerPortEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_scaip, container, false)

        mSaveBtn = view.findViewById(R.id.btn_save) as Button
        // The lambda reads the EditText fields assigned further down. This works because it runs
        // only on a click, after onCreateView has finished assigning them.
        mSaveBtn.setOnClickListener(View.OnClickListener {
            // Save silently does nothing unless the account, phone and server fields are
            // non-empty. The separate port field is not checked here; the port comes only from the
            // server field.
            if (mAccountNoEditText.text.length > 0 && mPhoneNoeditText!!.text.length > 0 && mServerEditText.text.length > 0) {

                val jsonToSend = JSONObject()
                try {
                    jsonToSend.put("scaip_no", mAccountNoEditText.text)
                    jsonToSend.put("default_phone_number", mPhoneNoeditText.text)
                    // The server field holds either "host" or "host:port"
                    val server = mServerEditText.text.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    jsonToSend.put("server_ip", server[0])
                    if (server.size > 1) {
                        jsonToSend.put("server_port", server[1])
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                sendRESTCommand(HomePortalCommands.SCAIP_REGISTER, GlobalInfo.sToken, jsonToSend,
                        PostResponseListener(this, true),
                        ErrorListener(this, true),
                        true,
                        null)
            }
        })

        mCancelBtn = view.findViewById(R.id.btn_cancel) as Button
        mCancelBtn.setOnClickListener(View.OnClickListener {
            // Closes the hosting activity without sending anything.
            finishCurrentActivity()
        })

        mAccountNoEditText = view.findViewById(R.id.account_no_editText) as EditText
        mPhoneNoeditText = view.findViewById(R.id.phone_number_editText) as EditText
        mServerEditText = view.findViewById(R.id.server_editText) as EditText
        mServerPortEditText = view.findViewById(R.id.port_editText) as EditText

        return view
    }

    /**
     * Reloading on every resume overwrites any unsaved edits in the fields once the reply arrives.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }

    private fun initData() {
        // The request body is empty; only the token is passed with SCAIP_GET.
        val jsonToSend = JSONObject()

        sendRESTCommand(HomePortalCommands.SCAIP_GET, GlobalInfo.sToken, jsonToSend,
                ResponseListener(this, true),
                ErrorListener(this, true),
                true,
                null)
    }

    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The fields are touched only when the reply passes the shared response check.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as ScaipFragment

                try {
                    // The getJSONObject and getString calls throw JSONException when a key is
                    // missing. That skips the remaining steps, so mScaip and the fields stay as
                    // they were.
                    val dataObject = responseJsonObject.getJSONObject("data")
                    if (dataObject != null) {
                        val acctNo = dataObject.getString("scaip_no")
                        val phoneNo = dataObject.getString("default_phone_number")
                        val activate = dataObject.getString("activate")
                        val serverIP = dataObject.getString("server_ip")
                        val serverPort = dataObject.getString("server_port")

                        fragment.mScaip = Scaip(acctNo, phoneNo, activate, serverIP, serverPort)
                        fragment.mAccountNoEditText.setText(acctNo)
                        fragment.mPhoneNoeditText.setText(phoneNo)
                        if (serverPort.length != 0)
                            fragment.mServerEditText.setText(serverIP + ":" + serverPort)
                        else
                            fragment.mServerEditText.setText(serverIP)
                        fragment.mServerPortEditText.setText(serverPort)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Both requests use this listener; on error it only logs, and the fields keep their previous
     * contents.
     */
    private class ErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.SCAIP_GET) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")
        }
    }

    private class PostResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        /**
         * The activity closes only when the register reply passes the check; otherwise the screen
         * stays open with the user's input.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as ScaipFragment
                fragment.finishCurrentActivity()
            }
        }
    }

    companion object {

        /**
         * Takes no arguments, so the fragment gets all of its data from the SCAIP_GET request on
         * resume.
         */
        fun newInstance(): ScaipFragment {

            return ScaipFragment()
        }
    }
}
