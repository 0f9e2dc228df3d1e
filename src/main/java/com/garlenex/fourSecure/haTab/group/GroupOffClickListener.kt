/*
 * Turns a switch, radiator or thermostat group off when its view is clicked. onClick puts the
 * group id and switch "0" into a JSON body, picks the group post command matching the group's
 * type, and sends body and command through the adapter's fragment with the global token. No stored
 * tag data is read, so an off request for a matched type carries only these two keys. The response
 * goes to CommandFragment's static check, and the error listener adds no handling.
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

internal class GroupOffClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(v: View?) {

        val tag = group.mId

        // Set only for "switch", "radiator" and "thermostat"; for other types the empty command
        // and empty params are still passed to the send.
        var command = ""
        val params = JSONObject()

        when (group.mType) {
            "switch" -> {
                // A JSONException here is logged, and the send below still runs with the keys put
                // so far.
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 0.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_SWITCH_POST
            }

            "radiator" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 0.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_RADIATOR_POST
            }

            "thermostat" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 0.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_THERMOSTAT_POST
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
