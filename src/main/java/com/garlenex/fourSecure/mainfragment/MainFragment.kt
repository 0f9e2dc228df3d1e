package com.garlenex.fourSecure.mainfragment

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity

import com.garlenex.fourSecure.FourControlMainFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.GspMainFragment.GspMainFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.helpers.AppType

/**
 * Base of the main screens hosted by MainActivity. Tab fragments are swapped beside it, so the
 * screens remove every fragment that is not a MainFragment when a tab changes.
 */
abstract class MainFragment : PollingCommandFragment(), CommandFragment.TokenExpirationListener {

    /**
     * Called by MainActivity for the back key.
     */
    abstract fun onBackKeyPressed()

    /**
     * Shows GlobalInfo.sPanelName where the screen has a place for it.
     */
    open fun updatePanelNameUI() {
    }

    /**
     * True while the HA tab shows one of its inner pages, so the back key pops it instead.
     */
    open fun isShowHAInnerFragments(): Boolean {
        return false
    }

    protected open fun updateToolbarTitle(@StringRes titleResID: Int) {
        (activity as AppCompatActivity).supportActionBar?.setTitle(titleResID)
    }

    /**
     * The panel icon of the drawer header, by GlobalInfo.sPanelType, as on the panel selection
     * screen: any other type starting with "Z" uses the Z icon, anything else the gateway icon.
     */
    @DrawableRes
    fun getDefaultPanelIconResId(): Int {
        return when (GlobalInfo.sPanelType) {
            "H" -> R.drawable.btn_new_panel
            "M" -> R.drawable.btn_new_panel_m
            "VDP" -> R.drawable.btn_new_vdp
            "VL" -> R.drawable.btn_new_vl
            else -> if (GlobalInfo.sPanelType.startsWith("Z")) R.drawable.btn_new_z_1 else R.drawable.btn_security_gateway
        }
    }

    companion object {
        /**
         * The main screen of the current app type; GX panels of SXML version 10 use the BRPD screen.
         */
        fun newInstance(): MainFragment {
            return when (AppType.current) {
                AppType._GX -> if (GlobalInfo.sXML_Version == 10) BRPDMainFragment.newInstance() else GXMainFragment.newInstance()
                AppType._4Control -> FourControlMainFragment.newInstance()
                else -> GspMainFragment.newInstance()
            }
        }
    }
}
