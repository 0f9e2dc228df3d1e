/*
 * Mutable, serializable record of one report setting's id, name, value and setting strings.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import java.io.Serializable

data class NewReportSettings(
    var id: String,
    var mName: String,
    var mValue: String,
    var mSetting: String
) : Serializable
