/*
 * Extension functions that turn raw string codes into localized labels, list indices and
 * scene-number strings, and that search or reshape Device and Group lists. Label lookups read
 * string resources through MyApplication.instance, so that instance must exist before they run.
 * Most lookups fall back to a default instead of throwing: the input itself, 1, 0 or null.
 * toFiveDigitSceneNumber, toOneDigitSceneNumber and findSceneButtonPressed instead expect numeric,
 * in-range input. The five-digit and one-digit scene helpers mirror each other: "3" becomes
 * "10002", and "10002" becomes "3" again.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group

// Extension methods

fun String.toAlarmString() : String {
    // Codes "1" to "3" and any unlisted code are returned unchanged rather than mapped to a label.
    return when(this) {
        "0" -> MyApplication.instance.resources.getString(R.string.v2_alarm_any)
        "1","2","3" -> this
        "4" -> MyApplication.instance.resources.getString(R.string.v2_alarm_burglar_entry)
        "5" -> MyApplication.instance.resources.getString(R.string.v2_cid_1130)
        "6" -> MyApplication.instance.resources.getString(R.string.v2_cid_1111)
        "7" -> MyApplication.instance.resources.getString(R.string.v2_cid_1100)
        "8" -> MyApplication.instance.resources.getString(R.string.v2_cid_1154)
        "9" -> MyApplication.instance.resources.getString(R.string.v2_cid_1122)
        "10" -> MyApplication.instance.resources.getString(R.string.v2_cid_1120)
        "11" -> MyApplication.instance.resources.getString(R.string.v2_cid_1101)
        "12" -> MyApplication.instance.resources.getString(R.string.v2_cid_1110)
        "13" -> MyApplication.instance.resources.getString(R.string.v2_cid_1162)
        "14" -> MyApplication.instance.resources.getString(R.string.v2_cid_1136)
        "15" -> MyApplication.instance.resources.getString(R.string.v2_alarm_emergency_quiet)
        "16" -> MyApplication.instance.resources.getString(R.string.v2_cid_1158)
        "17" -> MyApplication.instance.resources.getString(R.string.v2_cid_1159)
        "18" -> MyApplication.instance.resources.getString(R.string.v2_cid_1151)
        "19" -> MyApplication.instance.resources.getString(R.string.v2_cid_1114)
        "23" -> MyApplication.instance.resources.getString(R.string.v2_cid_1170)
        "24" -> MyApplication.instance.resources.getString(R.string.v2_cid_1171)
        "25" -> MyApplication.instance.resources.getString(R.string.v2_cid_1172)
        "90" -> MyApplication.instance.resources.getString(R.string.v2_cid_1760)
        "91" -> MyApplication.instance.resources.getString(R.string.v2_cid_1761)
        "92" -> MyApplication.instance.resources.getString(R.string.v2_cid_1762)
        "93" -> MyApplication.instance.resources.getString(R.string.v2_cid_1763)
        "99" -> MyApplication.instance.resources.getString(R.string.v2_cid_1753)
        else -> this
    }
}

fun String.toAreaValue() : Int {
    val area = MyApplication.instance.resources.getString(R.string.v2_area)
    // Matches the localized area word plus a space and a digit. For example, "<area> 3" gives 3.
    val value = when (this) {
        "$area 1" -> 1
        "$area 2" -> 2
        "$area 3" -> 3
        "$area 4" -> 4
        "$area 5" -> 5
        else -> -1
    }
    // Unrecognized text falls back to area 1.
    return if ( value < 0) 1 else value
}

fun String.toAreaIndex() : Int {
    // Converts a 1-based area number to a 0-based index, so "3" gives 2. Anything else gives 0.
    val value = when (this) {
        "1" -> 0
        "2" -> 1
        "3" -> 2
        "4" -> 3
        "5" -> 4
        else -> -1
    }
    return if (value < 0) 0 else value
}

fun String.toDisplayValue() : Int? {
    var intValue: Int
    try {
        intValue = this.toInt()
    } catch (e: Exception) {
        LogUtils.e("climax.4secure",e.localizedMessage)
        return null
    }

    // Integer division truncates, so "235" gives 23 and "-15" gives -1.
    return intValue / 10
}

fun String.toFiveDigitSceneNumber() :String {
    var sceneNumber = this.toInt()
    // "3" becomes 2 and then "10002". Non-numeric input throws NumberFormatException.
    sceneNumber -= 1
    return "1000"+sceneNumber.toString()
}

fun String.toTwoDigitSceneNumber() :String {
    return  "2"+this
}

fun String.toOneDigitSceneNumber() :String {
    // Only the final character is read, so "10002" gives 2 and the result is "3".
    val lastDigit = this.substring(this.lastIndex).toInt()
    return (lastDigit + 1).toString()
}

fun ArrayList<Device>.filterByArea (area: String): ArrayList<Device> {
    return this.filter {device -> device.area == area} as ArrayList<Device>
}

fun ArrayList<Device>.toAreaZoneDescriptionList () :ArrayList<String> {
    return this.map { device -> UIHelper.getAreaTypeString(device) +" / " + UIHelper.getDeviceNameOrZone(device) } as ArrayList<String>
}

fun ArrayList<Device>.findDeviceIndex (area: String, zone: String ): Int {
    val device = this.find { device -> device.area == area && device.zone == zone }
    // A missing device also returns 0, which looks the same as a match at index 0.
    return if (device != null) this.indexOf(device) else 0
}

fun ArrayList<Group>.toGroupNameList () :ArrayList<String> {
    return this.map { group -> group.mName } as ArrayList<String>
}

fun ArrayList<Group>.findGroupIndex (group_id: String) : Int {
    val group = this.find { g -> g.mId == group_id }
    // A missing group returns 0, just as findDeviceIndex does.
    return if (group != null) this.indexOf(group) else 0
}

fun String.toGroupIndex () : Int {
    // Unknown types map to 0, the same index as "switch".
    return when (this) {
        "switch" -> 0
        "dimmer" -> 1
        "hue" -> 2
        "shutter" -> 3
        "radiator" -> 4
        "thermostat" -> 5
        else -> 0
    }
}

fun Array<String>.findSceneButtonPressed(sceneIndex : String) : String {
    // sceneIndex is 1-based and must lie between 1 and the array size. For example, "2" selects
    // element 1.
    return this.filterIndexed {
        index, s ->  index == sceneIndex.toInt() - 1
    }[0]
}
