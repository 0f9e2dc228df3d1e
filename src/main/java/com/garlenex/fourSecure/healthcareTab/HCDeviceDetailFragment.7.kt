package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.BuildConfig
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.models.MedicalsCenter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class HCDeviceDetailFragment : PollingCommandFragment() {

    companion object {
        private const val TAG = "HCDeviceDetailFragment"

        private const val WEB_SERVICE_GET_BP_URL = BuildConfig.HEALTHCARE_URL + "devices/bp"
        private const val WEB_SERVICE_GET_BP_DETAILS_URL =
            BuildConfig.HEALTHCARE_URL + "devices/bp/details"

        private const val WEB_SERVICE_GET_BG_URL = BuildConfig.HEALTHCARE_URL + "devices/bg"
        private const val WEB_SERVICE_GET_BG_DETAILS_URL =
            BuildConfig.HEALTHCARE_URL + "devices/bg/details"

        private const val BP_DATA_COUNT = "100"

        private const val MG_PER_DL_UNIT_24 = "mG/dL"
        private const val MMOL_L_UNIT_24 = "mmol/L"

        private const val MG_PER_DL_UNIT_30 = "mg/dL"
        private const val MMOL_L_UNIT_30 = "mmol/L"

        private var SELECT_USER_ACTIVITY_REQUEST: Int = 0
        /**
         * Like the unit strings below, this must be assigned before onActivityResult reads it.
         */
        private lateinit var SELECT_USER_EXTRA: String

        /**
         * These lateinit values live in the companion and are shared by all instances. Reading
         * them before assignment throws UninitializedPropertyAccessException.
         */
        private lateinit var TEMPERATURE_UNIT_F: String
        private lateinit var WEIGHT_UNIT_LB: String

        /**
         * Waiting data is marked as not unimportant, and the command name is always
         * COMMAND_HC_DEVICES.
         */
        fun getInstance(xLevel: Int): HCDeviceDetailFragment {
            val fragment = HCDeviceDetailFragment()
            var commandName = CommandFragment.COMMAND_HC_DEVICES
            var unshownWaitingData = false
            val bundle = Bundle()
            bundle.putInt(CommandFragment.FRAGMENT_X, xLevel)
            bundle.putString(CommandFragment.FRAGMENT_COMMAND_NAME, commandName)
            bundle.putBoolean(CommandFragment.UNIMPORTANT_WAITING_DATA, unshownWaitingData)
            fragment.arguments = bundle
            return fragment
        }
    }

    //line chart
    private lateinit var mBPNoDataTetView1: TextView
    private lateinit var mBPNoDataTetView2: TextView
    private lateinit var mBPChart: LineChart
    private lateinit var mBPTable: TableLayout

    //values
    private var mDeviceArea: String = ""
    private var mDeviceZone: String = ""
    private var mType: String = ""
    private var mCurUser: Int = 0
    private lateinit var mUserDB: HealthUsersDatabaseHandler


    //line chart 3 sensor
    private var xAxisFormatter: IndexAxisValueFormatter? = null
    private val xAxisValues: ArrayList<String>? = ArrayList()
    private val timeArray = JSONArray()

    //blood glucose
    private lateinit var mTrendHeadBlock: View
    private lateinit var mBGLastRecodDate: TextView
    private lateinit var mBGLastUnit: TextView
    private lateinit var mBGLastType: TextView
    private lateinit var mBGLastDataBlock: View

    private lateinit var mDeviceLastValue: TextView
    private lateinit var mDeviceLastBlock: View

    private lateinit var mBGLastValue: TextView
    private lateinit var mBGTrendBlock: View

    private lateinit var mPVTLastValue: TextView

    private lateinit var mLastDateHead: TextView
    private lateinit var mPVTRecordDateBlock: View

    //device
    private lateinit var mDeviceLastUnit: TextView

    @Throws(ParseException::class)
    private fun updateDeviceView(){
        val curMedical = MedicalsCenter.getInstace()
            .getMedicalByAreaZone(mDeviceArea, mDeviceZone)
        // Measure data is keyed by the user index plus one as a string, so user 0 reads "1". The
        // !! throws if no medical entry exists for this area and zone.
        val medicalData = curMedical!!.getMeasureData((mCurUser + 1).toString())
        if (medicalData == null) {
            mBGLastRecodDate.text = "-"
            mDeviceLastValue.text = "-"
        } else {
            val sdf = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.getDefault()
            )
            var display = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            // Only values 0, 1 and 2 pick a pattern. Any other value keeps the year-first default
            // set above.
            when (GlobalInfo.sUserInfo.mDateFormat) {
                0 -> display = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                1 -> display = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                2 -> display = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
            }

            when (mType) {
                "device_type.weight_scale" -> {
                    var last_date = medicalData.mWeightLatestDate
                    var weight = medicalData.mWeight
                    if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                        weight = ThermostatController.convertKGtoLB(weight).toString()
                    }
                    var unit: String = resources.getString(R.string.v2_de_weight_kg)
                    if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                        unit = resources.getString(R.string.v2_de_weight_lb)
                    }
                    mDeviceLastUnit.text = unit
                    if (!last_date.isNullOrEmpty()) {
                        // An unparsable date propagates ParseException to the caller, as declared
                        // by @Throws. The pvt branch catches it instead.
                        mBGLastRecodDate.text = display.format(sdf.parse(last_date))
                    } else {
                        mBGLastRecodDate.text = "-"
                    }
                    if (!weight.isNullOrEmpty()) {
                        mDeviceLastValue.text = weight
                    } else {
                        mDeviceLastValue.text = "-"
                    }
                }
                "device_type.pvt" -> {
                    // The pvt branch shows the time of the last pill intake instead of a measured
                    // value, so the value and unit blocks are hidden and the date-only block is
                    // shown.
                    mBGTrendBlock.visibility = View.GONE
                    mTrendHeadBlock.visibility = View.GONE
                    mBGLastRecodDate.visibility = View.GONE
                    mBGLastType.visibility = View.GONE
                    mBGLastValue.visibility = View.GONE
                    mBGLastUnit.visibility = View.GONE
                    mDeviceLastUnit.visibility = View.GONE
                    mDeviceLastBlock.visibility = View.GONE
                    mBGLastDataBlock.visibility = View.VISIBLE
                    mPVTLastValue.visibility = View.VISIBLE
                    mPVTRecordDateBlock.visibility = View.VISIBLE
                    mLastDateHead.text = resources.getString(R.string.v2_de_pvt_last_pill_intake)

                    var last_date = medicalData.mTakenLatestDate

                    if (last_date.isNullOrEmpty()){
                        mPVTLastValue.text = "-"
                    }
                    else{
                        try {
                            val date = sdf.parse(last_date)
                            mPVTLastValue.text = display.format(date)
                        } catch (e: ParseException) {
                            // unreadable date: show the current time instead
                            val nowDate = Calendar.getInstance()
                            mPVTLastValue.text = display.format(nowDate.time)
                        }
                    }
                }
                "device_type.ear_thermometer" -> {
                    var last_date = medicalData.mTemperatureLatestDate
                    var temperature = medicalData.mTemperature
                    var unit: String = resources.getString(R.string.v2_degree_c)
                    // The unit label and the value are switched together, so a Fahrenheit label
                    // never sits next to a Celsius reading.
                    if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_F) {
                        unit = resources.getString(R.string.v2_degree_f)
                        temperature = ThermostatController.converCtoFregular(temperature).toString()
                    }
                    mDeviceLastUnit.text = unit
                    if (!last_date.isNullOrEmpty()) {
                        mBGLastRecodDate.text = display.format(sdf.parse(last_date))
                    } else {
                        mBGLastRecodDate.text = "-"
                    }
                    if (!temperature.isNullOrEmpty()) {
                        mDeviceLastValue.text = temperature
                    } else {
                        mDeviceLastValue.text = "-"
                    }
                }
            }
        }
    }

    /**
     * Only an OK result that carries the user extra changes anything. The choice is stored per
     * area and zone before all three queries rerun for the new user.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_USER_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    if (data.hasExtra(SELECT_USER_EXTRA)) {
                        mCurUser = data.getIntExtra(SELECT_USER_EXTRA, 0)
                        mUserDB.updateUser(
                            HealthUser(
                                mDeviceArea,
                                mDeviceZone,
                                mCurUser.toString()
                            )
                        )
                        queryUserData()
                        queryBPData()
                        queryBGData()
                    }
                }
            }
        }
    }

    private fun isBPDevice(type: String): Boolean {
        // The bgpm type counts as both a BP and a BG device, so it loads both data sets. Type
        // matching ignores case.
        return (type.compareTo("device_type.bpm", ignoreCase = true) == 0
                || type.compareTo("device_type.bgpm", ignoreCase = true) == 0)
    }

    private fun isBGDevice(type: String): Boolean {
        return type.compareTo("device_type.bgm", ignoreCase = true) == 0
                || type.compareTo("device_type.bgpm", ignoreCase = true) == 0
    }

    private class BPResponseListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean
    ) :
        VolleyResponseListener(
            outerclass,
            showProgressDialog
        ) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // This class is nested but not inner, so it reaches the fragment only through this
            // cast. Attaching it to any other fragment type throws ClassCastException.
            val outerFragment = referencedFragment as HCDeviceDetailFragment

            // The server check above does not stop execution. getJSONArray throws JSONException
            // when "data" is absent or is not an array.
            val jsonArray = responseJsonObject.getJSONArray("data")
            val sdf = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.getDefault()
            )

            val systolicEntries = ArrayList<Entry>()
            val diastolicEntries = ArrayList<Entry>()
            val pulseEntries = ArrayList<Entry>()

            var maxValue = 0
            var minValue = 0

            // With no records, the chart and table are hidden and updateBPChart is never called.
            // The min and max values of 0 are therefore never used.
            if (jsonArray.length() == 0) {
                outerFragment.mBPNoDataTetView1.visibility = View.VISIBLE
                outerFragment.mBPNoDataTetView2.visibility = View.VISIBLE
                outerFragment.mBPChart.visibility = View.GONE
                outerFragment.mBPTable.visibility = View.GONE
            } else {
                outerFragment.mBPNoDataTetView1.visibility = View.GONE
                outerFragment.mBPNoDataTetView2.visibility = View.GONE
                outerFragment.mBPChart.visibility = View.VISIBLE
                outerFragment.mBPTable.visibility = View.VISIBLE

                outerFragment.updateBPTable(jsonArray)

                val lastObjIndex = jsonArray.length() - 1

                if (lastObjIndex >= 0) {
                    // walk the records from the last to the first
                    for (i in 0..lastObjIndex) {
                        val obj = jsonArray[jsonArray.length() - 1 - i] as JSONObject

                        // The values arrive as strings and are later parsed with toFloat and
                        // toInt. A non-integer such as "120.5" passes toFloat but toInt throws
                        // NumberFormatException.
                        val systolic = obj.getString("systolic")
                        val diastolic = obj.getString("diastolic")
                        val pulse = obj.getString("pulse")

                        // The quoted 'Z' is matched as a plain letter, so the timestamp is read in
                        // the device's default time zone rather than UTC. A string that doesn't
                        // match the pattern throws ParseException.
                        val date = sdf.parse(obj.getString("datetime"))!!
                        // The x value is whole hours since the epoch; for example, 7,200,000 ms
                        // becomes 2.0. Readings taken within the same hour share one x position.
                        val time =
                            TimeUnit.MILLISECONDS.toHours(date.time).toFloat()

                        systolicEntries.add(
                            Entry(
                                time, systolic.toFloat()
                            )
                        )
                        diastolicEntries.add(
                            Entry(
                                time, diastolic.toFloat()
                            )
                        )
                        pulseEntries.add(
                            Entry(
                                time, pulse.toFloat()
                            )
                        )

                        // The first record processed, which is the last array element, seeds the
                        // range. For example, systolic 120, diastolic 80 and pulse 130 give max
                        // 130 and min 80.
                        when (i) {
                            0 -> {
                                minValue = diastolic.toInt()
                                maxValue = systolic.toInt()

                                if (pulse.toInt() > systolic.toInt()) {
                                    maxValue = pulse.toInt()
                                }

                                if (pulse.toInt() < diastolic.toInt()) {
                                    minValue = pulse.toInt()
                                }
                            }
                            else -> {
                                // Taken together, these branches make maxValue the largest
                                // systolic or pulse value and minValue the smallest diastolic or
                                // pulse value across all records. Systolic never lowers the
                                // minimum, and diastolic never raises the maximum.
                                if (systolic.toInt() > maxValue) {
                                    maxValue = if (pulse.toInt() > systolic.toInt()) {
                                        pulse.toInt()
                                    } else {
                                        systolic.toInt()
                                    }
                                } else if (pulse.toInt() > maxValue) {
                                    maxValue = pulse.toInt()
                                }

                                if (diastolic.toInt() < minValue) {
                                    minValue = if (pulse.toInt() < diastolic.toInt()) {
                                        pulse.toInt()
                                    } else {
                                        diastolic.toInt()
                                    }
                                } else if (pulse.toInt() < minValue) {
                                    minValue = pulse.toInt()
                                }
                            }
                        }
                        if (i == lastObjIndex) break
                    }
                }

                outerFragment.updateBPChart(
                    systolicEntries,
                    diastolicEntries,
                    pulseEntries,
                    minValue,
                    maxValue
                )

            }
        }
    }

    private class BPErrorListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        commandName: String
    ) :
        VolleyErrorListener(
            outerclass,
            showProgressDialog,
            commandName
        ) {

        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {

        }
    }

}
