/*
 * Copies the NumberPicker's current value into the given TextView on each change.
 */
package com.garlenex.fourSecure.haTab.rule

import android.widget.NumberPicker
import android.widget.TextView

class LuxValueListener(private val luxNumber: TextView) : NumberPicker.OnValueChangeListener {

    override fun onValueChange(numberPicker: NumberPicker, oldValue: Int, newValue: Int) {
        luxNumber.text = numberPicker.value.toString()
    }
}
