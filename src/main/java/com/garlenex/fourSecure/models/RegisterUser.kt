/*
 * Mutable holder for the fields of a user registration. Most text fields default to empty strings,
 * while landline, name and address fields start null. Language starts as English and mNotice as
 * "0".
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.register.Language

class RegisterUser {
    var mUserID: String = ""
    var mUserPW: String = ""
    var mUserConfirmPW: String = ""
    var mEmail: String = ""
    var mCountryCode: String = ""
    var mMobile: String = ""
    var mLandline: String? = null
    var mFirstName: String? = null
    var mLastName: String? = null
    var mStreetAddress: String? = null
    var mState: String? = null
    var mZipCode: String? = null
    var mLanguage = Language.English
    var mMac4: String = ""
    var mMac5: String = ""
    var mMac6: String = ""
    var mPanelName: String = ""
    var mNotice = "0"

    /**
     * Puts each field on its own line: null fields print as "null" and the language prints as its
     * value property. mPanelName is not included.
     */
    override fun toString(): String {
        return "" +
                "UserID = $mUserID\n" +
                "UserPassword = $mUserPW\n" +
                "ConfirmPassword = $mUserConfirmPW\n" +
                "Email = $mEmail\n" +
                "CountryCode = $mCountryCode\n" +
                "Mobile = $mMobile\n" +
                "Landline = $mLandline\n" +
                "FirstName = $mFirstName\n" +
                "LastName = $mLastName\n" +
                "StreetAddress = $mStreetAddress\n" +
                "State = $mState\n" +
                "ZipCode = $mZipCode\n" +
                "Language = ${mLanguage.value}\n" +
                "Mac 4 = $mMac4\n" +
                "Mac 5 = $mMac5\n" +
                "Mac 6 = $mMac6\n" +
                "Notice = $mNotice\n"
    }

}
