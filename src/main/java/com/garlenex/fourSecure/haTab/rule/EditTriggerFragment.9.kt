package com.garlenex.fourSecure.haTab.rule

import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import java.text.SimpleDateFormat

/**
 * Holds the widgets used to edit a rule trigger and turns their current selection into a trigger
 * expression string.
 */
class EditTriggerFragment : CommandFragment() {

    /**
     * Each entry is written in front of the time inside a WHHMM term, so one term is made per
     * entry, in list order.
     */
    val selWeekList = ArrayList<Int>()
    private lateinit var mRegionSpinner: Spinner
    private lateinit var mAQSSpinner: Spinner
    private lateinit var mDCforaWhileactionSpinner: Spinner
    private lateinit var mLuxnumberPicker: NumberPicker

    /**
     * These indices must match the order of the schedule spinner entries. The others are computed
     * once from SCHEDULE_ONCE_INDEX when the object is built, so changing it later does not move
     * them.
     */
    private var SCHEDULE_ONCE_INDEX = 0
    private val SCHEDULE_EVERY_WEEK_INDEX = SCHEDULE_ONCE_INDEX +1
    private val SCHEDULE_EVERY_MONTH_INDEX = SCHEDULE_ONCE_INDEX +2
    private val SCHEDULE_EVERY_HOUR_INDEX = SCHEDULE_ONCE_INDEX +3
    private val SCHEDULE_EVERY_30MINS_INDEX = SCHEDULE_ONCE_INDEX +4
    private val SCHEDULE_EVERY_20MINS_INDEX = SCHEDULE_ONCE_INDEX +5
    private val SCHEDULE_EVERY_15MINS_INDEX = SCHEDULE_ONCE_INDEX +6
    private val SCHEDULE_EVERY_10MINS_INDEX = SCHEDULE_ONCE_INDEX +7

    /**
     * Only this mode spinner position gives status 1 in the exit and entry triggers; every other
     * position gives 2.
     */
    private var MODE_EXIT_ARM_INDEX = 0
    /**
     * Positions in mAQSSpinner. Any other position falls back to the GOOD threshold.
     */
    private var AIR_QUALITY_GOOD = 0
    private val AIR_QUALITY_FAIR = AIR_QUALITY_GOOD + 1
    private val AIR_QUALITY_POOR = AIR_QUALITY_GOOD + 2

    private lateinit var mScheduleSpinner: Spinner
    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mPowerEditText: EditText
    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mHumiditySpinner: Spinner
    internal var mSelectedDate: String = ""
    private var strTime: String = ""
    private var mSelDayOfMonth: String = ""
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()

