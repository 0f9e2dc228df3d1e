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
import java.util.Timer

/**
 * Holds the view references and query state for the blood pressure, blood glucose, pulse oximeter,
 * weight scale and thermometer sections of one device detail screen.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {

    /**
     * These constants are declared var, so code in this class can reassign them; they are private,
     * so nothing outside the class sees them.
     */
    companion object {
        private var SELECT_USER_EXTRA = "select_user"
        private var SELECT_USER_ACTIVITY_REQUEST = 500
        private var WEIGHT_UNIT_KG = "kg"
        private var WEIGHT_UNIT_LB = "lb"
        private var TEMPERATURE_UNIT_C = "C"
        private var TEMPERATURE_UNIT_F = "F"
    }

    /**
     * Reading a lateinit field before it is assigned throws UninitializedPropertyAccessException,
     * so every lateinit view and the timer must be set before first use.
     */
    private lateinit var mTimer: Timer
    private var mCurUser = 0
    private var mDeviceArea = ""
    private var mDeviceZone = ""
    private var mUserList: ArrayList<MedicalUser> = ArrayList()
    private var mChoiceBP = true
    private var mBPCurDurationType = 0
    private var mBGCurDurationType = 0

    /**
     * Each date range starts as an empty string, so code reading it must handle the case where no
     * range has been chosen yet.
     */
    private var mBPStartDate = ""
    private var mBPEndDate = ""
    private var mBGStartDate = ""
    private var mBGEndDate = ""

    private var mDeviceStartDate = ""
    private var mDeviceEndDate = ""

    private var mType = ""
    private var mSetBeginDate = true

    /**
     * Both sections count as supported until something sets these flags to false.
     */
    private var mSupportBP = true
    private var mSupportBG = true

    // Bp
    private lateinit var mBPTrendBlock: View
    /**
     * Nullable views may legitimately stay null, so they need null-safe access, unlike the
     * lateinit views.
     */
    private var mUserBlock: View? = null
    private lateinit var mBPButton: TextView
    private lateinit var mBGButton: TextView
    private lateinit var mBPChartBlock: View
    private lateinit var mBGChartBlock: View
    // BP last data
    private lateinit var mBPLastDataBlock: View
    private lateinit var mBPLastRecodDate: TextView
    private var mBPLastSys: TextView? = null
    private var mBPLastDia: TextView? = null
    private var mBPLastPulse: TextView? = null
    // BP chart
    private lateinit var mBPDayButton1: ToggleButton
    private lateinit var mBPDayButton2: ToggleButton
    private lateinit var mBPDayButton3: ToggleButton
    private var mBPSetDayButton: ImageView? = null
    private lateinit var mBPChart: LineChart
    private lateinit var mBPBeginDayText: TextView
    private lateinit var mBPEndDayText: TextView
    private lateinit var mBPRecordsBlock: View
    private lateinit var mBPTable: TableLayout
    private lateinit var mBPNoDataTetView1: TextView
    private lateinit var mBPNoDataTetView2: TextView
    // BG
    private lateinit var mBGTrendBlock: View
    private var mTypeBlock: View? = null
    // BG last data
    private lateinit var mBGLastDataBlock: View
    private lateinit var mBGLastRecodDate: TextView
    private var mBGLastValue: TextView? = null
    private var mBGLastType: TextView? = null
    private var mBGLastUnit: TextView? = null
    // BG chart
    private lateinit var mBGDayButton1: ToggleButton
    private lateinit var mBGDayButton2: ToggleButton
    private lateinit var mBGDayButton3: ToggleButton
    private var mBGSetDayButton: ImageView? = null
    private lateinit var mBGChart: LineChart
    private lateinit var mBGBeginDayText: TextView
    private lateinit var mBGEndDayText: TextView
    private lateinit var mBGRecordsBlock: View
    private lateinit var mBGTable: TableLayout
    private lateinit var mBGNoDataTetView1: TextView
    private lateinit var mBGNoDataTetView2: TextView

    private var mUserDB: HealthUsersDatabaseHandler? = null
    private var mUserSelect: ImageView? = null
    private var mUserName: TextView? = null
    /**
     * Each fragment instance builds its formatters once, when the instance is constructed.
     */
    private val axisValueFormatter = AxisValueFormatter()

    // Pulse Oximeter
    private var mPVTRecordDateBlock: View? = null
    private var mLastDateHead: TextView? = null
    private var mPVTLastValue: TextView? = null
    private var mPVTSetDayButton: ImageView? = null
    private lateinit var mPVTBeginDayText: TextView
    private lateinit var mPVTEndDayText: TextView

    // Weight Scale
    private var mDeviceLastBlock: View? = null
    private var mDeviceLastValue: TextView? = null
    private var mDeviceLastUnit: TextView? = null
    private var mDeviceChart: LineChart? = null

    // Thermometer
    private val axisFarenheitFormatter = AxisFarenheitFormatter()

}
