/*
 * Binds one row of the healthcare device list for a RecyclerView adapter that hands row creation
 * and binding to this class. onCreateViewHolder inflates the medical row layout, and
 * onBindViewHolder fills it through setDeviceName and sets a click that opens the detail screen.
 * Binding first finds the HealthUser stored for the device's area and zone, creating and saving
 * one if none exists, and that user's user_id picks which entry of the device's measurements is
 * shown. BRPD and WTR devices get their own block, fed from a bind database and a
 * shared-preferences flag. Other types toggle the blood-pressure and glucose blocks, and reuse the
 * glucose block for weight, temperature and pill-intake readings, with date and unit formats taken
 * from global settings.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Medical

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Uses the fragment for its context, resources and activity, and to launch the detail screen.
 */
class HCDeviceListAdapterDelegate(private val mCommandFragment: PollingCommandFragment, private val mAdapter: RecyclerView.Adapter<*>) {
    /**
     * Name of the preferences file whose Boolean entry, keyed by a bound device's mac, picks the
     * connected or disconnected Bluetooth icon in the BRPD branch.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    /**
     * Created once per delegate from the fragment's context, then read and written by getUserData
     * on every bind.
     */
    private var mUserDB: HealthUsersDatabaseHandler = HealthUsersDatabaseHandler(mCommandFragment.context)

    /**
     * Passes the parent with attachToRoot false, so the row gets layout params from the list while
     * the RecyclerView attaches it itself.
     */
    fun onCreateViewHolder(parent: ViewGroup): HCDeviceListRowViewHolder {
        val view = LayoutInflater
                .from(mCommandFragment.context)
                .inflate(R.layout.device_list_row_medical, parent, false)
        return HCDeviceListRowViewHolder(view)
    }

    /**
     * The click listener is replaced on every bind, so a recycled holder never keeps the previous
     * device's target. For BRPD or WTR rows the listener is still set, but it does nothing.
     */
    fun onBindViewHolder(holder: HCDeviceListRowViewHolder, medical: Medical) {
        setDeviceName(holder, medical)
        holder.mRootView.setOnClickListener {
            val type = medical.type
            if (!isBRPDDevice(type)) {
                mCommandFragment.startNewActivity(false, HCDeviceDetailActivity.newIntent(
                        mCommandFragment.context,
                        medical.area,
                        medical.zone
                ))
            }
        }
    }

