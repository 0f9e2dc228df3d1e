package com.garlenex.fourSecure.healthcareTab

import android.graphics.Color
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class HCDeviceDetailFragment : PollingCommandFragment() {
    private lateinit var mBGTable: TableLayout
    private lateinit var mBGChart: LineChart
    private lateinit var mBGBeginDayText: TextView
    private lateinit var mBGEndDayText: TextView
    private var mBGStartDate: String = ""
    private var mBGEndDate: String = ""
    private var mType: String = ""

    // Shows the left axis values of the ear thermometer chart in Fahrenheit
    private val axisFarenheitFormatter = object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            // Only the labels are converted; the data and axis bounds stay in Celsius. For
            // example, 37.0 shows as 98.6.
            return String.format(Locale.getDefault(), "%.1f", value * 9 / 5 + 32)
        }
    }

    /**
     * Rebuilds the glucose table as a header row plus one row per reading. A non-object element, a
     * missing key or an unparseable datetime throws.
     */
    fun updateBGTable(jsonData: JSONArray) {
        // Clears earlier rows so repeated updates don't stack.
        mBGTable.removeAllViews()

        val tableRowParams = TableLayout.LayoutParams()

        val tableLayout = TableLayout(context)
        tableLayout.setBackgroundColor(Color.TRANSPARENT)

        val cellLayoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
        // The 1px margins let the grey row background show between dark cells as grid lines.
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
            // 'Z' is quoted as a literal, so the timestamp is read in the device's default time
            // zone, not UTC.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            val jsonObj = jsonData[i] as JSONObject
            val timeToCheckText = jsonObj.getString("glucose_ty")
            val bgText = jsonObj.getString("glucose")
            val dateText = jsonObj.getString("datetime")
            val date = sdf.parse(dateText)
            val sdf1 = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            tableRow = TableRow(context)

            tableRow.setBackgroundColor(Color.parseColor("#FF9B9B9B"))

            tableCellLayout = TextView(context)
            tableCellLayout.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            tableCellLayout.setTextColor(Color.parseColor("#FFDDDDDD"))
            tableCellLayout.textSize = 12f
            tableCellLayout.gravity = Gravity.LEFT
            tableCellLayout.text = sdf1.format(date)
            tableCellLayout.setPadding(10, 0, 10, 0)

            tableRow.addView(tableCellLayout, cellLayoutParams)

            tableCellLayout = TextView(context)
            tableCellLayout.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            tableCellLayout.setTextColor(Color.parseColor("#FFDDDDDD"))
            tableCellLayout.textSize = 12f
            tableCellLayout.gravity = Gravity.CENTER

            // Codes "0" to "3" map to a check time. Any other value is shown as general.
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
     * Draws one line in the left-axis data unit. min and max bound the y axis, and the x axis
     * spans mBGStartDate to mBGEndDate, both read as yyyy/MM/dd.
     */
    fun updateDeviceChart(deviceValue: ArrayList<Entry>, min: Int, max: Int) {
        var lineName = ""

        // Other device types leave the legend name empty.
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
        yAxis.setLabelCount (4, true)
        yAxis.setAxisMaxValue(max.toFloat())
        yAxis.setAxisMinValue(min.toFloat())
        if(mType == "device_type.ear_thermometer") {
            yAxis.valueFormatter = axisFarenheitFormatter
        }

        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // Throws ParseException unless the date is in yyyy/MM/dd form.
        val startDate = sdf.parse("$mBGStartDate 00:00:00")
        val endDate = sdf.parse("$mBGEndDate 23:59:59")
        val minsBegin = TimeUnit.MILLISECONDS.toMinutes(startDate.time)
        // An extra 60 minutes past 23:59 leaves room after the last point. Axis values are minutes
        // since the epoch.
        val minsEnd = TimeUnit.MILLISECONDS.toMinutes(endDate.time) + 60

        var dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        // Any other setting keeps yyyy/MM/dd.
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

        // The range runs from 00:00:00 to 23:59:59, so it is just under whole days. A single day
        // gives about 0.99999 and truncates to 0. Seven days give about 6.99999, which still takes
        // the first branch.
        val diffInDays = (endDate.time - startDate.time).toFloat() / (1000 * 60 * 60 * 24)

        if(diffInDays < 7.0) {
            // One label per day plus both ends, so one day gives 2 labels.
            mBGChart.xAxis.setLabelCount((diffInDays.toInt() / 1) + 2, true)
        } else if(7.0 <= diffInDays && diffInDays <= 14.0) {
            val reminder = (diffInDays.toInt() + 1) % 2

            if(reminder != 0) {
                val calendar2 = Calendar.getInstance()
                calendar2.time = endDate
                // Pads the end so the day count is even. For example, 9 days truncates to 8,
                // giving a remainder of 1, so one day is added. Labels are then 8/2+2=6, one every
                // two days.
                calendar2.add(Calendar.DATE, 2 - reminder)
                val millis = calendar2.timeInMillis

                val maxMins = TimeUnit.MILLISECONDS.toMinutes(millis) + 60
                mBGChart.xAxis.setAxisMaxValue(maxMins.toFloat())
            }

            mBGChart.xAxis.setLabelCount((diffInDays.toInt() / 2) + 2, true)
        } else if(14.0 < diffInDays) {
            val reminder = (diffInDays.toInt() + 1) % 7

            if(reminder != 0) {
                val calendar2 = Calendar.getInstance()
                calendar2.time = endDate
                // Pads the end so the day count is a multiple of 7. For example, 20 days truncates
                // to 19, giving a remainder of 6, so one day is added for 19/7+2=4 labels.
                calendar2.add(Calendar.DATE, 7 - reminder)
                val millis = calendar2.timeInMillis

                val maxMins = TimeUnit.MILLISECONDS.toMinutes(millis) + 60
                mBGChart.xAxis.setAxisMaxValue(maxMins.toFloat())
            }

            mBGChart.xAxis.setLabelCount((diffInDays.toInt() / 7) + 2, true)
        } else {
            mBGChart.xAxis.setLabelCount(0, true)
        }

        // Labels are at least 5 minutes apart.
        mBGChart.xAxis.granularity = 5.0f

        mBGChart.data = lineData
        mBGChart.notifyDataSetChanged()
        mBGChart.invalidate()
    }
}
