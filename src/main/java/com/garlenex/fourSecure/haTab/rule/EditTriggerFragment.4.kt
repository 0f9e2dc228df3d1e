package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.models.DevicesCenter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class EditTriggerFragment() : CommandFragment() {
    private val AREA1 = 1
    private val AREA5 = 5

    private lateinit var mCondition: ParsedRuleCondition
    private lateinit var mModeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mScheduleSpinner: Spinner
    private var MODE_DISARM_INDEX = 0
    private val MODE_FULLARM_INDEX = 0
    private val MODE_HOME_INDEX = 0
    private var MODE_EXIT_ARM_INDEX = 0
    private val MODE_EXIT_HOME_INDEX = 0

    private var SCHEDULE_ONCE_INDEX = 0
    private val SCHEDULE_EVERY_WEEK_INDEX  = 1
    private val SCHEDULE_EVERY_MONTH_INDEX  = 2
    private val SCHEDULE_EVERY_HOUR_INDEX  = 3
    private val SCHEDULE_EVERY_30MINS_INDEX  = 4
    private val SCHEDULE_EVERY_20MINS_INDEX  = 5
    private val SCHEDULE_EVERY_15MINS_INDEX  = 6
    private val SCHEDULE_EVERY_10MINS_INDEX  = 7

    private var mSelectedDate : String = ""
    private lateinit var mDateBlock : View

    private fun initAreaSpinner() {
        val items = ArrayList<String>()
        val nameArray = arrayOf(
                getString(R.string.v2_area) + " " + "1"
                , getString(R.string.v2_area) + " " + "2"
                , getString(R.string.v2_area) + " " + "3"
                , getString(R.string.v2_area) + " " + "4"
                , getString(R.string.v2_area) + " " + "5")

        // Only list areas that have at least one device
        for ( index in AREA1 ..AREA5  ) {
            if(DevicesCenter.getInstace().getDevicesByArea(index.toString()).size > 0)
                items.add(nameArray[index-1])
        }
        // If no area has devices, no adapter or listener is set here, and the spinner keeps
        // whatever adapter it already had.
        if(items.size>0)
        {
            val adapter = ArrayAdapter(context, R.layout.spinner_text, items)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = adapter
            mAreaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Changing the area rebuilds the device list so it holds only devices from
                    // that area.
                    setDeviceSpinnerWithDevicesList()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        if ( !mCondition.mEmptyRuleCondition )
            mAreaSpinner.setSelection(toAreaIndex(mCondition.mArea))
        else
            mAreaSpinner.setSelection(0)
    }


    /**
     * Only MODE_CHANGE, MODE_CHANGE_EXIT and MODE_CHANGE_ENTRY load an adapter. Any other choice
     * leaves the mode spinner untouched.
     */
    private fun initModeSpinner(choice: String = Triggers.MODE_CHANGE ) {
        if ( choice == Triggers.MODE_CHANGE ) {
            val adapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_spinner, R.layout.spinner_text)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

            mModeSpinner.adapter = adapter

            if ( !mCondition.mEmptyRuleCondition ) {
                val mode = when ( mCondition.mMode ) {
                    "1" ->  MODE_FULLARM_INDEX
                    "0" ->  MODE_DISARM_INDEX
                    else -> MODE_HOME_INDEX
                }
                mModeSpinner.setSelection(mode)
            } else
                mModeSpinner.setSelection(0)
        } else if ( choice == Triggers.MODE_CHANGE_EXIT || choice == Triggers.MODE_CHANGE_ENTRY ) {
            // Exit and entry triggers use a separate mode list, where stored mode "1" picks the
            // arm entry and any other value picks the home entry.
            val adapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_exit_spinner, R.layout.spinner_text)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

            mModeSpinner.adapter = adapter

            if ( !mCondition.mEmptyRuleCondition ) {
                val mode = when ( mCondition.mMode ) {
                    "1" ->  MODE_EXIT_ARM_INDEX
                    else -> MODE_EXIT_HOME_INDEX
                }
                mModeSpinner.setSelection(mode)
            } else
                mModeSpinner.setSelection(0)
        }
    }

    private fun initScheduleTypeSpinner() {
        val items = ArrayList<String>()
        items.add(getString(R.string.v2_schedule_once))
        items.add(getString(R.string.v2_schedule_weekly))
        items.add(getString(R.string.v2_schedule_monthly))
        // Positions 3 to 7 exist only when the flavor shows hourly schedules and either
        // SXML_Version is not 2 or the flavor shows tag groups. Otherwise the list stops at
        // monthly.
        if(FlavorFactory.getFlavorInstance().isShowScheduleHourly()) {
            if(GlobalInfo.SXML_Version == 2){
                if(FlavorFactory.getFlavorInstance().isShowTagGroup()){
                    items.add(getString(R.string.v2_schedule_hourly))
                    items.add(getString(R.string.v2_schedule_every) +" 30 " + getString(R.string.v2_minute))
                    items.add(getString(R.string.v2_schedule_every) +" 20 " + getString(R.string.v2_minute))
                    items.add(getString(R.string.v2_schedule_every) +" 15 " + getString(R.string.v2_minute))
                    items.add(getString(R.string.v2_schedule_every) +" 10 " + getString(R.string.v2_minute))
                }
            }else{
                items.add(getString(R.string.v2_schedule_hourly))
                items.add(getString(R.string.v2_schedule_every) +" 30 " + getString(R.string.v2_minute))
                items.add(getString(R.string.v2_schedule_every) +" 20 " + getString(R.string.v2_minute))
                items.add(getString(R.string.v2_schedule_every) +" 15 " + getString(R.string.v2_minute))
                items.add(getString(R.string.v2_schedule_every) +" 10 " + getString(R.string.v2_minute))
            }
        }


        val adapter = ArrayAdapter(context, R.layout.spinner_text, items)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mScheduleSpinner.adapter = adapter
        mScheduleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Every block is hidden first so that each schedule case below only has to show
                // what it needs. Switching from once to weekly then leaves no date block behind.
                mDateBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE

                // Positions must follow the order items were added above: once, weekly, monthly,
                // hourly, then every 30, 20, 15 and 10 minutes. Reordering the list without
                // changing the index constants shows the wrong blocks.
                when ( position ) {
                    SCHEDULE_ONCE_INDEX -> {
                        showDateBlock()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_WEEK_INDEX -> {
                        initWeekDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_MONTH_INDEX -> {
                        initMonthDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    // Interval schedules need no date or time input
                    SCHEDULE_EVERY_HOUR_INDEX -> {
                    }
                    SCHEDULE_EVERY_30MINS_INDEX -> {
                    }
                    SCHEDULE_EVERY_20MINS_INDEX -> {
                    }
                    SCHEDULE_EVERY_15MINS_INDEX -> {
                    }
                    SCHEDULE_EVERY_10MINS_INDEX -> {
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
                mDateBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE
            }
        }

        // -------------------------------------------------------------------------------------
        // ------------Select the schedule type of an existing rule condition------------------------------------------
        // -------------------------------------------------------------------------------------
        if ( !mCondition.mEmptyRuleCondition ) {
            val selectedIndex = when ( mCondition.type ) {
                RuleConditionParser.SCHEDULE_ONCE -> SCHEDULE_ONCE_INDEX
                RuleConditionParser.SCHEDULE_EVERYMONTH -> SCHEDULE_EVERY_MONTH_INDEX
                RuleConditionParser.SCHEDULE_EVERYWEEK -> SCHEDULE_EVERY_WEEK_INDEX
                RuleConditionParser.SCHEDULE_EVERYHOUR -> SCHEDULE_EVERY_HOUR_INDEX
                RuleConditionParser.SCHEDULE_EVERY30MINS -> SCHEDULE_EVERY_30MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY20MINS -> SCHEDULE_EVERY_20MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY15MINS -> SCHEDULE_EVERY_15MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY10MINS -> SCHEDULE_EVERY_10MINS_INDEX
                else -> SCHEDULE_EVERY_WEEK_INDEX
            }
            mScheduleSpinner.setSelection(selectedIndex)
        } else
            mScheduleSpinner.setSelection(0)
    }

    private fun showDateBlock() {
        mDateBlock.visibility = View.VISIBLE

        val c = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy/MM/dd")
        val today_text = mDateBlock.findViewById(R.id.schedule_date) as TextView

        // Any mDateFormat other than 0, 1 or 2 keeps the yyyy/MM/dd default.
        when (GlobalInfo.SUserInfo.mDateFormat) {
            0 -> formatter = SimpleDateFormat("yyyy/MM/dd")// 2019/12/31
            1 -> formatter = SimpleDateFormat("dd/MM/yyyy")// 31/12/2019
            2 -> formatter = SimpleDateFormat("MM/dd/yyyy")// 12/31/2019
        }
        // A new condition or one with no saved date starts at today, shown in the user's format.
        if ( mCondition.mEmptyRuleCondition || mCondition.mScheduleOnceDate == "" ) {
            // mSelectedDate holds the date in display format, not in the yyyy/MM/dd storage
            // format.
            mSelectedDate = formatter.format(c.time)
            today_text.text = mSelectedDate
        } else {
            // The stored date is always yyyy/MM/dd; show it in the user's format
            val check = SimpleDateFormat("yyyy/MM/dd")
            // For example, a stored "2019/12/31" with mDateFormat 1 becomes "31/12/2019". A stored
            // date not in yyyy/MM/dd makes parse throw a ParseException.
            mSelectedDate = formatter.format(check.parse(mCondition.mScheduleOnceDate))
            today_text.text = mSelectedDate
        }
    }


}
