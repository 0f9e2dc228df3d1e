package com.garlenex.fourSecure.healthcareTab

import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.MedicalUser
import com.garlenex.fourSecure.models.MedicalsCenter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the latest blood pressure and blood glucose readings for one user of a healthcare device.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {
    private var mDeviceArea = ""
    private var mDeviceZone = ""
    private var mUserList = ArrayList<MedicalUser>()

    private lateinit var mUserName: TextView

    private lateinit var mBPBeginDayText: TextView
    private lateinit var mBPEndDayText: TextView
    private lateinit var mBPLastSys: TextView
    private lateinit var mBPLastDia: TextView
    private lateinit var mBPLastPulse: TextView
    private lateinit var mBPLastRecodDate: TextView

    private lateinit var mBGBeginDayText: TextView
    private lateinit var mBGEndDayText: TextView
    private lateinit var mBGLastType: TextView
    private lateinit var mBGLastValue: TextView
    private lateinit var mBGLastRecodDate: TextView

    private var mCurUser = 0

    private var mBPStartDate = ""
    private var mBPEndDate = ""
    private var mBGStartDate = ""
    private var mBGEndDate = ""

    // Refreshes the user name, blood pressure and blood glucose readings and the date range
    // labels on screen from the measurement data of the selected user.
    private fun updateView() {
        // Throws if no medical entry exists for this area and zone.
        val medicalByAreaZone =
            MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        // Measure data is keyed by the user's 1-based position as a string, so mCurUser 0 looks up
        // "1".
        val item = medicalByAreaZone.getMeasureData(
            "" + (mCurUser + 1)
        )

        // mCurUser must be a valid index into mUserList.
        val name = mUserList[mCurUser].getmName()
        if (!name.isNullOrEmpty()) {
            mUserName.text = name
        } else {
            mUserName.text =
                resources.getString(R.string.v2_user) + " " + mCurUser
        }


        // No stored measurement shows "-" in every reading field, but the glucose type is left
        // blank.
        if (item == null) {
            mBPLastSys.text = "-"
            mBPLastDia.text = "-"
            mBPLastPulse.text = "-"
            mBPLastRecodDate.text = "-"
            mBGLastType.text = ""
            mBGLastValue.text = "-"
            mBGLastRecodDate.text = "-"
        } else {
            // The trailing 'Z' is matched as literal text, so the timestamp is read in the
            // device's default time zone, not UTC.
            val formatter: SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            // The pattern with seconds applies only when mDateFormat is not 0, 1 or 2.
            var formatter2 =
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            when (GlobalInfo.sUserInfo!!.mDateFormat) {
                0 -> formatter2 =
                    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                1 -> formatter2 =
                    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                2 -> formatter2 =
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault())
            }

            val mBpSys = item.getmSystolic()
            if (!mBpSys.isNullOrEmpty()) {
                mBPLastSys.text = mBpSys
            } else {
                mBPLastSys.text = "-"
            }
            val mBpDia = item.getmDiastolic()
            if (!mBpDia.isNullOrEmpty()) {
                mBPLastDia.text = mBpDia
            } else {
                mBPLastDia.text = "-"
            }
            val mBpPulse = item.getmPulse()
            if (!mBpPulse.isNullOrEmpty()) {
                mBPLastPulse.text = mBpPulse
            } else {
                mBPLastPulse.text = "-"
            }

            val mBpDate = item.getmBp_Data()
            if (!mBpDate.isNullOrEmpty()) {
                // A string that doesn't match the input pattern makes parse throw ParseException,
                // which isn't caught here.
                val date: Date? = formatter.parse(mBpDate)
                val result = formatter2.format(date)
                mBPLastRecodDate.text = result
            } else {
                mBPLastRecodDate.text = "-"
            }

            val mGlucoseType = item.getmGlucose_type()
            if (!mGlucoseType.isNullOrEmpty()) {
                // Codes "0" to "3" map to labels and an unknown code shows blank, while a missing
                // type shows "-".
                when (mGlucoseType) {
                    "0" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_general)
                    "1" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_ac)
                    "2" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_pc)
                    "3" -> mBGLastType.text =
                        resources.getString(R.string.v2_de_bg_qc)
                    else -> mBGLastType.text = ""
                }
            } else {
                mBGLastType.text = "-"
            }

            val mBgGlucose = item.getmGlucose()
            if (!mBgGlucose.isNullOrEmpty()) {
                mBGLastValue.text = mBgGlucose
            } else {
                mBGLastValue.text = "-"
            }

            val mBgDate = item.getmBg_Data()
            if (!mBgDate.isNullOrEmpty()) {
                val date: Date? = formatter.parse(mBgDate)
                val result = formatter2.format(date)
                mBGLastRecodDate.text = result
            } else {
                mBGLastRecodDate.text = "-"
            }
        }

        // The date range labels are set whether or not a measurement exists.
        mBPBeginDayText.text = mBPStartDate
        mBPEndDayText.text = mBPEndDate
        mBGBeginDayText.text = mBGStartDate
        mBGEndDayText.text = mBGEndDate
    }

}
