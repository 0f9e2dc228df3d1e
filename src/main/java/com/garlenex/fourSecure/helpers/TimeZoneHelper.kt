package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R

/**
 * US time zones. Index 0 of the list is the spinner's hint entry. The raw value sent to the server
 * is the time zone id (the camera's "timezone" is read back with TimeZone.getTimeZone).
 */
object TimeZoneHelper {

    private val timeZoneToRawValue = linkedMapOf(
        "(GMT-10:00) Hawaii" to "Pacific/Honolulu",
        "(GMT-09:00) Alaska" to "America/Anchorage",
        "(GMT-08:00) Pacific Time" to "America/Los_Angeles",
        "(GMT-07:00) Arizona" to "America/Phoenix",
        "(GMT-07:00) Mountain Time" to "America/Denver",
        "(GMT-06:00) Central Time" to "America/Chicago",
        "(GMT-05:00) Eastern Time" to "America/New_York",
        "(GMT-04:00) Atlantic Time" to "America/Puerto_Rico"
    )

    fun getTimeZones(): List<String> {
        return listOf(MyApplication.instance.getString(R.string.v2_hd_timezone)) + timeZoneToRawValue.keys
    }

    val timeZones: List<String>
        @JvmName("timeZonesList") get() = getTimeZones()

    // "" for the hint entry.
    fun mapTimeZoneToRawValue(timeZone: String): String {
        return timeZoneToRawValue[timeZone] ?: ""
    }

    // The hint entry for an unknown raw value, so the spinner shows nothing chosen.
    fun mapRawValueToTimeZone(rawValue: String): String {
        return timeZoneToRawValue.entries.firstOrNull { it.value == rawValue }?.key ?: getTimeZones()[0]
    }
}
