package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.GlobalInfo

/**
 * The signed-in account and the current panel, as the request paths embed them.
 */
object UserUtils {

    // The account name the user signed in with.
    fun getUserEmail(): String {
        return GlobalInfo.sUserID
    }

    // The current panel's MAC, which private-group switching may change.
    fun getPanelId(): String {
        return GlobalInfo.sMacID
    }
}
