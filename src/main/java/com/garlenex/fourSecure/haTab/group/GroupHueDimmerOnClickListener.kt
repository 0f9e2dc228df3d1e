/*
 * Turns a hue or dimmer group on when its view is clicked, restoring the brightness or level held
 * in the fragment's tag data for that group. onClick reads the tag data and fills a JSON body with
 * the group id, switch "1" and the scaled level, plus colour fields for hue. It then picks the
 * matching group post command by type and sends it through the adapter's fragment with the global
 * token.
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

internal class GroupHueDimmerOnClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(v: View?) {

        val tag = group.mId

        var command = ""
        val params = JSONObject()

        // Read before the type check. Both branches dereference it with !!, so a null result
        // throws a NullPointerException, which the JSONException catch does not stop.
        val tagData = adapter.fragment.getTagData(group)

        when (group.mType) {
            "hue" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 1.toString())

                    // The stored brightness is scaled by ten: a stored 7 becomes level "70".
                    params.put("level", (tagData!!.hue_bright.toInt() * 10).toString())

                    // A hue of "ctemp" means the saturation field holds a colour temperature
                    if (tagData.hue_hue != "ctemp") {
                        params.put("saturation", tagData.hue_sat)
                        params.put("hue", tagData.hue_hue)
                    } else {
                        // In this case only the ctemp key is sent, with no saturation or hue key.
                        params.put("ctemp", tagData.hue_sat)
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_HUE_POST
            }

            "dimmer" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 1.toString())

                    // Same ten-fold scaling as the hue branch: a stored dimmer of 5 sends "50".
                    params.put("level", (tagData!!.dimmer.toInt() * 10).toString())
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
