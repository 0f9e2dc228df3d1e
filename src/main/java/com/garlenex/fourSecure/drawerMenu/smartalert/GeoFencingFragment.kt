/*
 * Provides the settings screen for geofencing alerts for the user in GlobalInfo.sUserID. It reads
 * that user's GeoFencingData record from the local GeoFencingDatabaseHandler and shows which
 * trigger rule is chosen with check marks: method 1 is enter, 2 is exit and 3 is both. The switch
 * turns geofencing on or off. A trigger button changes the method. Either action writes the record
 * back to the database, copies the method to GlobalInfo, posts it to the panel with
 * GEOFENCING_POST, and starts or stops geofences through MainActivity. A PANEL_INFO request is
 * sent each time the view is created, and it only fills in the panel name.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

class GeoFencingFragment : CommandFragment() {

    /**
     * Holds the stored record for the current user, or null when none exists. While it is null,
     * the three trigger buttons return without doing anything. It gets a value once the switch is
     * turned on.
     */
    var mGeoData: GeoFencingData? = null
    private var mGeoMethod = 3
    /**
     * Set from the "name" field of the PANEL_INFO response. If the switch creates a new record
     * before that response arrives, the record is built with this empty value.
     */
    var mPanelName = ""
    private lateinit var settingBlock: View
    private lateinit var enableToggle: SwitchCompat
    private lateinit var enter_button: View
    private lateinit var exit_button: View
    private lateinit var both_button: View
    private lateinit var enter_check: ImageView
    private lateinit var exit_check: ImageView
    private lateinit var both_check: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On token expiry the user is logged out through the host activity, which this cast
        // requires to be a SingleFragmentActivity.
        addUniqueTokenExpirationListener(object : TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        val rootView = inflater.inflate(R.layout.fragment_settings_geofencing, container, false)

        // trigger rule
        enter_button = rootView.findViewById(R.id.enter_button)
        exit_button = rootView.findViewById(R.id.exit_button)
        both_button = rootView.findViewById(R.id.both_button)
        enter_check = rootView.findViewById(R.id.enter_check)
        exit_check = rootView.findViewById(R.id.exit_check)
        both_check = rootView.findViewById(R.id.both_check)

        val db = GeoFencingDatabaseHandler(context)
        // If a saved record exists, its method is shown at once. If none exists, the check marks
        // keep their inflated visibility.
        mGeoData = db.getGeoDatasByUserId(GlobalInfo.sUserID)
        mGeoData?.run {
            updateTriggerRuleView(this)
        }

        settingBlock = rootView.findViewById(R.id.radio_block)
        enableToggle = rootView.findViewById(R.id.geo_toggle)
        // This is set before the listener is attached, so restoring the saved state does not run
        // the enable or disable logic.
        enableToggle.isChecked = GlobalInfo.sEnableGeoFencing
        enableToggle.setOnCheckedChangeListener { _, isChecked ->
            // On switch toggled
            if (isChecked) {
                // Geofencing can't be enabled until its data is ready. The non-cancelable dialog
                // has one button, and it closes the whole activity. sEnableGeoFencing is not
                // changed on this path.
                if (!GlobalInfo.sGeofencingDataReady) {
                    // show dialog
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_setup_geofencing)
                    builder.setPositiveButton(R.string.v2_ok) { dialog, id ->
                        finishCurrentActivity()
                    }

                    // Create the AlertDialog
                    val dialog = builder.create()
                    dialog.setCancelable(false)
                    mDialogs.add(dialog)
                    dialog.show()
                } else {
                    GlobalInfo.sEnableGeoFencing = true
                    settingBlock.visibility = View.VISIBLE

                    // The record is read again from the database so that a stored record wins over
                    // one held in memory. Only when none is stored is a new one built from the
                    // GlobalInfo latitude, longitude and radius.
                    mGeoData = db.getGeoDatasByUserId(GlobalInfo.sUserID)
                    if (mGeoData == null) {
                        mGeoData = GeoFencingData(
                                GlobalInfo.sUserID,
                                GlobalInfo.sMacID,
                                mPanelName,
                                GlobalInfo.sGeoFencingLat,
                                GlobalInfo.sGeoFencingLong,
                                GlobalInfo.sGeoFencingRadius,
                                1,
                                1,
                                0
                        )
                    }
                    // Order on enable: mark the record enabled, publish its method, refresh the
                    // check marks, save, tell the panel, then register geofences.
                    mGeoData!!.isEnable = 1
                    GlobalInfo.sGeofencingMethod = mGeoData!!.method
                    updateTriggerRuleView(mGeoData!!)
                    db.addGeofencing(mGeoData!!)
                    doPostPanelGeofencingSetting(mGeoData!!.method)
                    MainActivity.addGeofencesHandler()

                }
            } else {
                // Geofences are stopped even when no record is stored. When a record exists, both
                // its enable and isInGeofencingClient flags are cleared before it is saved.
                GlobalInfo.sEnableGeoFencing = false
                settingBlock.visibility = View.GONE

                mGeoData = db.getGeoDatasByUserId(GlobalInfo.sUserID)
                if (mGeoData != null) {
                    mGeoData!!.isEnable = 0
                    mGeoData!!.isInGeofencingClient = 0
                    db.addGeofencing(mGeoData!!)
                }
                MainActivity.stopGeofencesHandler()
            }
        }

        // The three trigger buttons follow the same steps with methods 1, 2 and 3. Each one resets
        // isInGeofencingClient to 0, refreshes the check marks, sets GlobalInfo.sGeofencingMethod
        // and posts it to the panel. It then saves the record and registers the geofences again.
        enter_button.setOnClickListener {
            if (mGeoData == null) return@setOnClickListener
            mGeoData!!.method = 1
            mGeoData!!.isInGeofencingClient = 0
            updateTriggerRuleView(mGeoData!!)
            GlobalInfo.sGeofencingMethod = 1
            doPostPanelGeofencingSetting(GlobalInfo.sGeofencingMethod)
            db.addGeofencing(mGeoData!!)
            MainActivity.addGeofencesHandler()
        }

        exit_button.setOnClickListener {
            if (mGeoData == null) return@setOnClickListener
            mGeoData!!.method = 2
            mGeoData!!.isInGeofencingClient = 0
            updateTriggerRuleView(mGeoData!!)
            GlobalInfo.sGeofencingMethod = 2
            doPostPanelGeofencingSetting(GlobalInfo.sGeofencingMethod)
            db.addGeofencing(mGeoData!!)
            MainActivity.addGeofencesHandler()
        }

        both_button.setOnClickListener {
            if (mGeoData == null) return@setOnClickListener
            mGeoData!!.method = 3
            mGeoData!!.isInGeofencingClient = 0
            updateTriggerRuleView(mGeoData!!)
            GlobalInfo.sGeofencingMethod = 3
            doPostPanelGeofencingSetting(GlobalInfo.sGeofencingMethod)
            db.addGeofencing(mGeoData!!)
            MainActivity.addGeofencesHandler()
        }

        // The label for method 3 is joined from the enter and exit strings.
        val bothTextView = rootView.findViewById<TextView>(R.id.both_text)
        // "Enter & Exit"
        bothTextView.text = getString(R.string.v2_push_setting_geo_enter) + " & " + getString(R.string.v2_push_setting_geo_exit)

        // This runs on every view creation. Its result only updates mPanelName and the stored
        // record's panel name.
        doGetPanelInfo()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Setting isChecked here fires the change listener if GlobalInfo.sEnableGeoFencing changed
        // while the fragment was paused, which runs the full enable or disable path. When the
        // value is unchanged, the listener does not fire and only the visibility of the settings
        // block is synced.
        enableToggle.isChecked = GlobalInfo.sEnableGeoFencing
        if (GlobalInfo.sEnableGeoFencing) {
            settingBlock.visibility = View.VISIBLE
        } else {
            settingBlock.visibility = View.GONE
        }
    }

    private fun doGetPanelInfo() {
        // PANEL_INFO is sent with an empty JSON body.
        val sendJSONObject = JSONObject()
        sendRESTCommand(
                HomePortalCommands.PANEL_INFO,
                GlobalInfo.sToken,
                sendJSONObject,
                PanelInfoResponseListener(this),
                PanelInfoErrorListener(this, HomePortalCommands.PANEL_INFO),
                true,
                null
        )
    }

    /**
     * Handles a PANEL_INFO reply. This only happens when the base check accepts the response;
     * otherwise a server error toast is shown. It copies data.name into the fragment and, if a
     * record is loaded, stores the name in that record and saves it.
     */
    private class PanelInfoResponseListener constructor(
            outerclass: CommandFragment
    ) : VolleyResponseListener(outerclass, true) {
        override fun onResponseExecute(
                responseJsonObject: JSONObject,
                referencedFragment: CommandFragment
        ) {
            val fragment = referencedFragment as GeoFencingFragment

            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val dataJSON = responseJsonObject.getJSONObject("data")
                if (dataJSON != null) {
                    fragment.mPanelName = dataJSON.getString("name")
                    val db = GeoFencingDatabaseHandler(fragment.context)
                    if (fragment.mGeoData != null) {
                        fragment.mGeoData!!.panelName = fragment.mPanelName
                        db.addGeofencing(fragment.mGeoData!!)
                    }
                }
            }
        }
    }

    /**
     * On failure, mPanelName keeps its previous value, which is empty on the first load.
     */
    private class PanelInfoErrorListener constructor(
            outerclass: CommandFragment,
            command: String
    ) : VolleyErrorListener(outerclass, true, command) {
        override fun onErrorExecute(volleyError: VolleyError,
                                    referencedFragment: CommandFragment) {
            // errors are ignored
        }
    }

    /**
     * First hides every check mark, then shows the one that matches geoData.method. For example,
     * method 2 leaves only exit_check visible. A method outside 1 to 3 leaves no mark visible.
     */
    fun updateTriggerRuleView(geoData: GeoFencingData) {
        // clear all
        enter_check.visibility = View.GONE
        exit_check.visibility = View.GONE
        both_check.visibility = View.GONE
        when(geoData.method) {
            1 -> {
                enter_check.visibility = View.VISIBLE
            }
            2 -> {
                exit_check.visibility = View.VISIBLE
            }
            3 -> {
                both_check.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sends the chosen method together with the radius from GlobalInfo. For method 3 the body is
     * {"radius": sGeoFencingRadius, "geo_fencing": "3"}, with the method sent as a string. The
     * handlers call this before saving to the database, so the request goes out whatever the save
     * does.
     */
    fun doPostPanelGeofencingSetting(geoMethod: Int) {
        val sendJSONObject = JSONObject()
        sendJSONObject.put("radius", GlobalInfo.sGeoFencingRadius)
        sendJSONObject.put("geo_fencing", geoMethod.toString())

        sendRESTCommand(
                HomePortalCommands.GEOFENCING_POST,
                GlobalInfo.sToken,
                sendJSONObject,
                PostResponseListener(this),
                PostErrorListener(this, HomePortalCommands.GEOFENCING_POST),
                true,
                null
        )
    }

    /**
     * Only shows a toast when the server reports an error. The local record and GlobalInfo are not
     * changed by the reply.
     */
    private class PostResponseListener constructor(
            outerclass: CommandFragment
    ) : VolleyResponseListener(outerclass, true) {
        override fun onResponseExecute(
                responseJsonObject: JSONObject,
                referencedFragment: CommandFragment
        ) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val fragment = referencedFragment as GeoFencingFragment
        }
    }

    private class PostErrorListener constructor(
            outerclass: CommandFragment,
            command: String
    ) : VolleyErrorListener(outerclass, true, command) {
        override fun onErrorExecute(
                volleyError: VolleyError,
                referencedFragment: CommandFragment
        ) {
            // errors are ignored
        }
    }

    companion object {

        /**
         * The fragment takes no arguments, because all of its state comes from GlobalInfo and the
         * database in onCreateView.
         */
        fun newInstance(): GeoFencingFragment {
            return GeoFencingFragment()
        }
    }

}
