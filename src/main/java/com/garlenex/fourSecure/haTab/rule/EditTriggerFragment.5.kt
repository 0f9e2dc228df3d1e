package com.garlenex.fourSecure.haTab.rule

import android.app.DatePickerDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import java.util.Calendar

class EditTriggerFragment : CommandFragment() {

    private lateinit var mCondition: ParsedRuleCondition
    private lateinit var mDCforaWhileactionSpinner: Spinner
    internal lateinit var mDateBlock: View
    internal lateinit var mEveryday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mThursday: ToggleButton
    private lateinit var mFriday: ToggleButton
    private lateinit var mSaturday: ToggleButton
    private lateinit var mSunday: ToggleButton
    private lateinit var mMonthDateBlock: View
    private lateinit var mMonthDateSpinner: Spinner
    private lateinit var mTimeBlock: View
    private lateinit var mTimePicker: TimePicker
    private lateinit var mTimeSpinner: View
    private lateinit var mWeekDayBlock: View
    private lateinit var strTime: String
    @JvmField
    internal val selWeekList = ArrayList<Int>()
    private lateinit var mSelDayOfMonth: String

    private fun initDateSelection() {
        mDateBlock.setOnClickListener {
            val calendar = Calendar.getInstance()
            // A null listener means the chosen date is never passed back to this fragment.
            DatePickerDialog(
                requireContext(),
                null,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    private fun initTimeTypeSpinner() {
        mTimeBlock.visibility = View.VISIBLE

        mTimePicker.visibility = View.VISIBLE
        mTimePicker.setIs24HourView(true)
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleTimeStart != "") {
                // Expects "hour:minute". A value with no ":" or with non-numeric parts throws.
                val timeSplit = mCondition.mScheduleTimeStart.split(":")
                mTimePicker.hour = Integer.parseInt(timeSplit[0])
                mTimePicker.minute = Integer.parseInt(timeSplit[1])
            }
        }
        mTimeSpinner.findViewById<TextView>(R.id.time_content).text =
            timeFix(mTimePicker.hour) + ":" + timeFix(mTimePicker.minute)

        // The change listener fires only on a change, so strTime is set here in case the time is
        // never touched. Unlike the label, it has no ":".
        strTime = timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)//initialize default value
        mTimePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(timePicker: TimePicker, i: Int, i2: Int) {
                mTimeSpinner.findViewById<TextView>(R.id.time_content).text =
                    timeFix(i) + ":" + timeFix(i2)
                strTime = timeFix(i) + timeFix(i2)
            }
        })
    }

    private fun initDCforAwhileTimePeriodSpinner() {
        //DC for a while spinner
        val switchOnPeriodNum =
            arrayOfNulls<String>(resources.getStringArray(R.array.action_switch_on_periods).size)
        for (i in switchOnPeriodNum.indices) {
            // Pairs each value with the unit at the same index, so R.array.periods_numbs needs at
            // least as many entries as R.array.action_switch_on_periods.
            val switchValue = resources.getIntArray(R.array.periods_numbs)[i]
            val unity = resources.getStringArray(R.array.action_switch_on_periods)[i]
            switchOnPeriodNum[i] = "$switchValue $unity"
        }
        val dcforAwhileadapter = ArrayAdapter(
            context, R.layout.spinner_text, switchOnPeriodNum
        )
        dcforAwhileadapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mDCforaWhileactionSpinner.adapter = dcforAwhileadapter
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mDCforAwhaleTimePeriod != "") {
                val switchOnTime = mCondition.mDCforAwhaleTimePeriod
                mDCforaWhileactionSpinner.setSelection(getSwitchOnTimeIndex(switchOnTime))
            } else {
                mDCforaWhileactionSpinner.setSelection(0)
            }
        } else {
            mDCforaWhileactionSpinner.setSelection(0)
        }
    }

    /**
     * Maps a stored period to its spinner position, so the order of R.array.periods_numbs must
     * match these indices. Null, empty or unlisted values fall back to position 0, the same
     * default used for an empty condition.
     */
    private fun getSwitchOnTimeIndex(time: String?): Int {
        when (time) {
            "10" -> return 1
            "20" -> return 2
            "30" -> return 3
            "40" -> return 4
            "50" -> return 5
            "60" -> return 6
            "70" -> return 7
            "80" -> return 8
            "90" -> return 9
            "100" -> return 10
            "120" -> return 11
            "180" -> return 12
            "240" -> return 13
            "300" -> return 14
            "600" -> return 15
            "900" -> return 16
            "1200" -> return 17
            "1500" -> return 18
            "1800" -> return 19
        }
        return 0
    }

    private fun initMonthDateTypeSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            context,
            R.array.month_date_type_spinner, R.layout.spinner_text
        )
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mMonthDateBlock.visibility = View.VISIBLE
        mMonthDateSpinner.adapter = adapter

        mMonthDateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                pos: Int,
                id: Long
            ) {
                // Positions are zero-based and days of the month start at 1, so position 14 stores
                // "15".
                mSelDayOfMonth = (pos + 1).toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleEveryMonthDate != "") {
                var date = 0
                try {
                    // The reverse mapping: "15" selects position 14. A non-numeric value leaves
                    // position 0.
                    date =
                        Integer.parseInt(mCondition.mScheduleEveryMonthDate) - 1
                }catch (e: NumberFormatException) {
                    //do nothing
                }
                mMonthDateSpinner.setSelection(date)
            } else {
                mMonthDateSpinner.setSelection(0)
            }
        } else {
            mMonthDateSpinner.setSelection(0)
        }
    }

    private fun initWeekDateTypeSpinner() {
        mWeekDayBlock.visibility = View.VISIBLE
        // List order sets the day index: 0 is Sunday through 6 is Saturday. selWeekList and
        // mScheduleEveryWeekDays both use these indices.
        val weekDayList = arrayListOf<ToggleButton>()
        weekDayList.add(mSunday)
        weekDayList.add(mMonday)
        weekDayList.add(mTuesday)
        weekDayList.add(mWednesday)
        weekDayList.add(mThursday)
        weekDayList.add(mFriday)
        weekDayList.add(mSaturday)

        mEveryday.setOnCheckedChangeListener { button, b ->
            if (b) {
                // Each day's listener sets mEveryday back to false while fewer than seven are
                // selected; it ends checked once the last day brings the count to 7.
                weekDayList.forEach { it.isChecked = b }
            }else if (selWeekList.size == 7) { //if and only if all the week days are selected, uncheck them
                weekDayList.forEach { it.isChecked = false }
            }
        }

        weekDayList.forEach { dayButton ->
            dayButton.setOnCheckedChangeListener { _, isChecked ->
                val index = weekDayList.indexOf(dayButton)
                if (isChecked) {
                    if (!selWeekList.contains(index)) {
                        selWeekList.add(index)
                    }
                } else {
                    selWeekList.remove(index)
                }
                mEveryday.isChecked = selWeekList.size == 7
            }
        }

        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleEveryWeekDays.size > 0) {
                for (day in mCondition.mScheduleEveryWeekDays) {
                    // performClick toggles the button, so its listener fills selWeekList. A day
                    // listed twice ends up unchecked, and a value outside 0..6 or a non-numeric
                    // one throws.
                    weekDayList[Integer.parseInt(day)].performClick()
                }
            } else {
                if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
                    weekDayList.forEach { it.isChecked = true }
                }
            }
        } else {
            if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
                weekDayList.forEach { it.isChecked = true }
            }
        }
    }
}