    /**
     * Does all of the row binding. BRPD and WTR rows return early, so the generic name, user and
     * measurement views below are never set for them.
     */
    private fun setDeviceName(holder: HCDeviceListRowViewHolder, medical: Medical) {
        val area = medical.area
        val zone = medical.zone
        // Runs before the type check, so binding any row, BRPD included, can insert a new
        // HealthUser record.
        val user = getUserData(area, zone)
        holder.mIcon.visibility = View.VISIBLE
        val type = medical.type
        run {
            val resourceID = UIHelper
                    .mapDeviceTypeToDeviceIconResourceID(type)
            holder.mIcon.setImageResource(resourceID)
        }
        // Reset first because holders are recycled, and each branch turns the indicator on only
        // when its own condition holds.
        holder.mLowBatteryImage.visibility = View.GONE
        if (isBRPDDevice(type)) {
            holder.mUpperBlock.visibility = View.GONE
            holder.mBRPDBlock.visibility = View.VISIBLE
            holder.mBPBlock.visibility = View.GONE
            holder.mBGBlock.visibility = View.GONE
            val name = medical.name
            // A missing or empty name falls back to the zone label, so zone "3" shows the v2_zone
            // string followed by " 3".
            if (name == null || name.isEmpty()) {
                holder.mBRPDNameTextView.text = UIHelper.getResString(R.string.v2_zone) + " " + medical.zone
            } else {
                holder.mBRPDNameTextView.text = medical.name
            }
            // Reads as the area label, the area, a slash, then the readable type name, for example
            // the area label then "1 / " then the type name.
            holder.mBRPDAreaTextView.text = UIHelper.getResString(R.string.v2_area) + " " + medical.area + " / " + UIHelper.mapTypeToReadableTypeNameByType(type)
            val macID = GlobalInfo.sMacID
            val userID = GlobalInfo.sUserID
            // A new handler is opened on every bind, and the binding is looked up by the global
            // mac ID, the global user ID and the device's sid.
            val brpdDatabase = BRPDDatabaseHandler(mCommandFragment.context)
            val data = brpdDatabase.getBindByDeviceID(macID, userID, medical.sid)
            if (data != null) {
                // A lowB of 0 hides the indicator, and any other value shows it.
                if (data.lowB == 0) {
                    holder.mLowBatteryImage.visibility = View.GONE
                } else {
                    holder.mLowBatteryImage.visibility = View.VISIBLE
                }
                val mPref = mCommandFragment.requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                // A missing preference entry and a stored false both give the disconnected icon.
                if ((mPref == null || !mPref.getBoolean(data.mac, false))) {
                    holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                } else {
                    holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                }
            } else {
                // With no binding record the icon shows disconnected and the low-battery indicator
                // stays hidden.
                holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            }
            return
        }
        // Weight scales, ear thermometers and pill devices show a single-value panel without the
        // user block. These exact string comparisons are case-sensitive, unlike the is...Device
        // helpers below.
        if ((medical.type != "device_type.weight_scale")
                && (medical.type != "device_type.ear_thermometer")
                && (medical.type != "device_type.pvt")) {
            holder.mUpperBlock.visibility = View.VISIBLE
            holder.mBRPDBlock.visibility = View.GONE
            holder.mInrowSeparator.visibility = View.VISIBLE
            holder.mUserBlock.visibility = View.VISIBLE
        } else {
            holder.mUpperBlock.visibility = View.VISIBLE
            holder.mInrowSeparator.visibility = View.GONE
            holder.mBPBlock.visibility = View.GONE
            holder.mBRPDBlock.visibility = View.GONE
            holder.mUserBlock.visibility = View.GONE
            val target = DevicesCenter.getInstace().getDeviceByAreaZone(
                    medical.area, medical.zone)
            // For these three types low battery comes from the live device's fault list. If no
            // device matches the area and zone, the indicator stays hidden.
            if (target != null && target.statusFault.contains("device_status.low_battery")) {
                holder.mLowBatteryImage.visibility = View.VISIBLE
            }
        }
        // Runs after the branch above, so BP visibility is decided here for every non-BRPD type.
        // The BP-and-glucose type also passes isBGDevice, so its row shows both blocks.
        if (isBPDevice(type)) {
            holder.mBPBlock.visibility = View.VISIBLE
        } else {
            holder.mBPBlock.visibility = View.GONE
        }
        // The glucose block doubles as the panel for weight, temperature and pill intake. The unit
        // view is shown again here because the pill branch hides it and a recycled holder may
        // still carry that state.
        if ((isBGDevice(type)) || (medical.type == "device_type.weight_scale")
                || (medical.type == "device_type.ear_thermometer")
                || (medical.type == "device_type.pvt")) {
            holder.mBGBlock.visibility = View.VISIBLE
            holder.mBgUnitTextView.visibility = View.VISIBLE
        } else {
            holder.mBGBlock.visibility = View.GONE
        }
        val medicalName = medical.name
        // An unnamed device falls back to its readable type name.
        if (medicalName == null || medicalName.isEmpty()) {
            holder.mNameTextView.text = UIHelper.mapTypeToReadableTypeNameByType(type)
        } else {
            holder.mNameTextView.text = medical.name
        }
        // Measurements are indexed by the user slot bound to this device
        if (medical.mMeasurements.size > user.user_id.toInt()) {
            // Reached only when the list has an entry at the user's index. Otherwise the else
            // branch at the end fills every field with placeholders.
            val measurement = medical.mMeasurements.get(user.user_id.toInt())
            val mUserName = measurement.getmName()
            // Parses stored timestamps written with milliseconds and a literal Z, then splits them
            // into a date part and an HH:mm part for the two date views.
            val sdf_in = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var sdf_date = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            val sdf_time = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Setting 1 gives day/month/year and setting 2 gives month/day/year. Setting 0 and any
            // unknown value keep the year/month/day default set just above.
            when (GlobalInfo.sUserInfo.mDateFormat) {
                0 ->
                    sdf_date = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                1 ->
                    sdf_date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                2 ->
                    sdf_date = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                else -> {
                }
            }
            // With no stored name the label counts users from 1, so user_id 0 shows as the v2_user
            // string followed by " 1".
            if ((mUserName == null) || mUserName.isEmpty()) {
                holder.mAreaTypeTextView.text = mCommandFragment.resources.getString(R.string.v2_user) + " " + (user.user_id.toInt() + 1).toString()
            } else {
                holder.mAreaTypeTextView.text = mUserName
            }
            // An empty timestamp shows "-" with a blank time line. The same pattern repeats for
            // every reading below.
            val bpTime = measurement.getmBp_Data()
            if (bpTime == null || bpTime.isEmpty()) {
                holder.mBpDate1TextView.text = "-"
                holder.mBpDate2TextView.text = ""
            } else {
                try {
                    val d_time = sdf_in.parse(bpTime)
                    holder.mBpDate1TextView.text = sdf_date.format(d_time)
                    holder.mBpDate2TextView.text = sdf_time.format(d_time)
                } catch (err: ParseException) {
                    val cal = Calendar.getInstance()
                    val d_time = cal.time
                    holder.mBpDate1TextView.text = sdf_date.format(d_time)
                    holder.mBpDate2TextView.text = sdf_time.format(d_time)
                }

            }
            // Each missing or empty reading shows "-" so stale text from a recycled row is
            // overwritten.
            val mSystolic = measurement.getmSystolic()
            if (mSystolic == null || mSystolic.isEmpty()) {
                holder.mBPSysTextView.text = "-"
            } else {
                holder.mBPSysTextView.text = mSystolic
            }
            val mDiastolic = measurement.getmDiastolic()
            if (mDiastolic == null || mDiastolic.isEmpty()) {
                holder.mBpDiaTextView.text = "-"
            } else {
                holder.mBpDiaTextView.text = mDiastolic
            }
            val m_pulse = measurement.getmPulse()
            if (m_pulse == null || m_pulse.isEmpty()) {
                holder.mBpPulseTextView.text = "-"
            } else {
                holder.mBpPulseTextView.text = m_pulse
            }
            // The glucose date feeds the same two views that the weight, temperature and pill
            // branches later overwrite for their types.
            val bgTime = measurement.getmBg_Data()
            if (bgTime == null || bgTime.isEmpty()) {
                holder.mBgDate1TextView.text = "-"
                holder.mBgDate2TextView.text = ""
            } else {
                try {
                    val d_time = sdf_in.parse(bgTime)
                    holder.mBgDate1TextView.text = sdf_date.format(d_time)
                    holder.mBgDate2TextView.text = sdf_time.format(d_time)
                } catch (err: ParseException) {
                    val cal = Calendar.getInstance()
                    val d_time = cal.time
                    holder.mBgDate1TextView.text = sdf_date.format(d_time)
                    holder.mBgDate2TextView.text = sdf_time.format(d_time)
                }

            }
            val mGlucose = measurement.getmGlucose()
            if (mGlucose == null || mGlucose.isEmpty()) {
                holder.mBgGlucoseTextView.text = "-"
            } else {
                holder.mBgGlucoseTextView.text = mGlucose
            }
            // Runs after the glucose fields are filled, so for a scale the shared panel ends up
            // showing the weight's unit, date and value instead.
            if (medical.type == "device_type.weight_scale") {
                var mWeight = measurement.getmWeight()
                val mWeightTime = measurement.getmWeightLatestDate()
                var weightUnitStr = mCommandFragment.resources.getString(R.string.v2_de_weight_kg)
                // Any setting other than the pound constant keeps the kilogram label and the raw
                // value.
                if (GlobalInfo.sWeightFormat == HCDeviceDetailFragment.WEIGHT_UNIT_LB) {
                    weightUnitStr = mCommandFragment.resources.getString(R.string.v2_de_weight_lb)
                    // Weight is kept in kilograms and converted only for display; a null weight
                    // stays null.
                    mWeight = mWeight?.let { ThermostatController.convertKGtoLB(it).toString() }
                }

                // The unit label is written into the view that the glucose row normally uses.
                holder.mBgUnitTextView.text = weightUnitStr
                if (mWeightTime == null || mWeightTime.isEmpty()) {
                    holder.mBgDate1TextView.text = "-"
                    holder.mBgDate2TextView.text = ""
                } else {
                    try {
                        val d_time = sdf_in.parse(mWeightTime)
                        holder.mBgDate1TextView.text = sdf_date.format(d_time)
                        holder.mBgDate2TextView.text = sdf_time.format(d_time)
                    } catch (err: ParseException) {
                        val cal = Calendar.getInstance()
                        val d_time = cal.time
                        holder.mBgDate1TextView.text = sdf_date.format(d_time)
                        holder.mBgDate2TextView.text = sdf_time.format(d_time)
                    }

                }

                // A null or empty weight, before or after conversion, shows "-".
                if ((mWeight == null || mWeight.isEmpty())) {
                    holder.mBgGlucoseTextView.text = "-"
                } else {
                    holder.mBgGlucoseTextView.text = mWeight
                }
            }

            // Same pattern as the scale: the thermometer's unit, date and value replace the
            // glucose fields in the shared panel.
            if (medical.type == "device_type.ear_thermometer") {
                var mTemperature = measurement.getmTemperature()
                val mTemperatureTime = measurement.getmTemperatureLatestDate()
                var temperatureUnitStr = mCommandFragment.resources.getString(R.string.v2_degree_c)
                // Any setting other than the Fahrenheit constant keeps the Celsius label and the
                // stored value.
                if (GlobalInfo.sTempertureFormat == HCDeviceDetailFragment.TEMPERATURE_UNIT_F) {
                    temperatureUnitStr = mCommandFragment.resources.getString(R.string.v2_degree_f)
                    // Temperature is kept in Celsius and converted only for display; a null
                    // temperature stays null.
                    mTemperature = mTemperature?.let { ThermostatController.converCtoFregular(it).toString() }
                }

                holder.mBgUnitTextView.text = temperatureUnitStr
                if (mTemperatureTime == null || mTemperatureTime.isEmpty()) {
                    holder.mBgDate1TextView.text = "-"
                    holder.mBgDate2TextView.text = ""
                } else {
                    try {
                        val d_time = sdf_in.parse(mTemperatureTime)
                        holder.mBgDate1TextView.text = sdf_date.format(d_time)
                        holder.mBgDate2TextView.text = sdf_time.format(d_time)
                    } catch (err: ParseException) {
                        val cal = Calendar.getInstance()
                        val d_time = cal.time
                        holder.mBgDate1TextView.text = sdf_date.format(d_time)
                        holder.mBgDate2TextView.text = sdf_time.format(d_time)
                    }

                }

                // A null or empty temperature shows "-".
                if (mTemperature == null || mTemperature.isEmpty()) {
                    holder.mBgGlucoseTextView.text = "-"
                } else {
                    holder.mBgGlucoseTextView.text = mTemperature
                }
            }
            // Pill devices have no numeric value, so the value view shows a fixed "last pill
            // intake" label, the unit is hidden, and only the last taken time is shown.
            if (medical.type == "device_type.pvt") {
                val mTakenTime = measurement.getmTakenLatestDate()
                holder.mBgUnitTextView.visibility = View.GONE
                holder.mBgGlucoseTextView.text = mCommandFragment.resources.getString(R.string.v2_de_pvt_last_pill_intake)
                if (mTakenTime == null || mTakenTime.isEmpty()) {
                    holder.mBgDate1TextView.text = "-"
                    holder.mBgDate2TextView.text = ""
                } else {
                    try {
                        val d_time = sdf_in.parse(mTakenTime)
                        holder.mBgDate1TextView.text = sdf_date.format(d_time)
                        holder.mBgDate2TextView.text = sdf_time.format(d_time)
                    } catch (err: ParseException) {
                        val cal = Calendar.getInstance()
                        val d_time = cal.time
                        holder.mBgDate1TextView.text = sdf_date.format(d_time)
                        holder.mBgDate2TextView.text = sdf_time.format(d_time)
                    }

                }
            }
        } else {
            // Used when there is no measurement at the user's index. The unit label is not reset
            // here, so it keeps whatever the holder last showed.
            holder.mAreaTypeTextView.text = mCommandFragment.resources.getString(R.string.v2_user) + " " + (user.user_id.toInt() + 1).toString()
            holder.mBpDate1TextView.text = "-"
            holder.mBpDate2TextView.text = ""
            holder.mBPSysTextView.text = "-"
            holder.mBpDiaTextView.text = "-"
            holder.mBpPulseTextView.text = "-"

            holder.mBgDate1TextView.text = "-"
            holder.mBgDate2TextView.text = ""
            holder.mBgGlucoseTextView.text = "-"
        }
    }

