/*
 * Turns string codes from report settings into display text or single-choice list indexes, and
 * sends any code it does not list to the last branch.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R

fun String.toReportSettingTitle(): String {

    return when (this) {
        "0" -> MyApplication.instance.getString(R.string.v2_none)
        "1" -> MyApplication.instance.getString(R.string.v2_burglar)
        else -> MyApplication.instance.getString(R.string.v2_all)
    }
}

/**
 * The known codes map in reverse order: "3" gives index 0, "1" gives index 1, and any other code
 * gives index 2.
 */
fun String.toPushNotificationSingleChoiceIndex(): Int {

    return when (this) {
        "3" -> 0
        "1" -> 1
        else -> 2
    }
}

/**
 * "0" gives index 1, and every other value gives index 0.
 */
fun String.toVDPNotificationSingleChoiceIndex(): Int {

    return when (this) {
        "0" -> 1
        else -> 0
    }
}
