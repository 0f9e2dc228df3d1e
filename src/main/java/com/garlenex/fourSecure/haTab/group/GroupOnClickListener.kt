/*
 * Turns a switch, radiator or thermostat group on when its view is clicked, restoring the settings
 * stored in the fragment's tag data for that group. onClick reads the tag data and builds a JSON
 * body of group id and switch "1". For radiators and thermostats it adds set points derived from
 * stored offsets, using Fahrenheit bounds and ThermostatController conversions when the global
 * format is "F". The command is chosen by type and sent through the adapter's fragment with the
 * global token, and responses go to CommandFragment's static check.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

internal class GroupOnClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(v: View?) {

        val tag = group.mId

        var command = ""
        val params = JSONObject()

        // Read for every type but only dereferenced in the radiator and thermostat branches. A
        // null there throws a NullPointerException that the JSONException catch does not handle.
        val tagData = adapter.fragment.getTagData(group)

        when (group.mType) {
            "switch" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 1.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_SWITCH_POST
            }

            "radiator" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 1.toString())

                    // Stored value is a slider step; the command expects hundredths of a degree
                    val valueString: String
                    if (GlobalInfo.sTempertureFormat == "F") {
                        // In Fahrenheit the stored value is an integer offset from
                        // RADIATOR_LOWER_BOUND_F. The sum times 100 is handed to
                        // mapRadiatorValuetoCelsius, whose result is sent as text.
                        val rawValue = tagData!!.radiator.toInt() + EditActionFragment.RADIATOR_LOWER_BOUND_F
                        valueString = ThermostatController.mapRadiatorValuetoCelsius(rawValue * 100).toString()
                    } else {
                        // In Celsius each stored step is half a degree above 5: a stored 30 gives
                        // 30 / 2 + 5 = 20.0, and times 100 the value sent is the float string
                        // "2000.0".
                        val rawValue = tagData!!.radiator.toFloat() / 2 + 5
                        valueString = (rawValue * 100).toString()
                    }

                    params.put("heat", valueString)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_RADIATOR_POST
            }

            "thermostat" -> {
                try {
                    params.put("tagGroup_id", tag)
                    params.put("switch", 1.toString())

                    // Stored set points are offsets from the lower bound; sent in hundredths of a degree Celsius
                    if (tagData!!.thermostat_mode == "0") {
                        params.put("mode", 1.toString())

                        if (GlobalInfo.sTempertureFormat == "F") {
                            // Fahrenheit offsets are added to their cool or heat lower bound,
                            // multiplied by 100 and passed to convertFtoC, whose result is sent as
                            // text.
                            params.put("cool", ThermostatController.convertFtoC((tagData.thermostat_cool.toInt() +
                                    EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                            )

                            params.put("heat", ThermostatController.convertFtoC((tagData.thermostat_heat.toInt() +
                                    EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                            )
                        } else {
                            // Celsius offsets use fixed bounds of 11 for cool and 9 for heat. A
                            // stored cool of 10 sends (10 + 11) * 100 = "2100", and a stored heat
                            // of 11 sends "2000".
                            params.put("cool", ((tagData.thermostat_cool.toInt() + 11) * 100).toString())
                            params.put("heat", ((tagData.thermostat_heat.toInt() + 9) * 100).toString())
                        }
                    } else if (tagData.thermostat_mode == "1") {
                        params.put("mode", 3.toString())

                        if (GlobalInfo.sTempertureFormat == "F") {
                            params.put("cool", ThermostatController.convertFtoC((tagData.thermostat_cool.toInt() +
                                    EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                            )
                        } else {
                            params.put("cool", ((tagData.thermostat_cool.toInt() + 11) * 100).toString())
                        }
                    } else if (tagData.thermostat_mode == "2") {
                        params.put("mode", 4.toString())

                        if (GlobalInfo.sTempertureFormat == "F") {
                            params.put("heat", ThermostatController.convertFtoC((tagData.thermostat_heat.toInt() +
                                    EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                            )
                        } else {
                            params.put("heat", ((tagData.thermostat_heat.toInt() + 9) * 100).toString())
                        }
                    } else if (tagData.thermostat_mode == "3") {
                        // The away mode reads thermostat_cool_away and thermostat_heat_away
                        // instead of the normal set points, with the same bounds and scaling.
                        params.put("mode", 240.toString())

                        if (GlobalInfo.sTempertureFormat == "F") {
                            params.put("cool", ThermostatController.convertFtoC((tagData.thermostat_cool_away.toInt() +
                                    EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                            )

                            params.put("heat", ThermostatController.convertFtoC((tagData.thermostat_heat_away.toInt() +
                                    EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                            )
                        } else {
                            params.put("cool", ((tagData.thermostat_cool_away.toInt() + 11) * 100).toString())
                            params.put("heat", ((tagData.thermostat_heat_away.toInt() + 9) * 100).toString())
                        }

                    }
                } catch (e: JSONException) {
                    // A failure to put a key is logged, and the send below still runs, possibly
                    // without the set points.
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
