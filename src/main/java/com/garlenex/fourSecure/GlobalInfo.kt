/*
 * Holds process-wide session and settings state in one Kotlin object, so every reader shares the
 * same values. The fields are plain mutable properties, with no persistence or synchronization
 * here. A reader that runs before any assignment gets the defaults below. The constant strings are
 * keys for Bundle extras and shared preferences.
 */
package com.garlenex.fourSecure

import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.helpers.LevelType
import org.json.JSONArray

object GlobalInfo {

    /**
     * A Bundle sender and its receiver must use the same constant, or the lookup finds nothing.
     */
    val BUNDLE_BOOLEAN_LOGIN_INDICATOR = "com.garlenex.4secure.main_activity.bundle.login"
    val BUNDLE_STRING_FW_VERSION = "com.garlenex.4secure.main_activity.bundle.fwversion"

    // The log tag the app's messages carry.
    val sAppTag = "climax.4secure"

    /**
     * Changing either key string leaves values already stored under the old key unreachable.
     */
    val SHARED_PREF_KEY_LAST_GCM_ID = "climax.com.fourSecure.main.sharedpref.lastGCMID"
    val SHARED_PREF_KEY_GEO_FENCING = "climax.com.fourSecure.main.sharedpref.geofencing"
    /**
     * Each custom getter and setter only reads or writes the backing field, so they behave like
     * default accessors. Threads are not coordinated.
     */
    var sIsMasterUser: Boolean = false
        get() = field
        set(value) {
            field = value
        }

    var sToken: String = ""
        get() = field
        set(value) {
            field = value
        }
    var sXML_Version: Int = 6
        get() = field
        set(value) {
            field = value
        }
    var sUserID: String = ""
        get() = field
        set(value) {
            field = value
        }
    var sId: String = ""
        get() = field
        set(value) {
            field = value
        }
    var sMacID: String = ""
        get() = field
        set(value) {
            field = value
        }
    var sMasterMacID: String = ""
        get() = field
        set(value) {
            field = value
        }
    /**
     * A placeholder user built from empty strings and 0, so reads never get null before real user
     * data is assigned.
     */
    var sUserInfo: UserInfo = UserInfo("", "", "", "", "", 0)
        get() = field
        set(value) {
            field = value
        }
    var sFMVersion: String = ""
        get() = field
        set(value) {
            field = value
        }
    var sAskedRecordAudioPermission: Boolean = false
        get() = field
        set(value) {
            field = value
        }
    /**
     * Several settings are strings holding digits ("0", "3"), so callers work with text rather
     * than numbers.
     */
    var sServicePlanLevel: String = "0"
        get() = field
        set(value) {
            field = value
        }
    var sRegisterNewPanelUser: Boolean = true
        get() = field
        set(value) {
            field = value
        }
    var sBioActivated: String = "0"
        get() = field
        set(value) {
            field = value
        }

    var sIsFingerprintLogin: Boolean = false
        get() = field
        set(value) {
            field = value
        }

    var sIpcamViewTime: String = "3"
        get() = field
        set(value) {
            field = value
        }
    /**
     * The level is Manager until something reassigns it.
     */
    var sSecomUserLevel: LevelType = LevelType.Manager
        get() = field
        set(value) {
            field = value
        }
    var sTempertureFormat: String = "C"
        get() = field
        set(value) {
            field = value
        }
    var sWeightFormat: String = "kg"
        get() = field
        set(value) {
            field = value
        }
    var sArmLoading: Boolean = false
        get() = field
        set(value) {
            field = value
        }

    /**
     * This is a single shared JSONArray, so changing it in place, rather than assigning a new one,
     * changes what every reader sees.
     */
    var sAreaInfo: JSONArray = JSONArray()
        get() = field
        set(value) {
            field = value
        }

    var sEnableGeoFencing: Boolean = false
        get() = field
        set(value) {
            field = value
        }
    /**
     * 0f is itself a valid coordinate, so these values alone cannot show whether real data was
     * loaded. sGeofencingDataReady is kept as a separate flag.
     */
    var sGeoFencingLat: Float = 0.toFloat()
        get() = field
        set(value) {
            field = value
        }
    var sGeoFencingLong: Float = 0.toFloat()
        get() = field
        set(value) {
            field = value
        }
    var sGeoFencingRadius: Float = 0.toFloat()
        get() = field
        set(value) {
            field = value
        }

    var sGeofencingDataReady: Boolean = false
        get() = field
        set(value) {
            field = value
        }

    var sGeofencingMethod: Int = 1
        get() = field
        set(value) {
            field = value
        }
    var sOwnPanelsCount: Int = 1
        get() = field
        set(value) {
            field = value
        }
    var sPanelName: String = ""
        get() = field
        set(value) {
            field = value
        }
    var sPanelType: String = ""
        get() = field
        set(value) {
            field = value
        }
    /**
     * Three more digit-string flags, each defaulting to "0".
     */
    var sSecurity: String = "0"
        get() = field
        set(value) {
            field = value
        }
    var sPers: String = "0"
        get() = field
        set(value) {
            field = value
        }
    var sMedical: String = "0"
        get() = field
        set(value) {
            field = value
        }
}
