/*
 * Handles the panel-info command's JSON reply: once the shared response check passes, the panel
 * name from the data object is saved in GlobalInfo.sPanelName and the main fragment is told to
 * refresh its panel name.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

internal class MainFragmentPanelInfoResponseListener(private val fragment: MainFragment,
                                                     private val showProgressDialog: Boolean,
                                                     cmdFragment: CommandFragment,
                                                     showProgress: Boolean) : VolleyResponseListener(cmdFragment, showProgress) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // Nothing is stored or refreshed when the check returns false.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            val dataObj = responseJsonObject.getJSONObject("data")
            // A missing name becomes an empty string, and it is stored before updatePanelNameUI is
            // called.
            GlobalInfo.sPanelName = dataObj.optString("name", "")
            fragment.updatePanelNameUI()
        }
    }
}
