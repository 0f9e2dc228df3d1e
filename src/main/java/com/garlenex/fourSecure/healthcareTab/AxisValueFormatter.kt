/*
 * Turns a chart axis value into a day-and-month label, ordered by the user's mDateFormat: 1 gives
 * dd/MM, and any other value gives MM/dd.
 */
package com.garlenex.fourSecure.healthcareTab

import com.garlenex.fourSecure.GlobalInfo
import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class AxisValueFormatter : ValueFormatter() {

    override fun getFormattedValue(value: Float): String {
        val info = GlobalInfo.sUserInfo
        var dateFormat: SimpleDateFormat? = null
        var mDateFormat = info.mDateFormat
        if (mDateFormat == 1) {
            dateFormat = SimpleDateFormat("dd/MM", Locale.getDefault())
        } else {
            dateFormat = SimpleDateFormat("MM/dd", Locale.getDefault())
        }
        // The value counts minutes since the epoch; 1440 becomes 86,400,000 ms, which is 2 January
        // 1970 UTC, shown in the default time zone.
        val timeMills = TimeUnit.MINUTES.toMillis(value.toLong())
        return dateFormat.format(Date(timeMills))
    }
}
