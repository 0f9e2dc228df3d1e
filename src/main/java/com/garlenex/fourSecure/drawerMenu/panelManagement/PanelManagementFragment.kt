/*
 * Shows the panel's name and "mac" value and opens the rename screen when the name row is tapped.
 * Each onResume sends the PANEL_INFO command with an empty JSON body and GlobalInfo.sToken.
 * GetDeviceInfoResponseListener then copies the "name" and "mac" fields of the reply's "data"
 * object into the two text views, and GetDeviceInfoErrorListener changes nothing. Returning from
 * SetPanelNameActivity runs onResume again, so the name is fetched afresh.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class PanelManagementFragment : CommandFragment() {

    // Variables
    private lateinit var mDeviceNameTextView: TextView

    /**
     * Both views are assigned in onCreateView, which runs before onResume starts the request whose
     * reply fills them.
     */
    private lateinit var mMacTextView: TextView

    // Constructors
    companion object {

        fun newInstance(): PanelManagementFragment {
            return PanelManagementFragment()
        }
    }

    // Callbacks
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_panel_management, container, false)

        mDeviceNameTextView = view.findViewById<TextView>(R.id.panel_name_text_view)

        val panelNameLayout = view.findViewById<View>(R.id.panel_name_layout) as ViewGroup
        // Passes the name the view shows at tap time. Until the first reply arrives, that is the
        // layout's initial text. The rename screen rejects a new name that equals this value.
        panelNameLayout.setOnClickListener { startNewActivity(false, SetPanelNameActivity.newIntent(this.context!!, mDeviceNameTextView.text.toString())) }

        mMacTextView = view.findViewById<TextView>(R.id.mac_text_view)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to this screen, including coming back from the rename screen, so a
        // name saved there is shown again from the server.
        this.updateDeviceInfo()
    }

    // Implementation - Send REST API
    private fun updateDeviceInfo() {
        val command = HomePortalCommands.PANEL_INFO
        val postData = JSONObject()
        // Both listeners keep this fragment as the reference that is later cast back to
        // PanelManagementFragment.
        sendRESTCommand(command, GlobalInfo.sToken, postData, GetDeviceInfoResponseListener(this, true), GetDeviceInfoErrorListener(this, true, command), true, null)
    }

    // Implementation - Handle REST API Response
    private class GetDeviceInfoResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
            VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            try {
                // Fields are applied only when the check passes. A missing "data", "name" or "mac"
                // key leaves the matching view unchanged, and an absent "data" leaves both
                // unchanged.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // data
                    if (responseJsonObject.has("data")) {
                        val data = responseJsonObject.getJSONObject("data")
                        // This cast holds because this private listener is created only in
                        // updateDeviceInfo, where it is given this fragment.
                        val fragment = referencedFragment as PanelManagementFragment

                        // name
                        if (data.has("name")) {
                            fragment.mDeviceNameTextView.text = data.getString("name").toString()
                        }
                        // mac
                        if (data.has("mac")) {
                            fragment.mMacTextView.text = data.getString("mac").toString()
                        }
                    }
                }
            } catch (e: Exception) {
                throw e
            }
        }
    }

    private class GetDeviceInfoErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) :
            VolleyErrorListener(outerclass, showProgressDialog, command) {

        /**
         * This override updates no views, so after a failed request both fields keep their earlier
         * text.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Do Nothing
        }
    }
}
