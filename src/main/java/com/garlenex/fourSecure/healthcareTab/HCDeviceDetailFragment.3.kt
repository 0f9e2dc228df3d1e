package com.garlenex.fourSecure.healthcareTab

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows blood pressure and blood glucose line charts plus a blood pressure reading table. Entry x
 * values must use the same unit as each chart's x-axis bounds: hours since the epoch for BP,
 * minutes for BG.
 */
class HCDeviceDetailFragment: PollingCommandFragment() {

    /**
     * The chart and table fields are lateinit, so all three must be assigned before any update
     * method runs.
     */
    private lateinit var mBPChart: LineChart
    private lateinit var mBGChart: LineChart
    private lateinit var mBPTable: TableLayout
    private var mBPStartDate: String = ""
    private var mBPEndDate: String = ""
    private var mBGStartDate: String = ""
    private var mBGEndDate: String = ""

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    @SuppressLint("RestrictedApi")
    fun updateBPChart(sysValues:ArrayList<Entry>, diaValues:ArrayList<Entry>, pulseValues:ArrayList<Entry>, min:Int, max:Int) {

        val set1: LineDataSet
        val set2: LineDataSet
        val set3: LineDataSet

        set1 = LineDataSet(sysValues, resources.getString(R.string.v2_de_bp_sys))
        set1?.axisDependency = YAxis.AxisDependency.LEFT
        set1?.color = Color.parseColor("#6090c1")
        set1?.valueTextColor = ColorTemplate.getHoloBlue()
        set1?.circleColor = Color.parseColor("#6090c1")
        set1?.lineWidth = 1.5f
        set1?.circleRadius = 5.0f
        set1?.setDrawCircles(true)
        set1?.setDrawValues(false)
        set1?.fillAlpha = 65
        set1?.fillColor = Color.parseColor("#6090c1")
        set1?.highLightColor = Color.rgb(244, 117, 117)
        set1?.setDrawCircleHole(false)


        set2 = LineDataSet(diaValues, resources.getString(R.string.v2_de_bp_dia))
        set2?.axisDependency = YAxis.AxisDependency.LEFT
        set2?.color = Color.parseColor("#e79b1e")
        set2?.valueTextColor = ColorTemplate.getHoloBlue()
        set2?.circleColor = Color.parseColor("#e79b1e")
        set2?.lineWidth = 1.5f
        set2?.circleRadius = 5.0f
        set2?.setDrawCircles(true)
        set2?.setDrawValues(false)
        set2?.fillAlpha = 65
        set2?.fillColor = Color.parseColor("#e79b1e")
        set2?.highLightColor = Color.rgb(244, 177, 117)
        set2?.setDrawCircleHole(false)


        set3 = LineDataSet(pulseValues, resources.getString(R.string.v2_de_bp_pulse))
        set3?.axisDependency = YAxis.AxisDependency.LEFT
        set3?.color = Color.parseColor("#81aa58")
        set3?.valueTextColor = ColorTemplate.getHoloBlue()
        set3?.circleColor = Color.parseColor("#81aa58")
        set3?.lineWidth = 1.5f
        set3?.circleRadius = 5.0f
        set3?.setDrawCircles(true)
        set3?.setDrawValues(false)
        set3?.fillAlpha = 65
        set3?.fillColor = Color.parseColor("#81aa58")
        set3?.highLightColor = Color.rgb(244, 177, 117)
        set3?.setDrawCircleHole(false)

        // Every series goes on the left axis, so the axis range set below must fit systolic,
        // diastolic and pulse together.
        val data = LineData(set1, set2, set3)
        data.setValueTextColor(Color.WHITE)
        data.setValueTextSize(9f)

        // set data
        mBPChart?.data = data

        // Round the axis top up to the next multiple of 50
        var axisMax = (max/50+1)*50
        // Example: max 120 gives 150. An exact multiple still gains a full step, so max 150 gives
        // 200.
        mBPChart.axisLeft?.setAxisMaxValue(axisMax.toFloat())
        mBPChart.axisLeft?.setAxisMinValue(0f)

        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        // The 'Z' is matched as literal text, so the date is read in the device's default time
        // zone, not UTC. mBPStartDate and mBPEndDate must be yyyy-MM-dd here, or parse throws
        // ParseException.
        val minDate = formatter.parse("$mBPStartDate"+"T00:00:00.000Z")
        val maxDate = formatter.parse("$mBPEndDate"+"T23:59:59.000Z")

        // The x axis is measured in hours
        val startMillis = TimeUnit.MILLISECONDS.toHours(minDate?.time!!)
        // toHours truncates, so 23:59:59 falls in hour 23. Adding 1 moves the upper bound to the
        // next midnight, so the whole last day is covered.
        val endMillis = TimeUnit.MILLISECONDS.toHours(maxDate?.time!!)+1
        mBPChart.xAxis?.setAxisMinValue(startMillis.toFloat())
        mBPChart.xAxis?.setAxisMaxValue(endMillis.toFloat())

        var diff = maxDate!!.getTime() - minDate!!.getTime()
        // The range ends at 23:59:59, so the whole-day count is one short of the calendar days.
        // For 1 to 7 March it is 6 days 23:59:59, which gives 6 and the daily granularity.
        var diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        if (diffDays <= 6) {
            mBPChart.xAxis?.granularity = 24f     //1day
        } else if (diffDays <= 13) {
            mBPChart.xAxis?.granularity = 48f     //2day
        } else {
            mBPChart.xAxis?.granularity = 24f * 7     //7day
        }

        mBPChart.invalidate()
    }

