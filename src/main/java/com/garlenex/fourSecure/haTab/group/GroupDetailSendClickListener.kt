/*
 * Sends one control command for a whole group when the send view is clicked, reading the current
 * control values from the GroupDetailFragment at click time. The group's mType picks the endpoint
 * and the body fields. Each body carries tagGroup_id and switch "1", plus a level, setpoints, hue
 * and saturation, or a colour temperature. Seek bar progress is turned into the values sent by
 * adding offsets and scaling by 10 or 100. The reply is only checked for a server error, and the
 * screen stays open.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject

import kotlin.math.pow

internal class GroupDetailSendClickListener(private val fragment: GroupDetailFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val groupUUID = fragment.mGroup.mId
        val jsonBody = JSONObject()

        var controlURL = ""
        when (fragment.mGroup.mType) {
            "radiator" -> {
                controlURL = HomePortalCommands.GROUP_GROUP_RADIATOR_POST

                try {
                    jsonBody.put("tagGroup_id", groupUUID)
                    jsonBody.put("switch", 1.toString())
                    // In Celsius each seek step is half a degree starting at 5, scaled by 100. For
                    // example, progress 31 gives 31/2f + 5 = 20.5, which is sent as "2050.0"
                    // because the value is a Float.
                    if (fragment.mIsTemperatureF)
                        // In Fahrenheit the progress is offset by RADIATOR_LOWER_BOUND_F and
                        // scaled by 100, and ThermostatController then maps the result to the
                        // Celsius value that is sent.
                        jsonBody.put("heat", (ThermostatController.mapRadiatorValuetoCelsius((fragment.mRadiatorSeek.progress + EditActionFragment.RADIATOR_LOWER_BOUND_F) * 100)).toString())
                    else
                        jsonBody.put("heat", ((((fragment.mRadiatorSeek.progress.toFloat()) / 2 + 5) * 100)).toString())

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }


            }

            "hue" -> {
                controlURL = HomePortalCommands.GROUP_GROUP_HUE_POST

                // The colour path runs only when the whites tab is not current and neither preset
                // 8 nor 9 is selected. It needs mTagData to be non-null and sends its hue and
                // saturation. Otherwise the last RGB colour is sent as a colour temperature.
                if (fragment.mCurrentSelected != fragment.mWhitesTextview && !fragment.mPresetColor8.isSelected && !fragment.mPresetColor9.isSelected) {
                    try {
                        jsonBody.put("tagGroup_id", groupUUID)
                        jsonBody.put("switch", 1.toString())
                        // Level is progress times 10, so progress 7 sends "70".
                        jsonBody.put("level", (fragment.mHueBrightSeek.progress * 10).toString())
                        jsonBody.put("saturation", fragment.mTagData!!.hue_sat)
                        jsonBody.put("hue", fragment.mTagData!!.hue_hue)

                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                } else {
                    val sendGroupTemp = UIHelper.testRGBtoTemp(fragment.mLastColorRGB[0], fragment.mLastColorRGB[1], fragment.mLastColorRGB[2])
                    // Rounds 1,000,000 divided by the value from testRGBtoTemp. For example, 4000
                    // gives 250.
                    val sendTemp = Math.round(10.0.pow(6.0) / sendGroupTemp).toInt()

                    try {
                        jsonBody.put("tagGroup_id", groupUUID)
                        jsonBody.put("switch", 1.toString())
                        jsonBody.put("level", (fragment.mHueBrightSeek.progress * 10).toString())
                        // ctemp goes in as a number, while switch and level are strings.
                        jsonBody.put("ctemp", sendTemp)

                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
            }

            "shutter" -> {
                controlURL = HomePortalCommands.GROUP_GROUP_SHUTTER_POST

                try {
                    jsonBody.put("tagGroup_id", groupUUID)
                    jsonBody.put("switch", 1.toString())
                    jsonBody.put("level", (fragment.mLevelSeek.progress * 10).toString())

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }

            "dimmer" -> {
                controlURL = HomePortalCommands.GROUP_GROUP_DIMMER_POST

                try {
                    jsonBody.put("tagGroup_id", groupUUID)
                    jsonBody.put("switch", 1.toString())
                    jsonBody.put("level", (fragment.mBrightnessSeek.progress * 10).toString())

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }

            "thermostat" -> {
                controlURL = HomePortalCommands.GROUP_GROUP_THERMOSTAT_POST

                try {
                    jsonBody.put("tagGroup_id", groupUUID)
                    jsonBody.put("switch", 1.toString())
                    // Modes are matched by reference (===) against GroupDetailFragment's
                    // constants. Auto sends mode 1 with both setpoints, cool sends 3 with cool
                    // only, heat sends 4 with heat only, and away sends 240 with both. If none
                    // matches, only tagGroup_id and switch are sent.
                    if (fragment.mThermoCurMode === GroupDetailFragment.THERMOSTAT_MODE_AUTO) {
                        jsonBody.put("mode", 1.toString())
                        if (fragment.mIsTemperatureF) {
                            jsonBody.put("cool", (ThermostatController.mapRadiatorValuetoCelsius((fragment.mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString())
                            jsonBody.put("heat", (ThermostatController.mapRadiatorValuetoCelsius((fragment.mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString())
                        } else {
                            // The Celsius cool setpoint starts at 11 degrees and the heat setpoint
                            // at 9, scaled by 100. For example, cool progress 13 gives "2400" and
                            // heat progress 11 gives "2000".
                            jsonBody.put("cool", ((fragment.mCoolSeek.progress + 11) * 100).toString())
                            jsonBody.put("heat", ((fragment.mHeatSeek.progress + 9) * 100).toString())
                        }

                    } else if (fragment.mThermoCurMode === GroupDetailFragment.THERMOSTAT_MODE_COOL) {
                        jsonBody.put("mode", 3.toString())
                        if (fragment.mIsTemperatureF)
                            jsonBody.put("cool", (ThermostatController.mapRadiatorValuetoCelsius((fragment.mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString())
                        else
                            jsonBody.put("cool", ((fragment.mCoolSeek.progress + 11) * 100).toString())

                    } else if (fragment.mThermoCurMode === GroupDetailFragment.THERMOSTAT_MODE_HEAT) {
                        jsonBody.put("mode", 4.toString())
                        if (fragment.mIsTemperatureF)
                            jsonBody.put("heat", (ThermostatController.mapRadiatorValuetoCelsius((fragment.mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString())
                        else
                            jsonBody.put("heat", ((fragment.mHeatSeek.progress + 9) * 100).toString())

                    } else if (fragment.mThermoCurMode === GroupDetailFragment.THERMOSTAT_MODE_AWAY) {
                        jsonBody.put("mode", 240.toString())
                        if (fragment.mIsTemperatureF) {
                            jsonBody.put("cool", (ThermostatController.mapRadiatorValuetoCelsius((fragment.mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100)).toString())
                            jsonBody.put("heat", (ThermostatController.mapRadiatorValuetoCelsius((fragment.mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100)).toString())
                        } else {
                            jsonBody.put("cool", ((fragment.mCoolSeek.progress + 11) * 100).toString())
                            jsonBody.put("heat", ((fragment.mHeatSeek.progress + 9) * 100).toString())
                        }
                    }


                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }


            }
        }

        // Unlike group device deletion, a response here does not close the screen. The error
        // listener gets controlURL as its command name.
        fragment.sendRESTCommand(controlURL, GlobalInfo.sToken, jsonBody, object : VolleyResponseListener(fragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            }
        }, object : VolleyErrorListener(fragment, true, controlURL) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }
}
