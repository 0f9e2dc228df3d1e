package com.garlenex.fourSecure.eventTab

import android.app.DatePickerDialog
import android.view.View
import java.util.Calendar
import java.util.Locale

/**
 * Date filter of the event list: picks a day, selects the date segment and loads that day's
 * events from the first page.
 */
internal class DateTextClickListener(private val fragment: EventsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val calendar = Calendar.getInstance()
        val dialog = DatePickerDialog(fragment.requireContext(), DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            // month is 0-based
            fragment.mDateChosen = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)

            fragment.mAllTextview.isSelected = false
            fragment.mMediaTextview.isSelected = false
            fragment.mAlarmTextview.isSelected = false
            fragment.mDateTextview.isSelected = true

            fragment.doGetDateEvents(fragment.NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)

            fragment.addEndlessRecyclerViewScrollListener()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        fragment.mDialogs.add(dialog)
        dialog.show()
    }
}
