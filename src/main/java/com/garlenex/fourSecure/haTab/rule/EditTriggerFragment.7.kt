package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garlenex.fourSecure.BuildConfig
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class EditTriggerFragment : CommandFragment(), OperationRuleHelper.TriggerItemClickListener {

    companion object {
        @JvmStatic
        fun newInstance(p: Pair<String, ParsedRuleCondition>) = EditTriggerFragment().apply {
            isDebugging = true
            mCondition = p.second
        }
    }

    private var isDebugging = BuildConfig.DEBUG
    private lateinit var mCondition: ParsedRuleCondition
    private var errorMessage: String? = null

    private lateinit var mLuxSpinner: View
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mRegionSpinner: Spinner
    private lateinit var mPowerEditText: EditText

    private var startTimeHour = 0
    private var startTimeMinute = 0
    private var endTimeHour = 0
    private var endTimeMinute = 0

    private var mWeekdayCheck = BooleanArray(7)

    private lateinit var mWeekdayInput: ConstraintLayout
    private lateinit var mLuxnumberPickerBlock: View
    private lateinit var mLuxnumberPicker: NumberPicker

    /**
     * "Above" triggers load the stored minimum and "below" triggers the maximum. Any other type
     * leaves the picker value untouched.
     */
    private fun initLuxSpinner(type: String) {
        mLuxSpinner.setOnClickListener {
            mLuxnumberPicker.visibility = View.VISIBLE
            mLuxnumberPickerBlock.visibility = View.VISIBLE
        }
        val luxNumberView = mLuxSpinner.findViewById<TextView>(R.id.lux_content)

        // Clearing the labels first lets the 0..16 range be set whatever labels the picker held
        // before, since NumberPicker needs enough labels to cover its range.
        mLuxnumberPicker.setDisplayedValues(null)
        mLuxnumberPicker.minValue = 0
        mLuxnumberPicker.maxValue = 16
        mLuxnumberPicker.wrapSelectorWheel = false
        when (type) {
            Triggers.LUX_ABOVE -> {
                // A new rule or an unset bound starts the picker at 0.
                if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMin == "") {
                    mLuxnumberPicker.value = 0
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                } else {
                    // With wrapping off, NumberPicker clamps out-of-range values, so the text
                    // reads back the picker's value rather than the stored string.
                    mLuxnumberPicker.value = mCondition.mLuxRangeMin.toInt()
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                }
            }
            Triggers.LUX_BELOW -> {

                if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMax == "") {
                    mLuxnumberPicker.value = 0
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                } else {
                    mLuxnumberPicker.value = mCondition.mLuxRangeMax.toInt()
                    luxNumberView.text = mLuxnumberPicker.value.toString()
                }
            }
        }
        // Keep the displayed lux level in step with the picker
        mLuxnumberPicker.setOnValueChangedListener { _, _, newVal ->
            luxNumberView.text = newVal.toString()
        }
    }

    private fun initHumiditySpinner(type: String) {
        val humidityArr = listOf(0..100 step 5).flatten().map { "$it%" }.toTypedArray()
        val dataAdapter = ArrayAdapter(context, R.layout.spinner_text, humidityArr)
        dataAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mHumiditySpinner.adapter = dataAdapter

        // Same steps without the percent sign, to find the stored value's position
        val humidityArr2 = listOf(0..100 step 5).flatten().map { it.toString() }.toTypedArray()
        when (type) {
            Triggers.HUMIDITY_ABOVE -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMin == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    // Exact string match against "0", "5" … "100": a stored "35" selects position
                    // 7, the "35%" entry.
                    mHumiditySpinner.setSelection(humidityArr2.indexOf(mCondition.mHumidityRangeMin))
                }
            }
            Triggers.HUMIDITY_BELOW -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMax == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    mHumiditySpinner.setSelection(humidityArr2.indexOf(mCondition.mHumidityRangeMax))
                }
            }
        }
    }

    private fun initPowerEditText() {
        // A new rule or an unset minimum leaves the field blank instead of showing 0.
        val valueString = if (mCondition.mEmptyRuleCondition || mCondition.mPowerConsumptionRangeMin == "") {
            ""
        } else {
            (mCondition.mPowerConsumptionRangeMin.toInt() / 10).toString()
        }
        mPowerEditText.setText(valueString)
    }

    private fun initRegionSpinner() {
        val regionArr = arrayOf(
                getString(R.string.v2_cm_region) + " 1",
                resources.getString(R.string.v2_cm_region) + " 2",
                getString(R.string.v2_de_parameter_any)
        )

        val regionAdapter = ArrayAdapter(context, R.layout.spinner_text, regionArr)
        regionAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mRegionSpinner.adapter = regionAdapter

        if (mCondition.mEmptyRuleCondition || mCondition.mMotionRegion == "") {
            mRegionSpinner.setSelection(0)
        } else {
            // Regions are stored 1-based
            mRegionSpinner.setSelection(mCondition.mMotionRegion.toInt() - 1)
        }
    }
}
