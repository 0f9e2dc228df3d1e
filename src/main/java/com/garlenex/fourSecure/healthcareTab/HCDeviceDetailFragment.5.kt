package com.garlenex.fourSecure.healthcareTab

import android.graphics.Color
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows healthcare device history for the zone in mDeviceZone and the area in mDeviceArea. Each
 * history type is fetched by REST, and updateDeviceTable renders the rows for the device type in
 * mType.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {

    private lateinit var mBGTable: TableLayout
    /**
     * Zero-based index. It is sent to the server plus one, so 0 goes out as "1".
     */
    var mCurUser = 0
    var mDeviceZone = ""
    var mDeviceArea = ""
    var mBPStartDate = ""
    var mBPEndDate = ""
    var mBGStartDate = ""
    var mBGEndDate = ""
    var mType = ""

    companion object {
        /**
         * lateinit, so reading either unit before it is assigned throws. The weight and
         * thermometer branches of updateDeviceTable read them.
         */
        private lateinit var WEIGHT_UNIT_LB: String
        private lateinit var TEMPERATURE_UNIT_F: String
    }
    
    /**
     * onErrorExecute is empty, so this listener adds nothing of its own on a failed request. The
     * three listeners below follow the same pattern.
     */
    private class BPErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private class BGErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private class QueryDeviceErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private class userErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    fun updateDeviceTable(jsonData: JSONArray) {
        // Clears the old rows first, so calling this again rebuilds the table instead of appending
        // to it.
        this.mBGTable.removeAllViews()
        var layoutParams = TableLayout.LayoutParams()
        TableLayout(getContext()).setBackgroundColor(Color.TRANSPARENT)
        // -2 is WRAP_CONTENT for both width and height.
        var tableRowParams = TableRow.LayoutParams(-2, -2)
        tableRowParams.setMargins(1, 1, 1, 1)
        var leftMargin = 20
        val tableRow = TableRow(getContext())
        tableRow.setBackgroundColor(Color.TRANSPARENT)
        var column_text = ""
        val tvTime = TextView(getContext())
        tvTime.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tvTime.setTextColor(Color.WHITE)
        tvTime.setTextSize(12.0f)
        tvTime.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        tvTime.setHeight(resources.getDimensionPixelSize(R.dimen.hc_title_text_view_height))
        tvTime.setWidth(resources.getDimensionPixelSize(R.dimen.hc_title_left_width))
        tvTime.setText(resources.getString(R.string.v2_time))
        tvTime.setPadding(leftMargin, 0, 0, 0)
        tableRow.addView(tvTime, tableRowParams)
        val textView_value = TextView(getContext())
        when(mType) {
            "device_type.weight_scale"-> {
                column_text = resources.getString(R.string.v2_de_weight_kg)
                // Uses the same unit check as the value conversion below, so the header unit
                // always matches the row values.
                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                    column_text = resources.getString(R.string.v2_de_weight_lb)
                }
                column_text = resources.getString(R.string.v2_de_weight) + " (" + column_text + ")"
            }
            "device_type.ear_thermometer"-> {
                column_text = resources.getString(R.string.v2_degree_c)
                if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_F) {
                    column_text = resources.getString(R.string.v2_degree_f)
                }
                column_text = resources.getString(R.string.v2_temperature) + " (" + column_text + ")"
            }
            "device_type.pvt"->column_text = resources.getString(R.string.v2_hd_event)
            else->{}
        }
        textView_value.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        textView_value.setTextColor(Color.WHITE)
        textView_value.setTextSize(12.0f)
        textView_value.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        textView_value.setHeight(resources.getDimensionPixelSize(R.dimen.hc_title_text_view_height))
        textView_value.setWidth(resources.getDimensionPixelSize(R.dimen.hc_title_right_width))
        textView_value.setText(column_text)
        textView_value.setPadding(leftMargin, 0, 0, 0)
        tableRow.addView(textView_value, tableRowParams)
        this.mBGTable.addView(tableRow, layoutParams)
        // Row 0 is the header added above. Each JSON record adds one row after it, unless it is
        // skipped.
        for (i in 0..jsonData.length() - 1) {
            var value_data = ""
            var time_data = ""
            // The quoted 'Z' is matched as a literal character, so the timestamp is read in the
            // device's default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            // A non-object element throws ClassCastException. A missing key throws JSONException
            // from getString.
            val objectRecord = jsonData.get(i) as JSONObject
            when(mType) {
                "device_type.weight_scale"->{
                    value_data = objectRecord.getString("weight")
                    time_data = objectRecord.getString("datetime")
                    if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                        value_data = ThermostatController.convertKGtoLB(value_data).toString()
                    }
                }
                "device_type.ear_thermometer" ->{
                    value_data = objectRecord.getString("body_temperature")
                    time_data = objectRecord.getString("datetime")
                    if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_F) {
                        value_data = ThermostatController.converCtoFregular(value_data).toString()
                    }
                }
                "device_type.pvt"->{
                    time_data = objectRecord.getString("event_time")
                    value_data = objectRecord.getString("cid_trans")
                }
                else->{}
            }
            // Records with no value are dropped. An unrecognised mType leaves every value empty,
            // so only the header row is shown.
            if (value_data ==  "" || value_data.length <= 0) {
                continue
            }
            var sdf_display = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            var strDate: String
            try {
                val loginSuccDate = sdf.parse(time_data)
                // 0, 1 and 2 pick the year, day or month-first order. Any other value keeps the
                // year-first default set above.
                when(GlobalInfo.sUserInfo.mDateFormat) {
                    0->sdf_display = SimpleDateFormat("yyyy/MM/dd HH:mm",
                            Locale.getDefault())
                    1->sdf_display = SimpleDateFormat("dd/MM/yyyy HH:mm",
                            Locale.getDefault())
                    2->sdf_display = SimpleDateFormat("MM/dd/yyyy HH:mm",
                            Locale.getDefault())
                    else->{}
                }
                strDate = sdf_display.format(loginSuccDate)
            } catch (pe: ParseException) {
                pe.printStackTrace()
                val c = Calendar.getInstance()
                strDate = sdf_display.format(c.getTime())
            }
            val rowBP = TableRow(getContext())
            rowBP.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
            val tvBPTime = TextView(getContext())
            tvBPTime.setBackgroundColor(Color.parseColor("#FF4a4a4a"))
            tvBPTime.setTextColor(Color.parseColor("#FFDDDDDD"))
            tvBPTime.setTextSize(12.0f)
            tvBPTime.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
            tvBPTime.setHeight(resources.getDimensionPixelSize(R.dimen.hc_object_text_view_height))
            tvBPTime.setWidth(resources.getDimensionPixelSize(R.dimen.hc_title_left_width))
            tvBPTime.setText(strDate)
            tvBPTime.setPadding(leftMargin, 0, leftMargin, 0)
            rowBP.addView(tvBPTime, tableRowParams)
            val textView_value_BP = TextView(getContext())
            textView_value_BP.setBackgroundColor(Color.parseColor("#FF4a4a4a"))
            textView_value_BP.setTextColor(Color.parseColor("#FFDDDDDD"))
            textView_value_BP.setTextSize(12.0f)
            textView_value_BP.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
            textView_value_BP.setHeight(resources.getDimensionPixelSize(R.dimen.hc_object_text_view_height))
            textView_value_BP.setWidth(resources.getDimensionPixelSize(R.dimen.hc_title_right_width))
            textView_value_BP.setText(value_data)
            textView_value_BP.setPadding(leftMargin, 0, leftMargin, 0)
            rowBP.addView(textView_value_BP, tableRowParams)
            this.mBGTable.addView(rowBP, layoutParams)
        }
    }

    private fun queryUserData() {
        val dataObj = JSONObject()
        dataObj.put("area", mDeviceArea)
        dataObj.put("zone", mDeviceZone)
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_USER, GlobalInfo.sToken, dataObj, userResponseListener(this, true), userErrorListener(this, true, HomePortalCommands.MEDICAL_GET_USER), true, null)
    }

    private fun queryBPData() {
        val dataObj = JSONObject()
        dataObj.put("area", mDeviceArea)
        dataObj.put("zone", mDeviceZone)
        // The server numbers users from 1. mCurUser 2 is sent as "3".
        dataObj.put("user", (mCurUser + 1).toString())
        dataObj.put("type", "bp")
        // The date is widened to whole days, from 00:00:00 on the start date to 23:59:59 on the
        // end date.
        dataObj.put("start_time", mBPStartDate + " 00:00:00")
        dataObj.put("end_time", mBPEndDate + " 23:59:59")
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_HISTORY, GlobalInfo.sToken, dataObj, BPResponseListener(this, true), BPErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY), true, null)
    }

    private fun queryBGData() {
        val dataObj = JSONObject()
        dataObj.put("area", mDeviceArea)
        dataObj.put("zone", mDeviceZone)
        dataObj.put("user", (mCurUser + 1).toString())
        // This differs from queryBPData only in the type code and in using the BG date fields.
        dataObj.put("type", "bs")
        dataObj.put("start_time", mBGStartDate + " 00:00:00")
        dataObj.put("end_time", mBGEndDate + " 23:59:59")
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_HISTORY, GlobalInfo.sToken, dataObj, BGResponseListener(this, true), BGErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY), true, null)
    }

    private fun queryDeviceData() {
        // An unrecognised mType leaves this empty, and the request is still sent.
        var strType = ""
        val dataObj = JSONObject()
        // History type code sent to the server for each device type
        when(mType) {
            "device_type.weight_scale"->strType = "wh"
            "device_type.ear_thermometer"->strType = "tp"
            "device_type.pvt"->strType = "pvt"
            else->{}
        }
        dataObj.put("area", mDeviceArea)
        dataObj.put("zone", mDeviceZone)
        // The "T...Z" suffix matches the pattern updateDeviceTable uses to parse record times.
        // Like queryBGData, this reads the BG date fields.
        dataObj.put("start_time", mBGStartDate + "T00:00:00.000Z")
        dataObj.put("end_time", mBGEndDate + "T23:59:59.000Z")
        dataObj.put("type", strType)
        // strType is passed to the response listener as well, so the listener knows which kind of
        // history came back.
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_HISTORY, GlobalInfo.sToken, dataObj, QueryDeviceResponseListener(this, true, strType), QueryDeviceErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY), true, null)
    }
}
