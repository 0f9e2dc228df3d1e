package com.garlenex.fourSecure.healthcareTab

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.models.MedicalsCenter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Detail screen for one healthcare device, picked by area and zone. BP and BG devices get their
 * own blocks. Any other device type reuses the BG trend widgets and date fields.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {
    
    // Layout
    private lateinit var mUserBlock: View
    private lateinit var mTypeBlock: View
    private lateinit var mTrendHeadBlock: View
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
    private lateinit var mBPDayButton1: ToggleButton
    private lateinit var mBPDayButton2: ToggleButton
    private lateinit var mBPDayButton3: ToggleButton
    private lateinit var mBPBeginDayText: TextView
    private lateinit var mBPEndDayText: TextView
    private lateinit var mBPSetDayButton: ImageView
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
     * One formatter instance serves the x axes of both charts.
     */
    private val axisValueFormatter = AxisValueFormatter()

    // Data
    private var mChoiceBP: Boolean = true

    private lateinit var mUserDB: HealthUsersDatabaseHandler
    /**
     * Set from the user record looked up or created in onCreateView, and passed on to the user
     * selection screen.
     */
    private var mCurUser: Int = 0
    private var mDeviceArea = ""
    private var mDeviceZone = ""
    /**
     * All four stored dates keep the "yyyy/MM/dd" form. The date-text click handlers split them on
     * "/" and the search buttons parse them with that pattern, so any other form breaks both.
     */
    private var mBPStartDate = ""
    private var mBPEndDate = ""
    private var mBGStartDate = ""
    private var mBGEndDate = ""
    /**
     * 0, 1 and 2 are the three preset buttons and 3 is a custom range. A preset re-queries only
     * when this differs from its own number, so setting 3 lets any preset query again.
     */
    private var mBPCurDurationType = 0
    private var mBGCurDurationType = 0
    private var mType = ""
    /**
     * One flag is shared by every date text. Each click sets it just before opening the picker,
     * and the single listener uses it to decide which end of the range to write.
     */
    private var mSetBeginDate = true
    private lateinit var mDeviceLastBlock: View
    private lateinit var mDeviceLastValue: TextView
    private lateinit var mDeviceLastUnit: TextView
    private lateinit var mDeviceChart: LineChart
    /**
     * Kept in the date-time pattern from onCreateView, not in "yyyy/MM/dd".
     */
    private var mDeviceStartDate = ""
    private var mDeviceEndDate = ""
    private lateinit var mPVTLastValue: TextView
    private lateinit var mPVTRecordDateBlock: View
    private lateinit var mPVTBeginDayText: TextView
    private lateinit var mPVTEndDayText: TextView
    private lateinit var mPVTSetDayButton: ImageView
    /**
     * Both flags come from the medical entry's type in onCreateView, and they decide which blocks
     * and queries apply.
     */
    private var mSupportBP: Boolean = true
    private var mSupportBG: Boolean = true

    companion object {
        /**
         * Request code passed with the user selection activity launch.
         */
        val SELECT_USER_ACTIVITY_REQUEST = 0

        /**
         * Area and zone are assigned straight to fields, so onCreateView depends on this factory
         * having set them.
         */
        fun newInstance(area: String, zone_id: String): HCDeviceDetailFragment {
            val detailFragment = HCDeviceDetailFragment()
            detailFragment.mDeviceArea = area
            detailFragment.mDeviceZone = zone_id
            return detailFragment
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?,
                               savedInstanceState : Bundle?) : View? {
        // Finds the user record for this panel, area and zone, or adds one, so a user id always
        // exists before the first query.
        mUserDB = HealthUsersDatabaseHandler(context)
        val macID = GlobalInfo.sMacID
        var bpUserID = mUserDB.getUser(macID, mDeviceArea, mDeviceZone)
        if (bpUserID == null) {
            bpUserID = HealthUser(macID, mDeviceArea, mDeviceZone)
            mUserDB.addUser(bpUserID)
        }

        mChoiceBP = true
        mCurUser = bpUserID.user_id.toInt()
        mBPCurDurationType = 0
        mBGCurDurationType = 0
        // This formatter gives the stored form. The same variable is reassigned below to the
        // user's display format.
        var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

        // The 'T' and 'Z' are quoted literals. The clock fields come from the formatter's default
        // time zone.
        val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

        val currDate = Date()
        mBPEndDate = dateFormat.format(currDate)
        val calendar = Calendar.getInstance()
        calendar.setTime(currDate)
        // Adding -1 to WEEK_OF_MONTH moves back 7 days, and the next line adds one back. The start
        // is therefore 6 days ago, and the range covers 7 calendar days including today. For
        // example, the 10th gives a start on the 4th.
        calendar.add(Calendar.WEEK_OF_MONTH, -1)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val lastWeekDate = calendar.time
        mBPStartDate = dateFormat.format(lastWeekDate)
        mBGEndDate = dateFormat.format(currDate)
        mBGStartDate = dateFormat.format(lastWeekDate)
        mDeviceStartDate = dateTimeFormat.format(lastWeekDate)
        mDeviceEndDate = dateTimeFormat.format(currDate)

        // Throws if no medical entry exists for this area and zone, so the fragment must only be
        // opened for a known device.
        val medical = MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        mSupportBP = isBPDevice(medical.type)
        mSupportBG = isBGDevice(medical.type)
        // The user data query runs only for BP or BG devices. Other types skip it.
        if (mSupportBP || mSupportBG)
            queryUserData()
        // Only one initial query runs: BP first, then BG, otherwise the generic device query.
        if (mSupportBP) {
            queryBPData()
        } else if (mSupportBG) {
            queryBGData()
        } else {
            // mType is set only for devices that are neither BP nor BG. For BP and BG devices it
            // stays "", so the type checks below fail for them.
            mType = medical.type
            // The ear thermometer's default range is today only, which matches its first preset,
            // "1 day".
            if (mType == "device_type.ear_thermometer")
                mBGStartDate = dateFormat.format(currDate)
            queryDeviceData()
        }

        // A mDateFormat outside 0..2 keeps the yyyy/MM/dd display form.
        dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            1 -> dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            2 -> dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        }
        // Display strings mirror the stored BG start and end, including the thermometer's
        // today-only start.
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

        // The BP/BG switch and the user picker appear only for devices that support both.
        if (mSupportBP && mSupportBG) {
            mTypeBlock.visibility = View.VISIBLE
            mUserBlock.visibility = View.VISIBLE
        } else {
            mTypeBlock.visibility = View.GONE
            mUserBlock.visibility = View.GONE
        }

        // When both are supported this branch wins, so the screen opens on BG with mChoiceBP
        // false.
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
            // Weight-scale labels put a space between number and unit. The thermometer labels
            // below do not.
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
            // Devices that are neither BP nor BG show the generic last-value block in place of the
            // BP and BG blocks, and use the BG trend controls.
            mBPLastRecodDate.visibility = View.GONE
            mBGLastRecodDate.visibility = View.VISIBLE
            mBPLastDataBlock.visibility = View.GONE
            mBGLastDataBlock.visibility = View.GONE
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

        // The first preset starts checked, which matches the duration types of 0 and the default
        // ranges set above.
        mBPDayButton1.isChecked = true
        mBPDayButton2.isChecked = false
        mBPDayButton3.isChecked = false
        mBGDayButton1.isChecked = true
        mBGDayButton2.isChecked = false
        mBGDayButton3.isChecked = false
        // PVT and BG texts show the same range because both edit mBGStartDate and mBGEndDate.
        mPVTBeginDayText.text = bgStartDayString
        mPVTEndDayText.text = bgEndDayString
        mBGBeginDayText.text = bgStartDayString
        mBGEndDayText.text = bgEndDayString

        val bpDescription = mBPChart.getDescription()
        bpDescription!!.text = ""
        val bgDescription =  mBGChart.getDescription()
        bgDescription!!.text = ""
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
        bpYAxisLeft!!.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        bpYAxisLeft!!.setTextColor(ColorTemplate.getHoloBlue())
        bpYAxisLeft!!.setDrawGridLines(true)
        bpYAxisLeft!!.setGranularityEnabled(true)
        // Keeps BP y-axis labels at least 50 units apart. BG uses steps of 1 below.
        bpYAxisLeft!!.granularity = 50f
        bpYAxisLeft!!.yOffset = -9f
        bpYAxisLeft!!.textColor = Color.rgb(255, 192, 56)
        bgYAxisLeft!!.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        bgYAxisLeft!!.setDrawAxisLine(true)
        bgYAxisLeft!!.setDrawGridLines(true)
        bgYAxisLeft!!.setDrawZeroLine(false)
        bgYAxisLeft!!.setGranularityEnabled(true)
        bgYAxisLeft!!.granularity = 1f
        bgYAxisLeft!!.textColor = Color.parseColor("#9b9b9b")

        val bpYAxisRight = mBPChart.getAxisRight()
        val bgYAxisRight = mBGChart.getAxisRight()
        bpYAxisRight!!.isEnabled = false
        bgYAxisRight!!.isEnabled = false
        bgYAxisRight!!.setDrawLabels(false)

        mBGChart.setDrawBorders(true)
        mBGChart.setBorderColor(Color.parseColor("#4a4a4a"))
        mBGChart.setBorderWidth(1f)

        // Switching between BP and BG only swaps visibility and the selected state. No query is
        // made, and a tap on the side already shown does nothing.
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

        // Clicking a ToggleButton flips its checked state before this runs, so all three states
        // are forced here. Otherwise a second tap would leave the active preset unchecked.
        mBPDayButton1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBPDayButton1.isChecked = true
                mBPDayButton2.isChecked = false
                mBPDayButton3.isChecked = false
                // Re-queries only when the preset changes, so tapping the active preset again
                // keeps the current data.
                if (mBPCurDurationType != 0) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                    val currDate = Date()
                    mBPEndDate = dateFormat.format(currDate)
                    // The product is computed as Int before toLong: 6 days is 518,400,000 ms. A
                    // multiplier up to 24 still fits, but 25 days (2,160,000,000) overflows Int,
                    // so larger spans need Long operands.
                    val ms:Long = currDate.time - (6 * 24 * 3600 * 1000).toLong()
                    val aWeekAgo = Date(ms)
                    mBPStartDate = dateFormat.format(aWeekAgo)

                    // Query
                    queryBPData()

                    // BP texts are filled from the stored yyyy/MM/dd strings.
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
                    // 13 days back gives 14 calendar days including today. 13 × 86,400,000 =
                    // 1,123,200,000 ms, which still fits in Int.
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
                    // Thirty steps of 24 h each put the start 30 days back, so the range covers 31
                    // calendar days. Its span of exactly 30 days is the largest the custom-range
                    // check accepts.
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

        mBGDayButton1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBGDayButton1.isChecked = true
                mBGDayButton2.isChecked = false
                mBGDayButton3.isChecked = false
                if (mBGCurDurationType != 0) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
                    val currDate = Date()
                    mBGEndDate = dateFormat.format(currDate)
                    // For BG the first preset is today only, with start equal to end.
                    mBGStartDate = mBGEndDate
                    var dateFormatStr: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    when (GlobalInfo.sUserInfo.mDateFormat) {
                        0 -> dateFormatStr = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        1 -> dateFormatStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        2 -> dateFormatStr = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    }

                    var fromDate =  dateFormatStr.format(currDate)
                    var toDate = mBGEndDate

                    // BG devices query with the dates just stored. Other device types recompute
                    // the range per type and use the generic query.
                    if (mSupportBG) {
                        queryBGData()
                    } else {
                        var calendar = Calendar.getInstance()
                        calendar.time = currDate;
                        // Weight scales go back 6 days for a 7-day range. Other types keep the
                        // start at today.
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

        mBGDayButton2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                mBGDayButton1.isChecked = false
                mBGDayButton2.isChecked = true
                mBGDayButton3.isChecked = false
                if (mBGCurDurationType != 1) {
                    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

                    val currDate = Date()
                    mBGEndDate = dateFormat.format(currDate)
                    // 3 days back gives 4 calendar days including today, which is the "4 days"
                    // preset.
                    val ms:Long = currDate.time - (3 * 24 * 3600 * 1000).toLong()
                    val fourDaysAgo = Date(ms)
                    mBGStartDate = dateFormat.format(fourDaysAgo)

                    var dateFormatStr: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    when (GlobalInfo.sUserInfo.mDateFormat) {
                        0 -> dateFormatStr = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        1 -> dateFormatStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        2 -> dateFormatStr = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    }

                    var fromDate =  dateFormatStr.format(currDate)
                    var toDate = mBGEndDate

                    if (mSupportBG) {
                        queryBGData()
                    } else {
                        var calendar = Calendar.getInstance()
                        calendar.time = currDate;
                        // Weight scale: -2 weeks +1 day puts the start 13 days back, for 14 days.
                        // Others: -4 +1 puts it 3 days back, for 4 days.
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
                    // 6 days back gives the "7 days" range including today.
                    val ms:Long = currDate.time - (6 * 24 * 3600 * 1000).toLong()
                    val aWeekAgo = Date(ms)
                    mBGStartDate = dateFormat.format(aWeekAgo)

                    var dateFormatStr: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    when (GlobalInfo.sUserInfo.mDateFormat) {
                        0 -> dateFormatStr = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        1 -> dateFormatStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        2 -> dateFormatStr = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    }

                    var fromDate =  dateFormatStr.format(currDate)
                    var toDate = mBGEndDate

                    if (mSupportBG) {
                        queryBGData()
                    } else {
                        var calendar = Calendar.getInstance()
                        calendar.time = currDate;
                        // Calendar.add on MONTH clamps the day. From the 31st, when the previous
                        // month has 30 days, the start lands on that month's 30th, and the added
                        // day then moves it to the 1st of the current month.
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

        // Opens user selection for the current user, area and zone under
        // SELECT_USER_ACTIVITY_REQUEST.
        mUserBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                startActivityForResult(HCUserSelectActivity.newIntent(context,
                        mCurUser, mDeviceArea, mDeviceZone), SELECT_USER_ACTIVITY_REQUEST)
            }
        })

        // Stored dates always use yyyy/MM/dd; the shown text follows the user's date format
        val mDateSetListener = object : DatePickerDialog.OnDateSetListener {
            // The picker's month is 0-based, hence month + 1. Picking a date only updates fields
            // and labels, and no query runs until a search button is tapped.
            override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
                var dateString = "%4d/%02d/%02d"
                when (GlobalInfo.sUserInfo.mDateFormat) {
                    0 -> dateString = String.format("%4d/%02d/%02d", year, month + 1, day)
                    // %2d pads the leading day with a space, not a zero. Day 5 of month 3 shows as
                    // " 5/03/" followed by the year.
                    1 -> dateString = String.format("%2d/%02d/%04d", day, month + 1, year)
                    2 -> dateString = String.format("%2d/%02d/%04d", month + 1, day, year)
                }
                // mChoiceBP selects the target range. It is false for every device that is not BP,
                // so those devices write to the BG fields.
                if (mChoiceBP) {
                    if (mSetBeginDate) {
                        mBPStartDate = String.format("%4d/%02d/%02d", year, month + 1, day)
                        mBPBeginDayText.text = dateString
                    } else {
                        mBPEndDate = String.format("%4d/%02d/%02d", year, month + 1, day)
                        mBPEndDayText.text = dateString
                    }
                } else {
                    // The BG branch also updates the PVT texts, since they share the BG dates.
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
                // Parses the stored yyyy/MM/dd into year, 0-based month and day for the picker.
                // Any other stored form fails in split or toInt.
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

        // Checks run in order: start after end, end after now, start too old, span too long. Only
        // a range that passes all four clears the presets and queries.
        mBPSetDayButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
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
                    // DAYS.convert truncates. A start exactly 90 days before the creation day
                    // yields 90 plus some hours, which counts as 90 and passes. A start 91 days
                    // back fails.
                    if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 90) {
                        var builder = AlertDialog.Builder(context)
                        builder.setTitle("")
                        builder.setMessage(R.string.v2_mg_date_start_date_limit)
                        builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                        builder.create().show()
                    } else {
                        // Both dates are midnights, so the span is whole days. Ranges up to 30
                        // days pass, and 31 days is refused.
                        diff = endDate.time - startDate.time
                        if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 30) {
                            var builder = AlertDialog.Builder(context)
                            builder.setTitle("")
                            builder.setMessage(R.string.v2_mg_date_range_limit)
                            builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                            builder.create().show()
                        } else {
                            // Unchecks all presets and marks the range custom, so any preset
                            // tapped afterwards queries again.
                            mBPDayButton1.isChecked = false
                            mBPDayButton2.isChecked = false
                            mBPDayButton3.isChecked = false
                            mBPCurDurationType = 3
                            queryBPData()
                        }
                    }
                }
            }
        })

        // Same checks as the BP search, applied to the shared BG dates.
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
                            // BG devices use the BG query. Every other non-BP type uses the
                            // generic device query.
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

        // Edits the same mBGStartDate as the BG begin text, through the shared listener.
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

        // Same validation and query routing as the BG search button, over the same BG dates.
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

}
