/*
 * Turns a hue or dimmer group off when its view is clicked. onClick builds a JSON body with the
 * group id and switch "0", picks the hue or dimmer group post command from the group's type, and
 * sends both through the adapter's fragment with the global token. The response JSON goes to
 * CommandFragment's static check, and the error listener adds no handling of its own.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

internal class GroupHueDimmerOffClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(v: View?) {

        val tag = group.mId

        // Only "hue" and "dimmer" set a command; for any other type this empty string and the
        // empty params object are what reach the send below.
        var command = ""
        val params = JSONObject()

        when (group.mType) {
            "hue" -> {
                // Both branches build the same body and differ only in the command. A
                // JSONException is logged, and the send still goes ahead with whatever keys were
                // put.
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 0.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_HUE_POST
            }

            "dimmer" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 0.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_DIMMER_POST
            }
        }

        adapter.fragment.sendRESTCommand(command,
                GlobalInfo.sToken,
                params,
                object:VolleyResponseListener(adapter.fragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object:VolleyErrorListener(adapter.fragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) { }
                },
                true,
                null)
    }
}
