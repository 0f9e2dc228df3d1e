package com.garlenex.fourSecure.haTab.rule

import android.app.DatePickerDialog
import android.view.View

import java.util.Calendar

/**
 * OnClickListener that opens a date picker in EditTriggerFragment.
 */
class DateSelectionListener(val fragment: EditTriggerFragment) : View.OnClickListener {
    override fun onClick(target: View?) {

        // One Calendar reading gives both the initial selection and the minimum date, so both are
        // the same instant.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // DateSetListener gets this listener to reach the fragment and write the chosen date back.
        val datePickerDialog = DatePickerDialog(fragment.activity, DateSetListener(this),
                year, month, day)
        // Min date is today (i.e. disable past dates)
        datePickerDialog.datePicker.setMinDate(calendar.timeInMillis)
        fragment.mDialogs.add(datePickerDialog)
        datePickerDialog.show()
    }
}
