/*
 * Shows the reporting settings: two rows that open the contact and SCAIP screens, a switch for the
 * SCAIP enabled flag, and a request for the SCAIP settings held by the server. The flag lives in
 * shared preferences and is mirrored in bEnabled, which onResume reloads before drawing the
 * switch. Each resume then sends a SCAIP_GET command. Its response listener parses the returned
 * data into mScaip, and failures are only logged.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.models.Scaip

import org.json.JSONException
import org.json.JSONObject

class ReportingFragment : PollingCommandFragment() {

    companion object {
        fun newInstance(): ReportingFragment = ReportingFragment()
    }
    private lateinit var mContactBtn:View
    private lateinit var mSCAIPtBtn:View
    private lateinit var mSCAIPToggle: SwitchCompat
    /**
     * In-memory copy of the SCAIP enabled flag; every resume overwrites it from preferences, so
     * the initial true only matters before then.
     */
    private var bEnabled:Boolean = true

    /**
     * Stays null until a SCAIP_GET response has been parsed; a failed or malformed response leaves
     * the previous value in place.
     */
    var mScaip: Scaip? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        var view:View = inflater.inflate(R.layout.fragment_settings_reporting,container,false)

        mContactBtn = view.findViewById(R.id.contact_button)
        mContactBtn.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ContactActivity::class.java)
                startActivity(intent)
            }

        })

        mSCAIPtBtn = view.findViewById(R.id.scaip_button)
        mSCAIPtBtn.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ScaipActivity::class.java)
                startActivity(intent)
            }
        })
        mSCAIPToggle = view.findViewById(R.id.toggle)
        mSCAIPToggle.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // The switch changes its own checked state on click, so flipping bEnabled and
                // saving it keeps the stored flag in step with what the user sees.
                bEnabled = !bEnabled
                SharedPreferencesHelper(context).putSCAIPEnable(bEnabled)
            }
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        // Must run before updateUI, which copies bEnabled onto the switch; the default of true
        // applies when nothing has been saved yet.
        bEnabled = SharedPreferencesHelper(context).getSCAIPEnable(true)
        updateUI()
        initData()
    }

    fun updateUI(){
        mSCAIPToggle.setChecked(bEnabled)
    }

    private fun initData() {
        val postData = JSONObject()
        // Sends an empty JSON body with the current session token, and both listeners are asked to
        // show a progress dialog while the request runs.
        sendRESTCommand(HomePortalCommands.SCAIP_GET, GlobalInfo.sToken, postData,
                ResponseListener(this, true),
                ErrorListener(this, true),
                true, null)
    }

    private class ResponseListener(outerclass: CommandFragment, showProgressDialog:Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Parsing happens only when the response passes this check; otherwise the helper shows
            // an error toast and mScaip is not touched.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as ReportingFragment
                try {
                    // getJSONObject and getString throw when a key is missing, so a response
                    // lacking data or any of the five fields ends in the catch block and no Scaip
                    // is built.
                    val json_data = responseJsonObject.getJSONObject("data")
                    if (json_data != null) {
                        var scaip_no = json_data.getString("scaip_no")
                        var default_phone = json_data.getString("default_phone_number")
                        var activate = json_data.getString("activate")
                        var server_ip = json_data.getString("server_ip")
                        var server_port = json_data.getString("server_port")
                        fragment.mScaip = Scaip(scaip_no,default_phone,activate,server_ip,server_port)
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()

                }
            }
        }
    }
    private class ErrorListener(outerclass: CommandFragment, showProgressDialog:Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.SCAIP_GET) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")
        }
    }

    private class EnableResponseListener(outerclass: CommandFragment, showProgressDialog:Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as ReportingFragment
                // On success the flag is inverted in memory only; nothing here writes it to
                // preferences or redraws the switch.
                fragment.bEnabled = !fragment.bEnabled
            }
        }
    }
    private class EnableErrorListener(outerclass: CommandFragment, showProgressDialog:Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.SCAIP_GET) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")
            val fragment = referencedFragment as ReportingFragment
            // Resets the switch to bEnabled, undoing the visible change when the request failed.
            fragment.mSCAIPToggle.setChecked(fragment.bEnabled)
        }
    }
}
