/*
 * Supplies this flavor's answers to the FlavorBase feature switches, mostly fixed true or false
 * values, plus a timeout, the mode-change screen to use and the display text for security mode
 * codes.
 */
package com.garlenex.fourSecure.flavor

import android.content.Context

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.homeTab.ElkronModeChangeFragment
import com.garlenex.fourSecure.homeTab.ModeChangeFragment

class FlavorMyZenoFlavor: FlavorBase() {
    override fun isEnableUserAccountLimit(): Boolean = true
    override fun isDafaultIPCamTab(): Boolean = false
    override fun isReplacePasscodeToMasterCode(): Boolean = false
    override fun isShowTabText(): Boolean = true
    override fun isShowByPassColor(): Boolean = true
    override fun isShowQRcodeSetup(): Boolean = false
    override fun isHideIPIRCamSelectType(): Boolean = true
    override fun isShowToolbarTitle(): Boolean = false
    override fun isShowStartUpPage(): Boolean = false
    override fun isReplaceIPtoDomain(): Boolean = true
    /**
     * 1000 * 60 * 10 evaluates to 600000.
     */
    override fun disconnetTimeOut(): Int = 1000 * 60 * 10
    override fun isShowAllModeChangeText(): Boolean = true
    /**
     * A new ElkronModeChangeFragment is created on every call, never reused.
     */
    override fun getModeChangeFragment(): ModeChangeFragment {
        return ElkronModeChangeFragment.newInstance()
    }
    override fun isShowNewUser(): Boolean = true
    override fun isHideAccountList(): Boolean = true
    override fun isShowToolbarSubLogo(): Boolean = true
    override fun isEnableIncomingCalltoggle(): Boolean = false
    /**
     * Matches the mode string exactly; codes 23, 25 and 26 all give the same home text, and any
     * code not listed yields an empty string rather than failing.
     */
    override fun toModeString(context: Context, mode: String): String {
        return when (mode) {
            "0" -> context.getString(R.string.v2_security_mode_disarm)
            "1" -> context.getString(R.string.v2_security_mode_away)
            "21" -> context.getString(R.string.v2_security_mode_home_a)
            "22" -> context.getString(R.string.v2_security_mode_home_b)
            "23" -> context.getString(R.string.v2_security_mode_home)
            "24" -> context.getString(R.string.v2_security_mode_home_c)
            "25" -> context.getString(R.string.v2_security_mode_home)
            "26" -> context.getString(R.string.v2_security_mode_home)
            else -> ""
        }
    }
}