    fun updateBPTable(jsonData: JSONArray) {
        // Clearing first makes each call replace the table rather than add rows below the old
        // ones.
        mBPTable.removeAllViews()

        val lp = TableLayout.LayoutParams()
        val tv = TableLayout(context)
        tv.setBackgroundColor(Color.BLACK)
        val infoLp = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT)
        // The 1px margins let the row's grey background show between cells, which draws the grid
        // lines around each dark cell.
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

        // The header row is always added, so an empty array leaves only the header.
        mBPTable.addView(headerTr,lp)

        for (i in 0..(jsonData.length()-1)) {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            // Each element must be an object with systolic, diastolic, pulse and datetime. A
            // missing key makes getString throw JSONException and stops the rest of the table from
            // being built.
            var jsonObject = jsonData.get(i) as JSONObject
            val strSystolic = jsonObject.getString("systolic")
            val strDiastolic = jsonObject.getString("diastolic")
            val strPulse = jsonObject.getString("pulse")
            // datetime must match yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. The Z is literal, so the time is
            // taken as default-zone local time and shown as yyyy/MM/dd HH:mm without conversion.
            val timeMillis = formatter.parse(jsonObject.getString("datetime"))

            val dtf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            val itemTr = TableRow(context)
            itemTr.setBackgroundColor(Color.parseColor("#FF9B9B9B"))

            val itemTvDate = TextView(context)
            itemTvDate.setBackgroundColor(Color.parseColor("#FF1D1D1D"))
            itemTvDate.setTextColor(Color.parseColor("#FFDDDDDD"))
            itemTvDate.setTextSize(12f)
            itemTvDate.setGravity(Gravity.LEFT)
            itemTvDate.setText(dtf.format(timeMillis))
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

    @SuppressLint("RestrictedApi")
    fun updateBGChart(genValues:ArrayList<Entry>, acValues:ArrayList<Entry>, pcValues:ArrayList<Entry>, qcValues:ArrayList<Entry>, min:Int, max:Int) {
        val set1: LineDataSet
        val set2: LineDataSet
        val set3: LineDataSet
        val set4: LineDataSet

        // The legend shows series in this order (ac, pc, general, qc), which differs from the
        // parameter order.
        set1 = LineDataSet(acValues, resources.getString(R.string.v2_de_bg_ac))
        set1?.axisDependency = YAxis.AxisDependency.LEFT
        set1?.color = Color.parseColor("#6090c1")
        set1?.valueTextColor = ColorTemplate.getHoloBlue()
        set1?.circleColor = Color.parseColor("#6090c1")
        set1?.lineWidth = 1.5f
        set1?.circleRadius = 5.0f
        set1?.setDrawCircles(true)
        set1?.setDrawValues(false)
        set1?.fillAlpha = 65
        set1?.fillColor = Color.parseColor("#6090c1")
        set1?.highLightColor = Color.rgb(244, 117, 117)
        set1?.setDrawCircleHole(false)


        set2 = LineDataSet(pcValues, resources.getString(R.string.v2_de_bg_pc))
        set2?.axisDependency = YAxis.AxisDependency.LEFT
        set2?.color = Color.parseColor("#e79b1e")
        set2?.valueTextColor = ColorTemplate.getHoloBlue()
        set2?.circleColor = Color.parseColor("#e79b1e")
        set2?.lineWidth = 1.5f
        set2?.circleRadius = 5.0f
        set2?.setDrawCircles(true)
        set2?.setDrawValues(false)
        set2?.fillAlpha = 65
        set2?.fillColor = Color.parseColor("#e79b1e")
        set2?.highLightColor = Color.rgb(244, 177, 117)
        set2?.setDrawCircleHole(false)


        set3 = LineDataSet(genValues, resources.getString(R.string.v2_de_bg_general))
        set3?.axisDependency = YAxis.AxisDependency.LEFT
        set3?.color = Color.parseColor("#81aa58")
        set3?.valueTextColor = ColorTemplate.getHoloBlue()
        set3?.circleColor = Color.parseColor("#81aa58")
        set3?.lineWidth = 1.5f
        set3?.circleRadius = 5.0f
        set3?.setDrawCircles(true)
        set3?.setDrawValues(false)
        set3?.fillAlpha = 65
        set3?.fillColor = Color.parseColor("#81aa58")
        set3?.highLightColor = Color.rgb(244, 177, 117)
        set3?.setDrawCircleHole(false)


        set4 = LineDataSet(qcValues, resources.getString(R.string.v2_de_bg_qc))
        set4?.axisDependency = YAxis.AxisDependency.LEFT
        set4?.color = Color.YELLOW
        set4?.valueTextColor = ColorTemplate.getHoloBlue()
        set4?.circleColor = Color.YELLOW
        set4?.lineWidth = 1.5f
        set4?.circleRadius = 5.0f
        set4?.setDrawCircles(true)
        set4?.setDrawValues(false)
        set4?.fillAlpha = 65
        set4?.fillColor = Color.YELLOW
        set4?.highLightColor = Color.rgb(244, 177, 117)
        set4?.setDrawCircleHole(false)

        // All four series share the left axis, so max must cover the largest value across every
        // series.
        val data = LineData(set1, set2, set3, set4)
        data.setValueTextColor(Color.WHITE)
        data.setValueTextSize(9f)

        // set data
        mBGChart?.data = data

        // Round the axis top up to the next multiple of 50
        var axisMax = (max/50+1)*50
        // Example: max 180 gives 200, and max 200 gives 250.
        mBGChart.axisLeft?.setAxisMaxValue(axisMax.toFloat())
        mBGChart.axisLeft?.setAxisMinValue(0f)

        val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // mBGStartDate and mBGEndDate must be yyyy/MM/dd here, or parse throws ParseException. The
        // date is read in the default time zone.
        val minDate = formatter.parse("$mBGStartDate"+" 00:00:00")
        val maxDate = formatter.parse("$mBGEndDate"+" 23:59:59")

        // The x axis is measured in minutes
        val startMillis = TimeUnit.MILLISECONDS.toMinutes(minDate?.time!!)
        // toMinutes puts 23:59:59 at minute 23:59. Adding 60 sets the upper bound one hour past
        // that.
        val endMillis = TimeUnit.MILLISECONDS.toMinutes(maxDate?.time!!)+60
        mBGChart.xAxis?.setAxisMinValue(startMillis.toFloat())
        mBGChart.xAxis?.setAxisMaxValue(endMillis.toFloat())

        var diff = maxDate!!.getTime() - minDate!!.getTime()
        // Same inclusive-range rule as the BP chart: a 7-day range yields 6, a 14-day range yields
        // 13.
        var diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        if (diffDays <= 6) {
            // These granularity values are in the x-axis unit, which is minutes here.
            mBGChart.xAxis?.granularity = 24f
        } else if (diffDays <= 13) {
            mBGChart.xAxis?.granularity = 24f*2
        } else {
            mBGChart.xAxis?.granularity = 24f * 7
        }

        mBGChart.invalidate()
    }
}
