/*
 * Lets the user choose a time zone and save it either for the user's panel or for one IP camera,
 * as set by the host intent's target extra. onCreateView builds the spinner, wires the buttons and
 * stores the target and camera MAC in fields that the Save handler reads later. In camera mode it
 * first requests the device list and moves the spinner to that camera's current zone. Save checks
 * the required selection, maps the shown zone to its raw server value and posts it with
 * sendRESTCommand. A successful response closes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter

import org.json.JSONObject

/**
 * User Information/Time Zone screen
 */

class TimeZoneFragment : CommandFragment() {
    /**
     * Assigned in initTimeZoneSpinner during onCreateView, before any click or network callback
     * can read it.
     */
    private lateinit var mTimeZoneSpinner: Spinner

    /**
     * Stays -1 only when the intent has no extras at all; with extras but no target key,
     * Bundle.getInt gives 0. Any value other than 1 or 2 makes Save send nothing.
     */
    private var mTarget = -1
    /**
     * Empty means there is no camera to work with: both the fetch and the post are skipped.
     */
    private var mIPCamMac = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v =
            inflater.inflate(R.layout.fragment_time_zone, container, false)

        // The spinner must have its adapter before doGetIPCamDevice runs, because that response
        // handler casts and uses mTimeZoneSpinner.adapter.
        initTimeZoneSpinner(inflater, v)
        initButtons(v)

        val intent = requireActivity().intent
        val bundle = intent.extras
        mTarget = bundle?.getInt(TimeZoneActivity.EXTRA_TIME_ZONE_TARGET) ?: -1

        // Panel mode already has its zone from the intent (applied in initTimeZoneSpinner), so
        // only camera mode fetches it from the server.
        if (mTarget == TimeZoneActivity.TARGET_IP_CAM) {
            val intent = requireActivity().intent
            val bundle = intent.extras
            mIPCamMac = bundle?.getString(TimeZoneActivity.EXTRA_IP_CAM_MAC) ?: ""

            if (mIPCamMac.isNotEmpty())
                doGetIPCamDevice(mIPCamMac)
        }

        return v
    }

    private fun initTimeZoneSpinner(
        inflater: LayoutInflater,
        v: View
    ) {
        mTimeZoneSpinner = v.findViewById<View>(R.id.time_zone_spinner) as Spinner

        val spinnerDefaultDataForNonHint = inflater.inflate(R.layout.spinner_custom_view, null, false)
        val tz = TimeZoneHelper.timeZones

        val adapter: HintBaseAdapter<String?> =
            object : HintBaseAdapter<String?>(
                context,
                spinnerDefaultDataForNonHint,
                tz
            ) {
                // For the adapter's hiddenPosition row, the view's title_text_view is overwritten
                // with that entry of tz.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val v = super.getView(position, convertView, parent)
                    if (position == hiddenPosition) {
                        val tv = v.findViewById<View>(R.id.title_text_view) as TextView
                        tv.text = tz.get(hiddenPosition)
                    }
                    return v
                }
            }

        mTimeZoneSpinner.adapter = adapter
        val intent = requireActivity().intent
        val bundle = intent.extras
        // Uses the zone passed by newIntentFromPanel. A camera-mode intent carries no such extra,
        // so getString yields null here and the later device fetch sets the real selection.
        mTimeZoneSpinner.setSelection(adapter.getPosition(bundle?.getString(TimeZoneActivity.EXTRA_TIME_ZONE)))
    }

    private fun initButtons(v: View) {
        val btnCancel = v.findViewById<Button>(R.id.btn_cancel)
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishCurrentActivity()
            }
        })

        val btnSave = v.findViewById<Button>(R.id.btn_save)
        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //Required checking
                val bIsRequiredChecking = Helper.isRequiredChecking(mTimeZoneSpinner.id)
                // Position 0 counts as no choice, but only when Helper.isRequiredChecking is true
                // for this spinner's id; otherwise index 0 is saved like any other entry.
                if (bIsRequiredChecking && mTimeZoneSpinner.selectedItemPosition == 0) {
                    UIHelper.showToast(getString(R.string.v2_mg_timezone_required))
                    return
                }

                // With any other target, the click ends after the required check and sends
                // nothing.
                if (mTarget == TimeZoneActivity.TARGET_PANEL) {
                    doPostUserTimeZone()
                } else if (mTarget == TimeZoneActivity.TARGET_IP_CAM) {
                    if (mIPCamMac.isNotEmpty())
                        doPostIPCamTimeZone(mIPCamMac)
                }
            }
        })
    }

    private fun doPostUserTimeZone() {
        val command = HomePortalCommands.USER_TIME_ZONE_POST
        val parameters = JSONObject()
        // The shown zone text is turned back into the server's raw value; it is the reverse of
        // mapRawValueToTimeZone used when loading.
        parameters.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(mTimeZoneSpinner.selectedItem.toString()))

        // Only this flavor sends syncPanelAddrTZ set to "1".
        if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
            parameters.put("syncPanelAddrTZ", "1")
        }

        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            parameters,
            object : VolleyResponseListener(this, true) {
                // The panel post closes the screen on any response that reaches this listener,
                // without calling checkCommandResponseAndShowServerErrorToast as the camera post
                // does.
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    (referencedFragment as TimeZoneFragment).finishCurrentActivity()
                }
            },
            object : VolleyErrorListener(this@TimeZoneFragment, true, command) {
                // This override adds no handling of its own; the user stays on the screen.
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                }
            },
            true,
            null
        )
    }

    private fun doGetIPCamDevice(mac: String) {
        // No parameters are sent; the camera is found by matching ipcam_mac in the returned data
        // array.
        val command = HomePortalCommands.IPCAM_DEVICE
        val parameters = JSONObject()

        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            parameters,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        val jsonArray = responseJsonObject.getJSONArray("data")
                        if (jsonArray != null) {
                            val iCount = jsonArray.length()
                            var response: JSONObject
                            for (i in 0 until iCount) {
                                response = jsonArray.getJSONObject(i)
                                // The first matching entry wins. For example, if the second of
                                // three entries matches, its timezone is applied and the loop
                                // stops before the third.
                                if (response.optString("ipcam_mac", "") == mac) {
                                    // A missing timezone becomes "" before mapping; the mapped
                                    // string must equal a spinner entry for getPosition to find
                                    // it.
                                    val tz = TimeZoneHelper.mapRawValueToTimeZone(response.optString("timezone", ""))
                                    val adapter = mTimeZoneSpinner.adapter as HintBaseAdapter<String>
                                    mTimeZoneSpinner.setSelection(adapter.getPosition(tz))
                                    break
                                }
                            }
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@TimeZoneFragment, true, command) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                }
            },
            true,
            null
        )
    }

    private fun doPostIPCamTimeZone(mac: String) {
        val command = HomePortalCommands.IPCAM_TIME_ZONE_POST
        val parameters = JSONObject()
        parameters.put("ipcam_mac", mac)
        parameters.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(mTimeZoneSpinner.selectedItem.toString()))

        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            parameters,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // If the check fails, the screen stays open so the user can retry.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        (referencedFragment as TimeZoneFragment).finishCurrentActivity()
                    }
                }
            },
            object : VolleyErrorListener(this@TimeZoneFragment, true, command) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                }
            },
            true,
            null
        )
    }

    companion object {
        /**
         * Takes no arguments because the fragment reads the target, zone and MAC from the host
         * activity's intent.
         */
        fun newInstance(): TimeZoneFragment {
            return TimeZoneFragment()
        }
    }
}
