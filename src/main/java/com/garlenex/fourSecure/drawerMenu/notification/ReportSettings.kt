/*
 * Serializable value and setting pair, so lists can travel in intent extras.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import java.io.Serializable

data class ReportSettings(var mValue: String, var mSetting: String) : Serializable {

}
