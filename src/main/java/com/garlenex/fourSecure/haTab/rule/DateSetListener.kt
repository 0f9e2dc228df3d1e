/*
 * Turns the date picked in the dialog from DateSelectionListener into text in the user's chosen
 * order, stores it in the fragment's mSelectedDate and shows it in mDateBlock's schedule_date
 * view.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R

import java.text.SimpleDateFormat
import java.util.Calendar

class DateSetListener(private val listener: DateSelectionListener) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val selectedDate = Calendar.getInstance()
        // Month arrives zero-based as Calendar expects and is printed one-based, so month 2 with
        // day 5 prints as 03 and 05.
        selectedDate.set(year, month, dayOfMonth)
        val fragment = listener.fragment
        // Formats 0, 1 and 2 put year, day and month first; any other value leaves mSelectedDate
        // unchanged and the view shows that older text.
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> {
                val sdf = SimpleDateFormat("yyyy/MM/dd")
                fragment.mSelectedDate = sdf.format(selectedDate.time)
            }
            1 -> {
                val sdf = SimpleDateFormat("dd/MM/yyyy")
                fragment.mSelectedDate = sdf.format(selectedDate.time)
            }
            2 -> {
                val sdf = SimpleDateFormat("MM/dd/yyyy")
                fragment.mSelectedDate = sdf.format(selectedDate.time)
            }
        }
        val scheduleDate = fragment.mDateBlock.findViewById<TextView>(R.id.schedule_date)
        scheduleDate.text = fragment.mSelectedDate
    }
}
