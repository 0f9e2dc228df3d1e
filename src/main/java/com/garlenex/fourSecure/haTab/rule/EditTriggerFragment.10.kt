package com.garlenex.fourSecure.haTab.rule

import android.widget.EditText
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.UIHelper

class EditTriggerFragment : CommandFragment() {
    private lateinit var mPowerEditText: EditText
    private lateinit var mTriggerTypeSpinner: Spinner

    private val POWER_CONSUMPTION_MAXIMUM: Int

    // Maps a localized alarm label to its trigger code; unknown labels fall back to "0".
    fun String.toTriggerAlarmValue(): String {
        // Matching compares against the current locale's strings, so a label saved under another
        // language falls to the else branch. If two labels resolve to the same text, the first one
        // listed wins.
        return when (this) {
            MyApplication.instance.resources.getString(R.string.v2_alarm_any) -> "0"
            MyApplication.instance.resources.getString(R.string.v2_alarm_burglar_entry) -> "4"
            MyApplication.instance.resources.getString(R.string.v2_cid_1130) -> "5"
            MyApplication.instance.resources.getString(R.string.v2_cid_1111) -> "6"
            MyApplication.instance.resources.getString(R.string.v2_cid_1100) -> "7"
            MyApplication.instance.resources.getString(R.string.v2_cid_1154) -> "8"
            MyApplication.instance.resources.getString(R.string.v2_cid_1122) -> "9"
            MyApplication.instance.resources.getString(R.string.v2_cid_1120) -> "10"
            MyApplication.instance.resources.getString(R.string.v2_cid_1101) -> "11"
            MyApplication.instance.resources.getString(R.string.v2_cid_1110) -> "12"
            MyApplication.instance.resources.getString(R.string.v2_cid_1162) -> "13"
            MyApplication.instance.resources.getString(R.string.v2_cid_1136) -> "14"
            MyApplication.instance.resources.getString(R.string.v2_alarm_emergency_quiet) -> "15"
            MyApplication.instance.resources.getString(R.string.v2_cid_1158) -> "16"
            MyApplication.instance.resources.getString(R.string.v2_cid_1159) -> "17"
            MyApplication.instance.resources.getString(R.string.v2_cid_1170) -> "23"
            MyApplication.instance.resources.getString(R.string.v2_cid_1171) -> "24"
            MyApplication.instance.resources.getString(R.string.v2_cid_1172) -> "25"
            MyApplication.instance.resources.getString(R.string.v2_cid_1151) -> "18"
            MyApplication.instance.resources.getString(R.string.v2_cid_1114) -> "19"
            MyApplication.instance.resources.getString(R.string.v2_cid_1760) -> "90"
            MyApplication.instance.resources.getString(R.string.v2_cid_1761) -> "91"
            MyApplication.instance.resources.getString(R.string.v2_cid_1762) -> "92"
            MyApplication.instance.resources.getString(R.string.v2_cid_1763) -> "93"
            MyApplication.instance.resources.getString(R.string.v2_cid_1753) -> "99"
            else -> {
                "0"
            }
        }
    }

    // Strips the degree label and appends "00"; Fahrenheit input is converted to Celsius.
    fun String.toTriggerTemperatureValue(unit:String = "celcius"): String {
        return when (GlobalInfo.sTempertureFormat) {
            "F" -> {
                // This uses the fragment's getString, so the fragment must be attached. A
                // remainder that isn't digits makes toInt throw.
                ThermostatController.convertFtoC(this.replace(getString(R.string.v2_degree_f), "").plus("00").toInt()).toString()
            }
            else -> {
                // For example, "25" plus the Celsius label gives "2500". The remainder is never
                // parsed here, so any leftover text passes through unchecked.
                this.replace(MyApplication.instance.resources.getString(R.string.v2_degree_c), "") + "00"
            }
        }
    }

    /**
     * Pads to two digits: 5 gives "05" and 12 stays "12".
     */
    private fun timeFix(c: Int): String {
        return if (c >= 10)
            c.toString()
        else
            "0" + c.toString()

    }


    /**
     * Only the power-consumption trigger is checked; every other trigger type is always accepted.
     */
    private fun isValid(): Boolean {
        if (mTriggerTypeSpinner.selectedItem == Triggers.POWER_CONSUMPTION) {
            // The blank check runs first so that toInt never sees an empty string.
            if (mPowerEditText.text.isBlank()) {
                UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
                return false
            }
            // A value equal to the maximum is accepted; only a larger one is rejected.
            if (mPowerEditText.text.toString().toInt() > POWER_CONSUMPTION_MAXIMUM) {
                UIHelper.showToast(getString(R.string.v2_mg_invalid_power_consumption_value))
                return false
            }
        }
        return true
    }

    companion object {
        fun newInstance(): EditTriggerFragment {
            return EditTriggerFragment()
        }
    }
}
