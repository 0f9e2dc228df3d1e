package com.garlenex.fourSecure.GspMainFragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

/**
 * VoucherLevelResponseListener is the post-execution listener for Voucher level command
 *
 * if command successfully execute and returns a level, the level is saved and the drawer, tabs and polling are started
 *
 * @see CommandFragment
 */
class VoucherLevelResponseListener(private val fragment: GspMainFragment, private val showProgressDialog: Boolean,
                                   referencedFragment: CommandFragment, showProgress: Boolean) :
        VolleyResponseListener(referencedFragment, showProgress) {

    /**
     * run-after listener for command

     * @param responseJsonObject the response JSON object
     * *
     * @param referencedFragment referenced fragment responsible for the command execution
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // Only a successful response with a "data" object goes further. On failure nothing is
        // built and polling does not start.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) && responseJsonObject.has("data")) {
            val data = responseJsonObject.getJSONObject("data")
            if (data.has("level")) {
                // The level is stored before the drawer, tabs and polling start. Without a "level"
                // key none of them are created.
                GlobalInfo.sServicePlanLevel = data.getString("level")
                fragment.createDrawer()
                fragment.createTabLayout()
                fragment.startPolling()
            }
        }
    }
}