    private fun setDeviceDetailView(holder: HCDeviceListRowViewHolder, medical: Medical) {

    }

    /**
     * Looks the user up by the global mac ID plus area and zone. On a miss it builds a HealthUser
     * for that key and saves it, so later binds of the same device find the stored record.
     */
    private fun getUserData(area: String, zone: String): HealthUser {
        val macID = GlobalInfo.sMacID
        var user = mUserDB.getUser(macID, area, zone)
        if (user == null) {
            user = HealthUser(macID, area, zone)
            mUserDB.addUser(user)
        }
        return user
    }

    /**
     * A compareTo result of 0 with ignoreCase means equal ignoring case. The combined
     * BP-and-glucose type also counts as a BP device.
     */
    private fun isBPDevice(type: String): Boolean {
        return (type.compareTo("device_type.bpm", ignoreCase = true) == 0
                || (type.compareTo("device_type.bgpm", ignoreCase = true) == 0))
    }

    /**
     * Shares the combined type with isBPDevice, so those rows show both the blood-pressure and
     * glucose blocks.
     */
    private fun isBGDevice(type: String): Boolean {
        return (type.compareTo("device_type.bgm", ignoreCase = true) == 0
                || (type.compareTo("device_type.bgpm", ignoreCase = true) == 0))
    }

    /**
     * BRPD and WTR types share the BRPD row layout and have no detail screen on click.
     */
    private fun isBRPDDevice(type: String): Boolean {
        return (type.compareTo("device_type.brpd", ignoreCase = true) == 0
                || (type.compareTo("device_type.wtr", ignoreCase = true) == 0))
    }
}
