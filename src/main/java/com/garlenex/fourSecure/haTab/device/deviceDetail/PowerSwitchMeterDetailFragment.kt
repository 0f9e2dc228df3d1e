/*
 * Shows one power or dimmer device's current power and total energy and, for types other than pure
 * meters, a ten-step dim seek bar that sends control commands. onCreateView reads the device id
 * from the arguments, looks the device up in DevicesCenter, asks for a data refresh and builds the
 * views according to the device type. One listener re-reads the device and calls updateViews on
 * every successful update, both from DevicesCenter and, between onResume and onPause, from
 * websocket DEVICE_STATUS events. Releasing the seek bar sends a PANEL_DEVICE_CONTROL request
 * through doDeviceControlRequest, and the nested listener classes handle its response or error.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.github.mikephil.charting.charts.LineChart
import org.json.JSONException
import org.json.JSONObject

class PowerSwitchMeterDetailFragment : PollingCommandFragment() {

    /**
     * Null if DevicesCenter has no device for mDeviceID; every use below goes through ?.let, so a
     * missing device leaves the views unchanged.
     */
    private var mDevice: Device? = null
    private var mDeviceID = ""
    private lateinit var mSeekBarBlock: View
    private lateinit var mSeekBarSeparator: View
    private lateinit var mSeekBar: SeekBar
    private lateinit var mSeekBarPecentageTV: TextView
    private lateinit var mCurrentUsageTV: TextView
    private lateinit var mTotalUsageTV: TextView
    private var mChart: LineChart? = null
    private var mChartData: ArrayList<PowerUsage>? = null
    private inner class PowerUsage {
        var status_power = 0f
        var dateTimeString: String? = null
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mChartData = ArrayList()
        // The Bundle value wins over the field set in newInstance, so a fragment the system
        // recreates still gets its id.
        arguments?.getString(ARG_DEVICE_ID)?.let { mDeviceID = it }
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // The same listener object is later registered with the websocket and passed again by the
        // error listener, so each successful update re-reads the device by id and redraws.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        val root = inflater.inflate(R.layout.fragment_power_switch_meter_detail, container, false)
        // With no device found, none of the lateinit views are assigned, and updateViews then
        // returns at its isInitialized check.
        mDevice?.let { device ->
            if (device.getType() == "device_type.power_meter" || device.getType() == "device_type.power_switch_meter") {
                // Pure meter types only hide the seek bar block and separator, leaving mSeekBar
                // unassigned; the else branch wires up the seek bar for every other type, unknown
                // ones included.
                mSeekBarBlock = root.findViewById(R.id.seekBar_block)
                mSeekBarSeparator = root.findViewById(R.id.separator1)
                mSeekBarBlock.visibility = View.GONE
                mSeekBarSeparator.visibility = View.GONE

            } else {
                mSeekBar = root.findViewById(R.id.seekBar)
                mSeekBarPecentageTV = root.findViewById(R.id.seekbar_value)
                setupSeekbar()
            }
            mCurrentUsageTV = root.findViewById(R.id.current_usage_text_view)
            mTotalUsageTV = root.findViewById(R.id.total_usage_text_view)

            val current_usage_block = root.findViewById<RelativeLayout>(R.id.current_usage_block)
            val total_usage_block = root.findViewById<RelativeLayout>(R.id.total_usage_block)
            // A plain dimmer hides both usage blocks, but their text views are still assigned
            // above and still written by updateViews.
            if (device.getType() == "device_type.dimmer") {
                current_usage_block.visibility = View.GONE
                total_usage_block.visibility = View.GONE
            }

        }
        updateViews()

        return root
    }

    override fun onResume() {
        super.onResume()
        // The class name is the key, so onPause removes exactly this registration; websocket
        // updates reach the listener only while the fragment is resumed.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    /**
     * Called only for dimmer_meter and dimmer types. An on device with dim level 75 gets progress
     * 7 by integer division while the label shows 75%; an off device shows 0 whatever its stored
     * level.
     */
    private fun updateSeekbar() {
        mDevice?.let { device ->
            if (device.getStatusSwitch() == "device_status.on") {
                val dimLevel = device.getStatusDimLevel()!!.toInt()
                // The seek bar moves in steps of ten percent
                mSeekBar.progress = dimLevel / 10
                mSeekBarPecentageTV.text = "" + dimLevel + "%"
            } else {
                mSeekBar.progress = 0
                mSeekBarPecentageTV.text = "0%"
            }
        }
    }

    private fun setupSeekbar() {
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Runs for user drags and programmatic changes alike, so progress 7 reads 70%.
                mSeekBarPecentageTV.text = "" + progress * 10 + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mDevice?.doNotUpdate(1)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mDevice?.let { device ->
                    device.doNotUpdate(1)
                    // Progress 0 sends request value 0 and marks the device off; progress 4 sends
                    // request value 1 with dimmer_power_level 40. The local device is changed
                    // right away, without waiting for the response.
                    val dimLevel = seekBar.progress * 10
                    if (dimLevel == 0) {
                        doDeviceControlRequest(device, "0", null)
                        device.setSwitchedOff()
                    } else {
                        val params = HashMap<String, Any>()
                        params["dimmer_power_level"] = dimLevel.toString()
                        doDeviceControlRequest(device, "1", params)
                        device.setStatusDimLevel(dimLevel.toString())
                        device.setSwitchedOn()
                    }
                }
            }
        })
    }

    private fun updateViews() {
        // mCurrentUsageTV is assigned only when onCreateView found a device, so until then this
        // returns.
        if (!::mCurrentUsageTV.isInitialized) return
        mDevice?.let { device ->
            mCurrentUsageTV.text = device.getStatusPower()
            mTotalUsageTV.text = device.getStatusTotalEnergy()
            if (device.getType() == "device_type.dimmer_meter" || device.getType() == "device_type.dimmer") {
                updateSeekbar()
            }
        }
    }

    /**
     * Puts area, zone, sid, type and request_value into the body, then copies moreParams in at the
     * top level, so dimmer_power_level sits beside them; a key equal to a base field would
     * overwrite it.
     */
    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, Any>?) {

        val json = JSONObject()
        try {
            json.put("area", device.getArea().toInt())
            json.put("zone", device.getZone()!!.toInt())
            json.put("device_sid", device.getSid())
            json.put("device_type", device.getType())
            json.put("request_value", requestValue)

            if (moreParams != null) {
                for (key in moreParams.keys) {
                    json.put(key, moreParams.get(key))
                }
            }

        } catch (e: JSONException) {
            // The exception is only logged; the command is still sent with whatever fields were
            // put before it failed.
            LogUtils.d("climax.4secure", e.message!!)
        }

        // Both listeners receive this fragment; the error listener casts it back to reach
        // mDeviceID and the shared listener.
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL, GlobalInfo.sToken, json, PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_CONTROL), true, null)
    }

    /**
     * Only checks the response and shows a toast on a server error; the device state was already
     * changed locally when the request was sent.
     */
    private class PANEL_DEVICE_CONTROLResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    private class PANEL_DEVICE_CONTROLErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        /**
         * On any failure, requests a refresh for this device id, so the shared listener re-reads
         * the device and redraws once data arrives.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val detailFragment = referencedFragment as PowerSwitchMeterDetailFragment
            val params = JSONObject()
            try {
                params.put("deviceId", detailFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(params, referencedFragment, detailFragment.mDevicesCenterListener!!, false)

            // Throwable.toString returns just the class name when there is no message, so only a
            // TimeoutError without a message shows this dialog; other errors show none.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(detailFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok
                ) { _, _ -> }
                builder.setOnCancelListener { }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    companion object {

        private const val ARG_DEVICE_ID = "deviceID"

        /**
         * Stores the id both in the field and in the argument Bundle; onCreateView reads the
         * Bundle, which survives recreation.
         */
        fun newInstance(deviceID: String): PowerSwitchMeterDetailFragment {
            val f = PowerSwitchMeterDetailFragment()
            f.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            f.arguments = args
            return f
        }
    }
}
