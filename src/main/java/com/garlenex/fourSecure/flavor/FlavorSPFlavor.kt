/*
 * Sets this flavor's FlavorBase feature switches; all are fixed except isShowSMS.
 */
package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.GlobalInfo

class FlavorSPFlavor: FlavorBase() {
    override fun isShowCCTV_Sp(): Boolean = true
    override fun isHideR3QRcode(): Boolean = true
    override fun isShowInstallerPasscode(): Boolean = true
    override fun isShowQRcodeSetup(): Boolean = true
    override fun isEnableIncomingCalltoggle(): Boolean = false
    /**
     * Reads GlobalInfo.sIsMasterUser on every call, so the answer follows that flag's current
     * value.
     */
    override fun isShowSMS(): Boolean = GlobalInfo.sIsMasterUser
    override fun isReplaceIPtoDomain(): Boolean = true
    override fun isSupportVDPTrigger(): Boolean = true
}
