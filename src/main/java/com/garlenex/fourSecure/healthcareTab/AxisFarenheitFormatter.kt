/*
 * Formats chart axis values: if GlobalInfo.sTempertureFormat is "F", ###.0 gives one decimal
 * (98.64 → "98.6", 0.5 → ".5"); otherwise Float.toString is used.
 */
package com.garlenex.fourSecure.healthcareTab

import com.garlenex.fourSecure.GlobalInfo
import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.DecimalFormat

class AxisFarenheitFormatter : ValueFormatter() {
    private val mFormat: DecimalFormat
    init {
        mFormat = DecimalFormat("###.0")
    }
    override fun getFormattedValue(value: Float): String {
        if (GlobalInfo.sTempertureFormat == "F") {
            return mFormat.format(value)
        }
        return value.toString()
    }
}
