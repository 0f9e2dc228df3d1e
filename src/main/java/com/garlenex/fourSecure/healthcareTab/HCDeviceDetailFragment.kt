/*
 * Shows the measurement history of one health-care device, picked by area and zone, as a line
 * chart, a record table and the latest values. onCreateView uses the device type to choose the
 * blood pressure panes, the blood glucose panes or the generic device panes. It stores the first
 * date range as yyyy/MM/dd strings and sends the user and history queries through sendRESTCommand.
 * The nested response listeners cast the fragment back, build chart entries whose x value is
 * minutes since the epoch, and call the update methods that fill charts, tables and labels. Those
 * methods write to view fields assigned in onCreateView, and the query and chart methods read the
 * same range fields.
 */
package com.garlenex.fourSecure.healthcareTab

import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.models.MedicalUser
import com.github.mikephil.charting.charts.LineChart
import java.util.ArrayList
import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.DatePicker
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.models.MedicalsCenter
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import android.annotation.SuppressLint
import android.view.Gravity
import android.widget.TableRow
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import org.json.JSONArray
import org.json.JSONObject
import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import java.text.ParseException
import android.app.Activity
import android.content.Intent
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import kotlin.math.ceil

/**
 * Every request goes out through sendRESTCommand, called as a member, together with one of the
 * nested listener classes. Those listeners cast referencedFragment to HCDeviceDetailFragment, so
 * they must be created with this fragment. The range fields, mCurUser and mChoiceBP are shared
 * between the click handlers, the query methods and the listeners.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {

    /**
     * Public constants: the user selection screen returns the chosen row under SELECT_USER_EXTRA,
     * and the list rows compare the unit settings with the unit values.
     */
    companion object {
        const val SELECT_USER_EXTRA = "select_user"
        /**
         * Request code passed with the user selection intent. onActivityResult ignores results
         * that carry any other code.
         */
        const val SELECT_USER_ACTIVITY_REQUEST = 500
        /**
         * Compared with GlobalInfo.sWeightFormat. The chart range code treats every value other
         * than WEIGHT_UNIT_KG as pounds, while the table and latest-value code convert only when
         * the setting equals WEIGHT_UNIT_LB, so both paths agree only for these two values.
         */
        const val WEIGHT_UNIT_KG = "kg"
        const val WEIGHT_UNIT_LB = "lb"
        /**
         * Compared with GlobalInfo.sTempertureFormat. Only C and F set the thermometer chart
         * range, and only F turns on conversion and the Fahrenheit unit label.
         */
        const val TEMPERATURE_UNIT_C = "C"
        const val TEMPERATURE_UNIT_F = "F"

        /**
         * Area and zone are set on the new instance before it is attached. onCreateView needs both
         * to find the stored HealthUser row and the MedicalsCenter entry, so they must be in place
         * before the view is created.
         */
        fun newInstance(area: String, zone_id: String): HCDeviceDetailFragment {
            val detailFragment = HCDeviceDetailFragment()
            detailFragment.mDeviceArea = area
            detailFragment.mDeviceZone = zone_id
            return detailFragment
        }
    }

    // Layout
    private lateinit var mUserBlock: View
    /**
     * The type switch and user picker rows. onCreateView shows them only when the device supports
     * both BP and BG.
     */
    private lateinit var mTypeBlock: View
    private lateinit var mTrendHeadBlock: View
    /**
     * BP and BG tabs. Their click listeners swap every BP pane with its BG counterpart and flip
     * mChoiceBP, which also decides which range the date picker writes.
     */
    private lateinit var mBPButton: TextView
    private lateinit var mBGButton: TextView
    private lateinit var mUserName: TextView
    private lateinit var mUserSelect: ImageView
    private lateinit var mLastDateHead: TextView
    private lateinit var mBPLastRecodDate: TextView
    private lateinit var mBGLastRecodDate: TextView

    private lateinit var mBPLastDataBlock: View
    private lateinit var mBGLastDataBlock: View
    private lateinit var mBPLastSys: TextView
    private lateinit var mBPLastDia: TextView
    private lateinit var mBPLastPulse: TextView
    private lateinit var mBGLastType: TextView
    private lateinit var mBGLastValue: TextView
    private lateinit var mBGLastUnit: TextView
    private lateinit var mBPTrendBlock: View
    private lateinit var mBGTrendBlock: View
    /**
     * Preset range toggles for BP: seven days, two weeks and one month. They map to values 0, 1
     * and 2 of mBPCurDurationType.
     */
    private lateinit var mBPDayButton1: ToggleButton
    private lateinit var mBPDayButton2: ToggleButton
    private lateinit var mBPDayButton3: ToggleButton
    private lateinit var mBPBeginDayText: TextView
    private lateinit var mBPEndDayText: TextView
    private lateinit var mBPSetDayButton: ImageView
    /**
     * Preset toggles shared by BG and the other device types. Their labels are set in onCreateView
     * by device type, and the span each one picks is decided in its click listener.
     */
    private lateinit var mBGDayButton1: ToggleButton
    private lateinit var mBGDayButton2: ToggleButton
    private lateinit var mBGDayButton3: ToggleButton
    private lateinit var mBGBeginDayText: TextView
    private lateinit var mBGEndDayText: TextView
    private lateinit var mBGSetDayButton: ImageView
    private lateinit var mBPChart: LineChart
    private lateinit var mBGChart: LineChart
    private lateinit var mBPTable: TableLayout
    private lateinit var mBGTable: TableLayout
    /**
     * No-data notices. The response listeners show them, and hide the chart and table, when a
     * history reply has an empty data array.
     */
    private lateinit var mBPNoDataTetView1: TextView
    private lateinit var mBPNoDataTetView2: TextView
    private lateinit var mBGNoDataTetView1: TextView
    private lateinit var mBGNoDataTetView2: TextView

    // BP, BG charts
    private lateinit var mBPRecordsBlock: View
    private lateinit var mBGRecordsBlock: View
    private lateinit var mBPChartBlock: View
    private lateinit var mBGChartBlock: View

    /**
     * One formatter instance is set on both the BP and the BG x axes, so any state it holds is
     * shared by the two charts.
     */
    private val axisValueFormatter = AxisValueFormatter()

    // Data
    private var mChoiceBP: Boolean = true

    private lateinit var mUserDB: HealthUsersDatabaseHandler
    /**
     * Zero-based index of the selected user in mUserList. Requests and getMeasureData use mCurUser
     * + 1, so index 0 is sent as user 1.
     */
    private var mCurUser: Int = 0
    private var mDeviceArea = ""
    private var mDeviceZone = ""
    /**
     * Range bounds kept as yyyy/MM/dd strings. The queries append times, the chart methods parse
     * them, and the date text listeners split them on slashes, so every writer must keep this
     * exact form.
     */
    private var mBPStartDate = ""
    private var mBPEndDate = ""
    /**
     * The BG bounds also serve the weight scale, ear thermometer and pvt devices, through
     * queryDeviceData, updateDeviceChart and the PVT date texts.
     */
    private var mBGStartDate = ""
    private var mBGEndDate = ""
    /**
     * Values 0 to 2 mark the preset toggle in use and 3 a range set through a date search. A
     * preset click requeries only when its own value differs from the current one.
     */
    private var mBPCurDurationType = 0
    private var mBGCurDurationType = 0
    /**
     * The raw device type string. It is assigned only for devices that are neither BP nor BG, and
     * the generic code paths branch on it.
     */
    private var mType = ""
    /**
     * Set by each date text click just before its picker opens. onDateSet reads it to choose
     * between the start and end field.
     */
    private var mSetBeginDate = true
    private lateinit var mDeviceLastBlock: View
    private lateinit var mDeviceLastValue: TextView
    private lateinit var mDeviceLastUnit: TextView
    private lateinit var mDeviceChart: LineChart
    private var mDeviceStartDate = ""
    private var mDeviceEndDate = ""
    private lateinit var mPVTLastValue: TextView
    private lateinit var mPVTRecordDateBlock: View
    private lateinit var mPVTBeginDayText: TextView
    private lateinit var mPVTEndDayText: TextView
    private lateinit var mPVTSetDayButton: ImageView
    /**
     * Set from the device type in onCreateView. A bgpm device sets both flags true.
     */
    private var mSupportBP: Boolean = true
    private var mSupportBG: Boolean = true
    /**
     * Filled by userResponseListener in reply order and read by updateView for the user name at
     * index mCurUser.
     */
    private var mUserList: ArrayList<MedicalUser> = ArrayList()

    // Thermometer
    private val axisFarenheitFormatter = AxisFarenheitFormatter()

    //line chart 3 sensor
    private var xAxisFormatter: IndexAxisValueFormatter? = null
    private val xAxisValues: ArrayList<String>? = ArrayList()
    private val timeArray = JSONArray()

    /**
     * Setup runs in a fixed order: resolve the stored user, compute the first ranges, send the
     * queries, inflate and look up the views, choose the visible panes, set labels and chart
     * styling, then attach the listeners. The search handlers close over currDate from here, so
     * their 90-day check counts back from the moment the view was created.
     */
    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?,
                               savedInstanceState : Bundle?) : View? {
        // One HealthUser row per MAC, area and zone stores the selected user. A missing row is
        // created here with default values, and onActivityResult rewrites it after a new choice.
        mUserDB = HealthUsersDatabaseHandler(context)
        val macID = GlobalInfo.sMacID
        var user = mUserDB.getUser(macID, mDeviceArea, mDeviceZone)
        if (user == null) {
            user = HealthUser(macID, mDeviceArea, mDeviceZone)
            mUserDB.addUser(user)
        }

        mChoiceBP = true
        // user_id holds the selected index as a string. toInt throws NumberFormatException if it
        // is not a whole number.
        mCurUser = user.user_id.toInt()
        mBPCurDurationType = 0
        mBGCurDurationType = 0
        // The storage pattern for the range fields. The same variable is reassigned to a display
        // pattern further down.
        var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

        // The server timestamp pattern. The quoted Z is matched as literal text, so parsing and
        // formatting both use the default time zone.
        val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

        val currDate = Date()
        mBPEndDate = dateFormat.format(currDate)
        val calendar = Calendar.getInstance()
        calendar.setTime(currDate)
        // Back one week, then forward one day: the start is six days before today. That gives
        // seven calendar days counting today, the same span as the seven-day BP toggle.
        calendar.add(Calendar.WEEK_OF_MONTH, -1)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val lastWeekDate = calendar.time
        mBPStartDate = dateFormat.format(lastWeekDate)
        mBGEndDate = dateFormat.format(currDate)
        mBGStartDate = dateFormat.format(lastWeekDate)
        mDeviceStartDate = dateTimeFormat.format(lastWeekDate)
        mDeviceEndDate = dateTimeFormat.format(currDate)

        // The double bang throws NullPointerException when MedicalsCenter has no entry for this
        // area and zone.
        val medical = MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        mSupportBP = isBPDevice(medical.type)
        mSupportBG = isBGDevice(medical.type)
        // Only BP and BG devices ask for the user list. For a device that supports both, the
        // branches below request only BP history at this point.
        if (mSupportBP || mSupportBG)
            queryUserData()
        if (mSupportBP) {
            queryBPData()
        } else if (mSupportBG) {
            queryBGData()
        } else {
            // mType is assigned only in this branch, so for BP and BG devices it keeps its initial
            // value and the generic branches elsewhere are skipped.
            mType = medical.type
            // The ear thermometer starts on a single-day range, today to today, which matches its
            // one-day toggle.
            if (mType == "device_type.ear_thermometer")
                mBGStartDate = dateFormat.format(currDate)
            queryDeviceData()
        }

        // From here dateFormat follows the user's date setting and only formats display text. Any
        // setting other than 1 or 2 keeps yyyy/MM/dd.
        dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            1 -> dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            2 -> dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        }
        // Display strings for the first range. They go to the BG and PVT date fields. The BP
        // fields get their text later, in updateView.
        var bgStartDayString =  dateFormat.format(lastWeekDate)
        if(mType == "device_type.ear_thermometer"){
            bgStartDayString =  dateFormat.format(currDate)
        }

        val bgEndDayString = dateFormat.format(currDate)
        val rootView = inflater.inflate(R.layout.fragment_healthcare_detail, container, false)

        mTypeBlock = rootView!!.findViewById<View>(R.id.types)
        mUserBlock = rootView.findViewById<View>(R.id.user_block)
        mTrendHeadBlock = rootView.findViewById<View>(R.id.trend_head_block)
        mLastDateHead = rootView.findViewById<TextView>(R.id.last_date_head)
        mBPButton = rootView.findViewById<TextView>(R.id.bp_text_view)
        mBGButton = rootView.findViewById<TextView>(R.id.bg_text_view)
        mUserName = rootView.findViewById<TextView>(R.id.user_name_text)
        mUserSelect = rootView.findViewById<ImageView>(R.id.extend_image_view)
        mBPLastRecodDate = rootView.findViewById<TextView>(R.id.bp_date_text)
        mBGLastRecodDate = rootView.findViewById<TextView>(R.id.bg_date_text)
        mBPLastDataBlock = rootView.findViewById<View>(R.id.bp_last_value_block)
        mBGLastDataBlock = rootView.findViewById<View>(R.id.bg_last_value_block)
        mBPLastSys = rootView.findViewById<TextView>(R.id.bp_sys_text)
        mBPLastDia = rootView.findViewById<TextView>(R.id.bp_dia_text)
        mBPLastPulse  = rootView.findViewById<TextView>(R.id.bp_pulse_text)
        mBGLastType = rootView.findViewById<TextView>(R.id.last_bg_type)
        mBGLastValue = rootView.findViewById<TextView>(R.id.last_bg_value)
        mBGLastUnit = rootView.findViewById<TextView>(R.id.last_bg_unit)

        mBPTrendBlock = rootView.findViewById<View>(R.id.bp_trend_block)
        mBGTrendBlock = rootView.findViewById<View>(R.id.bg_trend_block)
        mBPDayButton1 = rootView.findViewById<ToggleButton>(R.id.bp_7_days)
        mBPDayButton2 = rootView.findViewById<ToggleButton>(R.id.bp_2_weeks)
        mBPDayButton3 = rootView.findViewById<ToggleButton>(R.id.bp_1_month)
        mBPBeginDayText = rootView.findViewById<TextView>(R.id.bp_begin_date)
        mBPEndDayText = rootView.findViewById<TextView>(R.id.bp_end_date)
        mBPSetDayButton = rootView.findViewById<ImageView>(R.id.bp_date_search)
        mBGDayButton1 = rootView.findViewById<ToggleButton>(R.id.bg_1_day)
        mBGDayButton2 = rootView.findViewById<ToggleButton>(R.id.bg_4_days)
        mBGDayButton3 = rootView.findViewById<ToggleButton>(R.id.bg_7_days)
        mBGBeginDayText = rootView.findViewById<TextView>(R.id.bg_begin_date)
        mBGEndDayText = rootView.findViewById<TextView>(R.id.bg_end_date)
        mBGSetDayButton = rootView.findViewById<ImageView>(R.id.bg_date_search)
        mBPChart = rootView.findViewById<LineChart>(R.id.bp_chart)
        mBGChart = rootView.findViewById<LineChart>(R.id.bg_chart)
        mDeviceChart = rootView.findViewById<LineChart>(R.id.device_chart)
        mBPTable = rootView.findViewById<TableLayout>(R.id.bp_records)
        mBGTable = rootView.findViewById<TableLayout>(R.id.bg_records)
        mBPNoDataTetView1 = rootView.findViewById<TextView>(R.id.bp_nodata)
        mBPNoDataTetView2 = rootView.findViewById<TextView>(R.id.bp_nodata2)
        mBGNoDataTetView1 = rootView.findViewById<TextView>(R.id.bg_nodata)
        mBGNoDataTetView2 = rootView.findViewById<TextView>(R.id.bg_nodata2)

        mBPRecordsBlock = rootView.findViewById<View>(R.id.bp_records_block)
        mBGRecordsBlock = rootView.findViewById<View>(R.id.bg_records_block)
        mBPChartBlock = rootView.findViewById<View>(R.id.bp_chart_block)
        mBGChartBlock = rootView.findViewById<View>(R.id.bg_chart_block)

        mDeviceLastBlock = rootView.findViewById<View>(R.id.device_last_value_block)
        mDeviceLastValue = rootView.findViewById<TextView>(R.id.last_device_value)
        mDeviceLastUnit = rootView.findViewById<TextView>(R.id.last_device_unit)
        mPVTLastValue = rootView.findViewById<TextView>(R.id.last_pvt_value)
        mPVTRecordDateBlock = rootView.findViewById<View>(R.id.pvt_days_block)
        mPVTBeginDayText = rootView.findViewById<TextView>(R.id.pvt_begin_date)
        mPVTEndDayText = rootView.findViewById<TextView>(R.id.pvt_end_date)
        mPVTSetDayButton = rootView.findViewById<ImageView>(R.id.pvt_date_search)

        // The type and user rows appear only when both BP and BG are supported, which among the
        // checked types happens only for bgpm.
        if (mSupportBP && mSupportBG) {
            mTypeBlock.visibility = View.VISIBLE
            mUserBlock.visibility = View.VISIBLE
        } else {
            mTypeBlock.visibility = View.GONE
            mUserBlock.visibility = View.GONE
        }

        // BG takes precedence when both are supported, so a bgpm device opens on the BG panes with
        // mChoiceBP false.
        if (mSupportBG) {
            mBGDayButton1.text = "1" + getString(R.string.v2_days)
            mBGDayButton2.text = "4" + getString(R.string.v2_days)
            mBGDayButton3.text = "7" + getString(R.string.v2_days)
            mBGDayButton1.textOn = "1" + getString(R.string.v2_days)
            mBGDayButton2.textOn = "4" + getString(R.string.v2_days)
            mBGDayButton3.textOn = "7" + getString(R.string.v2_days)
            mBGDayButton1.textOff = "1" + getString(R.string.v2_days)
            mBGDayButton2.textOff = "4" + getString(R.string.v2_days)
            mBGDayButton3.textOff = "7" + getString(R.string.v2_days)
            mBPLastRecodDate.visibility = View.GONE
            mBGLastRecodDate.visibility = View.VISIBLE
            mBPLastDataBlock.visibility = View.GONE
            mBGLastDataBlock.visibility = View.VISIBLE
            mBPTrendBlock.visibility = View.GONE
            mBGTrendBlock.visibility = View.VISIBLE
            mBGChart.visibility = View.VISIBLE
            mDeviceChart.visibility = View.GONE
            mBPRecordsBlock.visibility = View.GONE
            mBGRecordsBlock.visibility = View.VISIBLE
            mBPChartBlock.visibility = View.GONE
            mBGChartBlock.visibility = View.VISIBLE
            mChoiceBP = false
        } else if (mSupportBP) {
            mBPDayButton1.text = "7" + getString(R.string.v2_days)
            mBPDayButton2.text = "2" + getString(R.string.v2_weeks)
            mBPDayButton3.text = "1" + getString(R.string.v2_month)
            mBPDayButton1.textOn = "7" + getString(R.string.v2_days)
            mBPDayButton2.textOn = "2" + getString(R.string.v2_weeks)
            mBPDayButton3.textOn = "1" + getString(R.string.v2_month)
            mBPDayButton1.textOff = "7" + getString(R.string.v2_days)
            mBPDayButton2.textOff = "2" + getString(R.string.v2_weeks)
            mBPDayButton3.textOff = "1" + getString(R.string.v2_month)
            mBPLastRecodDate.visibility = View.VISIBLE
            mBGLastRecodDate.visibility = View.GONE
            mBPLastDataBlock.visibility = View.VISIBLE
            mBGLastDataBlock.visibility = View.GONE
            mBPTrendBlock.visibility = View.VISIBLE
            mBGTrendBlock.visibility = View.GONE
            mBPRecordsBlock.visibility = View.VISIBLE
            mBGRecordsBlock.visibility = View.GONE
            mBPChartBlock.visibility = View.VISIBLE
            mBGChartBlock.visibility = View.GONE
            mChoiceBP = true

            mBPButton.isSelected = true
            mBGButton.isSelected = false
        } else  {
            // Generic devices reuse the BG toggles, trend block, chart and records block. Only the
            // toggle labels depend on the type, and the spans each toggle picks are set in its
            // click listener.
            if(mType == "device_type.weight_scale"){
                mBGDayButton1.text  = "7 " + getString(R.string.v2_days)
                mBGDayButton2.text  = "2 " + getString(R.string.v2_weeks)
                mBGDayButton3.text  = "1 " + getString(R.string.v2_month)
                mBGDayButton1.textOn  = "7 " + getString(R.string.v2_days)
                mBGDayButton2.textOn  = "2 " + getString(R.string.v2_weeks)
                mBGDayButton3.textOn  = "1 " + getString(R.string.v2_month)
                mBGDayButton1.textOff  = "7 " + getString(R.string.v2_days)
                mBGDayButton2.textOff  = "2 " + getString(R.string.v2_weeks)
                mBGDayButton3.textOff  = "1 " + getString(R.string.v2_month)
            }else  if(mType == "device_type.ear_thermometer"){
                mBGDayButton1.text  = "1" + getString(R.string.v2_days)
                mBGDayButton2.text  = "4" + getString(R.string.v2_days)
                mBGDayButton3.text  = "7" + getString(R.string.v2_days)
                mBGDayButton1.textOn  = "1" + getString(R.string.v2_days)
                mBGDayButton2.textOn  = "4" + getString(R.string.v2_days)
                mBGDayButton3.textOn  = "7" + getString(R.string.v2_days)
                mBGDayButton1.textOff  = "1" + getString(R.string.v2_days)
                mBGDayButton2.textOff  = "4" + getString(R.string.v2_days)
                mBGDayButton3.textOff  = "7" + getString(R.string.v2_days)
            }
            mBPLastRecodDate.visibility = View.GONE
            mBGLastRecodDate.visibility = View.VISIBLE
            mBPLastDataBlock.visibility = View.GONE
            mBGLastDataBlock.visibility = View.GONE
            // The generic latest-value block replaces the BG one. updateDeviceView fills it once
            // the history reply arrives.
            mDeviceLastBlock.visibility = View.VISIBLE
            mBPTrendBlock.visibility = View.GONE
            mBGTrendBlock.visibility = View.VISIBLE

            mBGChart.visibility = View.VISIBLE
            mDeviceChart.visibility = View.GONE

            mBPRecordsBlock.visibility = View.GONE
            mBGRecordsBlock.visibility = View.VISIBLE
            mBPChartBlock.visibility = View.GONE
            mBGChartBlock.visibility = View.VISIBLE
            mChoiceBP = false
        }

        // The first toggle of each group starts checked, matching duration type 0 set above.
        mBPDayButton1.isChecked = true
        mBPDayButton2.isChecked = false
        mBPDayButton3.isChecked = false
        mBGDayButton1.isChecked = true
        mBGDayButton2.isChecked = false
        mBGDayButton3.isChecked = false
        mPVTBeginDayText.text = bgStartDayString
        mPVTEndDayText.text = bgEndDayString
        mBGBeginDayText.text = bgStartDayString
        mBGEndDayText.text = bgEndDayString

        // Empty descriptions stop the chart from drawing its description text.
        val bpDescription = mBPChart.getDescription()
        bpDescription!!.text = ""
        val bgDescription =  mBGChart.getDescription()
        bgDescription!!.text = ""
        // With touch turned off, the drag, scale and highlight flags below have no effect until
        // touch is enabled again.
        mBPChart.setTouchEnabled(false)
        mBGChart.setTouchEnabled(false)

        mBPChart.setDragEnabled(true)
        mBPChart.setScaleEnabled(true)
        mBPChart.setDrawGridBackground(false)
        mBPChart.setHighlightPerDragEnabled(false)
        mBGChart.setDragEnabled(true)
        mBGChart.setScaleEnabled(true)
        mBGChart.setDrawGridBackground(false)
        mBGChart.setHighlightPerDragEnabled(false)
        mBPChart.setBackgroundColor(Color.WHITE)
        mBGChart.setBackgroundColor(Color.TRANSPARENT)

        val bpLegend = mBPChart.getLegend()
        val bgLegend = mBGChart.getLegend()

        bpLegend!!.form = Legend.LegendForm.SQUARE
        bpLegend!!.textSize = 11f
        bpLegend!!.textColor = Color.BLACK
        bpLegend!!.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        bpLegend!!.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        bpLegend!!.orientation = Legend.LegendOrientation.HORIZONTAL
        bpLegend!!.setDrawInside(false)
        bgLegend!!.form = Legend.LegendForm.SQUARE
        bgLegend!!.yOffset = -5f
        bgLegend!!.textSize = 11f
        bgLegend!!.textColor = Color.WHITE
        bgLegend!!.setDrawInside(false)

        val bpXAxis = mBPChart.getXAxis()
        val bgXAxis = mBGChart.getXAxis()
        bpXAxis!!.position = XAxis.XAxisPosition.BOTTOM
        bpXAxis!!.textSize = 10f
        bpXAxis!!.textColor = Color.WHITE
        bpXAxis!!.setDrawAxisLine(false)
        bpXAxis!!.setDrawGridLines(true)
        // This second textColor assignment replaces the white set a few lines above.
        bpXAxis!!.textColor = Color.rgb(255, 192, 56)
        bpXAxis!!.setCenterAxisLabels(true)
        bpXAxis!!.setGranularityEnabled(true)
        bpXAxis!!.valueFormatter = axisValueFormatter
        bgXAxis!!.position = XAxis.XAxisPosition.BOTTOM
        bgXAxis!!.textSize = 10f
        bgXAxis!!.textColor = Color.parseColor("#dddddd")
        bgXAxis!!.setDrawAxisLine(true)
        bgXAxis!!.setDrawGridLines(true)
        bgXAxis!!.setGranularityEnabled(true)
        bgXAxis!!.valueFormatter = axisValueFormatter

        val bpYAxisLeft = mBPChart.getAxisLeft()
        val bgYAxisLeft = mBGChart.getAxisLeft()
        // With granularity 50, left-axis label steps are at least 50 apart, which fits the
        // multiple-of-50 top set in updateBPChart.
        bpYAxisLeft!!.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        bpYAxisLeft!!.setTextColor(ColorTemplate.getHoloBlue())
        bpYAxisLeft!!.setDrawGridLines(true)
        bpYAxisLeft!!.setGranularityEnabled(true)
        bpYAxisLeft!!.granularity = 50f
        bpYAxisLeft!!.yOffset = -9f
        bpYAxisLeft!!.textColor = Color.rgb(255, 192, 56)
        bgYAxisLeft!!.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        bgYAxisLeft!!.setDrawAxisLine(true)
        bgYAxisLeft!!.setDrawGridLines(true)
        bgYAxisLeft!!.setDrawZeroLine(false)
        bgYAxisLeft!!.setGranularityEnabled(true)
        // BG axis labels step at least one unit apart. updateDeviceChart sets this again for
        // generic devices.
        bgYAxisLeft!!.granularity = 1f
        bgYAxisLeft!!.textColor = Color.parseColor("#9b9b9b")

        val bpYAxisRight = mBPChart.getAxisRight()
        val bgYAxisRight = mBGChart.getAxisRight()
        // Only the left axes are drawn, and every data set in the chart update methods is bound to
        // AxisDependency.LEFT.
        bpYAxisRight!!.isEnabled = false
        bgYAxisRight!!.isEnabled = false
        bgYAxisRight!!.setDrawLabels(false)

        mBGChart.setDrawBorders(true)
        mBGChart.setBorderColor(Color.parseColor("#4a4a4a"))
        mBGChart.setBorderWidth(1f)

        // Switches to the BP panes without a new query, so the BP data shown is whatever the last
        // BP reply produced. The guard skips the work when BP is already showing.
        mBPButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if (!mChoiceBP) {
                    mBPButton.isSelected = true
                    mBGButton.isSelected = false
                    mBPLastRecodDate.visibility = View.VISIBLE
                    mBGLastRecodDate.visibility = View.GONE
                    mBPLastDataBlock.visibility = View.VISIBLE
                    mBGLastDataBlock.visibility = View.GONE
                    mBPTrendBlock.visibility = View.VISIBLE
                    mBGTrendBlock.visibility = View.GONE

                    mBPRecordsBlock.visibility = View.VISIBLE
                    mBGRecordsBlock.visibility = View.GONE
                    mBPChartBlock.visibility = View.VISIBLE
                    mBGChartBlock.visibility = View.GONE
                    mChoiceBP = true
                }
            }
        })

        // Mirror of the BP tab handler: it shows the BG panes and sets mChoiceBP false, so later
        // picker dates go to the BG range.
        mBGButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if (mChoiceBP) {
                    mBPButton.isSelected = false
                    mBGButton.isSelected = true
                    mBPLastRecodDate.visibility = View.GONE
                    mBGLastRecodDate.visibility = View.VISIBLE
                    mBPLastDataBlock.visibility = View.GONE
                    mBGLastDataBlock.visibility = View.VISIBLE
                    mBPTrendBlock.visibility = View.GONE
                    mBGTrendBlock.visibility = View.VISIBLE

                    mBPRecordsBlock.visibility = View.GONE
                    mBGRecordsBlock.visibility = View.VISIBLE
                    mBPChartBlock.visibility = View.GONE
                    mBGChartBlock.visibility = View.VISIBLE
                    mChoiceBP = false
                }
            }
        })

        // A ToggleButton flips its own state when clicked, so each preset handler sets all three
        // toggles itself. This keeps a repeated tap on the active preset checked. The range is
        // recomputed and queried only when coming from another preset or from a custom range.
        mBPDayButton1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBPDayButton1.isChecked = true
                mBPDayButton2.isChecked = false
                mBPDayButton3.isChecked = false
                if (mBPCurDurationType != 0) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                    val currDate = Date()
                    mBPEndDate = dateFormat.format(currDate)
                    // Six days in milliseconds is 518,400,000, which fits in Int before toLong.
                    // Subtracting it from now gives seven calendar days counting today.
                    val ms:Long = currDate.time - (6 * 24 * 3600 * 1000).toLong()
                    val aWeekAgo = Date(ms)
                    mBPStartDate = dateFormat.format(aWeekAgo)

                    // Query
                    queryBPData()

                    mBPBeginDayText.text = mBPStartDate
                    mBPEndDayText.text = mBPEndDate
                }
                mBPCurDurationType = 0
            }
        })

        mBPDayButton2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBPDayButton1.isChecked = false
                mBPDayButton2.isChecked = true
                mBPDayButton3.isChecked = false
                if (mBPCurDurationType != 1) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                    val currDate = Date()
                    mBPEndDate = dateFormat.format(currDate)
                    // Thirteen days is 1,123,200,000 ms, still below Int.MAX_VALUE, so the Int
                    // product converts to Long unchanged. The range covers fourteen calendar days
                    // counting today.
                    val ms:Long = currDate.time - (13 * 24 * 3600 * 1000).toLong()
                    val twoWeekAgo = Date(ms)
                    mBPStartDate = dateFormat.format(twoWeekAgo)

                    // Query
                    queryBPData()

                    mBPBeginDayText.text = mBPStartDate
                    mBPEndDayText.text = mBPEndDate
                }
                mBPCurDurationType = 1
            }
        })

        mBPDayButton3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBPDayButton1.isChecked = false
                mBPDayButton2.isChecked = false
                mBPDayButton3.isChecked = true
                if (mBPCurDurationType != 2) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                    var currDate = Date()
                    mBPEndDate = dateFormat.format(currDate)
                    // Thirty one-day steps back put the start at today minus 30 days. The month
                    // range therefore spans 31 calendar days, and updateBPChart picks 7-day label
                    // steps for it.
                    for (i in 0..29) {
                        val ms:Long = currDate.time - (24 * 3600 * 1000).toLong()
                        currDate = Date(ms)
                    }
                    mBPStartDate = dateFormat.format(currDate)

                    // Query
                    queryBPData()

                    mBPBeginDayText.text = mBPStartDate
                    mBPEndDayText.text = mBPEndDate
                }
                mBPCurDurationType = 2
            }
        })

        // For a BG device this preset means today only. Other devices recompute with Calendar: the
        // weight scale gets seven days counting today, and any other type stays on today.
        mBGDayButton1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBGDayButton1.isChecked = true
                mBGDayButton2.isChecked = false
                mBGDayButton3.isChecked = false
                if (mBGCurDurationType != 0) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
                    val currDate = Date()
                    mBGEndDate = dateFormat.format(currDate)
                    mBGStartDate = mBGEndDate
                    var dateFormatStr: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    when (GlobalInfo.sUserInfo.mDateFormat) {
                        0 -> dateFormatStr = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        1 -> dateFormatStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        2 -> dateFormatStr = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    }

                    var fromDate =  dateFormatStr.format(currDate)
                    var toDate = dateFormatStr.format(currDate)

                    // BG devices query with the range set above. The else branch first overwrites
                    // both the stored range and the shown text, then queries the generic history.
                    if (mSupportBG) {
                        queryBGData()
                    } else {
                        var calendar = Calendar.getInstance()
                        calendar.time = currDate;
                        if(mType == "device_type.weight_scale"){
                            calendar.add(Calendar.WEEK_OF_MONTH, -1);
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        mBGStartDate = dateFormat.format(calendar.time)
                        mBGEndDate = dateFormat.format(currDate)

                        fromDate =  dateFormatStr.format(calendar.time)
                        toDate = dateFormatStr.format(currDate)
                        queryDeviceData()
                    }
                    mBGBeginDayText.text = fromDate
                    mBGEndDayText.text = toDate
                }
                mBGCurDurationType = 0
            }
        })

        // For a BG device this means four days counting today: now minus 3 × 86,400,000 ms.
        mBGDayButton2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBGDayButton1.isChecked = false
                mBGDayButton2.isChecked = true
                mBGDayButton3.isChecked = false
                if (mBGCurDurationType != 1) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                    val currDate = Date()
                    mBGEndDate = dateFormat.format(currDate)
                    val ms:Long = currDate.time - (3 * 24 * 3600 * 1000).toLong()
                    val fourDaysAgo = Date(ms)
                    mBGStartDate = dateFormat.format(fourDaysAgo)

                    var dateFormatStr: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    when (GlobalInfo.sUserInfo.mDateFormat) {
                        0 -> dateFormatStr = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        1 -> dateFormatStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        2 -> dateFormatStr = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    }

                    var fromDate =  dateFormatStr.format(fourDaysAgo)
                    var toDate = dateFormatStr.format(currDate)

                    if (mSupportBG) {
                        queryBGData()
                    } else {
                        var calendar = Calendar.getInstance()
                        calendar.time = currDate;
                        // Weight goes back two weeks and then forward a day, giving fourteen
                        // calendar days. Other types go back four days and forward one, giving
                        // four calendar days, the same span as the BG case.
                        if(mType == "device_type.weight_scale"){
                            calendar.add(Calendar.WEEK_OF_MONTH, -2);
                        }else{
                            calendar.add(Calendar.DAY_OF_MONTH, -4);
                        }
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        mBGStartDate = dateFormat.format(calendar.time)
                        mBGEndDate = dateFormat.format(currDate)

                        fromDate =  dateFormatStr.format(calendar.time)
                        toDate = dateFormatStr.format(currDate)
                        queryDeviceData()
                    }
                    mBGBeginDayText.text = fromDate
                    mBGEndDayText.text = toDate
                }
                mBGCurDurationType = 1
            }
        })

        mBGDayButton3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBGDayButton1.isChecked = false
                mBGDayButton2.isChecked = false
                mBGDayButton3.isChecked = true
                if (mBGCurDurationType != 2) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                    val currDate = Date()
                    mBGEndDate = dateFormat.format(currDate)
                    val ms:Long = currDate.time - (6 * 24 * 3600 * 1000).toLong()
                    val aWeekAgo = Date(ms)
                    mBGStartDate = dateFormat.format(aWeekAgo)

                    var dateFormatStr: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    when (GlobalInfo.sUserInfo.mDateFormat) {
                        0 -> dateFormatStr = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        1 -> dateFormatStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        2 -> dateFormatStr = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    }

                    var fromDate =  dateFormatStr.format(aWeekAgo)
                    var toDate = dateFormatStr.format(currDate)

                    if (mSupportBG) {
                        queryBGData()
                    } else {
                        var calendar = Calendar.getInstance()
                        calendar.time = currDate;
                        // Weight starts the day after the same date last month, so the span equals
                        // the length of that stretch of calendar. Other types get seven days
                        // counting today.
                        if(mType == "device_type.weight_scale"){
                            calendar.add(Calendar.MONTH, -1);
                        }else{
                            calendar.add(Calendar.WEEK_OF_MONTH, -1);
                        }
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        mBGStartDate = dateFormat.format(calendar.time)
                        mBGEndDate = dateFormat.format(currDate)

                        fromDate =  dateFormatStr.format(calendar.time)
                        toDate = dateFormatStr.format(currDate)
                        queryDeviceData()
                    }
                    mBGBeginDayText.text = fromDate
                    mBGEndDayText.text = toDate
                }
                mBGCurDurationType = 2
            }
        })

        // Opens the user picker with the current index. The choice comes back through
        // onActivityResult under SELECT_USER_ACTIVITY_REQUEST.
        mUserBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                startActivityForResult(HCUserSelectActivity.newIntent(context,
                        mCurUser, mDeviceArea, mDeviceZone), SELECT_USER_ACTIVITY_REQUEST)
            }
        })

        // Stored dates always use yyyy/MM/dd; the shown text follows the user's date format
        val mDateSetListener = object : DatePickerDialog.OnDateSetListener {
            // DatePicker passes the month zero-based, so every string adds 1. Picking a date only
            // stores and shows it. No query runs until a search button is tapped.
            override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
                var dateString = "%4d/%02d/%02d"
                when (GlobalInfo.sUserInfo.mDateFormat) {
                    0 -> dateString = String.format("%4d/%02d/%02d", year, month + 1, day)
                    1 -> dateString = String.format("%2d/%02d/%04d", day, month + 1, year)
                    2 -> dateString = String.format("%2d/%02d/%04d", month + 1, day, year)
                }
                // mChoiceBP picks the target: the BP fields while the BP panes show, otherwise the
                // BG fields, which generic devices also use. The PVT texts follow the BG values
                // because both read mBGStartDate and mBGEndDate.
                if (mChoiceBP) {
                    if (mSetBeginDate) {
                        mBPStartDate = String.format("%4d/%02d/%02d", year, month + 1, day)
                        mBPBeginDayText.text = dateString
                    } else {
                        mBPEndDate = String.format("%4d/%02d/%02d", year, month + 1, day)
                        mBPEndDayText.text = dateString
                    }
                } else {
                    if (mSetBeginDate) {
                        mBGStartDate = String.format("%4d/%02d/%02d", year, month + 1, day)
                        mBGBeginDayText.text = dateString
                        mPVTBeginDayText.text = dateString
                    } else {
                        mBGEndDate = String.format("%4d/%02d/%02d", year, month + 1, day)
                        mBGEndDayText.text = dateString
                        mPVTEndDayText.text = dateString
                    }
                }
            }
        }

        mBPBeginDayText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mSetBeginDate = true
                // The stored yyyy/MM/dd string is split into year, month and day. The month is
                // turned back to zero-based for DatePickerDialog, and toInt throws if the stored
                // form ever differs.
                val beginDate = mBPStartDate.split("/")
                DatePickerDialog(context,
                        mDateSetListener,
                        beginDate[0].toInt(), beginDate[1].toInt() - 1, beginDate[2].toInt()).show()
            }
        })

        mBPEndDayText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mSetBeginDate = false
                val endDate = mBPEndDate.split("/")
                DatePickerDialog(context,
                        mDateSetListener,
                        endDate[0].toInt(), endDate[1].toInt() - 1, endDate[2].toInt()).show()
            }
        })

        mBGBeginDayText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mSetBeginDate = true
                val beginDate = mBGStartDate.split("/")
                DatePickerDialog(context,
                        mDateSetListener,
                        beginDate[0].toInt(), beginDate[1].toInt() - 1, beginDate[2].toInt()).show()
            }
        })

        mBGEndDayText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mSetBeginDate = false
                val endDate = mBGEndDate.split("/")
                DatePickerDialog(context,
                        mDateSetListener,
                        endDate[0].toInt(), endDate[1].toInt() - 1, endDate[2].toInt()).show()
            }
        })

        mBPSetDayButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                // The checks run in order, and each failure shows a dialog and stops: start after
                // end, end after now, start more than 90 days before view creation, and span over
                // 30 days. Only a range that passes all four is queried.
                val endDate: Date = dateFormat.parse(mBPEndDate)
                var startDate: Date = dateFormat.parse(mBPStartDate)
                val nowDate: Date = Date()

                if (startDate.after(endDate)) {
                    var builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_date_start_should_be_earlier_then_end)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                    builder.create().show()
                } else if (endDate.after(nowDate)) {
                    var builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_date_end_date_limit)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                    builder.create().show()
                } else {
                    // The start date limit is measured from when the view was created
                    var diff:Long = currDate.time - startDate.time
                    // DAYS.convert truncates. A start 90 days before the creation day gives 90
                    // plus part of a day, so 90 and passes, while 91 days back gives 91 and is
                    // rejected.
                    if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 90) {
                        var builder = AlertDialog.Builder(context)
                        builder.setTitle("")
                        builder.setMessage(R.string.v2_mg_date_start_date_limit)
                        builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                        builder.create().show()
                    } else {
                        diff = endDate.time - startDate.time
                        // Both ends are midnights, so diff is a whole number of days. Day 1 to day
                        // 31 gives 30 and passes, while day 1 to day 32 gives 31 and fails, which
                        // allows at most 31 calendar days.
                        if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 30) {
                            var builder = AlertDialog.Builder(context)
                            builder.setTitle("")
                            builder.setMessage(R.string.v2_mg_date_range_limit)
                            builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                            builder.create().show()
                        } else {
                            mBPDayButton1.isChecked = false
                            mBPDayButton2.isChecked = false
                            mBPDayButton3.isChecked = false
                            // Type 3 marks a custom range, so the next tap on any preset toggle
                            // recomputes and requeries.
                            mBPCurDurationType = 3
                            queryBPData()
                        }
                    }
                }
            }
        })

        // The same four checks as the BP search, applied to the BG range. BG devices query BG
        // history, and all other types go through queryDeviceData.
        mBGSetDayButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                val endDate: Date = dateFormat.parse(mBGEndDate)
                val startDate: Date = dateFormat.parse(mBGStartDate)
                val nowDate: Date = Date();

                if (startDate.after(endDate)) {
                    var builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_date_start_should_be_earlier_then_end)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                    builder.create().show()
                } else if (endDate.after(nowDate)) {
                    var builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_date_end_date_limit)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                    builder.create().show()
                } else {
                    var diff:Long = currDate.time - startDate.time
                    if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 90) {
                        var builder = AlertDialog.Builder(context)
                        builder.setTitle("")
                        builder.setMessage(R.string.v2_mg_date_start_date_limit)
                        builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                        builder.create().show()
                    } else {
                        diff = endDate.time - startDate.time
                        if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 30) {
                            var builder = AlertDialog.Builder(context)
                            builder.setTitle("")
                            builder.setMessage(R.string.v2_mg_date_range_limit)
                            builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                            builder.create().show()
                        } else {
                            mBGDayButton1.isChecked = false
                            mBGDayButton2.isChecked = false
                            mBGDayButton3.isChecked = false
                            mBGCurDurationType = 3
                            if (mSupportBG) {
                                queryBGData()
                            } else {
                                queryDeviceData()
                            }
                        }
                    }
                }
            }
        })

        // The PVT date texts edit the same BG range fields as the BG texts, so both pairs of texts
        // always refer to one range.
        mPVTBeginDayText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mSetBeginDate = true
                val beginDate = mBGStartDate.split("/")
                DatePickerDialog(context,
                        mDateSetListener,
                        beginDate[0].toInt(), beginDate[1].toInt() - 1, beginDate[2].toInt()).show()
            }
        })

        mPVTEndDayText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mSetBeginDate = false
                val endDate = mBGEndDate.split("/")
                DatePickerDialog(context,
                        mDateSetListener,
                        endDate[0].toInt(), endDate[1].toInt() - 1, endDate[2].toInt()).show()
            }
        })

        // Same steps as the BG search handler. The PVT date block feeds the same range fields and
        // query methods.
        mPVTSetDayButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                val endDate: Date = dateFormat.parse(mBGEndDate)
                val startDate: Date = dateFormat.parse(mBGStartDate)
                val nowDate: Date = Date();

                if (startDate.after(endDate)) {
                    var builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_date_start_should_be_earlier_then_end)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                    builder.create().show()
                } else if (endDate.after(nowDate)) {
                    var builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_date_end_date_limit)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                    builder.create().show()
                } else {
                    var diff:Long = currDate.time - startDate.time
                    if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 90) {
                        var builder = AlertDialog.Builder(context)
                        builder.setTitle("")
                        builder.setMessage(R.string.v2_mg_date_start_date_limit)
                        builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                        builder.create().show()
                    } else {
                        diff = endDate.time - startDate.time
                        if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 30) {
                            var builder = AlertDialog.Builder(context)
                            builder.setTitle("")
                            builder.setMessage(R.string.v2_mg_date_range_limit)
                            builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                            builder.create().show()
                        } else {
                            mBGDayButton1.isChecked = false
                            mBGDayButton2.isChecked = false
                            mBGDayButton3.isChecked = false
                            mBGCurDurationType = 3
                            if (mSupportBG) {
                                queryBGData()
                            } else {
                                queryDeviceData()
                            }
                        }
                    }
                }
            }
        })

        return rootView
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Builds one data set each for systolic, diastolic and pulse, all on the left axis. The y
     * range runs from 0 to max rounded up, and the x range is taken from the stored BP dates, not
     * from the entries themselves. The x bounds are therefore correct only while mBPStartDate and
     * mBPEndDate still match the request that produced the entries.
     */
    @SuppressLint("RestrictedApi")
    fun updateBPChart(sysValues:ArrayList<Entry>, diaValues:ArrayList<Entry>, pulseValues:ArrayList<Entry>, min:Int, max:Int) {

        val sysDataSet: LineDataSet
        val diaDataSet: LineDataSet
        val pulseDataSet: LineDataSet

        // Each data set label comes from a string resource, and the legend shows these labels.
        sysDataSet = LineDataSet(sysValues, resources.getString(R.string.v2_de_bp_sys))
        sysDataSet?.axisDependency = YAxis.AxisDependency.LEFT
        sysDataSet?.color = Color.parseColor("#6090c1")
        sysDataSet?.valueTextColor = ColorTemplate.getHoloBlue()
        sysDataSet?.circleColor = Color.parseColor("#6090c1")
        sysDataSet?.lineWidth = 1.5f
        sysDataSet?.circleRadius = 5.0f
        sysDataSet?.setDrawCircles(true)
        sysDataSet?.setDrawValues(false)
        sysDataSet?.fillAlpha = 65
        sysDataSet?.fillColor = Color.parseColor("#6090c1")
        sysDataSet?.highLightColor = Color.rgb(244, 117, 117)
        sysDataSet?.setDrawCircleHole(false)


        diaDataSet = LineDataSet(diaValues, resources.getString(R.string.v2_de_bp_dia))
        diaDataSet?.axisDependency = YAxis.AxisDependency.LEFT
        diaDataSet?.color = Color.parseColor("#e79b1e")
        diaDataSet?.valueTextColor = ColorTemplate.getHoloBlue()
        diaDataSet?.circleColor = Color.parseColor("#e79b1e")
        diaDataSet?.lineWidth = 1.5f
        diaDataSet?.circleRadius = 5.0f
        diaDataSet?.setDrawCircles(true)
        diaDataSet?.setDrawValues(false)
        diaDataSet?.fillAlpha = 65
        diaDataSet?.fillColor = Color.parseColor("#e79b1e")
        diaDataSet?.highLightColor = Color.rgb(244, 177, 117)
        diaDataSet?.setDrawCircleHole(false)


        pulseDataSet = LineDataSet(pulseValues, resources.getString(R.string.v2_de_bp_pulse))
        pulseDataSet?.axisDependency = YAxis.AxisDependency.LEFT
        pulseDataSet?.color = Color.parseColor("#81aa58")
        pulseDataSet?.valueTextColor = ColorTemplate.getHoloBlue()
        pulseDataSet?.circleColor = Color.parseColor("#81aa58")
        pulseDataSet?.lineWidth = 1.5f
        pulseDataSet?.circleRadius = 5.0f
        pulseDataSet?.setDrawCircles(true)
        pulseDataSet?.setDrawValues(false)
        pulseDataSet?.fillAlpha = 65
        pulseDataSet?.fillColor = Color.parseColor("#81aa58")
        pulseDataSet?.highLightColor = Color.rgb(244, 177, 117)
        pulseDataSet?.setDrawCircleHole(false)

        // The order of the data sets here sets the legend order: systolic, diastolic, pulse.
        val data = LineData(sysDataSet, diaDataSet, pulseDataSet)
        data.setValueTextColor(Color.WHITE)
        data.setValueTextSize(9f)

        // set data
        mBPChart?.data = data

        // Round the axis top up to the next multiple of 50
        var axisMax = (max/50+1)*50
        // Worked example: max 137 gives 137 / 50 = 2, then 3 × 50 = 150. Max 150 gives 4 × 50 =
        // 200, so the top always sits strictly above the highest reading.
        mBPChart.axisLeft?.setAxisMaxValue(axisMax.toFloat())
        mBPChart.axisLeft?.setAxisMinValue(0f)

        // The stored date plus a time is parsed with this pattern, giving local midnight of the
        // start day and the last second of the end day.
        val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // mBPStartDate and mBPEndDate are stored as yyyy/MM/dd, read in the default time zone.
        val minDate = formatter.parse("$mBPStartDate"+" 00:00:00")
        val maxDate = formatter.parse("$mBPEndDate"+" 23:59:59")

        // The x axis is measured in minutes, the unit AxisValueFormatter labels
        val startMinutes = TimeUnit.MILLISECONDS.toMinutes(minDate?.time!!)
        // toMinutes puts 23:59:59 at minute 23:59. Adding 60 sets the upper bound one hour past
        // that, so the whole last day is covered.
        val endMinutes = TimeUnit.MILLISECONDS.toMinutes(maxDate?.time!!)+60
        mBPChart.xAxis?.setAxisMinValue(startMinutes.toFloat())
        mBPChart.xAxis?.setAxisMaxValue(endMinutes.toFloat())

        // diffDays truncates. A seven-day range (6 days 23:59:59) gives 6 and 1-day steps,
        // fourteen days gives 13 and 2-day steps, and the 31-day month preset gives 30 and 7-day
        // steps.
        var diff = maxDate!!.getTime() - minDate!!.getTime()
        var diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        if (diffDays <= 6) {
            mBPChart.xAxis?.granularity = 24f * 60     //1day
        } else if (diffDays <= 13) {
            mBPChart.xAxis?.granularity = 48f * 60     //2day
        } else {
            mBPChart.xAxis?.granularity = 24f * 7 * 60     //7day
        }

        mBPChart.invalidate()
    }

    /**
     * Rebuilds the BP table from scratch: one header row, then one row per record in reply order.
     * The date is reformatted as yyyy/MM/dd HH:mm whatever the user's date setting, and the three
     * values are shown as the server sent them.
     */
    fun updateBPTable(jsonData: JSONArray) {
        mBPTable.removeAllViews()

        val lp = TableLayout.LayoutParams()
        val tableLayout = TableLayout(context)
        tableLayout.setBackgroundColor(Color.BLACK)
        val infoLp = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT)
        // The one-pixel margins on each cell let the grey row background show between the dark
        // cells as grid lines.
        infoLp.setMargins(1, 1, 1, 1)

        val headerTr = TableRow(context)
        headerTr.setBackgroundColor(Color.TRANSPARENT)

        val tvDate = TextView(context)
        tvDate.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tvDate.setTextColor(Color.WHITE)
        tvDate.setTextSize(12f)
        tvDate.setGravity(Gravity.LEFT)
        tvDate.setText(resources.getString(R.string.v2_time))
        tvDate.setPadding(10, 0, 10, 0)

        headerTr.addView(tvDate,infoLp)

        val tvSystolic =TextView(context)
        tvSystolic.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tvSystolic.setTextColor(Color.WHITE)
        tvSystolic.setTextSize(12f)
        tvSystolic.setGravity(Gravity.CENTER)
        tvSystolic.setText(resources.getString(R.string.v2_de_bp_sys))

        headerTr.addView(tvSystolic,infoLp)

        val tvDiastolic = TextView(context)
        tvDiastolic.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tvDiastolic.setTextColor(Color.WHITE)
        tvDiastolic.setTextSize(12f)
        tvDiastolic.setGravity(Gravity.CENTER)
        tvDiastolic.setText(resources.getString(R.string.v2_de_bp_dia))

        headerTr.addView(tvDiastolic,infoLp)

        val tvPulse = TextView(context)
        tvPulse.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tvPulse.setTextColor(Color.WHITE)
        tvPulse.setTextSize(12f)
        tvPulse.setGravity(Gravity.CENTER)
        tvPulse.setText(resources.getString(R.string.v2_de_bp_pulse))

        headerTr.addView(tvPulse,infoLp)

        mBPTable.addView(headerTr,lp)

        // An empty array leaves only the header, although BPResponseListener calls this only when
        // records exist.
        for (i in 0..(jsonData.length()-1)) {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var jsonObject = jsonData.get(i) as JSONObject
            val strSystolic = jsonObject.getString("systolic")
            val strDiastolic = jsonObject.getString("diastolic")
            val strPulse = jsonObject.getString("pulse")
            // parse throws ParseException for a datetime not in the server pattern, which ends the
            // table build part way through.
            val date = formatter.parse(jsonObject.getString("datetime"))

            val dtf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            val itemTr = TableRow(context)
            itemTr.setBackgroundColor(Color.parseColor("#FF9B9B9B"))

            val itemTvDate = TextView(context)
            itemTvDate.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            itemTvDate.setTextColor(Color.parseColor("#FFDDDDDD"))
            itemTvDate.setTextSize(12f)
            itemTvDate.setGravity(Gravity.LEFT)
            itemTvDate.setText(dtf.format(date))
            itemTvDate.setPadding(10, 0, 10, 0)

            itemTr.addView(itemTvDate,infoLp)

            val itemTvSystolic =TextView(context)
            itemTvSystolic.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            itemTvSystolic.setTextColor(Color.parseColor("#FFDDDDDD"))
            itemTvSystolic.setTextSize(12f)
            itemTvSystolic.setGravity(Gravity.CENTER)
            itemTvSystolic.setText("$strSystolic")

            itemTr.addView(itemTvSystolic,infoLp)

            val itemTvDiastolic = TextView(context)
            itemTvDiastolic.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            itemTvDiastolic.setTextColor(Color.parseColor("#FFDDDDDD"))
            itemTvDiastolic.setTextSize(12f)
            itemTvDiastolic.setGravity(Gravity.CENTER)
            itemTvDiastolic.setText("$strDiastolic")

            itemTr.addView(itemTvDiastolic,infoLp)

            val itemTvPulse = TextView(context)
            itemTvPulse.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            itemTvPulse.setTextColor(Color.parseColor("#FFDDDDDD"))
            itemTvPulse.setTextSize(12f)
            itemTvPulse.setGravity(Gravity.CENTER)
            itemTvPulse.setText("$strPulse")

            itemTr.addView(itemTvPulse,infoLp)

            mBPTable.addView(itemTr,lp)
        }
    }

    /**
     * Same layout as the BP chart, but with one data set per glucose type. The caller must already
     * have sorted the entries into the four lists by type code.
     */
    @SuppressLint("RestrictedApi")
    fun updateBGChart(genValues:ArrayList<Entry>, acValues:ArrayList<Entry>, pcValues:ArrayList<Entry>, qcValues:ArrayList<Entry>, min:Int, max:Int) {
        val acDataSet: LineDataSet
        val pcDataSet: LineDataSet
        val generalDataSet: LineDataSet
        val qcDataSet: LineDataSet

        acDataSet = LineDataSet(acValues, resources.getString(R.string.v2_de_bg_ac))
        acDataSet?.axisDependency = YAxis.AxisDependency.LEFT
        acDataSet?.color = Color.parseColor("#6090c1")
        acDataSet?.valueTextColor = ColorTemplate.getHoloBlue()
        acDataSet?.circleColor = Color.parseColor("#6090c1")
        acDataSet?.lineWidth = 1.5f
        acDataSet?.circleRadius = 5.0f
        acDataSet?.setDrawCircles(true)
        acDataSet?.setDrawValues(false)
        acDataSet?.fillAlpha = 65
        acDataSet?.fillColor = Color.parseColor("#6090c1")
        acDataSet?.highLightColor = Color.rgb(244, 117, 117)
        acDataSet?.setDrawCircleHole(false)


        pcDataSet = LineDataSet(pcValues, resources.getString(R.string.v2_de_bg_pc))
        pcDataSet?.axisDependency = YAxis.AxisDependency.LEFT
        pcDataSet?.color = Color.parseColor("#e79b1e")
        pcDataSet?.valueTextColor = ColorTemplate.getHoloBlue()
        pcDataSet?.circleColor = Color.parseColor("#e79b1e")
        pcDataSet?.lineWidth = 1.5f
        pcDataSet?.circleRadius = 5.0f
        pcDataSet?.setDrawCircles(true)
        pcDataSet?.setDrawValues(false)
        pcDataSet?.fillAlpha = 65
        pcDataSet?.fillColor = Color.parseColor("#e79b1e")
        pcDataSet?.highLightColor = Color.rgb(244, 177, 117)
        pcDataSet?.setDrawCircleHole(false)


        generalDataSet = LineDataSet(genValues, resources.getString(R.string.v2_de_bg_general))
        generalDataSet?.axisDependency = YAxis.AxisDependency.LEFT
        generalDataSet?.color = Color.parseColor("#81aa58")
        generalDataSet?.valueTextColor = ColorTemplate.getHoloBlue()
        generalDataSet?.circleColor = Color.parseColor("#81aa58")
        generalDataSet?.lineWidth = 1.5f
        generalDataSet?.circleRadius = 5.0f
        generalDataSet?.setDrawCircles(true)
        generalDataSet?.setDrawValues(false)
        generalDataSet?.fillAlpha = 65
        generalDataSet?.fillColor = Color.parseColor("#81aa58")
        generalDataSet?.highLightColor = Color.rgb(244, 177, 117)
        generalDataSet?.setDrawCircleHole(false)


        qcDataSet = LineDataSet(qcValues, resources.getString(R.string.v2_de_bg_qc))
        qcDataSet?.axisDependency = YAxis.AxisDependency.LEFT
        qcDataSet?.color = Color.YELLOW
        qcDataSet?.valueTextColor = ColorTemplate.getHoloBlue()
        qcDataSet?.circleColor = Color.YELLOW
        qcDataSet?.lineWidth = 1.5f
        qcDataSet?.circleRadius = 5.0f
        qcDataSet?.setDrawCircles(true)
        qcDataSet?.setDrawValues(false)
        qcDataSet?.fillAlpha = 65
        qcDataSet?.fillColor = Color.YELLOW
        qcDataSet?.highLightColor = Color.rgb(244, 177, 117)
        qcDataSet?.setDrawCircleHole(false)

        val data = LineData(acDataSet, pcDataSet, generalDataSet, qcDataSet)
        data.setValueTextColor(Color.WHITE)
        data.setValueTextSize(9f)

        // set data
        mBGChart?.data = data

        // Round the axis top up to the next multiple of 50
        var axisMax = (max/50+1)*50
        // Same rounding as the BP chart: a max of 112 gives (2 + 1) × 50 = 150.
        mBGChart.axisLeft?.setAxisMaxValue(axisMax.toFloat())
        mBGChart.axisLeft?.setAxisMinValue(0f)

        val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        val minDate = formatter.parse("$mBGStartDate"+" 00:00:00")
        val maxDate = formatter.parse("$mBGEndDate"+" 23:59:59")

        // The x axis is measured in minutes
        val startMinutes = TimeUnit.MILLISECONDS.toMinutes(minDate?.time!!)
        val endMinutes = TimeUnit.MILLISECONDS.toMinutes(maxDate?.time!!)+60
        mBGChart.xAxis?.setAxisMinValue(startMinutes.toFloat())
        mBGChart.xAxis?.setAxisMaxValue(endMinutes.toFloat())

        // Same step rules as the BP chart. The BG presets of one, four and seven days all truncate
        // to 6 or less and get 1-day steps.
        var diff = maxDate!!.getTime() - minDate!!.getTime()
        var diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        if (diffDays <= 6) {
            mBGChart.xAxis?.granularity = 24f * 60
        } else if (diffDays <= 13) {
            mBGChart.xAxis?.granularity = 24f*2 * 60
        } else {
            mBGChart.xAxis?.granularity = 24f * 7 * 60
        }

        mBGChart.invalidate()
    }

    /**
     * Three columns: time, measurement type and glucose value. Each call clears the table first,
     * so rows never pile up across queries.
     */
    fun updateBGTable(jsonData: JSONArray) {
        mBGTable.removeAllViews()

        val tableRowParams = TableLayout.LayoutParams()

        val tableLayout = TableLayout(context)
        tableLayout.setBackgroundColor(Color.TRANSPARENT)

        val cellLayoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
        cellLayoutParams.setMargins(1, 1, 1, 1)

        var tableRow = TableRow(context)
        tableRow.setBackgroundColor(Color.TRANSPARENT)

        var tableCellLayout = TextView(context)
        tableCellLayout.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tableCellLayout.setTextColor(Color.WHITE)
        tableCellLayout.textSize = 12f
        tableCellLayout.gravity = Gravity.LEFT
        tableCellLayout.text = resources.getString(R.string.v2_time)
        tableCellLayout.setPadding(10, 0, 10, 0)

        tableRow.addView(tableCellLayout, cellLayoutParams)

        tableCellLayout = TextView(context)
        tableCellLayout.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tableCellLayout.setTextColor(Color.WHITE)
        tableCellLayout.textSize = 12f
        tableCellLayout.gravity = Gravity.CENTER
        tableCellLayout.text = resources.getString(R.string.v2_de_bg_time_to_check)

        tableRow.addView(tableCellLayout, cellLayoutParams)

        tableCellLayout = TextView(context)
        tableCellLayout.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
        tableCellLayout.setTextColor(Color.WHITE)
        tableCellLayout.textSize = 12f
        tableCellLayout.gravity = Gravity.CENTER
        tableCellLayout.text = resources.getString(R.string.v2_de_bg_unit)

        tableRow.addView(tableCellLayout, cellLayoutParams)

        mBGTable.addView(tableRow, tableRowParams)

        for (i in 0 until jsonData.length()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            val jsonObj = jsonData[i] as JSONObject
            val timeToCheckText = jsonObj.getString("glucose_ty")
            val bgText = jsonObj.getString("glucose")
            val dateText = jsonObj.getString("datetime")
            // The datetime is read in the default time zone because the Z is literal. A value in
            // another form throws ParseException and stops the build.
            val date = sdf.parse(dateText)
            val displayFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            tableRow = TableRow(context)

            tableRow.setBackgroundColor(Color.parseColor("#FF9B9B9B"))

            tableCellLayout = TextView(context)
            tableCellLayout.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            tableCellLayout.setTextColor(Color.parseColor("#FFDDDDDD"))
            tableCellLayout.textSize = 12f
            tableCellLayout.gravity = Gravity.LEFT
            tableCellLayout.text = displayFormat.format(date)
            tableCellLayout.setPadding(10, 0, 10, 0)

            tableRow.addView(tableCellLayout, cellLayoutParams)

            tableCellLayout = TextView(context)
            tableCellLayout.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            tableCellLayout.setTextColor(Color.parseColor("#FFDDDDDD"))
            tableCellLayout.textSize = 12f
            tableCellLayout.gravity = Gravity.CENTER

            // Codes 0 to 3 map to general, AC, PC and QC. Any other code reads as general here,
            // while updateView shows an empty label for it.
            when(timeToCheckText) {
                "0" -> tableCellLayout.text = resources.getString(R.string.v2_de_bg_general)
                "1" -> tableCellLayout.text = resources.getString(R.string.v2_de_bg_ac)
                "2" -> tableCellLayout.text = resources.getString(R.string.v2_de_bg_pc)
                "3" -> tableCellLayout.text = resources.getString(R.string.v2_de_bg_qc)
                else -> tableCellLayout.text = resources.getString(R.string.v2_de_bg_general)
            }

            tableRow.addView(tableCellLayout, cellLayoutParams)

            tableCellLayout = TextView(context)
            tableCellLayout.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            tableCellLayout.setTextColor(Color.parseColor("#FFDDDDDD"))
            tableCellLayout.textSize = 12f
            tableCellLayout.gravity = Gravity.CENTER
            tableCellLayout.text = bgText

            tableRow.addView(tableCellLayout, cellLayoutParams)
            mBGTable.addView(tableRow, tableRowParams)
        }
    }

    /**
     * Draws the single weight or temperature series on mBGChart and restyles its axes. min and max
     * become the y bounds unchanged, so the caller supplies any margin. It also rewrites the BG
     * date texts from the stored range, in the user's format.
     */
    fun updateDeviceChart(deviceValue: ArrayList<Entry>, min: Int, max: Int) {
        var lineName = ""

        // Any other type, pvt included, gets a series label that no branch sets.
        when(mType) {
            "device_type.ear_thermometer" -> lineName = resources.getString(R.string.v2_temperature)
            "device_type.weight_scale" -> lineName = resources.getString(R.string.v2_de_weight)
        }

        val lineDataSet = LineDataSet(deviceValue, lineName)
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT)
        lineDataSet.color = Color.parseColor("#81aa58")
        lineDataSet.valueTextColor = ColorTemplate.getHoloBlue()
        lineDataSet.setCircleColor(Color.parseColor("#81aa58"))
        lineDataSet.lineWidth = 1f
        lineDataSet.circleRadius = 6f
        lineDataSet.setDrawCircles(true)
        lineDataSet.setDrawValues(false)
        lineDataSet.fillAlpha = 65
        lineDataSet.fillColor = Color.parseColor("#81aa58")
        lineDataSet.highLightColor = Color.rgb(244, 177, 117)
        lineDataSet.setDrawCircleHole(false)

        val lineData = LineData(lineDataSet)
        lineData.setValueTextColor(Color.WHITE)
        lineData.setValueTextSize(9f)

        val yAxis = mBGChart.axisLeft
        yAxis.granularity = 1.0f
        yAxis.axisLineWidth = 1f
        yAxis.gridLineWidth = 1f
        yAxis.axisLineColor = Color.parseColor("#4a4a4a")
        yAxis.gridColor = Color.parseColor("#4a4a4a")
        // Four evenly spaced labels are forced between min and max: 32 to 44 gives 32, 36, 40 and
        // 44, and 89 to 110 gives 89, 96, 103 and 110.
        yAxis.setLabelCount (4, true)
        yAxis.setAxisMaxValue(max.toFloat())
        yAxis.setAxisMinValue(min.toFloat())
        // The formatter is set only for the ear thermometer and stays on the axis for later draws.
        if(mType == "device_type.ear_thermometer") {
            yAxis.valueFormatter = axisFarenheitFormatter
        }

        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        val startDate = sdf.parse("$mBGStartDate 00:00:00")
        // The +60 on the end minute matches the BP and BG charts and leaves an hour past the last
        // minute of the end day.
        val endDate = sdf.parse("$mBGEndDate 23:59:59")
        val minsBegin = TimeUnit.MILLISECONDS.toMinutes(startDate.time)
        val minsEnd = TimeUnit.MILLISECONDS.toMinutes(endDate.time) + 60

        var dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            1 -> dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            2 -> dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        }
        val calendar = Calendar.getInstance()
        calendar.time = startDate
        mBGBeginDayText.text = dateFormat.format(calendar.time)
        calendar.time = endDate
        mBGEndDayText.text = dateFormat.format(calendar.time)

        mBGChart.xAxis.setAxisMinValue(minsBegin.toFloat())
        mBGChart.xAxis.setAxisMaxValue(minsEnd.toFloat())
        mBGChart.xAxis.axisLineWidth = 1f
        mBGChart.xAxis.gridLineWidth = 1f
        mBGChart.xAxis.axisLineColor = Color.parseColor("#4a4a4a")
        mBGChart.xAxis.gridColor = Color.parseColor("#4a4a4a")

        // diffInDays is fractional. A range ending at 23:59:59 falls just short of a whole number,
        // so a seven-day range gives about 6.99999.
        val diffInDays = (endDate.time - startDate.time).toFloat() / (1000 * 60 * 60 * 24)

        // Labels are forced at one per day under seven days: the whole part plus 2. One day gives
        // 2 labels, at the two ends, and seven days gives 8.
        if(diffInDays < 7.0) {
            mBGChart.xAxis.setLabelCount((diffInDays.toInt() / 1) + 2, true)
        } else if(7.0 <= diffInDays && diffInDays <= 14.0) {
            // From 7 to 14 days, an odd day count moves the axis end out by one day so the span
            // splits into 2-day steps. Nine days (8.99999) gives reminder 1, the end moves one
            // day, and 8 / 2 + 2 = 6 labels are forced.
            val reminder = (diffInDays.toInt() + 1) % 2

            if(reminder != 0) {
                val endCalendar = Calendar.getInstance()
                endCalendar.time = endDate
                endCalendar.add(Calendar.DATE, 2 - reminder)
                val millis = endCalendar.timeInMillis

                // The +60 keeps the same one-hour tail on the stretched end.
                val maxMins = TimeUnit.MILLISECONDS.toMinutes(millis) + 60
                mBGChart.xAxis.setAxisMaxValue(maxMins.toFloat())
            }

            mBGChart.xAxis.setLabelCount((diffInDays.toInt() / 2) + 2, true)
        } else if(14.0 < diffInDays) {
            // Over 14 days, the end moves out to a whole number of weeks. A 30-day range
            // (29.99999) gives reminder 30 % 7 = 2, so 5 days are added to reach 35, and 29 / 7 +
            // 2 = 6 labels are forced.
            val reminder = (diffInDays.toInt() + 1) % 7

            if(reminder != 0) {
                val endCalendar = Calendar.getInstance()
                endCalendar.time = endDate
                endCalendar.add(Calendar.DATE, 7 - reminder)
                val millis = endCalendar.timeInMillis

                val maxMins = TimeUnit.MILLISECONDS.toMinutes(millis) + 60
                mBGChart.xAxis.setAxisMaxValue(maxMins.toFloat())
            }

            mBGChart.xAxis.setLabelCount((diffInDays.toInt() / 7) + 2, true)
        } else {
            mBGChart.xAxis.setLabelCount(0, true)
        }

        // Granularity here is 5 minutes. With forced label counts, the spacing comes from the
        // count instead.
        mBGChart.xAxis.granularity = 5.0f

        // The data is set after the axes are prepared. notifyDataSetChanged then invalidate make
        // the chart recompute its values and redraw.
        mBGChart.data = lineData
        mBGChart.notifyDataSetChanged()
        mBGChart.invalidate()
    }
    
    /**
     * Passes the fragment, the progress flag and the command name to VolleyErrorListener.
     * onErrorExecute adds nothing to the views, so the BP panes stay as they were.
     */
    private class BPErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Same shape as BPErrorListener, paired with BG history requests. Its override leaves the BG
     * panes unchanged.
     */
    private class BGErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Paired with queryDeviceData. Its override makes no view changes, so the generic chart and
     * table keep their last content.
     */
    private class QueryDeviceErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Paired with queryUserData. Its override does not touch mUserList or the user name.
     */
    private class userErrorListener : VolleyErrorListener {
        constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String): super(outerclass, mShowProgressDialog, mCommandName) {

        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Rebuilds the records table on mBGTable for generic devices: a header whose value column
     * names the quantity and unit, then one row per record that has a value. Weight and
     * temperature are converted when the global unit setting asks for lb or F, and dates follow
     * the user's date setting.
     */
    fun updateDeviceTable(jsonData: JSONArray) {
        this.mBGTable.removeAllViews()
        var layoutParams = TableLayout.LayoutParams()
        TableLayout(getContext()).setBackgroundColor(Color.TRANSPARENT)
        // WRAP_CONTENT (-2) for both width and height.
        var tableRowParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
        tableRowParams.setMargins(1, 1, 1, 1)
        // Used as the left padding of every cell, and as the right padding of record cells too.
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
        // Value header: weight and temperature show their unit in parentheses, pvt shows an event
        // label, and any other type leaves the column heading unset.
        when(mType) {
            "device_type.weight_scale"-> {
                column_text = resources.getString(R.string.v2_de_weight_kg)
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
        for (i in 0..jsonData.length() - 1) {
            var value_data = ""
            var time_data = ""
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            val objectRecord = jsonData.get(i) as JSONObject
            // Fields are read per type: weight or body_temperature with datetime, and for pvt
            // cid_trans with event_time. getString throws JSONException when a key is missing.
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
            // Records without a value are skipped. For a type not listed above, every record is
            // skipped and only the header remains.
            if (value_data ==  "" || value_data.length <= 0) {
                continue
            }
            var sdf_display = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            var strDate: String
            // A parse failure happens before sdf_display is reassigned, so the catch formats the
            // current time with the default yyyy/MM/dd HH:mm pattern, not with the user's pattern.
            try {
                val recordDate = sdf.parse(time_data)
                when(GlobalInfo.sUserInfo.mDateFormat) {
                    0->sdf_display = SimpleDateFormat("yyyy/MM/dd HH:mm",
                            Locale.getDefault())
                    1->sdf_display = SimpleDateFormat("dd/MM/yyyy HH:mm",
                            Locale.getDefault())
                    2->sdf_display = SimpleDateFormat("MM/dd/yyyy HH:mm",
                            Locale.getDefault())
                    else->{}
                }
                strDate = sdf_display.format(recordDate)
            } catch (pe: ParseException) {
                pe.printStackTrace()
                val c = Calendar.getInstance()
                strDate = sdf_display.format(c.getTime())
            }
            val recordRow = TableRow(getContext())
            recordRow.setBackgroundColor(Color.parseColor("#FF9B9B9B"))
            val tvRecordTime = TextView(getContext())
            tvRecordTime.setBackgroundColor(Color.parseColor("#FF4a4a4a"))
            tvRecordTime.setTextColor(Color.parseColor("#FFDDDDDD"))
            tvRecordTime.setTextSize(12.0f)
            tvRecordTime.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
            tvRecordTime.setHeight(resources.getDimensionPixelSize(R.dimen.hc_object_text_view_height))
            tvRecordTime.setWidth(resources.getDimensionPixelSize(R.dimen.hc_title_left_width))
            tvRecordTime.setText(strDate)
            tvRecordTime.setPadding(leftMargin, 0, leftMargin, 0)
            recordRow.addView(tvRecordTime, tableRowParams)
            val tvRecordValue = TextView(getContext())
            tvRecordValue.setBackgroundColor(Color.parseColor("#FF4a4a4a"))
            tvRecordValue.setTextColor(Color.parseColor("#FFDDDDDD"))
            tvRecordValue.setTextSize(12.0f)
            tvRecordValue.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
            tvRecordValue.setHeight(resources.getDimensionPixelSize(R.dimen.hc_object_text_view_height))
            tvRecordValue.setWidth(resources.getDimensionPixelSize(R.dimen.hc_title_right_width))
            tvRecordValue.setText(value_data)
            tvRecordValue.setPadding(leftMargin, 0, leftMargin, 0)
            recordRow.addView(tvRecordValue, tableRowParams)
            this.mBGTable.addView(recordRow, layoutParams)
        }
    }

    /**
     * Asks for the user list of this area and zone. userResponseListener fills mUserList and then
     * calls updateView.
     */
    private fun queryUserData() {
        val dataObj = JSONObject()
        dataObj.put("area", mDeviceArea)
        dataObj.put("zone", mDeviceZone)
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_USER, GlobalInfo.sToken, dataObj, userResponseListener(this, true), userErrorListener(this, true, HomePortalCommands.MEDICAL_GET_USER), true, null)
    }

    /**
     * Requests BP history for user mCurUser + 1 over the stored range. The appended times make it
     * cover whole days, so index 0 with a single-day range sends user 1 from 00:00:00 to 23:59:59
     * of that day. BPResponseListener handles the reply.
     */
    private fun queryBPData() {
        val dataObj = JSONObject()
        dataObj.put("area", mDeviceArea)
        dataObj.put("zone", mDeviceZone)
        dataObj.put("user", (mCurUser + 1).toString())
        dataObj.put("type", "bp")
        dataObj.put("start_time", mBPStartDate + " 00:00:00")
        dataObj.put("end_time", mBPEndDate + " 23:59:59")
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_HISTORY, GlobalInfo.sToken, dataObj, BPResponseListener(this, true), BPErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY), true, null)
    }

    /**
     * Same request shape as queryBPData with type bs. BGResponseListener splits the reply by
     * glucose type.
     */
    private fun queryBGData() {
        val dataObj = JSONObject()
        dataObj.put("area", mDeviceArea)
        dataObj.put("zone", mDeviceZone)
        dataObj.put("user", (mCurUser + 1).toString())
        dataObj.put("type", "bs")
        dataObj.put("start_time", mBGStartDate + " 00:00:00")
        dataObj.put("end_time", mBGEndDate + " 23:59:59")
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_HISTORY, GlobalInfo.sToken, dataObj, BGResponseListener(this, true), BGErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY), true, null)
    }

    /**
     * Generic devices send no user field. They join the slash-form stored date to a time written
     * with a literal T and .000Z. The same type code goes to QueryDeviceResponseListener, which
     * branches on it to read the records.
     */
    private fun queryDeviceData() {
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
        dataObj.put("start_time", mBGStartDate + "T00:00:00.000Z")
        dataObj.put("end_time", mBGEndDate + "T23:59:59.000Z")
        dataObj.put("type", strType)
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_HISTORY, GlobalInfo.sToken, dataObj, QueryDeviceResponseListener(this, true, strType), QueryDeviceErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY), true, null)
    }

    // Refreshes the user name, blood pressure and blood glucose readings and the date range
    // labels on screen from the measurement data of the selected user.
    private fun updateView() {
        val medicalByAreaZone =
            MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        // Measure data is keyed by the one-based user number as a string.
        val item = medicalByAreaZone.getMeasureData(
            "" + (mCurUser + 1)
        )

        // An mCurUser outside mUserList falls back to the numbered user label.
        val name = mUserList.getOrNull(mCurUser)?.getmName()
        if (!name.isNullOrEmpty()) {
            mUserName.text = name
        } else {
            mUserName.text =
                resources.getString(R.string.v2_user) + " " + (mCurUser + 1)
        }


        // With no measure data every field shows a dash, except the glucose type, which is
        // cleared.
        if (item == null) {
            mBPLastSys.text = "-"
            mBPLastDia.text = "-"
            mBPLastPulse.text = "-"
            mBPLastRecodDate.text = "-"
            mBGLastType.text = ""
            mBGLastValue.text = "-"
            mBGLastRecodDate.text = "-"
        } else {
            val formatter: SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            var displayFormatter =
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            // Each listed setting drops the seconds. The yyyy/MM/dd HH:mm:ss default stays only
            // for other setting values.
            when (GlobalInfo.sUserInfo!!.mDateFormat) {
                0 -> displayFormatter =
                    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                1 -> displayFormatter =
                    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                2 -> displayFormatter =
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
            }

            val mBpSys = item.getmSystolic()
            if (!mBpSys.isNullOrEmpty()) {
                mBPLastSys.text = mBpSys
            } else {
                mBPLastSys.text = "-"
            }
            val mBpDia = item.getmDiastolic()
            if (!mBpDia.isNullOrEmpty()) {
                mBPLastDia.text = mBpDia
            } else {
                mBPLastDia.text = "-"
            }
            val mBpPulse = item.getmPulse()
            if (!mBpPulse.isNullOrEmpty()) {
                mBPLastPulse.text = mBpPulse
            } else {
                mBPLastPulse.text = "-"
            }

            val mBpDate = item.getmBp_Data()
            if (!mBpDate.isNullOrEmpty()) {
                // Stored timestamps use the server pattern with a literal Z. A value in another
                // form throws ParseException out of updateView.
                val date: Date? = formatter.parse(mBpDate)
                mBPLastRecodDate.text = displayFormatter.format(date)
            } else {
                mBPLastRecodDate.text = "-"
            }

            // An empty type shows a dash, while a code outside 0 to 3 shows an empty label.
            val mGlucoseType = item.getmGlucose_type()
            if (!mGlucoseType.isNullOrEmpty()) {
                when (mGlucoseType) {
                    "0" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_general)
                    "1" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_ac)
                    "2" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_pc)
                    "3" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_qc)
                    else -> mBGLastType.text = ""
                }
            } else {
                mBGLastType.text = "-"
            }

            val mBgGlucose = item.getmGlucose()
            if (!mBgGlucose.isNullOrEmpty()) {
                mBGLastValue.text = mBgGlucose
            } else {
                mBGLastValue.text = "-"
            }

            val mBgDate = item.getmBg_Data()
            if (!mBgDate.isNullOrEmpty()) {
                val date: Date? = formatter.parse(mBgDate)
                mBGLastRecodDate.text = displayFormatter.format(date)
            } else {
                mBGLastRecodDate.text = "-"
            }
        }

        // All four range texts are shown again in the user's format, so after a user change they
        // still match the stored ranges.
        mBPBeginDayText.text = toDisplayDate(mBPStartDate)
        mBPEndDayText.text = toDisplayDate(mBPEndDate)
        mBGBeginDayText.text = toDisplayDate(mBGStartDate)
        mBGEndDayText.text = toDisplayDate(mBGEndDate)
    }

    // Converts a stored yyyy/MM/dd date into the user's display format.
    private fun toDisplayDate(stored: String): String {
        // Setting 1 chooses day first and 2 month first. Anything else, 0 included, uses the
        // stored pattern.
        val display = when (GlobalInfo.sUserInfo.mDateFormat) {
            1 -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            2 -> SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
            else -> SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        }
        // parse throws ParseException if stored is not in yyyy/MM/dd form.
        return display.format(SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).parse(stored))
    }

    /**
     * Fills the latest-value area for the weight scale, pvt and ear thermometer from the measure
     * data of user mCurUser + 1. The weight and temperature branches parse without a catch, so a
     * malformed date leaves as the declared ParseException, while the pvt branch catches it. Other
     * types change nothing once data exists.
     */
    @Throws(ParseException::class)
    private fun updateDeviceView(){
        val curMedical = MedicalsCenter.getInstace()
            .getMedicalByAreaZone(mDeviceArea, mDeviceZone)
        // The double bang throws NullPointerException if this area and zone have no MedicalsCenter
        // entry.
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

            when (GlobalInfo.sUserInfo.mDateFormat) {
                0 -> display = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                1 -> display = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                2 -> display = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
            }

            when (mType) {
                "device_type.weight_scale" -> {
                    var last_date = medicalData.getmWeightLatestDate()
                    var weight = medicalData.getmWeight()
                    if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                        // The conversion runs only for a non-null weight, and its result is shown
                        // exactly as toString produces it.
                        weight = weight?.let { ThermostatController.convertKGtoLB(it).toString() }
                    }
                    var unit: String = resources.getString(R.string.v2_de_weight_kg)
                    if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB) {
                        unit = resources.getString(R.string.v2_de_weight_lb)
                    }
                    mDeviceLastUnit.text = unit
                    if (!last_date.isNullOrEmpty()) {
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
                    // pvt hides the trend block, the value labels and the generic block. It shows
                    // the latest date from getmTakenLatestDate in mPVTLastValue inside the BG
                    // value block.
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

                    var last_date = medicalData.getmTakenLatestDate()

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
                    var last_date = medicalData.getmTemperatureLatestDate()
                    var temperature = medicalData.getmTemperature()
                    var unit: String = resources.getString(R.string.v2_degree_c)
                    // Only F switches the unit label and converts the reading. Any other setting
                    // shows degrees C.
                    if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_F) {
                        unit = resources.getString(R.string.v2_degree_f)
                        temperature = temperature?.let { ThermostatController.converCtoFregular(it).toString() }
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
     * Acts only on an OK result for SELECT_USER_ACTIVITY_REQUEST that carries SELECT_USER_EXTRA.
     * The new index is saved to the HealthUser row. Then user, BP and BG data are requested again,
     * for every device type.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_USER_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    if (data.hasExtra(SELECT_USER_EXTRA)) {
                        mCurUser = data.getIntExtra(SELECT_USER_EXTRA, 0)
                        mUserDB.updateUser(
                            HealthUser(
                                GlobalInfo.sMacID,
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

    /**
     * Case-insensitive match, and bgpm counts as both BP and BG.
     */
    private fun isBPDevice(type: String): Boolean {
        return (type.compareTo("device_type.bpm", ignoreCase = true) == 0
                || type.compareTo("device_type.bgpm", ignoreCase = true) == 0)
    }

    private fun isBGDevice(type: String): Boolean {
        return type.compareTo("device_type.bgm", ignoreCase = true) == 0
                || type.compareTo("device_type.bgpm", ignoreCase = true) == 0
    }

    /**
     * Handles BP history. An empty data array shows the no-data notices. Otherwise it fills the
     * table, builds one entry per record for systolic, diastolic and pulse at the same x, tracks
     * the extremes and hands everything to updateBPChart.
     */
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
            // The server-error check runs first. getJSONArray below still throws JSONException
            // when the reply has no data array.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // The cast throws ClassCastException unless this listener was created with an
            // HCDeviceDetailFragment.
            val outerFragment = referencedFragment as HCDeviceDetailFragment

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

                        val systolic = obj.getString("systolic")
                        val diastolic = obj.getString("diastolic")
                        val pulse = obj.getString("pulse")

                        // The double bang only guards against a null result. A malformed datetime
                        // throws ParseException from parse before it.
                        val date = sdf.parse(obj.getString("datetime"))!!
                        // The x value is whole minutes since the epoch, as on the BG chart.
                        val time =
                            TimeUnit.MILLISECONDS.toMinutes(date.time).toFloat()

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

                        // maxValue ends as the highest systolic or pulse, and minValue as the
                        // lowest diastolic or pulse. For records (120, 80, 70) then (135, 85,
                        // 140): the first sets min 70 and max 120, and the second raises max to
                        // 140. updateBPChart then sets the axis top to 150.
                        when (i) {
                            0 -> {
                                minValue = diastolic.toInt()
                                // toInt throws NumberFormatException for a decimal string such as
                                // 120.5, even though toFloat above accepts it.
                                maxValue = systolic.toInt()

                                if (pulse.toInt() > systolic.toInt()) {
                                    maxValue = pulse.toInt()
                                }

                                if (pulse.toInt() < diastolic.toInt()) {
                                    minValue = pulse.toInt()
                                }
                            }
                            else -> {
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

    /**
     * Handles BG history. On data it fills the table, sorts each record into one of four series by
     * glucose_ty, tracks the lowest and highest glucose and calls updateBGChart. An empty reply
     * shows the no-data notices instead.
     */
    private class BGResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment ) {

            checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val fragment = referencedFragment as HCDeviceDetailFragment
            val data = responseJsonObject.getJSONArray("data")
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var genEntries = ArrayList<Entry>()
            var acEntries = ArrayList<Entry>()
            var pcEntries = ArrayList<Entry>()
            var qcEntries = ArrayList<Entry>()
            var BG_MIN = 0
            var BG_MAX = 0

            if (data.length() == 0){
                fragment.mBGNoDataTetView1.visibility = View.VISIBLE
                fragment.mBGNoDataTetView2.visibility = View.VISIBLE
                fragment.mBGChart.visibility = View.GONE
                fragment.mBGTable.visibility = View.GONE
            }else{
                fragment.mBGNoDataTetView1.visibility = View.GONE
                fragment.mBGNoDataTetView2.visibility = View.GONE
                fragment.mBGChart.visibility = View.VISIBLE
                fragment.mBGTable.visibility = View.VISIBLE
                fragment.updateBGTable(data)

                if (data.length()-1 >= 0){
                    // Records are read from the last one back to the first
                    for ( i in 0 until data.length()){
                        val BGObject : JSONObject =data.get(data.length()-1-i) as JSONObject

                        val Glucose_Type = BGObject.getString("glucose_ty")
                        val Glucose = BGObject.getString("glucose")
                        val datetime = BGObject.getString("datetime")
                        val datetimeStamp = format.parse(datetime)
                        val Minutes = TimeUnit.MILLISECONDS.toMinutes(datetimeStamp.time)

                        // A record with a code outside 0 to 3 is left off the chart but still
                        // counts toward BG_MIN and BG_MAX below.
                        when (Glucose_Type){
                            "0" -> genEntries.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                            "1" -> acEntries.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                            "2" -> pcEntries.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                            "3" -> qcEntries.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                        }

                        // The first record processed, the last in the array, sets both extremes.
                        // Readings 110, 95 and 160 give min 95 and max 160, so updateBGChart sets
                        // the axis top to (3 + 1) × 50 = 200.
                        if (i== 0){
                            BG_MIN = Glucose.toInt()
                            BG_MAX = Glucose.toInt()
                        }else{
                            if ( Glucose.toInt() > BG_MAX )
                                BG_MAX = Glucose.toInt()
                            if ( Glucose.toInt() < BG_MIN )
                                BG_MIN = Glucose.toInt()
                        }
                    }
                }
                fragment.updateBGChart ( genEntries,acEntries, pcEntries, qcEntries, BG_MIN, BG_MAX )
            }
        }
    }

    /**
     * Handles the generic device history. deviceType is the code queryDeviceData sent, not mType,
     * and it decides how each record is read.
     */
    private class QueryDeviceResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean, type: String) : VolleyResponseListener(outerclass, showProgressDialog) {

        val deviceType = type

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment ) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val fragment = referencedFragment as HCDeviceDetailFragment
            val data = responseJsonObject.getJSONArray("data")
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var valueEntries = ArrayList<Entry>()
            var MIN = 0
            var MAX = 0

            if (data.length() == 0){
                fragment.mBGNoDataTetView1.visibility = View.VISIBLE
                fragment.mBGNoDataTetView2.visibility = View.VISIBLE
                fragment.mBGChart.visibility = View.GONE
                fragment.mBGTable.visibility = View.GONE
                // Even with no records, the latest-value area is refreshed from MedicalsCenter.
                fragment.updateDeviceView()
            }else{
                fragment.mBGNoDataTetView1.visibility = View.GONE
                fragment.mBGNoDataTetView2.visibility = View.GONE
                fragment.mBGChart.visibility = View.VISIBLE
                fragment.mBGTable.visibility = View.VISIBLE
                // Made visible before updateDeviceView, which hides it again for pvt. This order
                // keeps pvt's layout intact.
                fragment.mBGLastRecodDate.visibility = View.VISIBLE

                fragment.updateDeviceTable(data)
                fragment.updateDeviceView()


                if (data.length()-1 >= 0){
                    // Records are read from the last one back to the first
                    for ( i in 0 until data.length()){
                        val recordObject : JSONObject =data.get(data.length()-1-i) as JSONObject

                        // wh and tp add chart entries. pvt adds none, so a pvt chart gets an empty
                        // series with MIN and MAX left at 0.
                        when (this.deviceType){
                            "wh"->{
                                var Weight = recordObject.getString("weight")
                                val BMI = recordObject.getString("bmi")
                                val datetime = recordObject.getString("datetime")
                                val datetimeStamp = format.parse(datetime)
                                val Minutes = TimeUnit.MILLISECONDS.toMinutes(datetimeStamp.time)

                                // Chart range keeps a margin of 5 kg or 10 lb around the readings
                                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_KG) {
                                    // Kilogram example: a first reading of 70.2 has ceil 71,
                                    // giving MIN 66 and MAX 76. A later 78.0 is above 76 − 5 = 71,
                                    // so MAX becomes 83. MAX only rises and MIN only falls, each
                                    // kept 5 past the furthest reading.
                                    if (i == 0){
                                        MIN = (ceil(Weight.toDouble())-5).toInt()
                                        MAX = (ceil(Weight.toDouble())+5).toInt()
                                    }else{
                                        if (ceil(Weight.toDouble()).toInt() >  MAX-5 )
                                            MAX = (ceil(Weight.toDouble())+5).toInt()
                                        if (ceil(Weight.toDouble()).toInt() <  MIN+5 )
                                            MIN = (ceil(Weight.toDouble())-5).toInt()
                                    }
                                }else{
                                    // Every setting other than kg takes this branch. Each reading
                                    // is converted and the margin is 10 on each side.
                                    Weight = ThermostatController.convertKGtoLB(Weight).toString()
                                    if (i == 0){
                                        MIN = (ceil(Weight.toDouble())-10).toInt()
                                        MAX = (ceil(Weight.toDouble())+10).toInt()
                                    }else{
                                        if (ceil(Weight.toDouble()).toInt() >  MAX-10 )
                                            MAX = (ceil(Weight.toDouble())+10).toInt()
                                        if (ceil(Weight.toDouble()).toInt() <  MIN+10 )
                                            MIN = (ceil(Weight.toDouble())-10).toInt()
                                    }
                                }
                                valueEntries.add( Entry ( Minutes.toFloat(), Weight.toFloat() ))
                            }

                            "pvt" -> {

                            }

                            "tp"->{
                                var BodyTemperature = recordObject.getString("body_temperature")
                                val datetime = recordObject.getString("datetime")
                                val datetimeStamp = format.parse(datetime)
                                val Minutes = TimeUnit.MILLISECONDS.toMinutes(datetimeStamp.time)

                                // The y range is fixed per unit, 32 to 44 for C and 89 to 110 for
                                // F, whatever the readings. With another unit setting, MIN and MAX
                                // stay 0 and readings are not converted.
                                if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_C){
                                    MIN = 32
                                    MAX = 44

                                } else if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_F){
                                    MIN = 89
                                    MAX = 110
                                    BodyTemperature = ThermostatController.converCtoFregular(BodyTemperature).toString()
                                }
                                valueEntries.add( Entry ( Minutes.toFloat(), BodyTemperature.toFloat() ))
                            }
                        }

                    }
                }
                // updateDeviceChart also rewrites the BG date texts from the stored range, after
                // the table and latest values are filled.
                fragment.updateDeviceChart ( valueEntries, MIN, MAX )
            }
        }
    }

    /**
     * Replaces mUserList with the users in the reply, in reply order, and then refreshes the view.
     * updateView reads the name at index mCurUser from this list.
     */
    private class userResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment ) {

            checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val fragment = referencedFragment as HCDeviceDetailFragment
            val data = responseJsonObject.getJSONArray("data")

            // Clearing first means a reply with no users leaves the list empty, and updateView
            // then shows the numbered user label.
            fragment.mUserList.clear()

            if (data.length()-1 >= 0){
                for ( i in 0 until data.length()){
                    val userObject : JSONObject =data.get(i) as JSONObject
                    val user = MedicalUser(userObject)
                    fragment.mUserList.add(user)
                }
            }

            fragment.updateView()
        }
    }
}
