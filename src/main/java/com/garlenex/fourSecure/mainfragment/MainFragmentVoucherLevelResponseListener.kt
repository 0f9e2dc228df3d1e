/*
 * Handles the voucher-level command's JSON reply: when the shared check passes and the data object
 * carries a level, that string is saved in GlobalInfo.sServicePlanLevel and the GSP main fragment
 * then builds its drawer and tab layout and starts polling.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.GspMainFragment.GspMainFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

internal class MainFragmentVoucherLevelResponseListener(private val fragment: GspMainFragment,
                                                        private val showProgressDialog: Boolean,
                                                        cmdFragment: CommandFragment,
                                                        showProgress: Boolean) : VolleyResponseListener(cmdFragment, showProgress) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // has("data") guards getJSONObject, which would throw otherwise; a reply without data or
        // level leaves the drawer and tabs unbuilt and polling unstarted.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) &&
                responseJsonObject.has("data")) {
            val dataObj = responseJsonObject.getJSONObject("data")
            if (dataObj.has("level")) {
                val mode = dataObj.getString("level")
                GlobalInfo.sServicePlanLevel = mode
                fragment.createDrawer()
                fragment.createTabLayout()
                fragment.startPolling()
            }
        }
    }
}