    // Builds the trigger expression for the current selection; null when no trigger can be formed
    private fun produceTriggerString(): String? {
        // Stays null unless a branch below builds a value, for example an unlisted trigger type or
        // a failed device check.
        var strTrigger: String? = null
        if (mTriggerTypeSpinner.selectedItem == Triggers.MODE_CHANGE) {
            val s = toAreaValue(mAreaSpinner.selectedItem as String)
            // The mode spinner position is written as the mode value itself, so that spinner's
            // order must match the mode numbers.
            strTrigger = "a$s.mode==" + mModeSpinner.selectedItemPosition.toString()
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.MODE_CHANGE_EXIT) {
            val s = toAreaValue(mAreaSpinner.selectedItem as String)
            val status = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
            // The same status goes into both the mode and the exit test, e.g. area value 1 and the
            // exit-arm position give "a1.mode==1&&a1.exit==1".
            strTrigger = "a$s.mode==" + status + "&&a" + s + ".exit==" + status
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.MODE_CHANGE_ENTRY) {
            val s = toAreaValue(mAreaSpinner.selectedItem as String)
            val status = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
            strTrigger = "a$s.mode==" + status + "&&a" + s + ".entry==" + status
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_OPEN || mTriggerTypeSpinner.selectedItem == Triggers.DIDO_OPEN
                || mTriggerTypeSpinner.selectedItem == Triggers.DIO52_DI_OPEN) {
            // -1 means nothing is selected, and the size check guards against a device spinner
            // that is longer than mCurrentShownDeviceList. If either fails, the result stays null.
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a$s" + "z" + z + ".open"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_OPEN_For_Awhile) {

            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                // Maps the spinner position to a fixed threshold, e.g. position 11 gives
                // "{a1z3.open}>=120". Positions past 19 yield "" rather than null.
                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> strTrigger = "{a$s" + "z" + z + ".open}>=5"
                    1 -> strTrigger = "{a$s" + "z" + z + ".open}>=10"
                    2 -> strTrigger = "{a$s" + "z" + z + ".open}>=20"
                    3 -> strTrigger = "{a$s" + "z" + z + ".open}>=30"
                    4 -> strTrigger = "{a$s" + "z" + z + ".open}>=40"
                    5 -> strTrigger = "{a$s" + "z" + z + ".open}>=50"
                    6 -> strTrigger = "{a$s" + "z" + z + ".open}>=60"
                    7 -> strTrigger = "{a$s" + "z" + z + ".open}>=70"
                    8 -> strTrigger = "{a$s" + "z" + z + ".open}>=80"
                    9 -> strTrigger = "{a$s" + "z" + z + ".open}>=90"
                    10 -> strTrigger = "{a$s" + "z" + z + ".open}>=100"
                    11 -> strTrigger = "{a$s" + "z" + z + ".open}>=120"
                    12 -> strTrigger = "{a$s" + "z" + z + ".open}>=180"
                    13 -> strTrigger = "{a$s" + "z" + z + ".open}>=240"
                    14 -> strTrigger = "{a$s" + "z" + z + ".open}>=300"
                    15 -> strTrigger = "{a$s" + "z" + z + ".open}>=600"
                    16 -> strTrigger = "{a$s" + "z" + z + ".open}>=900"
                    17 -> strTrigger = "{a$s" + "z" + z + ".open}>=1200"
                    18 -> strTrigger = "{a$s" + "z" + z + ".open}>=1500"
                    19 -> strTrigger = "{a$s" + "z" + z + ".open}>=1800"
                    else -> strTrigger = ""
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_CLOSE || mTriggerTypeSpinner.selectedItem == Triggers.DIDO_CLOSE
                || mTriggerTypeSpinner.selectedItem == Triggers.DIO52_DI_CLOSE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a$s" + "z" + z + ".close"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.DC_CLOSE_For_Awhile) {

            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                // Same position-to-threshold table as the open-for-a-while case, applied to
                // .close.
                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> strTrigger = "{a$s" + "z" + z + ".close}>=5"
                    1 -> strTrigger = "{a$s" + "z" + z + ".close}>=10"
                    2 -> strTrigger = "{a$s" + "z" + z + ".close}>=20"
                    3 -> strTrigger = "{a$s" + "z" + z + ".close}>=30"
                    4 -> strTrigger = "{a$s" + "z" + z + ".close}>=40"
                    5 -> strTrigger = "{a$s" + "z" + z + ".close}>=50"
                    6 -> strTrigger = "{a$s" + "z" + z + ".close}>=60"
                    7 -> strTrigger = "{a$s" + "z" + z + ".close}>=70"
                    8 -> strTrigger = "{a$s" + "z" + z + ".close}>=80"
                    9 -> strTrigger = "{a$s" + "z" + z + ".close}>=90"
                    10 -> strTrigger = "{a$s" + "z" + z + ".close}>=100"
                    11 -> strTrigger = "{a$s" + "z" + z + ".close}>=120"
                    12 -> strTrigger = "{a$s" + "z" + z + ".close}>=180"
                    13 -> strTrigger = "{a$s" + "z" + z + ".close}>=240"
                    14 -> strTrigger = "{a$s" + "z" + z + ".close}>=300"
                    15 -> strTrigger = "{a$s" + "z" + z + ".close}>=600"
                    16 -> strTrigger = "{a$s" + "z" + z + ".close}>=900"
                    17 -> strTrigger = "{a$s" + "z" + z + ".close}>=1200"
                    18 -> strTrigger = "{a$s" + "z" + z + ".close}>=1500"
                    19 -> strTrigger = "{a$s" + "z" + z + ".close}>=1800"
                    else -> strTrigger = ""
                }
            }

        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                // The type is read from the device found by area and zone, not from the list
                // entry, so it decides which motion form is used.
                val device2 = DevicesCenter.getInstace().getDeviceByAreaZone(s.toString(), z)
                if (device2.getType() == "device_type.svgs" || device2.getType() == "device_type.glass") {
                    strTrigger = "a$s" + "z" + z + ".trigger"
                } else if (device2.getType() == "device_type.ipcam") {
                    // Region positions 0 and 1 become motion==1 and motion==2. Any later position
                    // drops the region test and matches motion in any region.
                    val region = mRegionSpinner.selectedItemPosition + 1
                    if (region <= 2) {
                        strTrigger = "a$s" + "z" + z + ".motion==" + region
                    } else {
                        strTrigger = "a$s" + "z" + z + ".motion"
                    }
                } else {
                    strTrigger = "a$s" + "z" + z + ".motion"
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.NO_MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a$s" + "z" + z + ".no_motion"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.SCENE_BUTTON) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                // Spinner positions are 0-based, so the first button is written as button==1.
                strTrigger = "a$s" + "z" + z + ".button==" + (mSceneButtonSpinner.selectedItemPosition + 1)
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.VDP_BUTTON_PRESSED) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a$s" + "z" + z + ".button==1"
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.TRIGGER_ALARM) {
            val s = toAreaValue(mAreaSpinner.selectedItem as String)
            val a = (mAlarmSpinner.selectedItem as String).toTriggerAlarmValue()
            // The value "0" becomes "alarm>0", which matches any alarm. Every other value must
            // match exactly.
            if (a == "0")
                strTrigger = "a$s.alarm>$a"
            else
                strTrigger = "a$s.alarm==$a"
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.TEMP_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a$s" + "z" + z + ".temp>=" + (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.AIR_QUALITY_INDEX) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                val aqs = mAQSSpinner.selectedItemPosition
                if (aqs == AIR_QUALITY_GOOD) {
                    strTrigger = "a$s" + "z" + z + ".pm2_5_aqi<=50"
                } else if (aqs == AIR_QUALITY_FAIR) {
                    // FAIR is the half-open band above 50 up to and including 100, so the three
                    // levels do not overlap.
                    strTrigger = "a$s" + "z" + z + ".pm2_5_aqi>50" + "&&a" + s + "z" + z + ".pm2_5_aqi<=100"
                } else if (aqs == AIR_QUALITY_POOR) {
                    strTrigger = "a$s" + "z" + z + ".pm2_5_aqi>100"
                } else {
                    strTrigger = "a$s" + "z" + z + ".pm2_5_aqi<=50"
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.AIR_QUALITY_CO2) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                val aqs = mAQSSpinner.selectedItemPosition
                if (aqs == AIR_QUALITY_GOOD) {
                    strTrigger = "a$s" + "z" + z + ".co2<=800"
                } else if (aqs == AIR_QUALITY_FAIR) {
                    // FAIR is the band above 800 up to and including 1000. GOOD and POOR cover
                    // either side of it.
                    strTrigger = "a$s" + "z" + z + ".co2>800" + "&&a" + s + "z" + z + ".co2<=1000"
                } else if (aqs == AIR_QUALITY_POOR) {
                    strTrigger = "a$s" + "z" + z + ".co2>1000"
                } else {
                    strTrigger = "a$s" + "z" + z + ".co2<=800"
                }
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.TEMP_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a$s" + "z" + z + ".temp<=" + (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.HUMIDITY_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                // Strips the percent sign from the spinner text, so "60%" becomes "humi<=60" or
                // "humi>=60".
                strTrigger = "a" + s + "z" + z + ".humi>=" + (mHumiditySpinner.selectedItem as String).replace("%", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.LUX_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a" + s + "z" + z + ".lux>=" + mLuxnumberPicker.value.toString().replace("level ", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.LUX_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                strTrigger = "a" + s + "z" + z + ".lux<=" + mLuxnumberPicker.value.toString().replace("level ", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.HUMIDITY_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]

                val z = device.zone
                strTrigger = "a" + s + "z" + z + ".humi<=" + (mHumiditySpinner.selectedItem as String).replace("%", "")
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.POWER_CONSUMPTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                val s = toAreaValue(mAreaSpinner.selectedItem as String)
                val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                val z = device.zone
                // The entered number is multiplied by 10, so 25 becomes "power>=250". Empty or
                // non-numeric text makes toInt throw NumberFormatException.
                strTrigger = "a" + s + "z" + z + ".power>=" + mPowerEditText.text.toString().toInt() * 10
            }
        }
        else if (mTriggerTypeSpinner.selectedItem == Triggers.SCHEDULE) {

            // Normalise the selected date to yyyyMMdd whatever the user's date format is
            val strCurDate: String = when (GlobalInfo.sUserInfo.mDateFormat) {
                // Format 0 is used as entered and only loses its slashes. Formats 1 and 2 are
                // reordered to year/month/day before the slashes are removed.
                0 -> {
                    mSelectedDate
                }
                1 -> {
                    // parse throws ParseException if mSelectedDate does not match the pattern,
                    // including when it is empty. The pattern uses the default locale.
                    val date1 = SimpleDateFormat("dd/MM/yyyy").parse(mSelectedDate)
                    SimpleDateFormat("yyyy/MM/dd").format(date1).toString()
                }
                2 -> {
                    val date1 = SimpleDateFormat("MM/dd/yyyy").parse(mSelectedDate)
                    SimpleDateFormat("yyyy/MM/dd").format(date1).toString()
                }
                else -> {
                    mSelectedDate
                }
            }.replace("/", "")

            if (mScheduleSpinner.selectedItemPosition == SCHEDULE_ONCE_INDEX) {
                // Start and end of both ranges are identical, so this matches a single date and a
                // single minute, e.g. time "0830" gives "HHMM_0830_0830".
                strTrigger = "YYYYMMDD_$strCurDate" + "_" + strCurDate + "&&" + "HHMM_" + strTime + "_" + strTime
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_MONTH_INDEX) {
                // mSelDayOfMonth is inserted as stored, with no padding or range check.
                strTrigger = "day==" + mSelDayOfMonth + "&&" + "HHMM_" + strTime + "_" + strTime
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_WEEK_INDEX) {
                // With all seven days selected, the weekday terms are replaced by one daily time
                // window.
                if (selWeekList.size == 7) {
                    strTrigger = "HHMM_" + strTime + "_" + strTime
                }
                else {
                    strTrigger = ""
                    // Joins one term per selected day with "||". For example, selWeekList [1, 3]
                    // and strTime "0830" give "WHHMM_10830_10830||WHHMM_30830_30830".
                    for (i in 0 until selWeekList.size) {
                        strTrigger += if (i == selWeekList.size - 1)
                            "WHHMM_" + selWeekList[i] + strTime +
                                "_" + selWeekList[i] + strTime
                        else
                            "WHHMM_" + selWeekList[i] + strTime +
                                "_" + selWeekList[i] + strTime + "||"
                    }
                    // The parentheses keep the OR chain grouped. An empty selWeekList leaves just
                    // "()".
                    strTrigger = "($strTrigger)"
                }
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_HOUR_INDEX) {
                // The full-day window means these interval schedules fire at the listed minutes in
                // every hour.
                strTrigger = "min==0" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_30MINS_INDEX) {
                strTrigger = "(min==0||min==30)" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_20MINS_INDEX) {
                strTrigger = "(min==0||min==20||min==40)" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_15MINS_INDEX) {
                strTrigger = "(min==0||min==15||min==30||min==45)" + "&&" + "HHMM_0000_2359"
            }
            else if (mScheduleSpinner.selectedItemPosition == SCHEDULE_EVERY_10MINS_INDEX) {
                strTrigger = "(min==0||min==10||min==20||min==30||min==40||min==50)" + "&&" + "HHMM_0000_2359"
            }
        }

        // The caller must handle both null (no trigger formed) and "" (for-a-while position out of
        // range).
        return strTrigger
    }

}
